/*
 * Robolectric tests that walk the registration screens (the intro, the use-case picker, the form
 * and the pickers the form starts) against ServerRule, then read the stored result back with
 * rule.post. The @Before method seeds one server-side address and builds form, the draft JSON that
 * the form should end up saving. open starts a screen and lets its queued work run, and row finds
 * a view inside one form row. pick chains a click, the started picker, the test's actions on it
 * and the hand-back of its result.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrino.phoner.a2p10dlc.ATenFormActivity;
import com.renrino.phoner.a2p10dlc.ATenIntroActivity;
import com.renrino.phoner.a2p10dlc.ATenSelectUseCaseActivity;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.create_number_v2.SelectAddressActivity;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ATenRegistrationTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The expected draft. It is compared with the server's copy as text, so the saved draft must
     * print the same keys and values in the same order.
     */
    private final JSONObject form = new JSONObject();

    @Before
    public void anAddress() throws Exception {
        // Clears the cached address list so each test starts without one.
        AccountManager.getInstance().setAddresses(null);
        // Its id "a1" is the addressId in form, so picking this address produces the draft that
        // form expects.
        rule.account.addresses.add(new JSONObject().put("id", "a1").put("name", "Ann Lee").put("street", "1 Main St")
                .put("city", "Springfield").put("region", "IL").put("postalCode", "62701").put("country", "US"));
        form.put("firstName", "Ann").put("lastName", "Lee").put("email", "ann@example.org").put("number", "+13125550142")
                .put("addressId", "a1").put("useCase", "business");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the screen through create, start and resume; idling the main looper then
        // runs any work those steps posted.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** A view of the form's row (0 first name, 1 last name, 2 email, 3 number, 4 address, 5 use case). */
    private static <T extends View> T row(Activity f, int index, int id) {
        // Views are looked up inside the row at index, because every row carries the same ids,
        // such as R.id.value.
        return ((ViewGroup) f.findViewById(R.id.fieldsLayout)).getChildAt(index).findViewById(id);
    }

    /** Clicks the form's row that shows this title, runs the screen it starts, and hands its result back. */
    private <T extends Activity> T pick(Activity f, String title, Class<T> type, java.util.function.Consumer<T> act) {
        clickText(f, title);
        // The intent the form just started, kept so the picker's result can be matched to it.
        Intent intent = shadowOf(f).getNextStartedActivity();
        T picker = open(type, intent);
        act.accept(picker);
        // Holds the flow until the picker reports RESULT_OK, so act may leave work still running.
        await(() -> shadowOf(picker).getResultCode() == Activity.RESULT_OK);
        // Delivers the picker's result intent to the form as if the picker had finished; idling
        // then lets the form update its row.
        shadowOf(f).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private JSONObject status() throws Exception {
        // Asks the server directly, with the SDK's token, for the account's registration state and
        // draft.
        return rule.post("a2p/status", PhonerSdk.getToken(), new JSONObject());
    }

    @Test
    public void theIntroContinuesToTheFormOrIsDismissed() {
        ATenIntroActivity a = open(ATenIntroActivity.class, ATenIntroActivity.createIntent(context, true));
        // Pressing back on the intro must not close it; only its buttons do.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        clickText(a, a.getString(R.string.continue_label));
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(ATenFormActivity.class.getName(), form.getComponent().getClassName());
        // A RESULT_OK from the form finishes the intro.
        shadowOf(a).receiveResult(form, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());

        ATenIntroActivity b = open(ATenIntroActivity.class, ATenIntroActivity.createIntent(context, true));
        clickText(b, b.getString(R.string.dismiss));
        assertTrue(b.isFinishing());
        // Dismissing also records a2pIntroSeen in the SDK preferences.
        assertTrue(context.getSharedPreferences(PhonerSdk.PREFERENCES, Context.MODE_PRIVATE).getBoolean("a2pIntroSeen", false));
    }

    @Test
    public void choosesABusinessOrEducationUseCase() {
        for (int title : new int[]{R.string.use_case_business_title, R.string.use_case_education_title}) {
            // A fresh picker is opened on each pass, so the second choice is not read from the
            // first screen's result.
            Activity a = open(ATenSelectUseCaseActivity.class, ATenSelectUseCaseActivity.Companion.createIntent(context));
            clickText(a, a.getString(title));
            assertEquals(title == R.string.use_case_business_title ? "business" : "education",
                    shadowOf(a).getResultIntent().getStringExtra("useCase"));
        }
    }

    @Test
    public void fillsInSavesADraftComesBackToItAndSubmits() throws Exception {
        ATenFormActivity f = open(ATenFormActivity.class, ATenFormActivity.Launcher.createIntent(context));
        ((EditText) row(f, 0, R.id.value)).setText("Ann");
        ((EditText) row(f, 1, R.id.value)).setText("Lee");
        pick(f, f.getString(R.string.email_label), SimpleInputActivity.class, s -> {
            ((EditText) s.findViewById(R.id.emailAddressEditText)).setText("ann@example.org");
            s.findViewById(R.id.submitButton).performClick();
            // Waits for the check-email dialog after submit. pick then waits for RESULT_OK, which
            // this screen must set once the dialog's button is clicked.
            await(() -> s.getString(R.string.check_email_descr).equals(dialogMessage()));
            clickInDialog(s.getString(R.string.check_email));
        });
        // Picking the email only fills the row; it stays not verified until the server has the
        // code.
        assertEquals(View.VISIBLE, row(f, 2, R.id.notVerifiedText).getVisibility());
        // the link in the mail carries the code the server sent
        rule.post("a2p/email/verify", PhonerSdk.getToken(), new JSONObject().put("code", rule.server.outbox.get("ann@example.org").substring(5)));
        // The test relies on a click on the not-verified label to make the form check again and
        // show the verified label.
        row(f, 2, R.id.notVerifiedText).performClick();
        await(() -> row(f, 2, R.id.verifiedText).getVisibility() == View.VISIBLE);

        // No button is clicked after the code is typed, so this screen must finish with RESULT_OK
        // on the code alone.
        pick(f, f.getString(R.string.phone_number), NumberVerificationActivity.class, v -> {
            ((EditText) v.findViewById(R.id.countryPrefixInput)).setText("+1");
            ((EditText) v.findViewById(R.id.phoneNumberInput)).setText("3125550142");
            v.findViewById(R.id.verifyButton).performClick();
            // The code is sent only after the verify click; the test reads it from the server
            // outbox and uses the text after the first five characters.
            await(() -> rule.server.outbox.containsKey("+13125550142"));
            ((EditText) v.findViewById(R.id.otpInput)).setText(rule.server.outbox.get("+13125550142").substring(5));
        });
        assertEquals(View.VISIBLE, row(f, 3, R.id.verifiedText).getVisibility());
        pick(f, f.getString(R.string.billing_address), SelectAddressActivity.class, s -> {
            await(() -> shows(s, "Ann Lee"));
            clickText(s, "Ann Lee");
        });
        pick(f, f.getString(R.string.use_case), ATenSelectUseCaseActivity.class,
                s -> clickText(s, s.getString(R.string.use_case_business_title)));
        // The address row joins street, city, region with postal code, and country. The use-case
        // row shows the title, not the "business" key.
        assertTrue(shows(f, "1 Main St, Springfield, IL 62701, US") && shows(f, "Business"));

        // Backing out of a filled form asks whether to save, and choosing save finishes the form.
        f.onBackPressed();
        clickInDialog(f.getString(R.string.save));
        assertTrue(f.isFinishing());
        // Waits until the account info holds the saved draft, which must then also equal form on
        // the server.
        await(() -> PhonerSdk.getAccountInfo().getObject("A2pDraft").has("useCase"));
        assertEquals(form.toString(), status().getJSONObject("A2pDraft").toString());

        // the app starts again: the draft comes from the server
        PhonerSdk.setAccountInfo(PhonerObject.parse(null));
        AccountManager.getInstance().setAddresses(null);
        // The refresh reloads the account info, and the test waits for the draft to reappear in
        // it.
        AccountManager.verification().refresh();
        await(() -> PhonerSdk.getAccountInfo().getObject("A2pDraft").has("useCase"));
        ATenFormActivity g = open(ATenFormActivity.class, ATenFormActivity.Launcher.createIntent(context));
        // Row 1 is the last name, filled from the reloaded draft.
        assertEquals("Lee", ((TextView) row(g, 1, R.id.value)).getText().toString());
        // The address list was cleared above, so the row shows the address only after the list
        // loads again. That is why this check waits, while the name row was checked at once.
        await(() -> shows(g, "1 Main St, Springfield, IL 62701, US"));
        assertTrue(shows(g, "Business"));
        // A successful submit ends with RESULT_OK, a PENDING registration on the server and the
        // draft removed.
        g.findViewById(R.id.saveButton).performClick();
        await(() -> g.getString(R.string.a2p_submit_success_message).equals(dialogMessage()));
        clickInDialog(g.getString(R.string.done));
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        JSONObject status = status();
        assertEquals("PENDING", status.getJSONObject("A2pRegistration").getString("status"));
        assertFalse(status.has("A2pDraft"));
    }

    @Test
    public void aSubmitWithTheEmailNotVerifiedIsRefused() throws Exception {
        // The account has an email and an entry under verified, but nothing marks the email
        // verified.
        rule.account.email = "ann@example.org";
        rule.account.verified.put("a2p", "p:+13125550142");
        // The account info comes from the server's draft/save reply, so the form opens holding
        // form's values.
        PhonerSdk.setAccountInfo(PhonerObject.parse(rule.post("a2p/draft/save", PhonerSdk.getToken(), form).toString()));
        AccountManager.getInstance().setAddresses(PhonerObject.parse(rule.post("addresses/list", PhonerSdk.getToken(), form).toString()));
        ATenFormActivity f = open(ATenFormActivity.class, ATenFormActivity.Launcher.createIntent(context));
        await(() -> row(f, 2, R.id.notVerifiedText).getVisibility() == View.VISIBLE);
        f.findViewById(R.id.saveButton).performClick();
        // The screen refuses the submit with a dialog.
        assertEquals(f.getString(R.string.make_sure_email_number_verified), dialogMessage());

        // The server refuses the same submit on its own with EMAIL_NOT_VERIFIED and creates no
        // registration.
        assertEquals("EMAIL_NOT_VERIFIED", rule.post("a2p/submit", PhonerSdk.getToken(), form).getString("code"));
        assertFalse(status().has("A2pRegistration"));
    }
}
