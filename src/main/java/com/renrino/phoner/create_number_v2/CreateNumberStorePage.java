/*
 * Store page for buying or renewing one number, offering either a subscription or credit packs.
 * onCreate lets trialState decide whether to offer a subscription first: a successful fetch opens
 * BuySubsActivity, while failure, a disabled flag or a skipped trial falls back to
 * loadCreditNumbers. loadCreditNumbers fetches the packs, and showNumbers sorts them with
 * comparePacks, groups them under expiry headers and shows them below a header with the credit
 * balance. While resumed the page listens for "userInfo" events to refresh balance and list, and
 * trialState survives recreation under "triedSubscription".
 */
package com.renrino.phoner.create_number_v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrino.phoner.BuyCreditsActivity;
import com.renrino.phoner.BuySubsActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.databinding.NumberHeaderBinding;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.library.BillingAvailability;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.models.NumberItem;
import com.renrino.phoner.models.PackTracker;
import com.renrino.phoner.models.SectionHeaderItem;
import com.renrino.phoner.models.SettingsRow;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.store.NumberGrouper;
import com.renrino.phoner.store.NumberListAdapter;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.DataListener;
import com.renrino.phonerengine.DurationUnit;
import com.renrino.phonerengine.PhonerEngine;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.TrialState;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * number, numberType, isRenewal, trialState, binding, headerBinding and the other fields not
 * declared here come from BaseNumberActivity's chain.
 */
public class CreateNumberStorePage extends BaseNumberActivity implements DataListener {
    private NumberListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trialState.handle(new TrialState.TrialCallback() {

            @Override
            public void onTrialRequested() {
                // With the flag off, credit packs load straight away.
                if (FeatureFlags.isEnabled("show_number_subscription")) {
                    // TRYING keeps a recreated activity from starting a second subscription fetch,
                    // because onTrialDismissed does nothing.
                    trialState = TrialState.TRYING;
                    setTitle("Loading ...");
                    showProgress();
                    // store subscription is enabled, display subscriptions
                    BillingAvailability billingAvailability = new BillingAvailability();
                    billingAvailability.fetchSubscriptions(CreateNumberStorePage.this, CreateNumberStorePage.this.number, numberType, new BillingAvailability.SubscriptionFetchCallback(){
                        @Override
                        public void onLoaded(int i, ArrayList<PhonerProduct> phonerProducts) {
                            // The fetch can finish after the page has closed; in that case no UI
                            // work is done.
                            if(isDestroyed() || isFinishing())
                                return;
                            hideProgress();
                            // The plan count from the fetch is passed on unchanged; the purchase
                            // screen returns under request code 1.
                            Intent intent = BuySubsActivity.createIntentWithNumber(CreateNumberStorePage.this, isRenewal, number, numberType, addressId, bundleId, countryCode, numberFeatures.supportsVoice, numberFeatures.supportsMMS, numberFeatures.supportsSMS, i, backToVerify, subscribeWall, subscribeWall, phonerProducts);
                            startActivityForResult(intent, 1);
                        }
                        @Override
                        public void onFailed() {
                            // When subscriptions are unavailable, the page falls back to credit
                            // packs.
                            if(isDestroyed())
                                return;
                            hideProgress();
                            loadCreditNumbers();
                        }
                    });
                } else {
                    loadCreditNumbers();
                }
            }

            @Override
            public void onTrialSkipped() {
                loadCreditNumbers();
            }

            @Override
            public void onTrialDismissed() {

            }
        });
    }

    @Override
    public void loadCreditNumbers() {
        // Set before the null check, so the saved state records TRIED even when no number is set.
        trialState = TrialState.TRIED;
        // Without a number nothing loads and no progress view is shown.
        if (number == null) return;
        setTitle(PhoneFormatter.formatNumber(number));
        showProgress();
        PhonerClient.store().getNumberPacks(this, number, numberType,
                data -> showNumbers(data),
                error -> onNumbersLoadFailed(error));
    }

    private Comparator<PhonerObject> numberComparator() {
        return CreateNumberStorePage::comparePacks;
    }

    // same duration: cheaper first, otherwise shorter duration first
    static int comparePacks(PhonerObject first, PhonerObject second) {
        // Missing fields count as 0. Example: two packs of equal duration costing 300 and 250 give
        // 300 - 250 = 50, so the 250 pack sorts first; for the same unit with durations 1 and 3,
        // multiplier m gives m - 3m < 0, so the shorter pack sorts first.
        int firstDuration = first.getInt("numberDuration", 0);
        int secondDuration = second.getInt("numberDuration", 0);
        int firstUnit = first.getInt("durationUnit", 0);
        int secondUnit = second.getInt("durationUnit", 0);
        int firstValue;
        int secondValue;
        // Sameness is judged by PhoneFormatter across both unit and length, so packs in different
        // units can still compare by cost.
        if (PhoneFormatter.isSameDuration(firstUnit, firstDuration, secondUnit, secondDuration)) {
            firstValue = first.getInt("creditCost", 0);
            secondValue = second.getInt("creditCost", 0);
        } else {
            DurationUnit unit1 = DurationUnit.fromValue(firstUnit);
            DurationUnit unit2 = DurationUnit.fromValue(secondUnit);
            firstValue = unit1.multiplier() * firstDuration;
            secondValue = unit2.multiplier() * secondDuration;
        }
        // A negative result puts first ahead of second; both values are plain ints.
        return firstValue - secondValue;
    }

    private void showNumbers(PhonerObject response) {
        if (isDestroyed())
            return;
        hideProgress();
        final ArrayList<PhonerObject> numbers = new ArrayList<>();
        String packId;
        // renewals use the number itself as pack id, new purchases a prefixed one
        if (isRenewal)
            packId = number;
        else
            packId = "n:+" + TextHelper.normalize(number, false);
        // A null response is handled like an empty one.
        if (response != null)
            for (int i = 0; i < response.length(); i++) numbers.add(response.get(i));
        // With no packs the progress view is hidden, but the list, adapter and header are left
        // unset.
        if (numbers.size() == 0)
            return;
        // groupByExpiry opens a new header at each change of duration between neighbours, so
        // sorting first keeps packs of one duration together.
        Collections.sort(numbers, numberComparator());
        ArrayList<SettingsRow> rows = groupByExpiry(numbers);
        adapter = new NumberListAdapter(this, packId, rows, numberType, countryCode, numberFeatures, isRenewal);
        // The header is added before setAdapter, and it also fills in the credit balance.
        addHeader(packId);
        binding.list.setAdapter(adapter);
        // The list starts transparent and fades in over 150 ms.
        binding.list.setAlpha(0);
        binding.list.animate().alpha(1).setDuration(150);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the subscribe in onResume, so balance events only arrive while the page is
        // in the foreground.
        PhonerEngine.getInstance().getEvents().unsubscribe("userInfo", this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to NOT_TRIED when nothing was saved.
        trialState = TrialState.valueOf(savedInstanceState.getString("triedSubscription", TrialState.NOT_TRIED.name()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once, because events sent while the page was paused were not received.
        refreshUserInfo();
        PhonerEngine.getInstance().getEvents().subscribe("userInfo", this);
    }

    private void onNumbersLoadFailed(PhonerError error) {
        if (isDestroyed())
            return;
        hideProgress();
        ErrorHandler.showError(this, error);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("triedSubscription", trialState.name());
        super.onSaveInstanceState(outState);
    }

    private ArrayList<SettingsRow> groupByExpiry(ArrayList<PhonerObject> phonerObjects) {
        // Only the first pack is checked: if it has neither minutes nor texts, NumberGrouper
        // groups the whole list. showNumbers never passes an empty list.
        boolean withoutMinutesOrTexts = phonerObjects.get(0).getInt("minutes", 0) == 0
                && phonerObjects.get(0).getInt("texts", 0) == 0;
        if (withoutMinutesOrTexts) {
            return NumberGrouper.group(phonerObjects);
        }

        ArrayList<SettingsRow> result = new ArrayList<SettingsRow>();
        ArrayList<SettingsRow> group = new ArrayList<SettingsRow>();
        // The -1 sentinels make the first pack always open a header.
        int duration = -1;
        int durationUnit = -1;
        for (int i = 0; i < phonerObjects.size(); i++) {
            PhonerObject phonerObject = phonerObjects.get(i);
            int nDuration = phonerObject.getInt("numberDuration", 0);
            int nUnit = phonerObject.getInt("durationUnit", 0);
            // Example durations 1, 1, 3: header "1" with two items, then at 3 the group is flushed
            // through PackTracker.applyGrouping, header "3" opens, and the final flush adds the
            // last item.
            if (!PhoneFormatter.isSameDuration(nUnit, nDuration, durationUnit, duration)) {
                if (group.size() > 0) {
                    PackTracker.applyGrouping(group);
                    result.addAll(group);
                    group.clear();
                }
                int stringRes = isRenewal ? R.plurals.renews_for_n_months : R.plurals.expires_in_n_months;
                // The pack's raw numberDuration serves as both the plural quantity and the
                // formatted value, whatever its unit.
                String label = String.format(getResources().getQuantityString(stringRes, nDuration), nDuration);
                result.add(new SectionHeaderItem(label, SectionHeaderItem.HeaderType.EXPIRY_TITLE));
                duration = nDuration;
                durationUnit = nUnit;
            }
            group.add(new NumberItem(phonerObject));
        }
        // Flushes the group still open after the loop.
        if (group.size() > 0) {
            PackTracker.applyGrouping(group);
            result.addAll(group);
            group.clear();
        }
        return result;
    }

    public static Intent createRenewIntent(Context context, String number) {
        Intent intent = new Intent(context, CreateNumberStorePage.class);
        intent.putExtra("numberToRenew", number);
        // If the number is not found, the local number's data is used instead; numberToRenew still
        // holds the number that was passed in.
        PhonerObject numberInfo = PhoneFormatter.findNumber(number);
        if (numberInfo == null) numberInfo = PhoneFormatter.findNumber(PhoneFormatter.getLocalNumber());
        // With neither number found, only numberToRenew is set.
        if (numberInfo != null) {
            intent.putExtra("numberType", numberInfo.getString("numberType", ""));
            boolean canCall = numberInfo.getBoolean("canCall", false);
            boolean canSMS = numberInfo.getBoolean("canSMS", false);
            boolean canMMS = numberInfo.getBoolean("canMMS", false);
            intent.putExtra("numberFeatures", new GetCountriesResponse.Countries.Country.NumberList.NumberCapability(canCall, canSMS, canMMS));
            intent.putExtra("countryCode", numberInfo.getString("country", ""));
            // Missing bundle and address ids are stored as empty strings; the store page's own
            // isNotEmpty checks skip those.
            intent.putExtra("bundleId", numberInfo.getString("bundleId", ""));
            intent.putExtra("addressId", numberInfo.getString("addressId", ""));
        }
        return intent;
    }

    public static Intent createSubscribeWallIntent(Context context, String number) {
        Intent intent = createRenewIntent(context, number);
        // Same as a renew intent, with the subscribeWall flag added.
        intent.putExtra("subscribeWall", true);
        return intent;
    }

    private void refreshUserInfo() {
        // No header exists until showNumbers adds one, so earlier calls (such as from onResume) do
        // nothing.
        if (headerBinding == null)
            return;
        String creditsString = TextHelper.formatCredits(AccountManager.getInstance().getCreditBalance());
        headerBinding.creditsText.setText(creditsString);
        if (adapter != null) {
            // Reloads the adapter so pack rows reflect the new balance as well.
            adapter.reload();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged(String from, Object data) {
        // Events from other sources are ignored.
        if (from.equals("userInfo"))
            refreshUserInfo();
    }

    public void addHeader(String number) {
        View header = getLayoutInflater().inflate(R.layout.number_header, binding.list, false);
        binding.list.addHeaderView(header);
        headerBinding = NumberHeaderBinding.bind(header);
        headerBinding.titleText.setText(isRenewal ? R.string.number_renew_use_credits : R.string.number_get_use_credits);
        headerBinding.buyCreditsButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View v) {
                Intent intent = new Intent(CreateNumberStorePage.this, BuyCreditsActivity.class);
                // The credits screen opens without the exchange-credits option, and is not started
                // for a result.
                intent.putExtra("buyCreditsHideExchangeCredits", true);
                startActivity(intent);
            }
        });
        // Fills in the balance at once rather than waiting for the next userInfo event.
        refreshUserInfo();
    }
}
