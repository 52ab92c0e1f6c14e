/*
 * Drives MessageThreadActivity under Robolectric against the in-process server from ServerRule,
 * covering reading, sending and resending, pictures, blocking, deleting and the case where the
 * account has no number. Each test opens the thread from the rule account's MINE number to the
 * OTHER number of a second anonymous account. It then acts through views, menus and dialogs, and
 * polls with await until the server's message store, the account or the screen shows the result.
 * The @Before method runs before every test, so each one starts with both accounts holding ten
 * texts and MINE added. The mine() helper narrows the shared message store to the copies owned by
 * the rule account, so the other number's copies never count in the assertions.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.renrino.phoner.dialogs.DialogDeleteConversationConfirm;
import com.renrino.server.MessageRoutes;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadActivityTest {
    /**
     * MINE belongs to the rule account and OTHER to the second account; open() always addresses
     * the peer as "e:" plus OTHER.
     */
    private static final String MINE = "+12125550100";
    private static final String OTHER = "+13125550177";

    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * Session of the second account, passed to rule.post so messages are sent as OTHER.
     */
    private String otherSession;

    @Before
    public void twoNumbers() {
        // createAnonymousAccount fills this one-element array with the new account and returns its
        // session, so the array serves as an out-parameter; giving the account OTHER and ten texts
        // lets it send to MINE.
        PhonerServer.Account[] other = new PhonerServer.Account[1];
        otherSession = rule.server.createAnonymousAccount(other);
        other[0].numbers.put(OTHER, new HashMap<>());
        other[0].texts = 10;
        // Ten texts let the thread's own sends succeed until a test sets this to 0 to force a
        // failure.
        rule.account.texts = 10;
        rule.addNumber(MINE);
    }

    /**
     * The filter keeps the server list's order, so get(0) is the first message the account owns
     * and get(1) the next.
     */
    private List<MessageRoutes.Message> mine() {
        return rule.server.messaging.messages.stream().filter(m -> m.owner == rule.account).collect(Collectors.toList());
    }

    /**
     * setup() takes the activity through create, start and resume; the intent carries MINE as the
     * sending number, the "e:" form of OTHER as the peer, and false for the last flag.
     */
    private MessageThreadActivity open() {
        return Robolectric.buildActivity(MessageThreadActivity.class,
                MessageThreadActivity.createIntent(RuntimeEnvironment.getApplication(), MINE, "e:" + OTHER, false)).setup().get();
    }

    /**
     * Idling 300 ms moves the main looper's clock forward before the text is set and the button
     * clicked, so back-to-back calls are not swallowed as one tap.
     */
    private void send(MessageThreadActivity a, String text) {
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);  // past the send button's debounce
        ((EditText) a.findViewById(R.id.edit_message)).setText(text);
        a.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void readsAConversationAndMarksItRead() throws Exception {
        // The message is posted before the activity opens, so the first load already contains it;
        // the second await passes only once the server marks the account's copy read after the
        // thread is shown.
        rule.post("messages/send", otherSession, new JSONObject().put("from", OTHER).put("to", MINE).put("text", "hello there"));
        MessageThreadActivity a = open();
        await(() -> ServerRule.shows(a, "hello there"));
        await(() -> mine().get(0).read);
    }

    @Test
    public void sendsATextThatReachesTheOtherNumberAndResendsAFailedOne() {
        MessageThreadActivity a = open();
        send(a, "on my way");
        // One send yields two server records, the sender's copy and the recipient's copy, so the
        // count reaching 2 means delivery happened; mine() then holds only the sender's copy.
        await(() -> rule.server.messaging.messages.size() == 2);  // the sent one and the other number's copy
        assertEquals("delivered", mine().get(0).status);
        await(() -> ServerRule.shows(a, "on my way"));

        // With texts at 0 and no credits, the send fails and the bubble shows the failed label;
        // granting 5 credits and tapping the bubble resends it. Success means exactly two owned
        // messages with "second" as the later one, so the failed attempt left nothing on the
        // server.
        rule.account.texts = 0;  // and no credits: the next send fails
        send(a, "second");
        await(() -> ServerRule.shows(a, a.getString(R.string.message_failed)));
        rule.account.credits = 5;
        clickText(a, "second");
        await(() -> mine().size() == 2 && "second".equals(mine().get(1).text));
    }

    @Test
    public void sendsAPictureAfterRemovingTheFirstPreview() throws Exception {
        MessageThreadActivity a = open();
        // The file holds a few bytes that start with the PNG signature, and the server must store
        // those bytes unchanged.
        File picture = new File(a.getCacheDir(), "picked.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // On pass 0 the picture is attached and its preview removed, which must hide the card;
        // pass 1 attaches the same file again and keeps it for sending.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.button_attach).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            assertEquals(View.VISIBLE, a.findViewById(R.id.card_attachment).getVisibility());
            if (i == 0) {
                a.findViewById(R.id.button_remove_attachment).performClick();
                assertEquals(View.GONE, a.findViewById(R.id.card_attachment).getVisibility());
            }
        }
        // The second click comes 300 ms later, past the debounce, while the first upload is still
        // pending; the final count of two shows this double tap produced only one picture message.
        a.findViewById(R.id.button_send).performClick();
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(300));  // past the debounce, the picture still on its way
        a.findViewById(R.id.button_send).performClick();
        await(() -> !mine().isEmpty());
        // The media record that the message's mediaId points to must hold exactly the bytes of the
        // picked file.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), rule.server.media.get(mine().get(0).mediaId).data);
        // Waiting for the sent count to reach 1 ensures the app has handled the picture's reply
        // before the text goes out, so the text cannot be mixed into the picture send.
        await(() -> com.renrino.phoner.account.AccountManager.getInstance().getSentCount() == 1);  // the app has the picture's reply
        send(a, "sent once");
        await(() -> mine().stream().anyMatch(m -> "sent once".equals(m.text)));
        assertEquals(2, mine().size());  // the picture, then the text
    }

    @Test
    public void aFailedPictureTappedIsNotSentAsItsPlaceholderText() throws Exception {
        MessageThreadActivity a = open();
        File picture = new File(a.getCacheDir(), "picked.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        a.findViewById(R.id.button_attach).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // With no texts and no credits the picture send fails; the credits granted afterwards are
        // what let the retry through.
        rule.account.texts = 0;  // and no credits: the picture fails
        send(a, "");
        await(() -> ServerRule.shows(a, a.getString(R.string.message_failed)));
        rule.account.credits = 5;
        clickText(a, a.getString(R.string.loading_image));
        send(a, "");  // the restored preview sends the picture again
        await(() -> mine().stream().anyMatch(m -> !m.mediaId.isEmpty()));
        assertTrue(mine().stream().noneMatch(m -> m.text.equals(a.getString(R.string.loading_image))));
    }

    @Test
    public void blocksAndUnblocksTheOtherNumberAndRefusesToTextItWhileBlocked() {
        MessageThreadActivity a = open();
        // Blocking must update both the server's blocked set, which holds the bare number, and the
        // SDK's local list, which holds the "e:" form the thread uses.
        shadowOf(a).clickMenuItem(R.id.menu_block_number);
        await(() -> rule.account.blocked.contains(OTHER) && ServerRule.dialogMessage() != null);
        assertTrue(com.renrino.phonerengine.PhonerSdk.getBlockedNumbers().contains("e:" + OTHER));

        // While blocked, a send must show the blocked dialog and store nothing on the server.
        send(a, "are you there?");
        await(() -> ServerRule.dialogMessage() != null && ServerRule.dialogMessage().contains("You blocked this number"));
        assertTrue(mine().isEmpty());

        shadowOf(a).clickMenuItem(R.id.menu_block_number);  // now it unblocks
        await(() -> !rule.account.blocked.contains(OTHER));
    }

    @Test
    public void deletesSelectedMessagesThenTheWholeConversation() throws Exception {
        // Two incoming messages are posted; waiting for "two" to show ensures both rows are loaded
        // before delete mode begins.
        rule.post("messages/send", otherSession, new JSONObject().put("from", OTHER).put("to", MINE).put("text", "one"));
        rule.post("messages/send", otherSession, new JSONObject().put("from", OTHER).put("to", MINE).put("text", "two"));
        MessageThreadActivity a = open();
        await(() -> ServerRule.shows(a, "two"));
        // Delete mode is entered from the menu; tapping "one" selects it, and the delete button
        // plus OK in the dialog removes only that message from the server.
        shadowOf(a).clickMenuItem(R.id.menu_delete_messages);
        clickText(a, "one");
        a.findViewById(R.id.button_delete).performClick();
        ServerRule.clickInDialog(a.getString(R.string.ok));
        await(() -> mine().size() == 1 && "two".equals(mine().get(0).text));

        shadowOf(a).clickMenuItem(R.id.menu_delete_conversation);
        // The confirm screen is started for a result, and Robolectric only records it, so the test
        // builds it from the captured intent, clicks Delete, and then hands RESULT_OK back to the
        // thread by hand, which must make the thread finish.
        ShadowActivity.IntentForResult confirm = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DialogDeleteConversationConfirm.class.getName(), confirm.intent.getComponent().getClassName());
        DialogDeleteConversationConfirm d = Robolectric.buildActivity(DialogDeleteConversationConfirm.class, confirm.intent).setup().get();
        ServerRule.clickInDialog(d.getString(R.string.delete));
        await(() -> mine().isEmpty() && shadowOf(d).getResultCode() == Activity.RESULT_OK);
        shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aReceivedPictureOpensFullScreenAndIsSavedToTheDevice() throws Exception {
        // The app's launcher icon supplies real PNG bytes, sent Base64-encoded with an image mime
        // type so the thread shows them as a picture.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
        rule.post("messages/send", otherSession, new JSONObject().put("from", OTHER).put("to", MINE)
                .put("mimeType", "image/png").put("data", java.util.Base64.getEncoder().encodeToString(png)));
        MessageThreadActivity a = open();
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.list_messages);
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.message_image).getVisibility() == View.VISIBLE);
        // The looper is idled inside the poll because the image is set on the main thread after it
        // is fetched; the poll ends once the ImageView has a drawable.
        await(() -> { ShadowLooper.idleMainLooper(); return ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.message_image)).getDrawable() != null; });

        // A tap opens ImageViewerActivity with the sender in its "imageSender" extra; a long press
        // saves the picture to the public Pictures folder, which must then hold exactly one file
        // with the same bytes.
        list.getChildAt(0).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("e:" + OTHER, viewer.getStringExtra("imageSender"));

        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void withoutANumberOfItsOwnTheAccountCantText() {
        // The number added between the two clears is derived from OTHER by replacing each '3' with
        // '4'. refreshNumbers sets the flag on either success or error, so the wait ends either
        // way, with the server holding no number for the account.
        rule.account.numbers.clear();
        rule.addNumber(OTHER.replace("3", "4"));  // fetched again below, then removed
        rule.account.numbers.clear();
        boolean[] done = {false};
        com.renrino.phonerengine.api.PhonerClient.numbers().refreshNumbers(null, r -> done[0] = true, e -> done[0] = true);
        await(() -> done[0]);
        MessageThreadActivity a = open();
        send(a, "hi");
        // The dialog is checked without await, so it must already be up when the send click
        // returns, and no message owned by the account may reach the server.
        assertEquals(a.getString(R.string.number_required), ServerRule.dialogMessage());
        assertFalse(rule.server.messaging.messages.stream().anyMatch(m -> m.owner == rule.account));
    }
}
