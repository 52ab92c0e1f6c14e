/*
 * Tests the subscription offer screen. offer() fetches the slot and products through
 * BillingAvailability, as the screens that open this one do, and each test builds BuySubsActivity
 * from an intent that carries them. The tests cover a paid monthly plan the server grants,
 * applying a number to a slot the account already holds, and a registered account that is sent to
 * number verification before buying. The last test also follows the terms link. A purchase or
 * apply ends with a dialog, and once it is dismissed the screen's result code becomes 21012.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.renrino.phoner.library.BillingAvailability;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.PhonerSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuySubsActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The subscriptions on sale and the slot a new one takes, as the screens that open this one get them. */
    private Object[] offer() {
        // offer[0] gets the slot and offer[1] the product list. The await polls offer[1], and
        // onLoaded sets the slot first, so both are filled when the wait ends.
        Object[] offer = new Object[2];
        new BillingAvailability().fetchSubscriptions(Robolectric.setupActivity(Activity.class), null, null,
                new BillingAvailability.SubscriptionFetchCallback() {
                    @Override
                    public void onLoaded(int slot, ArrayList<PhonerProduct> products) {
                        offer[0] = slot;
                        offer[1] = products;
                    }

                    @Override
                    public void onFailed() {
                        // A failed fetch is turned into a test failure.
                        throw new AssertionError("no subscriptions");
                    }
                });
        await(() -> offer[1] != null);
        return offer;
    }

    @SuppressWarnings("unchecked")
    private BuySubsActivity start(Intent intent) {
        return Robolectric.buildActivity(BuySubsActivity.class, intent).setup().get();
    }

    @Test
    public void subscribesToAPlanAndTheServerGrantsIt() {
        BillingClient.setPaid(true);
        Object[] offer = offer();
        // An account that holds no subscription is offered slot 1.
        assertEquals(1, offer[0]);
        @SuppressWarnings("unchecked")
        BuySubsActivity a = start(BuySubsActivity.createIntent(context, (int) offer[0], (ArrayList<PhonerProduct>) offer[1]));
        Button monthly = a.findViewById(R.id.buy_monthly_button);
        assertTrue(monthly.getText().toString().contains("$9.99"));
        monthly.performClick();
        // Dismissing the purchase dialog is what lets the screen finish with result code 21012.
        await(() -> ServerRule.dialogMessage() != null);
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> shadowOf(a).getResultCode() == 21012);
        assertEquals("phoner_monthly_1", rule.account.subscriptions.get(0).get("productId"));
        assertEquals(600, rule.account.minutes + rule.account.credits);  // 500 minutes and 100 credits
    }

    @Test
    public void appliesANumberToASlotTheAccountHolds() {
        // The account already holds slot 1 on the monthly plan. refreshUser loads this into the
        // app before the screen is built, so the button reads as applying a number rather than
        // showing a price.
        Map<String, Object> held = new HashMap<>();
        held.put("productId", "phoner_monthly_1");
        held.put("slot", 1);
        held.put("slotSku", "phoner_number_1");
        rule.account.subscriptions.add(held);
        Object[] offer = offer();
        boolean[] fetched = {false};
        com.renrino.phonerengine.api.PhonerClient.users().refreshUser(context, ok -> fetched[0] = true, e -> { });
        await(() -> fetched[0]);
        @SuppressWarnings("unchecked")
        BuySubsActivity a = start(BuySubsActivity.createIntentWithNumber(context, false, "+12125550111", "local", "", "", "US",
                true, true, true, 1, false, false, false, (ArrayList<PhonerProduct>) offer[1]));
        Button monthly = a.findViewById(R.id.buy_monthly_button);
        assertEquals(a.getString(R.string.subscribe_apply_number), monthly.getText().toString());
        monthly.performClick();
        await(() -> ServerRule.dialogMessage() != null);
        // The number is already on the account before the dialog is dismissed, so the apply
        // happens on the click, not when the dialog closes.
        assertTrue(rule.account.numbers.containsKey("+12125550111"));
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> shadowOf(a).getResultCode() == 21012);
    }

    @Test
    public void aRegisteredAccountVerifiesANumberFirstAndCanReadTheTerms() {
        // The username is set both on the server account and in the SDK. With it set, the yearly
        // click starts number verification in VERIFY_NUMBER_SUBS mode.
        rule.account.username = "ada";
        PhonerSdk.setUsername("ada");
        @SuppressWarnings("unchecked")
        BuySubsActivity a = start(BuySubsActivity.createIntent(context, 1, (ArrayList<PhonerProduct>) offer()[1]));
        a.findViewById(R.id.buy_yearly_button).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent verify = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("VERIFY_NUMBER_SUBS", verify.getStringExtra("numberVerify"));

        a.findViewById(R.id.terms_button).performClick();
        // The terms click starts WebViewerActivity right away, so no wait is needed before reading
        // the intent.
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), terms.getComponent().getClassName());
    }
}
