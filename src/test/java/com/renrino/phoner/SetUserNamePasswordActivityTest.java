/*
 * Tests the screen that gives the rule's anonymous account a username and password, and that
 * changes an existing password. Each test types into the inputs, clicks submit, and then either
 * waits for the dialog message or checks the inline error view. It then compares the server's
 * account record, and for a new username the SDK's stored username, with what was typed.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrino.phonerengine.PhonerSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetUserNamePasswordActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private SetUserNamePasswordActivity start() {
        return Robolectric.buildActivity(SetUserNamePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SetUserNamePasswordActivity.class)).setup().get();
    }

    /**
     * Sets the text directly, with no key events, so validation happens only when submit is
     * clicked.
     */
    private static void type(SetUserNamePasswordActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void anonymousAccountGetsUsernameAndPassword() {
        SetUserNamePasswordActivity a = start();
        type(a, R.id.usernameInput, "ada");
        type(a, R.id.passwordInput, "secret1");
        type(a, R.id.confirmPasswordInput, "secret1");
        a.findViewById(R.id.submitButton).performClick();
        String done = a.getString(R.string.username_password_set_successfully);
        // dialogMessage() is null until a dialog is showing, and the reply arrives on the main
        // looper, so the test polls until the success message appears.
        await(() -> done.equals(dialogMessage()));
        assertEquals("ada", rule.account.username);
        assertEquals("secret1", rule.account.password);
        assertEquals("ada", PhonerSdk.getUsername());
    }

    @Test
    public void changePasswordChecksTheOldOneFirst() {
        // Giving both the server record and the SDK a username puts the screen into
        // change-password mode, where the current-password field is checked by the server.
        rule.account.username = "ada";
        rule.account.password = "secret1";
        PhonerSdk.setUsername("ada");
        SetUserNamePasswordActivity a = start();
        type(a, R.id.currentPasswordInput, "wrong-one");
        type(a, R.id.passwordInput, "secret22");
        type(a, R.id.confirmPasswordInput, "secret22");
        a.findViewById(R.id.submitButton).performClick();
        await(() -> a.getString(R.string.invalid_password).equals(dialogMessage()));
        // A wrong current password must leave the server's stored password untouched.
        assertEquals("secret1", rule.account.password);

        // Only the current password is retyped; the new-password fields keep their earlier text,
        // so the second submit sends the same new password.
        type(a, R.id.currentPasswordInput, "secret1");
        a.findViewById(R.id.submitButton).performClick();
        await(() -> a.getString(R.string.password_changed_success).equals(dialogMessage()));
        assertEquals("secret22", rule.account.password);
    }

    @Test
    public void tooShortPasswordIsRefusedBeforeAnyRequest() {
        SetUserNamePasswordActivity a = start();
        type(a, R.id.usernameInput, "ada");
        type(a, R.id.passwordInput, "abc");
        type(a, R.id.confirmPasswordInput, "abc");
        a.findViewById(R.id.submitButton).performClick();
        TextView error = a.findViewById(R.id.passwordError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("at least 6"));
        // The rule's new account starts with an empty username, so an empty value here proves no
        // request reached the server for the three-character password.
        assertEquals("", rule.account.username);
    }
}
