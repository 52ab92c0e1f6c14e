/*
 * Tests composing a new text from one of the account's numbers against the test server. It covers
 * sending to a typed number, fixing an invalid number by picking a dial code, picking a recipient
 * from matching contacts, and showing the server's refusals. setUp gives the account 10 texts and
 * the number MINE, grants the contacts permission and installs two contacts. Each screen opened is
 * recorded so close() can tear it down, and sent messages are read from the server's messaging
 * list for this account.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.material.chip.Chip;
import com.renrino.phoner.dialogs.DialogNotEnoughCredit;
import com.renrino.server.MessageRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CreateNewMessageActivityTest {
    /**
     * MINE is the number added to the account in setUp; ADA is Ada Lovelace's contact number.
     */
    private static final String MINE = "+12125550100";
    private static final String ADA = "+13125550188";

    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * The controllers of every screen opened in a test, destroyed in close().
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Ten texts let sends go through; the dial-code test sets them to zero to force a failed
        // first send.
        rule.account.texts = 10;
        rule.addNumber(MINE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestContacts.install("Ada Lovelace", ADA, "Bob Stone", "+13125550199");
    }

    /**
     * Opens the composer for the given sending number; an empty string opens it for no number of
     * the account's own.
     */
    private CreateNewMessageActivity open(String myNumber) {
        ActivityController<CreateNewMessageActivity> c = Robolectric.buildActivity(CreateNewMessageActivity.class,
                CreateNewMessageActivity.createIntent(RuntimeEnvironment.getApplication(), myNumber)).setup();
        opened.add(c);
        return c.get();
    }

    /** Closes the screens, whose resend receivers would otherwise outlive the test. */
    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /**
     * A null recipient leaves the recipient field as it is, for when a chip has already been
     * picked.
     */
    private static void send(Activity a, String recipient, String text) {
        if (recipient != null) ((EditText) a.findViewById(R.id.recipient_text)).setText(recipient);
        ((EditText) a.findViewById(R.id.message_text)).setText(text);
        a.findViewById(R.id.send_button).performClick();
    }

    /**
     * Only messages owned by this test's account count; the comparison is by object identity.
     */
    private List<MessageRoutes.Message> sent() {
        return rule.server.messaging.messages.stream().filter(m -> m.owner == rule.account).collect(Collectors.toList());
    }

    @Test
    public void sendsToATypedNumberAndReturnsItsThread() {
        CreateNewMessageActivity a = open(MINE);
        send(a, ADA, "hi there");
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result names the thread as "e:" followed by the recipient's number.
        assertEquals("e:" + ADA, shadowOf(a).getResultIntent().getStringExtra("otherNumber"));
        assertEquals(ADA, sent().get(0).other);
        assertEquals("hi there", sent().get(0).text);
    }

    @Test
    public void prependsAPickedDialCodeOnceAcrossSends() {
        rule.account.texts = 0;  // and no credits: the first send fails
        CreateNewMessageActivity a = open(MINE);
        send(a, "7911123456", "hello");  // not a valid US number
        assertEquals(a.getString(R.string.invalid_number_check_country), ServerRule.dialogMessage());
        Chip chip = a.findViewById(R.id.recipient_chip);
        // The dialog the touch opens is checked only after the main looper is idled, because it is
        // not showing before that.
        chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));  // on the chip's icon
        ShadowLooper.idleMainLooper();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("United Kingdom (+44)");
        ServerRule.clickInDialog("OK");
        // With no texts and no credits, the retry opens the not-enough-credit screen instead of
        // sending.
        a.findViewById(R.id.send_button).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DialogNotEnoughCredit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Credits let the next retry send. The number is +44 followed by 7911123456, so the code
        // was added once even across three sends.
        rule.account.credits = 5;
        a.findViewById(R.id.send_button).performClick();
        await(a::isFinishing);
        assertEquals("+447911123456", sent().get(0).other);
        assertEquals("e:+447911123456", shadowOf(a).getResultIntent().getStringExtra("otherNumber"));
    }

    @Test
    public void picksARecipientAmongTheMatchingContacts() {
        CreateNewMessageActivity a = open(MINE);
        ((EditText) a.findViewById(R.id.recipient_text)).setText("ada");
        await(() -> ServerRule.shows(a, "Ada Lovelace"));
        assertFalse(ServerRule.shows(a, "Bob Stone"));
        clickText(a, "Ada Lovelace");
        assertEquals("Ada Lovelace", ((Chip) a.findViewById(R.id.recipient_chip)).getText().toString());
        // The recipient comes from the chip, so the text field is left alone.
        send(a, null, "hello Ada");
        await(a::isFinishing);
        assertEquals(ADA, sent().get(0).other);
    }

    @Test
    public void showsTheServersRefusalOfABlockedNumberOrOfNoNumberOfOnesOwn() {
        rule.account.blocked.add(ADA);
        CreateNewMessageActivity a = open(MINE);
        send(a, ADA, "hi");
        // The server's refusal text is shown as the dialog message.
        await(() -> "You blocked this number. Unblock it to send messages.".equals(ServerRule.dialogMessage()));
        // A composer with no number of the account's own is refused by the server.
        CreateNewMessageActivity noNumber = open("");
        send(noNumber, ADA, "hi");
        await(() -> "That number is not on your account".equals(ServerRule.dialogMessage()));
        // Neither refusal sends anything or closes its screen.
        assertTrue(sent().isEmpty());
        assertFalse(a.isFinishing() || noNumber.isFinishing());
    }
}
