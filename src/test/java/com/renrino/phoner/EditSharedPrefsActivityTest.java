/*
 * Tests the screen that edits the KEYCLIENTSTORAGE shared preferences: an entry is added from the
 * two text fields, an existing Int is edited in its row, and an entry is deleted from its row,
 * each checked directly in the preferences.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditSharedPrefsActivityTest {
    @Test
    public void addsEditsAndDeletesEntries() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the screen reads the
        // preferences.
        prefs.edit().putInt("retries", 3).commit();
        EditSharedPrefsActivity a = Robolectric.buildActivity(EditSharedPrefsActivity.class,
                EditSharedPrefsActivity.Companion.createIntent(context)).setup().get();
        ((EditText) a.findViewById(R.id.key_edit_text)).setText("greeting");
        ((EditText) a.findViewById(R.id.value_edit_text)).setText("hello");
        a.findViewById(R.id.add_button).performClick();
        // An entry added through the two fields is stored as a String.
        assertEquals("hello", prefs.getString("greeting", null));

        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Measuring and laying out the list makes it create its rows; without a layout, getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // rows: KEYESIMDEVICEIDOVERRIDE, greeting, retries; an Int stays an Int
        ((EditText) list.getChildAt(2).findViewById(R.id.kv_value)).setText("5");
        // Typing in the row writes through at once, and the stored value keeps its Int type.
        assertEquals(5, prefs.getInt("retries", 0));
        // Row 1 is greeting, per the row order noted above.
        list.getChildAt(1).findViewById(R.id.kv_delete).performClick();
        assertFalse(prefs.contains("greeting"));
    }
}
