package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phonerengine.PhonerSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySmokeTest {
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void offersFreeNumberAndOpensCountryPicker() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity a = c.get();
        await(() -> dialogMessage() != null);
        System.out.println("DIALOG: " + dialogMessage());
        clickInDialog(a.getString(R.string.next));
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT: " + next + " " + next.getExtras());
        assertEquals(CreateNumberPickCountry.class.getName(), next.getComponent().getClassName());
        assertEquals("US", next.getStringExtra("countryCode"));
        com.google.android.material.bottomnavigation.BottomNavigationView nav = a.findViewById(R.id.navigationView);
        nav.setSelectedItemId(1);
        nav.setSelectedItemId(2);
        System.out.println("MENU " + nav.getMenu().size());
        c.pause().stop().destroy();
    }

    @Test
    public void showsNumberAndOptions() {
        rule.account.numbers.put("+12125550100", new java.util.HashMap<>());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity a = c.get();
        TextView selected = a.findViewById(R.id.selectedNumberText);
        await(() -> selected.getText().toString().contains("212"));
        System.out.println("SELECTED: " + selected.getText());
        a.findViewById(R.id.numberDropdownView).performClick();
        ListView list = a.findViewById(R.id.numberList);
        System.out.println("ROWS: " + list.getCount());
        a.findViewById(R.id.phoneButton).performClick();
        System.out.println("DIALOG2 " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        a.onBuyClick(a.getString(R.string.number_settings));
        System.out.println("NEXT2: " + shadowOf(a).getNextStartedActivity());
        a.onShare();
        System.out.println("NEXT3: " + shadowOf(a).getNextStartedActivity());
        Intent tel = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tel:5551234"));
        c.newIntent(tel);
        c.pause().stop().destroy();
    }

    @Test
    public void loggedOutGoesToLogin() {
        PhonerSdk.setToken("");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupOrLoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("signup"));
        assertTrue(a.isFinishing());
    }
}
