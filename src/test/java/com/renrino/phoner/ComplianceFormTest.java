/*
 * Drives the regulatory compliance screens for a German business number under Robolectric, against
 * the test server held by ServerRule and the compliance records ComplianceRoutes keeps for its
 * account. Every test starts at the pick-option screen, which is built from a hand-made
 * requirements response. The tests then follow the intents each screen starts, launching the next
 * activity from them by hand and handing activity results back by hand. The setup seeds one
 * earlier end user whose business_name pre-fills the details form. The tests check saving or
 * discarding edits, picking a proof-of-address address, earlier and new uploads on the summary,
 * bundle submission, and refusal of an empty required field, reading outcomes back from the
 * records lists.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceCompleteActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceDocumentAttachmentActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceDocumentSelectActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceEnterFieldsActivity;
import com.renrino.phoner.create_number_v2.RegulatoryCompliancePickOptionActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceSummaryActivity;
import com.renrino.phoner.create_number_v2.SelectAddressActivity;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.server.ComplianceRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComplianceFormTest {
    /**
     * The one required string field of the Business option. Its name is also the tag the form
     * gives the field's view, which is how field(a, "business_name") finds it.
     */
    private static final String NAME = "{\"name\":\"business_name\",\"type\":\"string\",\"required\":true,\"description\":\"Business name\"}";
    /**
     * Spliced in right after the option's Fields object, so it opens with a comma; passing ""
     * instead gives an option that needs no documents. The form tags the address view with this
     * requirement's description in lower case, "business address (proof of address)". Its
     * acceptable type utility_bill matches the earlier upload seeded in summaryWithEarlierUpload.
     */
    private static final String PROOF = ",\"RequiredDocuments\":{\"RequiredDocument\":[{\"description\":\"Business Address (Proof of Address)\","
            + "\"AcceptableDocuments\":{\"AcceptableDocument\":[{\"type\":\"utility_bill\",\"description\":\"Utility bill\","
            + "\"Fields\":{\"Field\":[{\"name\":\"address\",\"type\":\"Address\",\"required\":true}]}}]}}]}";
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private ComplianceRoutes.Records records;

    /**
     * JUnit applies the rule before this runs, so rule.server and rule.account already exist. The
     * session is set to DE, local, Business, and the account manager's state and any unfinished
     * compliance flow are cleared. Then one end user, EU9, is seeded with business_name Acme GmbH,
     * which is the value the form pre-fills and the endUserId the submitted bundle must carry.
     */
    @Before
    public void earlierEndUser() throws Exception {
        AccountManager.getInstance().startSession("DE", "local", "Business");
        AccountManager.getInstance().reset();
        AccountManager.getInstance().finishComplianceFlow();
        // The records for this test's account, so documents, end users and bundles written by the
        // server can be inspected here.
        records = ComplianceRoutes.of(rule.server).of(rule.account);
        records.endUsers.add(new JSONObject("{\"endUserId\":\"EU9\",\"userType\":\"Business\",\"description\":\"Acme\",\"status\":0,"
                + "\"Attributes\":{\"Attribute\":[{\"name\":\"business_name\",\"value\":\"Acme GmbH\"}]}}"));
    }

    /** The details form for a business, reached from the pick-option screen; documents are needed when proof is given. */
    private RegulatoryComplianceEnterFieldsActivity enterFields(String proof) {
        // A single Business option whose fields are NAME, plus the required documents when proof
        // is non-empty.
        NumberRequirementsResponse requirements = new NumberRequirementsResponse(PhonerObject.parse(
                "{\"addressRequirement\":2,\"requiresBundle\":true,\"Options\":{\"Option\":[{\"name\":\"Business\","
                        + "\"Fields\":{\"Field\":[" + NAME + "]}" + proof + "}]}}"));
        // The pick screen reads the country, number type, number and requirements from these
        // extras; the number reappears as the bundle's pendingNumber.
        Intent intent = new Intent(context, RegulatoryCompliancePickOptionActivity.class).putExtra("countryCode", "DE")
                .putExtra("numberType", "local").putExtra("numberToPurchase", "+4930123456").putExtra("numberRequirements", requirements);
        Activity pick = Robolectric.buildActivity(RegulatoryCompliancePickOptionActivity.class, intent).setup().get();
        String option = context.getString(R.string.rc_register_option_descr, "a business");
        // The options are clicked only once contentGroup is visible; clicking the option text
        // earlier could find nothing to click.
        await(() -> pick.findViewById(R.id.contentGroup).getVisibility() == View.VISIBLE);
        clickText(pick, option);
        // Clicking the business option starts the details form; its intent is taken off the pick
        // screen and launched by hand.
        Intent next = shadowOf(pick).getNextStartedActivity();
        return Robolectric.buildActivity(RegulatoryComplianceEnterFieldsActivity.class, next).setup().get();
    }

    /**
     * Searches the whole decor view by tag, so any view the form tags with a field name or
     * requirement description is found.
     */
    private static TextView field(Activity a, String tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void detailsArePrefilledThenSavedOrDiscarded() {
        RegulatoryComplianceEnterFieldsActivity a = enterFields("");
        assertEquals("Acme GmbH", field(a, "business_name").getText().toString());
        field(a, "business_name").setText("Acme Berlin GmbH");
        // Backing out of an edited form asks whether to save; choosing save finishes the screen.
        a.onBackPressed();
        clickInDialog(context.getString(R.string.rc_save_and_leave));
        assertTrue(a.isFinishing());

        // A fresh form shows the saved edit, so the saved value outlives the activity.
        a = enterFields("");
        assertEquals("Acme Berlin GmbH", field(a, "business_name").getText().toString());
        field(a, "business_name").setText("Other");
        a.onBackPressed();
        clickInDialog(context.getString(R.string.rc_discard));
        // After discarding, the next form shows the end user's Acme GmbH again, not the earlier
        // saved Acme Berlin GmbH, so discarding drops the saved draft as well.
        assertEquals("Acme GmbH", field(enterFields(""), "business_name").getText().toString());
    }

    @Test
    public void anAddressIsPickedForTheProofOfAddress() throws Exception {
        // AD1 is put on the server account so the address picker has an entry named Acme to list.
        rule.account.addresses.add(new JSONObject().put("id", "AD1").put("name", "Acme").put("street", "1 Main St")
                .put("city", "Berlin").put("postalCode", "10115").put("country", "Germany"));
        RegulatoryComplianceEnterFieldsActivity a = enterFields(PROOF);
        TextView address = field(a, "business address (proof of address)");
        assertEquals(context.getString(R.string.not_selected), address.getText().toString());
        address.performClick();
        Intent pickIntent = shadowOf(a).getNextStartedActivity();
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, pickIntent).setup().get();
        await(() -> shows(select, "Acme"));
        clickText(select, "Acme");
        // The picker's result intent is passed back to the form by hand, answering the request
        // started by the click.
        shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // Picking formats the address as street, then postal code and city, then country.
        assertEquals("1 Main St, 10115 Berlin, Germany", address.getText().toString());
    }

    /** The summary reached from the details form, with an earlier upload proving the address. */
    private Activity summaryWithEarlierUpload() throws Exception {
        // An earlier utility_bill upload, DO7, tied to address AD1. This is the type and the
        // address the proof requirement is given in summary(), so the summary counts the
        // requirement as met.
        records.documents.add(new JSONObject("{\"documentId\":\"DO7\",\"type\":\"utility_bill\",\"description\":\"Utility bill\","
                + "\"status\":3,\"Attributes\":{\"Attribute\":[{\"name\":\"addressId\",\"value\":\"AD1\"}]}}"));
        return summary();
    }

    /** The summary reached from the details form once the business address is picked. */
    private Activity summary() {
        RegulatoryComplianceEnterFieldsActivity a = enterFields(PROOF);
        // The address is set on the account manager directly and the pick result is built by hand,
        // so this path skips SelectAddressActivity.
        AccountManager.getInstance().setAddresses(PhonerObject.parse("{\"Address\":[{\"id\":\"AD1\",\"street\":\"1 Main St\"}]}"));
        Intent picked = new Intent().putExtra("addressField", "business address (proof of address)")
                .putExtra("address", new com.renrino.phonerengine.responses.AddressesResponse.Address(
                        PhonerObject.parse("{\"id\":\"AD1\",\"street\":\"1 Main St\"}")));
        // The click comes first so the form starts its pick request; receiveResult then answers
        // that request with the hand-built result.
        field(a, "business address (proof of address)").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // With the name pre-filled and the address picked, next opens the summary.
        a.findViewById(R.id.nextButton).performClick();

        Activity summary = Robolectric.buildActivity(RegulatoryComplianceSummaryActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        return summary;
    }

    @Test
    public void theReviewShowsMetRequirementsAndSubmits() throws Exception {
        Activity summary = summaryWithEarlierUpload();
        // The earlier upload is shown as uploaded on the summary.
        assertTrue(shows(summary, context.getString(R.string.uploaded)));
        assertTrue(shows(summary, "Utility bill"));
        clickText(summary, context.getString(R.string.confirm_submit));
        clickInDialog(context.getString(R.string.ok));
        // Submission goes through the server, so the test polls until exactly one bundle is
        // recorded.
        await(() -> records.bundles.size() == 1);
        JSONObject bundle = records.bundles.get(0);
        assertEquals(1, bundle.getInt("status"));
        assertEquals("EU9", bundle.getString("endUserId"));
        // The bundle ties the end user, the earlier document and the number being bought.
        assertEquals("DO7", bundle.getJSONObject("Documents").getJSONArray("Document").getJSONObject(0).getString("documentId"));
        assertEquals("+4930123456", bundle.getString("pendingNumber"));

        // The completion screen is started only after the server replies, so nextScreen polls for
        // it.
        Intent done = nextScreen(summary, RegulatoryComplianceCompleteActivity.class);
        Activity complete = Robolectric.buildActivity(RegulatoryComplianceCompleteActivity.class, done).setup().get();
        assertTrue(shows(complete, context.getString(R.string.do_our_best_reserve_number, "+4930123456")));
    }

    @Test
    public void aNewUploadIsSubmittedWithItsPageAsTurned() throws Exception {
        Activity summary = summary();
        // With nothing uploaded, next on the summary leads to document selection.
        summary.findViewById(R.id.nextButton).performClick();
        Activity select = Robolectric.buildActivity(RegulatoryComplianceDocumentSelectActivity.class,
                nextScreen(summary, RegulatoryComplianceDocumentSelectActivity.class)).setup().get();
        select.findViewById(R.id.nextButton).performClick();
        ComplianceDocumentTest.pickPage(select);
        Activity attach = Robolectric.buildActivity(RegulatoryComplianceDocumentAttachmentActivity.class,
                nextScreen(select, RegulatoryComplianceDocumentAttachmentActivity.class)).setup().get();
        shadowOf(select).getNextStartedActivity(); // the page picker, answered
        ((ViewGroup) attach.findViewById(R.id.group1)).getChildAt(1).performClick(); // rotate the page
        // Assigns the page to the business address requirement.
        clickText(attach, "Business Address ");
        attach.findViewById(R.id.nextButton).performClick();

        Activity review = Robolectric.buildActivity(RegulatoryComplianceSummaryActivity.class,
                nextScreen(attach, RegulatoryComplianceSummaryActivity.class)).setup().get();
        assertTrue(shows(review, "Utility bill"));
        clickText(review, context.getString(R.string.confirm_submit));
        clickInDialog(context.getString(R.string.ok));
        await(() -> records.bundles.size() == 1);
        JSONObject document = records.documents.get(0);
        // The quarter turn is stored as 90 in the document's rotations, one entry per page, first
        // page first.
        assertEquals(90, document.getJSONArray("rotations").getInt(0));
        // The bundle carries the very document the server recorded for the upload.
        assertEquals(document, records.bundles.get(0).getJSONObject("Documents").getJSONArray("Document").getJSONObject(0));
        nextScreen(review, RegulatoryComplianceCompleteActivity.class);
    }

    @Test
    public void anEarlierUploadIsRemoved() throws Exception {
        Activity summary = summaryWithEarlierUpload();
        // Removing the upload asks for confirmation; after OK the summary asks for a photo again.
        summary.findViewById(R.id.clearDocument).performClick();
        clickInDialog(context.getString(R.string.ok));
        assertTrue(shows(summary, context.getString(R.string.need_photo)));
        assertFalse(shows(summary, "Utility bill"));
    }

    @Test
    public void aMissingRequiredFieldIsRefused() {
        // With no earlier end user nothing is pre-filled, so the required business_name stays
        // empty.
        records.endUsers.clear();
        RegulatoryComplianceEnterFieldsActivity a = enterFields("");
        a.findViewById(R.id.nextButton).performClick();
        assertEquals(context.getString(R.string.fill_up_all_field), dialogMessage());
        // The refusal happens before any request, so no end user or bundle is created.
        assertTrue(records.endUsers.isEmpty() && records.bundles.isEmpty());
    }

    /**
     * Polls until the screen has started something, since a start can follow a server reply. The
     * one-slot array lets the lambda keep the intent. The intent is taken off the list, checked
     * against the expected class and returned for launching.
     */
    private static Intent nextScreen(Activity a, Class<?> screen) {
        Intent[] next = new Intent[1];
        ServerRule.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
