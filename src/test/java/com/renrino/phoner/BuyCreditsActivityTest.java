/*
 * Drives the credits purchase screen in Robolectric against the server that ServerRule runs, and
 * checks the credits and receipts that server stores for the account. start() stocks the store and
 * waits for a price to show before any click. The tests pay for a pack and replay its receipt,
 * leave a purchase unpaid, and leave a paid purchase unconsumed to see that MainActivity's start
 * hands it to the credits screen, which adds it. BillingClient.setPaid is called before the
 * purchase flow runs whenever a test needs a paid outcome.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.api.PhonerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuyCreditsActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The store is stocked before the activity is built, so the prices it fetches during setup
     * exist. Waiting for "$4.99" ensures the pack list has loaded before a test clicks a pack.
     */
    private BuyCreditsActivity start() {
        rule.stockStore();
        BuyCreditsActivity a = Robolectric.buildActivity(BuyCreditsActivity.class,
                new Intent(context, BuyCreditsActivity.class)).setup().get();
        await(() -> ServerRule.shows(a, "$4.99"));
        return a;
    }

    @Test
    public void aPaidPackAddsItsCreditsOnce() {
        // Set before start(), so the purchase made by the click below ends paid.
        BillingClient.setPaid(true);
        BuyCreditsActivity a = start();
        clickText(a, "$4.99");
        // The credits-added screen starts only after the receipt round trip, so the test polls for
        // it before taking it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent added = shadowOf(a).getNextStartedActivity();
        assertEquals(CreditsAddedActivity.class.getName(), added.getComponent().getClassName());
        // The $4.99 pack is worth 500 credits: the intent extra and the server account must both
        // say 500.
        assertEquals(500, added.getIntExtra("credits", 0));
        assertEquals(500, rule.account.credits);

        // the same receipt again adds nothing
        PhonerError[] refused = new PhonerError[1];
        // Replays the receipt the server kept, signed the way StoreRoutes signs it, so the refusal
        // can only come from the duplicate check. Credits must stay at 500.
        String receipt = rule.account.receipts.get(0);
        PhonerClient.getInstance().addReceipt(a, receipt, com.renrino.server.StoreRoutes.sign(receipt), true,
                ok -> { }, error -> refused[0] = error);
        await(() -> refused[0] != null);
        assertEquals("RECEIPT_ERROR_NO_NEW_TRANSACTIONS", refused[0].getCode());
        assertEquals(500, rule.account.credits);
    }

    @Test
    public void unpaidEndsWithNoCredits() {
        BuyCreditsActivity a = start();
        clickText(a, "$9.99");
        // setPaid is not called here, so after the click no screen starts and the server records
        // neither credits nor a receipt.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, rule.account.credits);
        assertEquals(0, rule.account.receipts.size());
    }

    @Test
    public void finishesAPurchaseLeftUnconsumed() {
        // a pack was paid for, but the app stopped before it was added
        BillingClient.setPaid(true);
        // A separate billing client buys credits_1200 outside the app, which leaves exactly one
        // purchase owned and not consumed, as the assertion below checks.
        BillingClient play = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        play.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        play.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of("credits_1200")).setType("inapp").build(),
                (result, details) -> play.launchBillingFlow(Robolectric.setupActivity(Activity.class),
                        BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, play.queryPurchases("inapp").getPurchasesList().size());

        // the app's start opens the credits screen once
        rule.addNumber("+12125550100");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent buy = null;
        // Drains every intent MainActivity started and skips the other screens. A second
        // BuyCreditsActivity intent fails assertNull, so the credits screen is opened once.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (!BuyCreditsActivity.class.getName().equals(next.getComponent().getClassName())) continue;
            assertNull(buy);
            buy = next;
        }
        assertNotNull(buy);
        // The store is stocked only now, before the credits screen is built from MainActivity's
        // own intent.
        rule.stockStore();
        Robolectric.buildActivity(BuyCreditsActivity.class, buy).setup();
        // Credits reach 1200 from the leftover purchase. The empty purchase list shows the
        // purchase was consumed, so it cannot be added a second time.
        await(() -> rule.account.credits == 1200);
        assertEquals(0, play.queryPurchases("inapp").getPurchasesList().size());
    }
}
