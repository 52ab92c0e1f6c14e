/*
 * Tests the subscription purchase screen from a hand-built offer intent: the monthly plan on slot
 * 1 at $9.99. In the first test the buyer has no number, so verification runs first, and its
 * RESULT_OK, passed back with receiveResult, lets the subscription be stored. In the second, the
 * account already holds a verified number and a slot-1 subscription, so the click applies the
 * subscription to a chosen number. The test then opens the terms page.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.renrino.phoner.number_verification.NumberVerificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent offer(boolean apply, String number) {
        // productId keeps its {slot} placeholder alongside slotToUse 1, and the first test expects
        // the stored slotSku phoner_number_1.
        return new Intent(context, BuySubscriptionActivity.class)
                .putExtra("productId", "phoner_monthly_{slot}").putExtra("slotToUse", 1).putExtra("price", "$9.99")
                .putExtra("mins", 500).putExtra("durationUnit", 2).putExtra("applySubscription", apply)
                .putExtra("numberToPurchase", number);
    }

    @Test
    public void verifiesANumberThenSubscribes() {
        BillingClient.setPaid(true);
        BuySubscriptionActivity a = Robolectric.buildActivity(BuySubscriptionActivity.class, offer(false, "")).setup().get();
        a.findViewById(R.id.buy_button).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent verify = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberVerificationActivity.class.getName(), verify.getComponent().getClassName());

        // A bare RESULT_OK from verification lets the purchase go on. The await needs both the
        // dialog and the stored subscription, since either can come first.
        shadowOf(a).receiveResult(verify, Activity.RESULT_OK, null);
        await(() -> ServerRule.dialogMessage() != null && !rule.account.subscriptions.isEmpty());
        assertEquals("phoner_number_1", rule.account.subscriptions.get(0).get("slotSku"));
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> shadowOf(a).getResultCode() == 21012);
    }

    @Test
    public void appliesAHeldSubscriptionToANumberAndOpensTheTerms() {
        // A verified number and a held slot-1 subscription make this an apply, not a buy. setPaid
        // is not called in this test.
        rule.account.verified.put("number", "p:+13125550142");
        Map<String, Object> held = new HashMap<>();
        held.put("productId", "phoner_monthly_1");
        held.put("slot", 1);
        held.put("slotSku", "phoner_number_1");
        rule.account.subscriptions.add(held);
        BuySubscriptionActivity a = Robolectric.buildActivity(BuySubscriptionActivity.class,
                offer(true, "+12125550111")).setup().get();
        a.findViewById(R.id.buy_button).performClick();
        await(() -> ServerRule.dialogMessage() != null && rule.account.numbers.containsKey("+12125550111"));

        a.findViewById(R.id.terms_button).performClick();
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.company.example/terms-mobile.html", terms.getStringExtra("url"));
    }
}
