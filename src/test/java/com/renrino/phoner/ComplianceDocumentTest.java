/*
 * Tests the compliance document steps of number creation, the document select screen and the page
 * attachment screen, with no ServerRule. setUp installs a single RcFormData in AccountManager, so
 * the tests can read the documents the screens write into it. openSelect() builds a requirements
 * response for a name proven by passport or ID card and an address proven by utility bill or
 * passport. It passes the matching BundleProperties, made by reflection, in the intent.
 * openPages() goes from that screen to the pages screen with one picked page. Every file picker is
 * answered with receiveResult and a small PNG in the cache folder.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.create_number_v2.Attribute;
import com.renrino.phoner.create_number_v2.ChangeDocumentTypeActivity;
import com.renrino.phoner.create_number_v2.Document;
import com.renrino.phoner.create_number_v2.RcFormData;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceDocumentAttachmentActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceDocumentSelectActivity;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.PhonerObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComplianceDocumentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RcFormData formData;

    @Before
    public void setUp() {
        // A fresh form per test is installed before any screen is built. Documents from one test
        // cannot carry into the next, and formData.documents holds exactly what these screens
        // saved.
        formData = new RcFormData();
        AccountManager.getInstance().setFormData(formData);
    }

    /** A requirement (made as the summary makes it): one attribute per acceptable document type. */
    private static Object requirement(String name, Attribute attribute, String... types) throws Exception {
        // BundleProperties is looked up by name and its constructor made accessible. The
        // constructor takes the requirement name, its attributes and its document types, in that
        // order.
        Constructor<?> c = Class.forName("com.renrino.phoner.create_number_v2.BundleProperties")
                .getConstructor(String.class, ArrayList.class, ArrayList.class);
        c.setAccessible(true);
        ArrayList<Attribute> attributes = new ArrayList<>();
        // The same attribute is added once per type, so attributes and types line up by index: two
        // types give two copies.
        for (String ignored : types) attributes.add(attribute);
        return c.newInstance(name, attributes, new ArrayList<>(Arrays.asList(types)));
    }

    /** The document step for a name proven by a passport or ID card and an address by a bill or a passport. */
    private RegulatoryComplianceDocumentSelectActivity openSelect() throws Exception {
        String doc = "{\"type\":\"%s\",\"description\":\"%s\"}";
        // The JSON nests Options, RequiredDocuments and AcceptableDocuments. Passport is the only
        // type in both lists, and it is the type the screen recommends, as the first test checks.
        NumberRequirementsResponse requirements = new NumberRequirementsResponse(PhonerObject.parse("{\"Options\":{\"Option\":[{\"name\":\"Individual\","
                + "\"RequiredDocuments\":{\"RequiredDocument\":[{\"description\":\"Name\",\"AcceptableDocuments\":{\"AcceptableDocument\":["
                + String.format(doc, "passport", "Passport") + "," + String.format(doc, "id_card", "ID card") + "]}},"
                + "{\"description\":\"Address (Proof of Address)\",\"AcceptableDocuments\":{\"AcceptableDocument\":["
                + String.format(doc, "utility_bill", "Utility bill") + "," + String.format(doc, "passport", "Passport") + "]}}]}}]}}"));
        ArrayList<Object> properties = new ArrayList<>(Arrays.asList(
                requirement("Name", new Attribute("document_number", "Document number", "", "", "String"), "passport", "id_card"),
                requirement("Address ", new Attribute("address", "Address", "", "", "Address"), "utility_bill", "passport")));
        Intent intent = new Intent(context, RegulatoryComplianceDocumentSelectActivity.class)
                .putExtra("option", requirements.options.items[0]).putExtra("countryCode", "DE");
        // The raw cast lets the list of reflected objects go into the intent as a parcelable list.
        intent.putParcelableArrayListExtra("bundleProperties", (ArrayList) properties);
        return Robolectric.buildActivity(RegulatoryComplianceDocumentSelectActivity.class, intent).setup().get();
    }

    /** Answers the picker that the screen opened with a picture of a page. */
    static void pickPage(Activity a) throws Exception {
        // A 4x2 PNG in the activity's cache folder stands in for the picked page, and its file Uri
        // is returned as the result data.
        File page = File.createTempFile("page", ".png", a.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Consumes the next intent started for result, so it must follow the click that opened the
        // picker.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page)));
    }

    /** The recommended passport's first page taken, and the pages screen that follows. */
    private RegulatoryComplianceDocumentAttachmentActivity openPages() throws Exception {
        Activity select = openSelect();
        // Next on the select screen opens the picker first. Once a page is picked, the pages
        // screen is started for result carrying it.
        select.findViewById(R.id.nextButton).performClick();
        pickPage(select);
        Intent next = shadowOf(select).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RegulatoryComplianceDocumentAttachmentActivity.class, next).setup().get();
    }

    @Test
    public void showsTheRecommendedTypeAndChangesIt() throws Exception {
        Activity a = openSelect();
        assertTrue(shows(a, "Passport"));
        assertTrue(shows(a, "Name") && shows(a, "Address "));
        a.findViewById(R.id.changeDocTypeButton).performClick();
        ShadowActivity.IntentForResult change = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChangeDocumentTypeActivity.class.getName(), change.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"passport"}, change.intent.getStringArrayExtra("recommendedDocumentType"));
        // Returning id_card from the change screen replaces the shown type, so "ID card" appears
        // and "Passport" no longer shows.
        shadowOf(a).receiveResult(change.intent, Activity.RESULT_OK, new Intent().putExtra("documentType", "id_card"));
        assertTrue(shows(a, "ID card"));
        assertFalse(shows(a, "Passport"));
    }

    @Test
    public void rotatedPagesKeepTheirRotationWhenAnEarlierPageIsDeleted() throws Exception {
        RegulatoryComplianceDocumentAttachmentActivity a = openPages();
        // Two more pages after the first make three, which shows group3.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.addAnotherButton).performClick();
            pickPage(a);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.group3).getVisibility());
        ((ViewGroup) a.findViewById(R.id.group2)).getChildAt(1).performClick(); // rotate page 2
        ((ViewGroup) a.findViewById(R.id.group1)).getChildAt(2).performClick(); // delete page 1
        // After page 2 is rotated by 90 and page 1 is deleted, the old page 2 moves to first and
        // keeps 90, the old third page is second with 0, and the third group hides.
        Document document = formData.documents.get(0);
        assertEquals(2, document.getTags().size());
        assertEquals(90, document.getValueAt(0));
        assertEquals(0, document.getValueAt(1));
        assertEquals(View.GONE, a.findViewById(R.id.group3).getVisibility());
    }

    @Test
    public void fivePagesReopenedTakeNoSixth() throws Exception {
        Activity select = openSelect();
        select.findViewById(R.id.nextButton).performClick();
        pickPage(select);
        Intent pages = shadowOf(select).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(RegulatoryComplianceDocumentAttachmentActivity.class, pages).setup().get();
        // Four more pages after the first make five, and at five the Add another button hides.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.addAnotherButton).performClick();
            pickPage(a);
        }
        assertEquals(View.GONE, a.findViewById(R.id.addAnotherButton).getVisibility());
        select.findViewById(R.id.nextButton).performClick();  // back on the document step, Next reopens the pages
        Intent again = shadowOf(select).getNextStartedActivityForResult().intent;
        // Reopened from the document step, the pages screen shows all five pages, since group5 is
        // visible, and still offers no sixth.
        Activity b = Robolectric.buildActivity(RegulatoryComplianceDocumentAttachmentActivity.class, again).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.group5).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.addAnotherButton).getVisibility());
    }

    @Test
    public void tickedRequirementsAndTheFilledFieldGoToTheSummary() throws Exception {
        RegulatoryComplianceDocumentAttachmentActivity a = openPages();
        View next = a.findViewById(R.id.nextButton);
        // Next stays disabled until a requirement is ticked. Ticking Name enables it, but the
        // empty document number field then brings up the fill_up_all_field dialog instead of
        // moving on.
        assertFalse(next.isEnabled());
        clickText(a, "Name");
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(context.getString(R.string.fill_up_all_field), dialogMessage());

        ((EditText) a.findViewById(R.id.documentAttributesLayout).findViewWithTag("document_number")).setText("X123");
        // With the field found by its attribute-name tag and filled in, Next starts the summary
        // screen. The saved document is the passport, ticked for Name only, and holds X123.
        next.performClick();
        Intent summary = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renrino.phoner.create_number_v2.RegulatoryComplianceSummaryActivity", summary.getComponent().getClassName());
        Document document = formData.documents.get(0);
        assertEquals("passport", document.getType());
        // Pages are kept as tags, so openPages' single page gives exactly one.
        assertEquals(1, document.getTags().size());
        assertTrue(document.isAttributeChecked("Name"));
        assertFalse(document.isAttributeChecked("Address "));
        assertEquals("X123", document.findAttribute("document_number", null).getValue());
    }
}
