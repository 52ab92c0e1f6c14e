/*
 * Robolectric tests for the per-number settings screen and the general settings screen, run
 * against the rule's server replacement. number() gives the account a number with the given
 * settings and opens its settings screen. The settings map it keeps is the same map stored in the
 * server's account record, so tests wait for values to appear there after a save. settle()
 * advances the main looper and forces the settings list to lay out, so rows rebound after a change
 * exist as views that shows() and clickText() can search. Results of dialogs and the store are
 * passed back to the settings screen with receiveResult, and navigation is checked from the next
 * started intent.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.dialogs.DialogDeleteNumberConfirm;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.PhonerSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SettingsHubsTest {
    private static final String NUMBER = "+12125550100";
    /**
     * One day after the class loads, so a number given this expirationDate counts as unexpired;
     * the renewal tests use "1000", a time far in the past.
     */
    private static final String LATER = String.valueOf(System.currentTimeMillis() + 86_400_000L);
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same map object the server record holds, so server-side updates to a number's settings
     * can be read here.
     */
    private Map<String, String> settings;

    private NumberSettingsActivity number(String... keysAndValues) {
        settings = rule.addNumber(NUMBER, keysAndValues);
        return Robolectric.buildActivity(NumberSettingsActivity.class, NumberSettingsActivity.createIntent(context, NUMBER, 0)).setup().get();
    }

    private GeneralSettingsActivity general() {
        GeneralSettingsActivity a = Robolectric.buildActivity(GeneralSettingsActivity.class, new Intent(context, GeneralSettingsActivity.class)).setup().get();
        // Runs the work posted during setup, such as the reply of a fetch started on create,
        // before the test inspects the screen.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void settle(Activity a) {
        // Advances the main looper's clock by 2 seconds and runs the tasks that fall due in that
        // span, not only those due now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Measuring with zero, unspecified specs and laying out at 1200 by 9000 pixels forces the
        // list to bind its rows after a data change.
        list.measure(0, 0);
        list.layout(0, 0, 1200, 9000);
    }

    @Test
    public void sharesTheNumber() {
        NumberSettingsActivity a = number("expirationDate", LATER, "name", "Work");
        clickText(a, a.getString(R.string.share_number));
        // Sharing goes through a chooser, so the real send intent is nested in EXTRA_INTENT; its
        // text starts with the number's name "Work" and a colon.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Work: "));
    }

    @Test
    public void renamesTheNumber() {
        NumberSettingsActivity a = number("expirationDate", LATER);
        clickText(a, a.getString(R.string.name_this_number));
        Intent rename = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SimpleInputActivity.class.getName(), rename.getComponent().getClassName());
        // The rename screen's result is fed back with the new name under numberName, and the row
        // must then show "Office".
        shadowOf(a).receiveResult(rename, Activity.RESULT_OK, new Intent().putExtra("numberName", "Office"));
        settle(a);
        assertTrue(shows(a, "Office"));
    }

    @Test
    public void changesTheColour() {
        NumberSettingsActivity a = number("expirationDate", LATER, "color", "0");
        ArrayList<View> swatch = new ArrayList<>();
        // The colour swatches have no text, only content descriptions such as "color 3", so they
        // are found by description.
        a.getWindow().getDecorView().findViewsWithText(swatch, "color 3", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        settle(a);
        await(() -> "3".equals(settings.get("color")));
    }

    @Test
    public void recordsCallsAfterTheTermsAreAccepted() {
        NumberSettingsActivity a = number("expirationDate", LATER);
        clickText(a, a.getString(R.string.record_phone_call));
        // Recording is only saved after the terms dialog's continue button is clicked.
        clickInDialog(a.getString(R.string.continue_string));
        await(() -> "true".equals(settings.get("callRecording")));
    }

    @Test
    public void hidesPreviewsAndAFailedSaveTurnsTheSwitchBack() {
        NumberSettingsActivity a = number("expirationDate", LATER);
        clickText(a, a.getString(R.string.hide_notif_preview_title));
        settle(a);
        await(() -> "true".equals(settings.get("notificationPrivacy")));

        // Removing the number from the server record makes the next save fail, so turning the
        // switch off again must be undone.
        rule.account.numbers.remove(NUMBER);
        clickText(a, a.getString(R.string.hide_notif_preview_title));
        settle(a);
        await(() -> previewSwitch(a).isChecked());  // the failed save turns the switch back on
        // Rebinding every row checks that the row's stored state, not only the switch view, was
        // turned back on.
        a.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().notifyDataSetChanged();
        settle(a);
        assertTrue(previewSwitch(a).isChecked());  // the row and its switch agree: still on
    }

    private static CompoundButton previewSwitch(Activity a) {
        ArrayList<View> title = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(title, a.getString(R.string.hide_notif_preview_title), View.FIND_VIEWS_WITH_TEXT);
        // The switch is found by climbing from the title to its grandparent, the row, so this
        // depends on how deeply the row layout nests the title.
        return ((View) title.get(0).getParent().getParent()).findViewById(R.id.row_check);
    }

    @Test
    public void opensTheNumbersOtherSettings() {
        NumberSettingsActivity a = number("expirationDate", LATER);
        clickText(a, a.getString(R.string.do_not_disturb));
        // Each click starts one screen and next() pops one intent, so the checks must follow the
        // order of the clicks.
        assertEquals(DoNotDisturbActivity.class.getName(), next(a));
        clickText(a, a.getString(R.string.notification_sound));
        assertEquals(SoundSelectionActivity.class.getName(), next(a));
        clickText(a, a.getString(R.string.ringtone));
        assertEquals(SoundSelectionActivity.class.getName(), next(a));
        clickText(a, a.getString(R.string.forwarding_voice_mail));
        assertEquals(CallForwardNumberSettingsActivity.class.getName(), next(a));
    }

    @Test
    public void renewsAnExpiredNumber() {
        NumberSettingsActivity a = number("expirationDate", "1000");
        clickText(a, a.getString(R.string.renew));
        Intent renew = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateNumberStorePage.class.getName(), renew.getComponent().getClassName());
        CreateNumberStorePage store = CreateNumberStorePageTest.open(rule, 1000, renew);
        clickText(store, CreateNumberStorePageTest.ONE_MONTH);
        // The store finishes with result code 21012, which is passed back to the settings screen
        // together with the store's result intent.
        await(() -> shadowOf(store).getResultCode() == 21012);
        shadowOf(a).receiveResult(renew, 21012, shadowOf(store).getResultIntent());
        // The expected date comes from the expirationDate the server wrote into the shared map
        // during the purchase.
        String expiry = a.getString(R.string.expires_on, TextHelper.formatDate(Long.parseLong(settings.get("expirationDate"))));
        await(() -> {
            // Settling inside the loop re-lays out the list on every poll, so the row shows the
            // new date as soon as the update is bound.
            settle(a);
            return shows(a, expiry);
        });
    }

    @Test
    public void renewsByASubscription() {
        NumberSettingsActivity a = number("expirationDate", "1000");
        clickText(a, a.getString(R.string.renew));
        Intent renew = shadowOf(a).getNextStartedActivity();
        CreateNumberStorePage store = CreateNumberStorePageTest.subscribe(renew);
        shadowOf(a).receiveResult(renew, 21012, shadowOf(store).getResultIntent());
        long until = Long.parseLong(settings.get("expirationDate"));
        // A subscription must move the expiry at least 27 days ahead of now.
        assertTrue(until > System.currentTimeMillis() + 27 * 86_400_000L);
        String expiry = a.getString(R.string.expires_on, TextHelper.formatDate(until));
        await(() -> {
            settle(a);
            return shows(a, expiry);
        });
    }

    /**
     * Clicks the row, waits for the confirm screen started for a result, clicks its button, waits
     * until it finishes, and passes its result code back; it returns the result code the settings
     * screen sets in response.
     */
    private int endNumber(NumberSettingsActivity a, int row, int confirm) {
        clickText(a, a.getString(row));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        DialogDeleteNumberConfirm d = Robolectric.buildActivity(DialogDeleteNumberConfirm.class, ask).setup().get();
        clickInDialog(a.getString(confirm));
        await(d::isFinishing);
        shadowOf(a).receiveResult(ask, shadowOf(d).getResultCode(), null);
        return shadowOf(a).getResultCode();
    }

    @Test
    public void deactivatesTheNumber() {
        NumberSettingsActivity a = number("expirationDate", LATER);
        // Deactivating uses the same label for the row and the confirm button; the screen then
        // finishes with 1001, and the server marks the number deleted.
        assertEquals(1001, endNumber(a, R.string.deactivate_this_number, R.string.deactivate_this_number));
        assertEquals("true", settings.get("deleted"));
    }

    @Test
    public void deletesADeactivatedNumber() {
        NumberSettingsActivity a = number("expirationDate", LATER, "deleted", "true");
        // A number already marked deleted offers deletion instead; the screen finishes with 1000
        // and the server record loses the number.
        assertEquals(1000, endNumber(a, R.string.delete_this_number, R.string.delete));
        assertFalse(rule.account.numbers.containsKey(NUMBER));
    }

    @Test
    public void showsUsernameAndEmail() {
        // The SDK's username and the server record both need setting; the email is only shown once
        // the screen's account fetch returns it.
        PhonerSdk.setUsername("alice");
        rule.account.username = "alice";
        rule.account.email = "alice@example.com";
        GeneralSettingsActivity a = general();
        await(() -> { settle(a); return shows(a, "alice@example.com"); });
        assertTrue(shows(a, "alice"));
        clickText(a, "alice@example.com");
        assertEquals(SimpleInputActivity.class.getName(), next(a));
    }

    @Test
    public void anAnonymousAccountIsOfferedSetUpAndNoLogout() {
        GeneralSettingsActivity a = general();
        // The rule signs in an account with no username, so logout is hidden and setting up a
        // username is offered instead.
        assertEquals(View.GONE, a.findViewById(R.id.logoutButton).getVisibility());
        clickText(a, a.getString(R.string.set_up_now));
        assertEquals(SetUserNamePasswordActivity.class.getName(), next(a));
    }

    @Test
    public void opensIdVerificationAndBusinessTexting() {
        rule.addNumber(NUMBER, "expirationDate", LATER);
        GeneralSettingsActivity a = general();
        clickText(a, a.getString(R.string.manage_id_verification));
        assertEquals("com.renrino.phoner.create_number_v2.VerificationStatusCountryListActivity", next(a));
        // The row's text ends in three spaces, and clickText matches a view's full text, so they
        // are part of the string searched for.
        clickText(a, a.getString(R.string.manage_a2p_registration) + "   ");
        Intent aten = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renrino.phoner.a2p10dlc.ATenIntroActivity", aten.getComponent().getClassName());
        assertTrue(aten.getBooleanExtra("firstTime", false));
    }

    @Test
    public void managesSubscriptionsInTheStore() {
        GeneralSettingsActivity a = general();
        clickText(a, a.getString(R.string.manage_subscriptions));
        // Subscriptions are managed on the store's own account page, opened as the intent's data
        // URI.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void restoresPurchasesOnlyWhenThereAreSome() {
        GeneralSettingsActivity a = general();
        clickText(a, a.getString(R.string.restore_purchases));
        ShadowLooper.idleMainLooper();
        // With nothing bought, restoring shows an error dialog; its title is read from the
        // AppCompat alert title view.
        assertEquals(a.getString(R.string.error_no_purchases_found), dialogMessage());
        assertEquals(a.getString(R.string.error_restore_purchase_message), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // A paid purchase of credits_1200 through the billing flow gives restore something to
        // find, after which the screen finishes with result 101.
        BillingClient.setPaid(true);
        BillingClient play = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        play.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(List.of("credits_1200")).setType("inapp").build(),
                (result, details) -> play.launchBillingFlow(a, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        ShadowLooper.idleMainLooper();
        clickText(a, a.getString(R.string.restore_purchases));
        ShadowLooper.idleMainLooper();
        assertEquals(101, shadowOf(a).getResultCode());
    }

    @Test
    public void logsOutAfterConfirming() {
        PhonerSdk.setUsername("alice");
        GeneralSettingsActivity a = general();
        a.findViewById(R.id.logoutButton).performClick();
        // Logging out takes effect only after the confirm button in the dialog is clicked, and the
        // screen then finishes with result 100.
        clickInDialog(a.getString(R.string.confirm_logout));
        assertEquals(100, shadowOf(a).getResultCode());
    }
}
