/*
 * Robolectric tests of the number store page, run against the fake server that ServerRule holds.
 * Each test expects the page to start the subscription screen first, so each goes through
 * subscriptionOffer, which builds the page and captures that outgoing intent. open then declines
 * the offer and waits for the packs, while subscribe buys a monthly plan through BuySubsActivity
 * and hands its result back. Tests then click a pack and check the page's result code 21012 and
 * its extras, along with the credits and number settings the server account holds afterwards.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.dialogs.DialogNotEnoughCredit;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberCapability;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.server.PhonerServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CreateNumberStorePageTest {
    /**
     * Number bought or renewed by each test; the renewal and subscribe-wall tests also register it
     * on the server account first.
     */
    private static final String NUMBER = "+12125550142";
    /**
     * Label of the one-month pack; open waits for it to appear as the sign that the packs have
     * rendered, and tests click it to buy.
     */
    static final String ONE_MONTH = "1 month, 100 minutes, 100 texts";
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The store page, once the account (with these credits) is fetched, the subscription offered
     * first is declined ("no thanks") and the packs show.
     */
    static CreateNumberStorePage open(ServerRule rule, int credits, Intent intent) {
        // Set on the server account before the refresh below, so the account the app fetches
        // already carries these credits.
        rule.account.credits = credits;
        // A one-element array lets the callbacks flag completion from inside the lambdas; success
        // and error both end the wait, so a failed refresh cannot stall it.
        boolean[] done = {false};
        PhonerClient.users().refreshUser(RuntimeEnvironment.getApplication(), ok -> done[0] = true, error -> done[0] = true);
        await(() -> done[0]);
        // Filled by subscriptionOffer, which returns the offer intent rather than the page.
        CreateNumberStorePage[] a = new CreateNumberStorePage[1];
        Intent offer = subscriptionOffer(a, intent);
        // Handing the offer intent back with result code 2 and no data is the decline; the page
        // then shows its packs, which the next wait checks.
        shadowOf(a[0]).receiveResult(offer, 2, null);
        await(() -> ServerRule.shows(a[0], ONE_MONTH));
        return a[0];
    }

    private CreateNumberStorePage open(int credits, Intent intent) {
        return open(rule, credits, intent);
    }

    /**
     * A purchase intent for a fresh local US number with an address and a bundle;
     * buysANewNumberWithCredits checks that numberType, addressId and bundleId reach the server
     * unchanged.
     */
    private Intent newNumber() {
        return new Intent(context, CreateNumberStorePage.class).putExtra("numberToPurchase", NUMBER)
                .putExtra("numberType", "local").putExtra("countryCode", "US").putExtra("addressId", "AD1").putExtra("bundleId", "BU1")
                .putExtra("numberFeatures", new NumberCapability(true, true, false));
    }

    @Test
    public void buysANewNumberWithCredits() {
        // 1000 credits cover the one-month pack: the account ends on 500, so the pack costs 1000 -
        // 500 = 500.
        CreateNumberStorePage a = open(1000, newNumber());
        assertTrue(ServerRule.shows(a, "1,000"));
        assertTrue(ServerRule.shows(a, "Expires in 3 months"));
        clickText(a, ONE_MONTH);
        // 21012 is the result code these tests read as a finished purchase, both here and from the
        // subscription screen in subscribe.
        await(() -> shadowOf(a).getResultCode() == 21012);
        assertEquals(NUMBER, shadowOf(a).getResultIntent().getStringExtra("numberPurchasedSuccess"));
        // The default is true, so this passes only if the page sets the extra and sets it to
        // false.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("isFreeNumber", true));
        assertEquals(500, rule.account.credits);
        assertEquals("local", rule.account.numbers.get(NUMBER).get("numberType"));
        assertEquals("AD1", rule.account.numbers.get(NUMBER).get("addressId"));
        assertEquals("BU1", rule.account.numbers.get(NUMBER).get("bundleId"));
    }

    @Test
    public void renewsANumberAndExtendsItsExpiry() {
        // Expiry one day ahead, since 86,400,000 ms is 24 hours.
        long expiry = System.currentTimeMillis() + 86_400_000L;
        Map<String, String> settings = rule.addNumber(NUMBER, "expirationDate", String.valueOf(expiry));
        CreateNumberStorePage a = open(2000, CreateNumberStorePage.createRenewIntent(context, NUMBER));
        assertTrue(ServerRule.shows(a, "Renews for 3 months"));
        clickText(a, "3 months, 300 minutes, 300 texts");
        await(() -> shadowOf(a).getResultCode() == 21012);
        // Three months are added to the old expiry, not to the current time: expiry + 90 ×
        // 86,400,000 ms. Credits go 2000 → 600, so this pack costs 1400.
        assertEquals(expiry + 90 * 86_400_000L, Long.parseLong(settings.get("expirationDate")));
        assertEquals(600, rule.account.credits);
    }

    @Test
    public void tooFewCreditsLeadToTheLowCreditPrompt() {
        CreateNumberStorePage a = open(100, newNumber());
        clickText(a, ONE_MONTH);
        // With 100 credits against a 500-credit pack, the page starts the low-credit dialog
        // activity instead of buying, and neither credits nor numbers change.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DialogNotEnoughCredit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, rule.account.credits);
        assertTrue(rule.account.numbers.isEmpty());
    }

    @Test
    public void aNumberTakenMeanwhileIsRefused() {
        // A second server account already owns NUMBER, so the purchase is refused and shown in a
        // dialog; the 1000 credits stay untouched.
        PhonerServer.Account other = new PhonerServer.Account();
        other.numbers.put(NUMBER, new java.util.HashMap<>());
        rule.server.accounts.add(other);
        CreateNumberStorePage a = open(1000, newNumber());
        clickText(a, ONE_MONTH);
        await(() -> "That number is no longer available".equals(ServerRule.dialogMessage()));
        assertEquals(1000, rule.account.credits);
        assertTrue(rule.account.numbers.isEmpty());
    }

    /** The store page, its subscription offer taken (a paid monthly one), once the page has its result. */
    static CreateNumberStorePage subscribe(Intent intent) {
        BillingClient.setPaid(true);
        CreateNumberStorePage[] page = new CreateNumberStorePage[1];
        Intent offer = subscriptionOffer(page, intent);
        // BuySubsActivity is built from the page's own outgoing intent, as if the system had
        // launched it.
        BuySubsActivity subs = Robolectric.buildActivity(BuySubsActivity.class, offer).setup().get();
        subs.findViewById(R.id.buy_monthly_button).performClick();
        await(() -> ServerRule.dialogMessage() != null);
        // The dialog shown after the purchase is dismissed before the subscription screen's result
        // is awaited.
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> shadowOf(subs).getResultCode() == 21012);
        // The subscription screen's result is forwarded to the page, which must then finish with
        // the same 21012 code.
        shadowOf(page[0]).receiveResult(offer, 21012, shadowOf(subs).getResultIntent());
        assertEquals(21012, shadowOf(page[0]).getResultCode());
        return page[0];
    }

    /** The subscription screen the store page opens first. */
    static Intent subscriptionOffer(CreateNumberStorePage[] page, Intent intent) {
        // Writing into page[0] hands the built page back to the caller while the method returns
        // the offer intent.
        CreateNumberStorePage a = page[0] = Robolectric.buildActivity(CreateNumberStorePage.class, intent).setup().get();
        // The start may come after setup returns, so it is polled for; getNextStartedActivity then
        // takes it off the queue.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(BuySubsActivity.class.getName(), offer.getComponent().getClassName());
        return offer;
    }

    @Test
    public void offersASubscriptionFirst() {
        Intent offer = subscriptionOffer(new CreateNumberStorePage[1], newNumber());
        assertEquals(NUMBER, offer.getStringExtra("numberToPurchase"));
    }

    @Test
    public void theSubscribeWallOffersToKeepAFreeNumber() {
        rule.addNumber(NUMBER, "isFree", "true", "numberType", "local");
        // For a free number already on the account, the subscribe-wall intent makes the offer
        // carry numberToRenew plus the subscribeWall and isFreeNumber flags.
        Intent offer = subscriptionOffer(new CreateNumberStorePage[1], CreateNumberStorePage.createSubscribeWallIntent(context, NUMBER));
        assertEquals(NUMBER, offer.getStringExtra("numberToRenew"));
        assertTrue(offer.getBooleanExtra("subscribeWall", false) && offer.getBooleanExtra("isFreeNumber", false));
    }
}
