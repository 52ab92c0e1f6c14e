/*
 * Tests of LookupDetailsActivity against the in-process test server held by ServerRule. lookUp
 * registers a second account that owns the looked-up number and refreshes the client's user before
 * the activity starts. It then waits until the owner's username and the details button are shown.
 * Both tests buy the details from the rule's account at different starting balances. They then
 * check the dialog outcome and the credits the server holds afterwards.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.server.PhonerServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LookupDetailsActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private LookupDetailsActivity lookUp() {
        PhonerServer.Account[] other = new PhonerServer.Account[1];
        // createAnonymousAccount fills the one-element array with the new account. That account is
        // then given a username, an email and the number the activity looks up.
        rule.server.createAnonymousAccount(other);
        other[0].username = "grace";
        other[0].email = "grace@example.org";
        other[0].numbers.put("+13125550177", new HashMap<>());
        boolean[] fetched = {false};
        // The flag is set on success and on failure alike, so the wait only ensures the refresh
        // has finished before the activity starts.
        PhonerClient.users().refreshUser(null, ok -> fetched[0] = true, e -> fetched[0] = true);
        await(() -> fetched[0]);
        LookupDetailsActivity a = Robolectric.buildActivity(LookupDetailsActivity.class,
                LookupDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "+13125550177")).setup().get();
        // The owner's name and the details button arrive asynchronously, so both are awaited
        // before the activity is handed back.
        await(() -> ServerRule.shows(a, "grace") && a.findViewById(R.id.details_button).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void namesTheNumberThenSellsTheDetailsForCredits() {
        rule.account.credits = 80;
        LookupDetailsActivity a = lookUp();
        a.findViewById(R.id.details_button).performClick();
        // The first click only opens a confirmation dialog; nothing is charged until proceed is
        // chosen.
        await(() -> ServerRule.dialogMessage() != null);
        ServerRule.clickInDialog(a.getString(R.string.proceed));
        await(() -> ServerRule.shows(a, "grace@example.org"));
        // The balance went from 80 to 30, so the purchase cost 50 credits, and the owner's email
        // is now on screen.
        assertEquals(30, rule.account.credits);
        assertTrue(((TextView) a.findViewById(R.id.number1)).getText().toString().contains("312"));
    }

    @Test
    public void theDetailsAreRefusedWhenTheBalanceIsTooLow() {
        rule.account.credits = 10;
        LookupDetailsActivity a = lookUp();
        a.findViewById(R.id.details_button).performClick();
        await(() -> ServerRule.dialogMessage() != null);
        ServerRule.clickInDialog(a.getString(R.string.proceed));
        await(() -> "Not enough credits for the details".equals(ServerRule.dialogMessage()));
        // A balance of 10 is below the 50 the details cost in the other test, so the server's
        // refusal is shown and the balance stays at 10.
        assertEquals(10, rule.account.credits);
    }
}
