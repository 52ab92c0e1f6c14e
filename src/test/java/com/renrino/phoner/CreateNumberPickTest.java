/*
 * Walks the number-buying screens against the test server. It covers choosing a country, number
 * type, area, area code and number before handing off to the store page, a number that needs an
 * address, and claiming a free toll-free number with or without a verified number on the account.
 * Screens are chained by launching whatever intent the previous screen started, and classOf
 * resolves the activity class from the intent's component. One test checks that a countries
 * response keeps its flags through a parcel round trip and reports no file descriptors.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phoner.responses.GetCountriesResponse;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country;
import com.renrino.phoner.create_number_v2.CreateNumberPickArea;
import com.renrino.phoner.create_number_v2.CreateNumberPickAreaCode;
import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phoner.create_number_v2.CreateNumberPickNumber;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.create_number_v2.SelectAddressActivity;
import com.renrino.phoner.number_verification.NumberVerificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateNumberPickTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Builds and sets up whichever activity the intent names, so a test can follow a chain without
     * knowing each class.
     */
    private static Activity launch(Intent intent) {
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the activity opened last, opened with its intent. */
    private static Activity next(Activity from, Class<?> expected) {
        // The intent is taken off the screen's started list, and its target is checked before it
        // is launched.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    @Test
    public void picksCountryTypeAreaAreaCodeAndNumber() {
        Activity countries = launch(CreateNumberPickCountry.createIntent(RuntimeEnvironment.getApplication()));
        await(() -> shows(countries, "United States") && shows(countries, "Germany"));
        clickText(countries, "United States");
        // Choosing the local number type in the dialog opens the area list.
        clickInDialog("local");
        Activity areas = next(countries, CreateNumberPickArea.class);
        await(() -> shows(areas, "California"));
        clickText(areas, "New York");
        Activity codes = next(areas, CreateNumberPickAreaCode.class);
        await(() -> shows(codes, "646"));
        clickText(codes, "646");
        Activity numbers = next(codes, CreateNumberPickNumber.class);
        await(() -> shows(numbers, "+1 646-555-0103"));
        clickText(numbers, "+1 646-555-0103");
        // Picking a number hands off to the store page with the number unformatted: +1
        // 646-555-0103 becomes +16465550103.
        Intent store = shadowOf(numbers).getNextStartedActivity();
        assertEquals(CreateNumberStorePage.class.getName(), store.getComponent().getClassName());
        assertEquals("+16465550103", store.getStringExtra("numberToPurchase"));
    }

    @Test
    public void aCountryKeepsItsFlagsThroughAParcelAndCarriesNoFileDescriptor() {
        // One country with both flags set and a single local number feature.
        GetCountriesResponse r = new GetCountriesResponse(PhonerObject.parse("{\"Country\":[{\"country\":\"US\",\"canPurchaseNumber\":true,"
                + "\"canBeEndpoint\":true,\"NumberList\":{\"Feature\":[{\"numberType\":\"local\"}]}}]}"));
        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        // The parcel is rewound before reading; otherwise reading would start after the written
        // data.
        p.setDataPosition(0);
        Country back = GetCountriesResponse.CREATOR.createFromParcel(p).countries.items[0];
        assertTrue(back.canPurchaseNumber && back.canBeEndpoint);
        Country us = r.countries.items[0];
        for (Parcelable each : new Parcelable[] {r, r.countries, us, us.numberList, us.numberList.features[0]}) {
            assertEquals(0, each.describeContents());  // so an intent that carries it holds no file descriptor
        }
    }

    @Test
    public void aNumberThatNeedsAnAddressAsksForOne() {
        // Opened straight for GB, the country screen starts the number list by itself once loaded,
        // so the test waits for that start.
        Activity numbers = launch(CreateNumberPickCountry.createIntentWithOptions(RuntimeEnvironment.getApplication(), "GB", false, false));
        await(() -> shadowOf(numbers).peekNextStartedActivity() != null);
        Activity gb = next(numbers, CreateNumberPickNumber.class);
        // The number is formatted with the app's own formatter so the text matches what the list
        // shows.
        String number = com.renrino.phoner.utils.PhoneFormatter.formatNumber("+4477005550100");
        await(() -> shows(gb, number));
        clickText(gb, number);
        assertEquals(SelectAddressActivity.class.getName(), shadowOf(gb).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity freeNumbersOfTheCountryChosen() {
        // Opened for US with the free option set, the country screen goes straight to the
        // toll-free list checked below.
        Activity countries = launch(CreateNumberPickCountry.createIntentWithOptions(RuntimeEnvironment.getApplication(), "US", true, false));
        await(() -> shadowOf(countries).peekNextStartedActivity() != null);
        Activity numbers = next(countries, CreateNumberPickNumber.class);
        assertEquals("tollfree", numbers.getIntent().getStringExtra("numberType"));
        await(() -> shows(numbers, "+1 212-555-0100"));
        clickText(numbers, "+1 212-555-0100");
        return numbers;
    }

    @Test
    public void claimsAFreeNumberInTheCountryAlreadyChosen() {
        // With a verified number on the account, a free number is claimed after a confirmation
        // dialog; without one, the next test shows ID verification comes first.
        rule.account.verified.put("number", "+15555550123");
        Activity numbers = freeNumbersOfTheCountryChosen();
        await(() -> ServerRule.dialogMessage() != null);
        clickInDialog("OK");
        await(() -> numbers.isFinishing() || shadowOf(numbers).peekNextStartedActivity() != null);  // the claim's reply
        // the number's settings name it a free number
        await(() -> com.renrino.phoner.utils.PhoneFormatter.findNumber("+12125550100") != null);
        Activity settings = launch(NumberSettingsActivity.createIntent(RuntimeEnvironment.getApplication(), "+12125550100", 0));
        assertEquals(settings.getString(R.string.free_number), settings.getTitle().toString());
        await(() -> !PhonerSdk.getAccountInfo().getString("number", "").isEmpty());  // the account's details, fetched again
        // the main screen, started next, offers the subscribe wall to keep it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The main screen's first start is the store page as a subscribe wall, naming the free
        // number to renew.
        Intent wall = shadowOf(launch(main)).getNextStartedActivity();
        assertEquals(CreateNumberStorePage.class.getName(), wall.getComponent().getClassName());
        assertTrue(wall.getBooleanExtra("subscribeWall", false));
        assertEquals("+12125550100", wall.getStringExtra("numberToRenew"));
    }

    @Test
    public void aFreeNumberAsksForIdVerificationFirst() {
        Activity numbers = freeNumbersOfTheCountryChosen();
        await(() -> shadowOf(numbers).peekNextStartedActivity() != null);
        assertEquals(NumberVerificationActivity.class.getName(), shadowOf(numbers).getNextStartedActivity().getComponent().getClassName());
        // No number was added to the account before verification.
        assertTrue(rule.account.numbers.isEmpty());
    }
}
