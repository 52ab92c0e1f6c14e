/*
 * Tests of the home, phone, messages and share tabs of MainActivity against ServerRule's test
 * server. open starts the activity, selects a bottom navigation item and clears the intents
 * started during start-up. It then returns the tab fragment's view. next and nextForResult take
 * the intents the tab's buttons start and check their target and request code. Started screens are
 * only recorded, so tests build them where their behavior matters and return their results with
 * receiveResult. Server-side effects are checked through rule.server and rule.account.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrino.phoner.a2p10dlc.ATenIntroActivity;
import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phoner.dialogs.DialogDeleteConversationConfirm;
import com.renrino.server.CallRoutes;
import com.renrino.server.MessageRoutes;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** The jobs of the home, phone, messages and share tabs, through MainActivity and its bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private static final String MINE = "+12125550100";
    @Rule
    public ServerRule rule = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by next and nextForResult, so open must run first in each test.
     */
    private MainActivity a;

    /** Starts the app on this tab and hands back the tab's view. */
    private View open(int item, int tagRes) {
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.navigationView)).setSelectedItemId(item);
        await(() -> true);
        shadowOf(a).clearNextStartedActivities(); // the business-texting intro a new account is shown on start
        return a.getSupportFragmentManager().findFragmentByTag(a.getString(tagRes)).getView();
    }

    private Intent next(Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent nextForResult(Class<?> expected, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void dial(View root, String digits) {
        // A long press on delete clears the field first. Each character then clicks the view whose
        // resource name is "button" plus that character, so only characters that have such an id
        // can be dialed.
        root.findViewById(R.id.deleteButton).performLongClick();
        for (char c : digits.toCharArray())
            root.findViewById(root.getResources().getIdentifier("button" + c, "id", root.getContext().getPackageName())).performClick();
    }

    @Test
    public void homeShowsBalanceAndStatsAndItsButtonsOpenTheirScreens() {
        rule.addNumber(MINE);
        rule.account.credits = 42;
        View home = open(0, R.string.fragment_tag_home);
        // The server balance appears only after the account loads, hence the wait.
        await(() -> text(home, R.id.creditsText).equals("42"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.statsLayout).getVisibility());
        assertEquals("7", text(home, R.id.minDigitsText));
        assertEquals("10", text(home, R.id.maxDigitsText));
        home.findViewById(R.id.primaryButton).performClick();
        // The primary button starts credit purchase for result with request code 8; the other
        // buttons start plain activities.
        nextForResult(BuyCreditsActivity.class, 8);
        home.findViewById(R.id.settingsButton).performClick();
        next(GeneralSettingsActivity.class);
        home.findViewById(R.id.notificationsButton).performClick();
        next(GeneralSettingsActivity.class);
        home.findViewById(R.id.getPremiumNumberButton).performClick();
        next(CreateNumberPickCountry.class);
        home.findViewById(R.id.atenButton).performClick();
        next(ATenIntroActivity.class);
        rule.account.credits = 50;
        home.findViewById(R.id.refreshButton).performClick();
        // Refresh rereads the balance from the server, so 42 turns into 50 only after the click.
        await(() -> text(home, R.id.creditsText).equals("50"));
    }

    @Test
    public void phoneDialsRedialsLooksUpPicksRatesAndTogglesRecording() {
        rule.addNumber(MINE);
        rule.account.minutes = 10;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        View pad = open(1, R.string.fragment_tag_phone);
        dial(pad, "555");
        pad.findViewById(R.id.callButton).performClick();
        // Three digits are rejected: a toast is shown and no call screen is started.
        assertEquals("You entered an invalid number!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        dial(pad, "12125550123");  // with the trunk prefix
        // The leading 1 is read as the country code, so the eleven digits are displayed as a
        // formatted +1 number.
        assertEquals("+1 212-555-0123", text(pad, R.id.numberText));

        dial(pad, "2125550123");
        pad.findViewById(R.id.callButton).performClick();
        // The call screen is built so that it places the call. The wait ends when the server has
        // recorded it, from MINE to the E.164 form of the dialed number.
        Robolectric.buildActivity(VoipCallActivity.class, next(VoipCallActivity.class)).setup();
        await(() -> !rule.server.calls.calls.isEmpty());
        CallRoutes.Call call = rule.server.calls.calls.values().iterator().next();
        assertEquals(MINE, call.from);
        assertEquals("+12125550123", call.to);

        pad.findViewById(R.id.deleteButton).performLongClick();
        pad.findViewById(R.id.callButton).performClick();
        // With an empty field, the first press brings back the last dialed number instead of
        // calling. substring(1) drops the country-code digit 1 before comparing.
        assertEquals("2125550123", text(pad, R.id.numberText).replaceAll("\\D", "").substring(1));
        pad.findViewById(R.id.callButton).performClick();
        // The second press places the call.
        next(VoipCallActivity.class);

        pad.findViewById(R.id.infoButton).performClick();
        // Info opens the lookup for the number in the field, in E.164 form.
        assertEquals("+12125550123", next(LookupDetailsActivity.class).getStringExtra("number"));

        pad.findViewById(R.id.flagButton).performClick();
        Intent rates = next(PriceListActivity.class);
        PriceListActivity list = Robolectric.buildActivity(PriceListActivity.class, rates).setup().get();
        await(() -> ServerRule.shows(list, "United Kingdom"));
        ServerRule.clickText(list, "United Kingdom");
        shadowOf(a).receiveResult(rates, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Picking a country in the rate list returns its code, which replaces the field's contents
        // with +44.
        assertEquals("+44", text(pad, R.id.numberText).trim());
        for (char c : "2079460123".toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("button" + c, "id", app.getPackageName())).performClick();
        pad.findViewById(R.id.callButton).performClick();
        // The country code and the local digits are joined: 44 followed by the ten dialed digits.
        assertEquals("442079460123", next(VoipCallActivity.class).getStringExtra("to").replaceAll("\\D", ""));

        pad.findViewById(R.id.recordButton).performClick();
        // Turning recording on first shows the warning. After continue, the icon switches to the
        // on drawable and the server stores callRecording as the string true.
        assertEquals(a.getString(R.string.phone_recording_warning), ServerRule.dialogMessage());
        clickInDialog(a.getString(R.string.continue_string));
        ImageView record = pad.findViewById(R.id.recordButton);
        assertEquals(R.drawable.ic_record_on_24px, shadowOf(record.getDrawable()).getCreatedFromResId());
        await(() -> "true".equals(rule.account.numbers.get(MINE).get("callRecording")));
        // the reply reaches the app too, so that no toggle is left pending for the next test
        await(() -> com.renrino.phoner.account.AccountManager.getInstance().getNumberNode(MINE).getBoolean("callRecording", false));
    }

    @Test
    public void messagesListOpenDeleteNewMessageAndUnreadBadge() throws Exception {
        rule.addNumber(MINE);
        PhonerServer.Account[] other = new PhonerServer.Account[1];
        // A second account sends two texts to MINE, one from each of its numbers.
        String token = rule.server.createAnonymousAccount(other);
        other[0].texts = 5;
        for (String from : new String[]{"+13125550177", "+13125550188"}) {
            other[0].numbers.put(from, new HashMap<>());
            rule.post("messages/send", token, new JSONObject().put("from", from).put("to", MINE).put("text", "hi " + from));
            // The short sleep keeps the two send times apart, so the later text sorts first in the
            // inbox.
            Thread.sleep(5);
        }
        rule.account.blocked.add("+13125550188");  // blocked before: the app reads it at its start
        View inbox = open(2, R.string.fragment_tag_messages);
        RecyclerView list = inbox.findViewById(R.id.messageList);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        // The list is measured and laid out by hand so that RecyclerView creates child views that
        // can be read and clicked.
        list.layout(0, 0, 1000, 1000);
        // Newest first: the second text sent is row 0.
        assertEquals("hi +13125550188", text(list.getChildAt(0), R.id.row_subtitle));
        list.getChildAt(0).performClick();
        Intent thread = next(MessageThreadActivity.class);
        assertEquals("e:+13125550188", thread.getStringExtra("otherNumber"));
        assertTrue(thread.getStringExtra("myNumber").endsWith(MINE));
        await(() -> com.renrino.phonerengine.PhonerSdk.getBlockedNumbers().contains("e:+13125550188"));  // the account's refresh
        MessageThreadActivity opened = Robolectric.buildActivity(MessageThreadActivity.class, thread).setup().get();
        // The thread opened for the blocked number offers Unblock in its menu.
        assertTrue(shadowOf(opened).getOptionsMenu().findItem(R.id.menu_block_number).getTitle().toString().startsWith("Unblock"));

        ItemTouchHelper swipe = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) swipe = (ItemTouchHelper) list.getItemDecorationAt(i);
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(swipe)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Swiping left asks for confirmation in a dialog activity started for result with request
        // code 43356.
        Intent delete = nextForResult(DialogDeleteConversationConfirm.class, 43356);
        Activity confirm = Robolectric.buildActivity(DialogDeleteConversationConfirm.class, delete).setup().get();
        clickInDialog(confirm.getString(R.string.delete));
        await(confirm::isFinishing);
        // The deletion happens on the server: no message of this account with that number remains.
        for (MessageRoutes.Message m : rule.server.messaging.messages) assertFalse(m.owner == rule.account && m.other.equals("+13125550188"));
        shadowOf(a).receiveResult(delete, shadowOf(confirm).getResultCode(), null);
        // Once the confirmation result reaches MainActivity, one conversation is left in the list.
        await(() -> list.getAdapter().getItemCount() == 1);

        inbox.findViewById(R.id.startChatButton).performClick();
        Intent compose = nextForResult(CreateNewMessageActivity.class, 42358);
        // The compose screen's RESULT_OK carrying a number opens that number's thread.
        shadowOf(a).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("otherNumber", "+13125550199"));
        assertEquals("+13125550199", next(MessageThreadActivity.class).getStringExtra("otherNumber"));

        BottomNavigationView nav = a.findViewById(R.id.navigationView);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.renrino.phoner.totalUnread").putExtra("unread", 3));
        await(() -> nav.getBadge(2) != null);
        // The unread total arrives as a local broadcast, and the messages item (id 2) shows a
        // badge with that count.
        assertEquals(3, nav.getBadge(2).getNumber());
    }

    @Test
    public void shareTheAppAndTheNumber() {
        rule.addNumber(MINE);
        View share = open(4, R.string.fragment_tag_share);
        share.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Item 4 is the share tab; its button starts a chooser whose wrapped text mentions the app
        // name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_name)));

        ((BottomNavigationView) a.findViewById(R.id.navigationView)).setSelectedItemId(2);
        a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.fragment_tag_messages)).getView()
                .findViewById(R.id.shareNumberButton).performClick();
        sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The messages tab's share-number button sends text that ends in the account's own number.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(MINE));
    }
}
