/*
 * Checks the credit and store screens against the test server: the balance shown after credits are
 * added, the store's subscription offer and its minute packages, the price list and the
 * not-enough-credit dialog. Tests that read the balance first set it on rule.account and then call
 * fetchAccount(), so the SDK holds the same figure before a screen opens.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renrino.phoner.dialogs.DialogNotEnoughCredit;
import com.renrino.phonerengine.api.PhonerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The callbacks come back on a later turn, so a one-item array holds the flag the lambdas set;
     * either callback ends the wait, whether the refresh worked or failed.
     */
    private void fetchAccount() {
        boolean[] done = {false};
        PhonerClient.users().refreshUser(context, ok -> done[0] = true, error -> done[0] = true);
        await(() -> done[0]);
    }

    @Test
    public void creditsAddedShowsTheBalanceBeforeAndAfterAndLeadsToTheExchange() {
        rule.account.credits = 700;
        fetchAccount();
        CreditsAddedActivity a = Robolectric.buildActivity(CreditsAddedActivity.class,
                CreditsAddedActivity.newIntent(context, 500)).setup().get();
        // With 700 credits now and 500 just added, the screen shows 700 - 500 = 200 as the balance
        // before.
        assertEquals("200\n" + a.getString(R.string.credits), ((TextView) a.findViewById(R.id.previous_credits)).getText().toString());
        assertEquals("700\n" + a.getString(R.string.credits), ((TextView) a.findViewById(R.id.current_credits)).getText().toString());
        a.findViewById(R.id.exchange_credits_button).performClick();
        // The exchange button ends the screen with result code 50 for its caller.
        assertEquals(50, shadowOf(a).getResultCode());
    }

    @Test
    public void storeOffersASubscriptionFirstThenExchangesCredits() {
        rule.account.credits = 500;
        fetchAccount();
        StoreActivity a = Robolectric.buildActivity(StoreActivity.class, new Intent(context, StoreActivity.class)).setup().get();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(BuySubsActivity.class.getName(), offer.getComponent().getClassName());
        // Result code 2 declines the offer, after which the store lists its packages.
        shadowOf(a).receiveResult(offer, 2, null);  // "no thanks"

        await(() -> ServerRule.shows(a, "100 minutes"));
        clickText(a, "100 minutes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rule.account.minutes == 100);
        // 500 - 300 = 200, so the 100-minute package costs 200 credits.
        assertEquals(300, rule.account.credits);

        clickText(a, "500 minutes");  // 900 credits: more than the balance
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Not enough credits".equals(ServerRule.dialogMessage()));
        // The refused purchase leaves the balance at 300.
        assertEquals(300, rule.account.credits);
    }

    @Test
    public void aRecreatedStoreShowsTheProductsWithoutOfferingTheSubscriptionAgain() {
        ActivityController<StoreActivity> c = Robolectric.buildActivity(StoreActivity.class, new Intent(context, StoreActivity.class)).setup();
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        // Takes the offer off the queue so that any second offer after recreate() would show up
        // below.
        shadowOf(c.get()).getNextStartedActivity();
        c.recreate();  // a rotation while the offer is up
        await(() -> ServerRule.shows(c.get(), "100 minutes"));
        // No new start means the recreated screen knew the offer was already made.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void priceListShowsRatesAndReturnsTheChosenCountry() {
        PriceListActivity a = Robolectric.buildActivity(PriceListActivity.class,
                new Intent(context, PriceListActivity.class)).setup().get();
        await(() -> ServerRule.shows(a, "United Kingdom"));
        // The two tabs show different rates for the same list: 0.05 on the first tab, 0.02 once
        // the second tab is chosen.
        assertTrue(ServerRule.shows(a, a.getString(R.string.rate_per_minute, "0.05")));
        a.findViewById(R.id.second_tab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ServerRule.shows(a, a.getString(R.string.rate_per_minute, "0.02")));

        clickText(a, "United Kingdom");
        // Choosing a country ends the screen with its dialing code and two-letter code.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("+44", shadowOf(a).getResultIntent().getStringExtra("DialingCode"));
        assertEquals("GB", shadowOf(a).getResultIntent().getStringExtra("CountryCode"));
    }

    @Test
    public void notEnoughCreditLeadsToBuyingCredits() {
        ActivityController<DialogNotEnoughCredit> c = Robolectric.buildActivity(DialogNotEnoughCredit.class,
                new Intent(context, DialogNotEnoughCredit.class)).setup();
        ShadowLooper.idleMainLooper();
        c.recreate();  // a rotation keeps the one dialog
        ShadowLooper.idleMainLooper();
        DialogNotEnoughCredit a = c.get();
        // Exactly one fragment after recreate() means the dialog was not added a second time.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().getFragments().get(0);
        dialog.requireDialog().findViewById(R.id.buyNow).performClick();
        assertEquals(BuyCreditsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
