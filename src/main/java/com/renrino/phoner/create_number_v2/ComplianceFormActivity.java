/*
 * Runs one step of the registration form and, at the end, submits it. onCreate reads the option,
 * end user, step and upload count from the intent, copies the number's address and bundle
 * requirements into config, and loads the stored form data, or starts new form data when none is
 * stored. Subclasses build the step and implement onNextStep; createIntent hands the next step an
 * incremented step number. submitCompliance chains three calls: save the end user, upload each new
 * document in turn, then create the bundle. Each call starts only after the previous one succeeds;
 * any failure stops the chain and shows the error.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.api.PhonerClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A step of the registration form: the option's details (extra "option"), the form data kept for
 * the country, number type and option, the step number (extra "step"), and the submission that
 * ends the flow on the complete screen.
 */
public abstract class ComplianceFormActivity extends BaseFormActivity {
    /** How the form is sent: addressMode is the number's address requirement, and a number that
     *  needs a registration (bundle) is submitted from the form, after a confirmation. */
    protected static class Config {
        public int addressMode;
        public boolean confirmSubmit;
    }

    protected NestedScrollView scrollContainer;
    protected ViewGroup container;
    protected View rowLayout;
    protected View nextButton;
    protected NumberRequirementsResponse.Options.Option option;
    protected RcFormData formData;
    protected ArrayList<BundleProperties> bundleProperties;
    /**
     * Left at 0 and false when no requirements came with the intent.
     */
    protected final Config config = new Config();
    protected String endUserId;
    protected int documentIndex;
    protected int step;
    /**
     * Passed on unchanged by createIntent; isSummaryStep and isProgressStep tell steps apart by
     * whether it is zero.
     */
    protected int uploadCount;

    protected int getContentLayoutId() {
        return R.layout.activity_regulatory_compliance_form;
    }

    @Override
    protected int getLayoutId() {
        return getContentLayoutId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the base reads the number's extras, including numberRequirements used
        // below, and inflates the layout that the findViewById calls need.
        super.onCreate(savedInstanceState);
        option = getIntent().getParcelableExtra("option");
        endUserId = getIntent().getStringExtra("endUserId");
        documentIndex = getIntent().getIntExtra("documentIndex", 0);
        // With no step extra the screen counts itself as step 1.
        step = getIntent().getIntExtra("step", 1);
        uploadCount = getIntent().getIntExtra("uploadCount", 0);
        if (numberRequirements != null) {
            config.addressMode = numberRequirements.addressRequirement;
            config.confirmSubmit = numberRequirements.requiresBundle;
        }
        formData = AccountManager.getInstance().getFormData();
        if (formData == null) formData = new RcFormData();
        scrollContainer = findViewById(R.id.scrollContainer);
        container = findViewById(R.id.container);
        rowLayout = findViewById(R.id.rowLayout);
        nextButton = findViewById(R.id.nextButton);
    }

    @Override
    protected void goToNextScreen() {
        onNextStep();
    }

    protected abstract void onNextStep();

    /**
     * Assumes the layout's rowLayout is a TextView; the cast throws otherwise.
     */
    protected void setStepTitle(String title) {
        ((TextView) rowLayout).setText(title);
    }

    protected void setActionText(String text) {
        ((TextView) nextButton).setText(text);
    }

    protected void showConfirmation(int textId) {
        setActionText(getString(textId));
    }

    /** Whether documents follow the details (the option requires any). */
    protected boolean hasMoreSteps() {
        // Needs a non-null option from the intent.
        return option.requiredDocuments.documents.length > 0;
    }

    /** Every requirement is met by a document: the form can be submitted. */
    protected boolean isConfirmationPhase() {
        // An empty requirement list passes, so the form counts as ready to submit.
        for (BundleProperties properties : bundleProperties) {
            if (!properties.hasFilter()) return false;
        }
        return true;
    }

    /** The first summary, before any upload of this session. */
    protected boolean isSummaryStep() {
        // With uploadCount 0 and one requirement still lacking a filter, this is the summary step.
        return uploadCount == 0 && !isConfirmationPhase();
    }

    protected boolean isProgressStep() {
        return uploadCount > 0;
    }

    protected int getConfirmationStepNumber() {
        return step;
    }

    @Override
    protected Intent createIntent(Class<?> screen) {
        // A screen at step 2 starts the next with step 3; the other extras are copied from this
        // screen's intent.
        return super.createIntent(screen).putExtra("step", step + 1).putExtra("uploadCount", uploadCount)
                .putExtra("endUserId", endUserId);
    }

    protected void applyTransition() {
        applyForwardTransition();
    }

    /** Asks whether to keep what was entered: keep and leave, or discard and leave. */
    protected void showLeaveDialog(boolean exit) {
        // Both answers go on to finish this screen; only discarding also resets the stored account
        // state.
        new AlertDialog.Builder(this).setMessage(R.string.rc_leave_message)
                .setPositiveButton(R.string.rc_save_and_leave, (d, w) -> onLeaveAndSave(exit))
                .setNegativeButton(R.string.rc_discard, (d, w) -> onLeaveFlow(exit))
                .show();
    }

    protected void onLeaveFlow(boolean exit) {
        AccountManager.getInstance().reset();
        finish();
    }

    protected void onLeaveAndSave(boolean exit) {
        finish();
    }

    /** Submits the details without documents. */
    protected void submitFinal() {
        submitCompliance();
    }

    /**
     * For example, with 3 attributes, 1 new document and 2 earlier ones the text ends with "3
     * attributes, 1 documents, 2 earlier documents".
     */
    protected String describeSubmission() {
        return "Submitting " + option.name + " for " + countryCode + " " + numberType + ": "
                + formData.attributes.size() + " attributes, " + formData.documents.size() + " documents, "
                + formData.serverDocuments.size() + " earlier documents";
    }

    /**
     * Sends the registration: the end user (new, or the earlier one when unchanged), each document
     * with its pages, then the bundle that reserves the number; then shows the complete screen.
     */
    protected void submitCompliance() {
        showProgress(true);
        JSONArray attributes = new JSONArray();
        for (Attribute a : formData.attributes) {
            // Address attributes and document-only attributes are left out of the end-user call;
            // attributes of documents go with their document instead.
            if (!a.isAddress() && !a.isDocumentOnly()) attributes.put(attribute(a));
        }
        PhonerClient.getInstance().saveEndUser(this, endUserId, option.name, attributes,
                response -> {
                    // The server's id replaces the one from the intent, so later uploads and the
                    // bundle use it; it is empty when the response has none.
                    endUserId = response.getString("endUserId", "");
                    ArrayList<String> documentIds = new ArrayList<>();
                    // Documents already on the server are listed first, and new uploads append
                    // their ids after them.
                    for (ServerDocument d : formData.serverDocuments) documentIds.add(d.getDocumentId());
                    uploadDocuments(0, documentIds);
                }, this::onSubmitFailed);
    }

    /**
     * Uploads one document per call and recurses from the success callback, so uploads run
     * strictly in order. With two documents it uploads index 0, then index 1, and at index 2,
     * equal to the size, it creates the bundle. With no new documents it goes straight to the
     * bundle.
     */
    private void uploadDocuments(int index, ArrayList<String> documentIds) {
        if (index == formData.documents.size()) {
            createBundle(documentIds);
            return;
        }
        Document document = formData.documents.get(index);
        JSONArray attributes = new JSONArray();
        if (document.getAttributes() != null) {
            for (Attribute a : document.getAttributes()) attributes.put(attribute(a));
        }
        PhonerClient.getInstance().uploadDocument(this, endUserId, document.getType(), document.getName(), attributes,
                document.getTags(), document.getValues(), response -> {
                    documentIds.add(response.getString("documentId", ""));
                    uploadDocuments(index + 1, documentIds);
                }, this::onSubmitFailed);
    }

    private void createBundle(ArrayList<String> documentIds) {
        // formData.getPrimaryValue() supplies the form's main value for the bundle, along with
        // every collected document id.
        PhonerClient.getInstance().createBundle(this, countryCode, numberType, endUserId, formData.getPrimaryValue(),
                new JSONArray(documentIds), numberToPurchase, response -> {
                    hideProgress();
                    // Document cleanup runs before the reset, while formData still holds the
                    // documents.
                    for (Document d : formData.documents) d.cleanUp();
                    AccountManager.getInstance().reset();
                    // Started with request code 1, so a result from the complete screen also ends
                    // this screen through the base onActivityResult.
                    startNextActivity(createIntent(RegulatoryComplianceCompleteActivity.class));
                }, this::onSubmitFailed);
    }

    /**
     * Ends the chain at whichever call failed; steps already done are not undone here.
     */
    private void onSubmitFailed(PhonerError error) {
        hideProgress();
        ErrorHandler.showError(this, error);
    }

    /**
     * JSONObject.put throws a checked JSONException, which is rethrown unchecked so the method can
     * be used inside the loops and lambdas.
     */
    private static JSONObject attribute(Attribute a) {
        try {
            return new JSONObject().put("name", a.getId()).put("value", a.getValue());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
