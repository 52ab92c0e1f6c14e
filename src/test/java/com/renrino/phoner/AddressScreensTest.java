/*
 * Robolectric tests for the address list, the add-address form and the document-type picker.
 * Addresses are seeded in, or read back from, rule.account, and the address cache is cleared
 * before each test so the list starts with none cached. openList opens the list and waits until a
 * given name shows, or for the empty-list text when none is given. chosen checks for RESULT_OK and
 * reads back the parcelled Address.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.create_number_v2.AddAddressActivity;
import com.renrino.phoner.create_number_v2.ChangeDocumentTypeActivity;
import com.renrino.phoner.create_number_v2.Document;
import com.renrino.phoner.create_number_v2.SelectAddressActivity;
import com.renrino.phonerengine.responses.AddressesResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddressScreensTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noCachedAddresses() {
        AccountManager.getInstance().setAddresses(null);
    }

    private void saveAddress(String id, String name) throws Exception {
        // Saved addresses differ only in id and name, so the names are what tell the rows apart in
        // the list.
        rule.account.addresses.add(new JSONObject().put("id", id).put("name", name).put("street", "1 Main St")
                .put("city", "Springfield").put("region", "IL").put("postalCode", "62701").put("country", "United States"));
    }

    private SelectAddressActivity openList(String shown) {
        SelectAddressActivity a = Robolectric.buildActivity(SelectAddressActivity.class,
                new Intent(context, SelectAddressActivity.class).putExtra("addressField", "address")).setup().get();
        // null means the test expects no saved addresses, so it waits for the empty-list text
        // instead of a row.
        await(() -> shown == null ? listIsEmpty(a) : ServerRule.shows(a, shown));
        return a;
    }

    private static boolean listIsEmpty(Activity a) {
        return a.findViewById(R.id.noAddressText).getVisibility() == View.VISIBLE;
    }

    private static AddressesResponse.Address chosen(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The Address arrives through a Parcel, so its fields have gone through writeToParcel and
        // the Parcel constructor.
        return shadowOf(a).getResultIntent().getParcelableExtra("address");
    }

    @Test
    public void choosingASavedAddressReturnsIt() throws Exception {
        saveAddress("a1", "Ann Lee");
        saveAddress("a2", "Bob Ray");
        SelectAddressActivity a = openList("Bob Ray");
        clickText(a, "Bob Ray");
        assertEquals("a2", chosen(a).id);
        assertEquals("address", shadowOf(a).getResultIntent().getStringExtra("addressField"));
    }

    @Test
    public void aNewAddressIsSavedOnTheServerAndChosen() {
        SelectAddressActivity list = openList(null);
        list.findViewById(R.id.addAddress).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, addIntent).setup().get();
        ViewGroup fields = add.findViewById(R.id.fields_container);
        // Filled by position into the container's children: name, street, a blank third field,
        // city, region, postal code and country. Submit still finishes with the third field blank.
        String[] values = {"Ann Lee", "1 Main St", "", "Springfield", "IL", "62701", "United States"};
        for (int i = 0; i < values.length; i++) ((TextView) fields.getChildAt(i)).setText(values[i]);
        add.findViewById(R.id.submit_button).performClick();
        // The form finishes on its own after submit, and the server is checked only after that.
        await(add::isFinishing);

        // Exactly one address reached the server, with its id assigned there; the list's returned
        // choice must carry that id.
        assertEquals(1, rule.account.addresses.size());
        JSONObject saved = rule.account.addresses.get(0);
        assertEquals("Ann Lee", saved.optString("name"));
        assertEquals("1 Main St", saved.optString("street"));
        // Hands the add screen's result to the list, which must pass it on as its own RESULT_OK.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(saved.optString("id"), chosen(list).id);
    }

    @Test
    public void swipingAnAddressAwayDeletesItOnTheServer() throws Exception {
        saveAddress("a1", "Ann Lee");
        SelectAddressActivity a = openList("Ann Lee");
        RecyclerView rows = a.findViewById(R.id.recyclerView);
        View row = rows.getChildAt(0);
        // Touches the row at its vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 10 ms apart: a down 10 px from the right edge, nine moves, then an up.
        // Each event is 30 px further left, so the finger travels 300 px leftward in 100 ms.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, rows.getWidth() - 10 - i * 30, y, 0));
        }
        // One second on the main looper lets the swipe settle before the confirmation's OK is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ServerRule.clickInDialog(context.getString(R.string.ok));
        // Both the server's list and the screen must end up empty.
        await(() -> rule.account.addresses.isEmpty() && listIsEmpty(a));
    }

    @Test
    public void choosingADocumentTypeReturnsIt() {
        // Two documents, with the passport current and the driver's license recommended. The
        // screen must show the recommended label and return the type that is picked.
        Intent intent = new Intent(context, ChangeDocumentTypeActivity.class)
                .putExtra("documents", new ArrayList<>(Arrays.asList(new Document("passport", "Passport"),
                        new Document("drivers_license", "Driver's license"))))
                .putExtra("documentType", "passport")
                .putExtra("recommendedDocumentType", new String[]{"drivers_license"});
        ChangeDocumentTypeActivity a = Robolectric.buildActivity(ChangeDocumentTypeActivity.class, intent).setup().get();
        assertTrue(ServerRule.shows(a, context.getString(R.string.recommended)));
        clickText(a, "Driver's license");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("drivers_license", shadowOf(a).getResultIntent().getStringExtra("documentType"));
    }
}
