/*
 * Checks the single-field input screen in two of its uses: adding a recovery email, and naming a
 * phone number of the account. Each test fills the field, presses submit and waits for the server
 * round trip, then checks both the server's record and the result the screen hands back.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SimpleInputActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addsARecoveryEmail() {
        SimpleInputActivity a = Robolectric.buildActivity(SimpleInputActivity.class,
                SimpleInputActivity.Companion.createRecoverAccountEmailIntent(context)).setup().get();
        ((EditText) a.findViewById(R.id.emailAddressEditText)).setText("ada@example.org");
        // Submitting saves the email on the account and mails a code; the screen then shows a
        // "check your email" dialog and waits.
        a.findViewById(R.id.submitButton).performClick();
        await(() -> a.getString(R.string.check_email_descr).equals(dialogMessage()));
        assertEquals("ada@example.org", rule.account.email);
        assertTrue(rule.server.outbox.get("ada@example.org").startsWith("code:"));

        // Only after the dialog's positive button is pressed does the screen finish with RESULT_OK
        // and the email in its result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertEquals("ada@example.org", shadowOf(a).getResultIntent().getStringExtra("email"));
    }

    @Test
    public void namesANumberOfTheAccountAndRefusesAnother() {
        // The number has to be on the rule's account before the screen opens, or the server
        // refuses the rename as it does below.
        rule.account.numbers.put("+12125550100", new HashMap<>());
        SimpleInputActivity a = Robolectric.buildActivity(SimpleInputActivity.class,
                SimpleInputActivity.Companion.createRenameNumberIntent(context, "+12125550100", "", 0)).setup().get();
        ((EditText) a.findViewById(R.id.nameEditText)).setText(" Work ");
        // The name is typed with spaces around it; the saved name and the returned numberName are
        // both "Work", so it is trimmed first.
        a.findViewById(R.id.submitButton).performClick();
        await(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertEquals("Work", rule.account.numbers.get("+12125550100").get("name"));
        assertEquals("Work", shadowOf(a).getResultIntent().getStringExtra("numberName"));

        // the engine's error path: the server's refusal reaches the screen as a PhonerError
        SimpleInputActivity other = Robolectric.buildActivity(SimpleInputActivity.class,
                SimpleInputActivity.Companion.createRenameNumberIntent(context, "+13125550199", "Old", 0)).setup().get();
        // This number is on no account, so the server refuses even with the field left holding
        // "Old", and the screen shows the error instead of finishing.
        other.findViewById(R.id.submitButton).performClick();
        await(() -> "That number is not on your account".equals(dialogMessage()));
        assertTrue(!other.isFinishing());
    }
}
