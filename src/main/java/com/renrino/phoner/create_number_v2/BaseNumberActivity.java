package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;

import com.renrino.phoner.BaseActivity;
import com.renrino.phoner.R;
import com.renrino.phoner.databinding.BuyCreditsBinding;
import com.renrino.phoner.databinding.NumberHeaderBinding;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberCapability;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberFeature;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.TrialState;
import com.renrino.phonerengine.responses.NumberSearchResponse;

import java.util.ArrayList;

/**
 * Base of the screens that get or renew a number: the number (extra numberToPurchase, or
 * numberToRenew for a renewal) and what it is bought with, and a list of what is on offer.
 */
public class BaseNumberActivity extends BaseActivity {
    protected TrialState trialState = TrialState.NOT_TRIED;
    protected String number;
    protected String numberType;
    protected String countryCode;
    protected String bundleId;
    protected String addressId;
    protected String numberToRenew;
    protected String numberToPurchase;
    protected boolean isRenewal;
    protected boolean backToVerify;
    protected boolean subscribeWall;
    protected NumberCapability numberFeatures;
    /** The account's registrations (extra "bundles"), handed on to the compliance screens. */
    protected ArrayList<UserBundle> userBundles;
    protected NumberSearchResponse.Number numberObject;
    protected BuyCreditsBinding binding;
    protected NumberHeaderBinding headerBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        numberToPurchase = intent.getStringExtra("numberToPurchase");
        numberToRenew = intent.getStringExtra("numberToRenew");
        isRenewal = numberToRenew != null;
        number = isRenewal ? numberToRenew : numberToPurchase;
        numberType = intent.getStringExtra("numberType");
        countryCode = intent.getStringExtra("countryCode");
        bundleId = intent.getStringExtra("bundleId");
        addressId = intent.getStringExtra("addressId");
        numberFeatures = intent.getParcelableExtra("numberFeatures");
        if (numberFeatures == null) numberFeatures = featuresOf(intent.getParcelableExtra("country"), numberType);
        numberObject = intent.getParcelableExtra("numberObject");
        userBundles = intent.getParcelableArrayListExtra("bundles");
        backToVerify = intent.getBooleanExtra("backToVerify", false);
        subscribeWall = intent.getBooleanExtra("subscribeWall", false);
        binding = BuyCreditsBinding.bind(getInnerView());
    }

    /** The number type's purchasable features in a country (extra "country"), for a screen handed no numberFeatures. */
    static NumberCapability featuresOf(Country country, String numberType) {
        if (country != null) for (NumberFeature feature : country.numberList.features)
            if (feature.canPurchaseNumber && feature.numberType.equals(numberType)) return feature;
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.buy_credits;
    }

    public void showProgress() {
        showProgress(true);
    }

    /** The transition after this screen started the next one. */
    protected void afterStartActivity() {
        applyForwardTransition();
    }

    /** Loads the credit packs on offer. */
    public void loadCreditNumbers() {
    }

    /**
     * The subscription screen's answer (request 1): a number obtained (21012, with the number and
     * whether it was a free one) or a switch to identity verification (21014) ends this screen
     * too; "no thanks" (2) shows the credit packs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) return;
        if (resultCode == 21012 || resultCode == 21014) {
            if (resultCode == 21012 && data == null) {
                // The subscription screen names no number: this one hands on its own, as its packs do.
                PhonerObject node = PhoneFormatter.findNumber(number);
                data = new Intent().putExtra("numberPurchasedSuccess", number)
                        .putExtra("isFreeNumber", node != null && node.getBoolean("isFree", false));
            }
            setResult(resultCode, data);
            finish();
        } else if (resultCode == 2) {
            loadCreditNumbers();
        }
    }
}
