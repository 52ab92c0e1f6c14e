/*
 * Builds the compliance summary screen. It turns the option's required documents into one
 * BundleProperties entry per requirement, then sets a type filter on each entry from new uploads
 * (formData.documents) and previous server documents (formData.serverDocuments), and draws a row
 * per entry followed by document cards. On first entry it drops documents whose values conflict
 * with the form; with no previous documents it can preselect server documents that together cover
 * every requirement. rebuildLayout runs the whole chain again after a deletion. The fields
 * confirmationStep, firstTime and uploadCount decide which cards and controls appear.
 */
package com.renrino.phoner.create_number_v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrino.phoner.R;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.responses.NumberRequirementsResponse;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summary, progress and confirmation screen of the compliance flow; which one is shown comes from
 * the step checks in initViews.
 */
public class RegulatoryComplianceSummaryActivity extends ComplianceFormActivity {

    /**
     * Greedily picks server documents that together cover every requirement, or returns an empty
     * list if they cannot. The given list is changed in place: documents are filtered out and
     * consumed. Example: requirements A and B, document X satisfies both, document Y only A. X
     * sorts first, sets the filters for A and B and is added once. The next pass finds every entry
     * filtered and stops, giving [X].
     */
    private ArrayList<ServerDocument> selectBestDocuments(ArrayList<ServerDocument> documents) {
        if (documents == null || documents.size() == 0) {
            return new ArrayList<>();
        }
        // Only status 0 and status 3 documents are candidates. The list is walked from the end so
        // removals do not shift indices still to be visited.
        for (int i = documents.size() - 1; i >= 0; i--) {
            ServerDocument serverDocument = documents.get(i);
            if (serverDocument.getStatus() != 0 &&
                    serverDocument.getStatus() != 3) {
                documents.remove(i);
            }
        }
        ArrayList<ServerDocument> result = new ArrayList<>();
        while (documents.size() > 0) {
            // Sorted again on every pass because compareByFulfillment counts only entries without
            // a filter, and these change as documents are taken.
            Collections.sort(documents, (first, second) -> compareByFulfillment(first, second));
            ServerDocument doc = documents.remove(0);
            boolean allPropertiesFilled = true;
            boolean added = false;
            // One document may satisfy several requirements. It sets the filter on each of them
            // but is added to the result only once.
            for (int j = 0; j < bundleProperties.size(); j++) {
                BundleProperties bundleProperties = this.bundleProperties.get(j);
                // we already have set a filter for this bundle
                if (bundleProperties.hasFilter()) {
                    continue;
                }
                allPropertiesFilled = false;
                if (bundleProperties.hasRequiredAttributes(doc, true)) {
                    Logger.log("%s is being fulfilled by %s %s", bundleProperties.name, doc.getName(), doc.getDocumentId());
                    bundleProperties.setFilter(doc.getType());
                    if (!added) {
                        result.add(doc);
                        added = true;
                    }
                }
            }
            // Stays true only if every entry already had a filter at the start of this pass, so
            // nothing is left to cover.
            if (allPropertiesFilled) {
                break;
            }
        }
        // if there are any properties not filled return nothing
        for (int j = 0; j < bundleProperties.size(); j++) {
            BundleProperties bp = bundleProperties.get(j);
            if (!bp.hasFilter()) {
                createBundleProperties();
                return new ArrayList<>();
            }
        }
        return result;
    }

    private TextView subtitleView;
    private TextView uploadMoreView;
    private TextView previousUploadTitleView;
    private AttributeRowContainer layoutHelper;
    /**
     * Attribute rows and document cards added to container, so that a rebuild can remove exactly
     * these views.
     */
    private List<View> documentViews;
    /**
     * From the "firstTime" intent extra. It enables preselection and cleanup in onCreate and the
     * delete button on previous-upload cards.
     */
    private boolean firstTime = false;
    /**
     * Reset in updateUi and set by initViews only in the confirmation phase. It must be set before
     * rows and cards are built, because both read it.
     */
    private boolean confirmationStep = false;

    private void removeDocumentViews() {
        for (int i = 0; i < documentViews.size(); i++) {
            View view = documentViews.get(i);
            container.removeView(view);
        }
        documentViews.clear();
    }

    /**
     * The order matters. Fresh properties have no filters, so linking must run before updateUi
     * draws the uploaded or missing state.
     */
    private void rebuildLayout() {
        removeDocumentViews();
        createBundleProperties();
        linkDocumentsToProperties();
        updateUi();
    }

    /**
     * Replaces bundleProperties entirely, which drops every filter already set. For each required
     * document, the required fields of all its acceptable documents go into two parallel lists:
     * attribute i belongs to document type i.
     */
    private void createBundleProperties() {
        Logger.log("Creating Bundle Properties!");
        bundleProperties = new ArrayList<>();

        for (int i = 0; i < option.requiredDocuments.documents.length; i++) {
            NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument supportDocument =
                    option.requiredDocuments.documents[i];

            ArrayList<Attribute> attributes = new ArrayList<>();
            ArrayList<String> documentTypes = new ArrayList<>();
            for (int j = 0; j < supportDocument.acceptableDocuments.documents.length; j++) {
                NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument aDoc =
                        supportDocument.acceptableDocuments.documents[j];
                NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument.AcceptableDocumentFields.AcceptableDocumentField[] data =
                        aDoc.fields.fields;
                for (int k = 0; k < data.length; k++) {
                    if (!data[k].required) {
                        continue;
                    }
                    NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument.AcceptableDocumentFields.AcceptableDocumentField field = data[k];
                    Attribute attribute;
                    // Address fields are looked up by the required document's description rather
                    // than the field name. Any other field is looked up by its own name.
                    if (field.type.equals("Address")) {
                        attribute = formData.findAttribute(supportDocument.description);
                    } else {
                        attribute = formData.findAttribute(field.name);
                    }
                    // A field missing from the form gets a placeholder attribute marked
                    // document-only, so only a document can supply it.
                    if (attribute == null) {
                        attribute = new Attribute(
                                field.name, field.description, "", "(required)",
                                field.type);
                        attribute.setDocumentOnly(true);
                    }
                    attributes.add(attribute);
                    documentTypes.add(supportDocument.acceptableDocuments.documents[j].type);
                }
            }
            String name = supportDocument.description.replace("(Proof of Address)", "");
            bundleProperties.add(new BundleProperties(name, attributes, documentTypes));
        }
    }

    /**
     * Inflates one document card, from formData.serverDocuments when isPrevious is true and from
     * formData.documents otherwise, and registers it in documentViews so a rebuild removes it.
     */
    private ConstraintLayout addDocumentView(boolean isPrevious, int index) {
        LayoutInflater inflater = LayoutInflater.from(this);
        DocumentGeneric document;
        if (isPrevious) {
            document = formData.serverDocuments.get(index);
        } else {
            document = formData.documents.get(index);
        }

        ConstraintLayout documentView = (ConstraintLayout) inflater.inflate(R.layout.rc_document_item,
                container, false);
        documentView.setId(View.generateViewId());
        container.addView(documentView);

        TextView displayNameTextView = documentView.findViewById(R.id.documentDisplayName);
        ImageView imageView = documentView.findViewById(R.id.documentDisplayImage);
        ImageButton deleteButton = documentView.findViewById(R.id.clearDocument);
        LinearLayout attributeLayout = documentView.findViewById(R.id.documentAttributesLayout);

        deleteButton.setVisibility(View.GONE);

        displayNameTextView.setText(document.getName());
        imageView.setImageResource(PhoneFormatter.getDocumentIcon(document.getType()));

        ArrayList<Attribute> attributes = document.getAttributes();
        attributeLayout.removeAllViews();
        // Only attributes marked proven with a non-empty value are listed on the card.
        if (attributes.size() == 0) {
            attributeLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attribute = attributes.get(i);
                if (!attribute.isProven() ||
                        attribute.getValue() == null ||
                        attribute.getValue().isEmpty()) {
                    continue;
                }
                String display = attribute.getName() + ": " + attribute.getValue();
                TextView textView = new TextView(this);
                textView.setText(display);
                textView.setTextSize(12);
                textView.setId(View.generateViewId());
                textView.setTag(attribute.getId()); // store the attribute id on the view
                attributeLayout.addView(textView);
            }
        }

        if (isPrevious) {
            // Previous uploads can be deleted only on the first entry; the click asks for
            // confirmation before removing.
            if (firstTime) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(view -> confirmRemoveDocument(index, view));
            }
        } else {
            // Non-previous entries come from formData.documents and are cast to Document to reach
            // their tags and values.
            Document d = (Document) document;
            if (confirmationStep && d.getTags().size() > 0) {
                GridView gv = documentView.findViewById(R.id.gridView);
                gv.setVisibility(View.VISIBLE);
                gv.setAdapter(new DocumentPreviewAdapter(this, d.getTags(), d.getValues()));
                // Deferred with post until the grid has been laid out, so getNumColumns gives the
                // resolved column count.
                gv.post(() -> {
                    int height = (int) Math.ceil(PhoneFormatter.getDimenPx(R.dimen.rc_image_preview_height));
                    // Ceiling division of tags by columns. For example, 5 tags in 2 columns gives
                    // (4 / 2) + 1 = 3 rows and a height of 3 previews plus 2 vertical gaps, so
                    // every preview row fits.
                    int rows = (d.getTags().size() - 1) / gv.getNumColumns() + 1;
                    int totalHeight = height * rows + (rows - 1) * gv.getVerticalSpacing();
                    ViewGroup.LayoutParams params = gv.getLayoutParams();
                    params.height = totalHeight;
                    gv.setLayoutParams(params);
                    gv.requestLayout();
                });
            }
        }

        layoutHelper.add(documentView);
        documentViews.add(documentView);
        return documentView;
    }


    /**
     * True unless some uploaded value disagrees with the form. Attributes the document lacks, and
     * non-address attributes not in formData (document-only ones), are skipped rather than failing
     * the check.
     */
    private boolean matchesRequirements(DocumentGeneric document) {
        // if a document has an attribute for any bundle we need to match it to be valid
        for (int i = 0; i < bundleProperties.size(); i++) {
            BundleProperties bp = bundleProperties.get(i);
            ArrayList<Attribute> attributes = bp.getAttributesByType(document.getType());
            for (int j = 0; j < attributes.size(); j++) {
                Attribute bAttribute = attributes.get(j);
                Attribute dAttribute = document.findAttribute(bAttribute.getId(), null);
                // An address attribute the document does not carry by id is compared through the
                // document's addressId attribute instead.
                if (dAttribute == null && bAttribute.isAddress()) {
                    dAttribute = document.findAttribute("addressId", null);
                }
                if (dAttribute == null) {
                    continue;
                }
                if (!bAttribute.isAddress() && formData.findAttribute(bAttribute.getId()) == null) {
                    continue;
                }
                if (dAttribute.getValue().equals(bAttribute.getValue())) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Comparator that puts documents first when they satisfy more of the requirements that still
     * lack a filter. For example, if a fulfils 2 and b 1, it returns 1 - 2 = -1, so a sorts first.
     * On a tie, status 3 sorts before status 0; any other tie returns 0.
     */
    private int compareByFulfillment(ServerDocument a, ServerDocument b) {
        int fulfillmentCountA = 0;
        int fulfillmentCountB = 0;

        for (int i = 0; i < bundleProperties.size(); i++) {
            BundleProperties bundleProperties = this.bundleProperties.get(i);

            // we already have set a filter for this bundle
            if (bundleProperties.hasFilter()) {
                continue;
            }
            if (bundleProperties.hasRequiredAttributes(a, true)) {
                fulfillmentCountA++;
            }
            if (bundleProperties.hasRequiredAttributes(b, true)) {
                fulfillmentCountB++;
            }
        }
        if (fulfillmentCountA == fulfillmentCountB) {
            if (a.getStatus() == 3 && b.getStatus() == 0) {
                return -1;
            }
            if (a.getStatus() == 0 && b.getStatus() == 3) {
                return 1;
            }
        }
        return fulfillmentCountB - fulfillmentCountA;
    }

    /**
     * The document is removed and saved first, then the screen rebuilds, so the filters are
     * recomputed without it.
     */
    private void removeDocumentAt(int index) {
        removeUploadedDocument(index);
        rebuildLayout();
    }

    private void confirmRemoveDocument(final int index, View view) {
        String message = getString(R.string.remove_previous_uploaded_message);
        String title = getString(R.string.remove_previous_uploaded_title);
        DialogUtils.showConfirmationDialog(this, message, () -> removeDocumentAt(index),
                null, title);
    }

    /**
     * Greys out only the direct TextView children of the row, which marks the requirement as done.
     */
    private void applyCompletedStyle(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View view = constraintLayout.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(getResources().getColor(R.color.md_blue_grey_600));
                textView.setAlpha(0.6f);
            }
        }
    }

    /**
     * Persists formData right away, so the deletion survives leaving the screen.
     */
    private void removeUploadedDocument(int index) {
        formData.serverDocuments.remove(index);
        AccountManager.getInstance().setFormData(formData);
    }

    /**
     * Resets confirmationStep before initViews can set it again. The order of the add calls sets
     * the order in which views go to layoutHelper: requirement rows, previous uploads, new
     * uploads, then uploadMoreView and nextButton at the end.
     */
    private void updateUi() {
        confirmationStep = false;
        initViews();
        addAttributeRows();
        updatePreviousUploads();
        updateProgressDocuments();
        layoutHelper.add(uploadMoreView);
        layoutHelper.add(nextButton);
    }

    private void addAttributeRows() {
        LayoutInflater inflater = LayoutInflater.from(this);

        // Each row shows the requirement name, its display value, and whether a filter (an
        // uploaded or linked document) exists.
        for (int i = 0; i < bundleProperties.size(); i++) {
            BundleProperties bundle = bundleProperties.get(i);
            ConstraintLayout attributeView = (ConstraintLayout) inflater.inflate(R.layout.rc_attribute_item,
                    container, false);
            attributeView.setId(View.generateViewId());
            container.addView(attributeView);
            layoutHelper.add(attributeView);

            TextView fieldNameTextView = attributeView.findViewById(R.id.fieldName);
            TextView fieldValueTextView = attributeView.findViewById(R.id.fieldValue);
            TextView provenTextView = attributeView.findViewById(R.id.proven);

            fieldNameTextView.setText(bundle.name);
            fieldValueTextView.setText(bundle.getDisplayValue());
            boolean proven = bundle.hasFilter();
            provenTextView.setText(proven ? getString(R.string.uploaded) : getString(R.string.need_photo));
            // On the confirmation screen, rows keep their default styling whether or not they are
            // proven.
            if (confirmationStep) {
                // nothing to do here
            } else if (proven) {
                applyCompletedStyle(attributeView);
            } else {
                provenTextView.setTextColor(getResources().getColor(R.color.warningred));
            }
            // Registered in documentViews as well, so rebuildLayout removes these rows together
            // with the cards.
            documentViews.add(attributeView);
        }
    }

    private void updatePreviousUploads() {
        boolean show = formData.serverDocuments.size() > 0;
        previousUploadTitleView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        // Header and cards are added only when there are previous uploads; otherwise the header is
        // hidden.
        layoutHelper.add(previousUploadTitleView);
        for (int i = 0; i < formData.serverDocuments.size(); i++) {
            addDocumentView(true, i);
        }
    }

    private void initViews() {
        subtitleView = findViewById(R.id.subtitle);
        uploadMoreView = findViewById(R.id.uploadMore);
        previousUploadTitleView = findViewById(R.id.previousUploadTitle);
        // A fresh AttributeRowContainer on every update, so views from a previous build are not
        // carried over.
        layoutHelper = new AttributeRowContainer(container, null);
        String title;
        if (isSummaryStep()) {
            title = getString(R.string.step, step) + ": " + getString(R.string.summary);
            setActionText(getString(R.string.step, step + 1) + ": " + getString(R.string.upload_proof));
            subtitleView.setVisibility(View.GONE);
            uploadMoreView.setVisibility(View.GONE);
            previousUploadTitleView.setVisibility(View.GONE);
        } else if (isConfirmationPhase()) {
            // The confirmation phase takes its step number from getConfirmationStepNumber rather
            // than step.
            title = getString(R.string.step, getConfirmationStepNumber()) + ": " + getString(R.string.confirmation);
            setActionText(getString(R.string.confirm_submit));
            uploadMoreView.setText(R.string.are_you_sure_submit);
            uploadMoreView.setVisibility(View.VISIBLE);
            confirmationStep = true;
        } else if (isProgressStep()) {
            title = getString(R.string.step, step) + ": " + getString(R.string.your_progress);
            setActionText(getString(R.string.upload_another));
            subtitleView.setText(R.string.you_uploaded);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            // No matching phase leaves the step title empty.
            title = "";
        }
        setStepTitle(title);
    }

    private void updateProgressDocuments() {
        // uploadCount decides how many formData.documents are shown; indices beyond that list would
        // fail.
        boolean showUploads = uploadCount > 0;
        subtitleView.setVisibility(showUploads ? View.VISIBLE : View.GONE);
        if (!showUploads) {
            return;
        }
        layoutHelper.add(subtitleView);
        for (int i = 0; i < uploadCount; i++) {
            addDocumentView(false, i);
        }
    }

    /**
     * For each property, a new upload ticked for it sets the filter; else the first previous
     * document whose type has attributes, all of them present (address falling back to addressId).
     */
    private void linkDocumentsToProperties() {
        // New uploads win first: a document sets the filter of each entry whose name it has
        // checked.
        for (Document document : formData.documents) {
            for (BundleProperties bp : bundleProperties) if (document.isAttributeChecked(bp.getName())) bp.setFilter(document.getType());
        }
        if (formData.serverDocuments.size() == 0) {
            return;
        }
        for (int i = 0; i < bundleProperties.size(); i++) {
            BundleProperties bp = bundleProperties.get(i);
            for (int j = 0; j < formData.serverDocuments.size(); j++) {
                ServerDocument document = formData.serverDocuments.get(j);

                // Only previous documents whose type has attributes in this entry can match it.
                ArrayList<Attribute> bundleAttributes = bp.getAttributesByType(document.getType());
                if (bundleAttributes == null || bundleAttributes.size() == 0) {
                    continue;
                }
                boolean matchFound = true;
                for (int k = 0; k < bundleAttributes.size(); k++) {
                    Attribute bundleAttribute = bundleAttributes.get(k);
                    String fieldName = bundleAttribute.getId();
                    Attribute documentAttribute = document.findAttribute(fieldName, null);
                    // For an address, the fallback also changes fieldName, so the formData lookup
                    // below uses "addressId".
                    if (documentAttribute == null && bundleAttribute.isAddress()) {
                        documentAttribute = document.findAttribute("addressId", null);
                        fieldName = "addressId";
                    }
                    if (documentAttribute == null) {
                        matchFound = false;
                        break;
                    }
                    // A non-address value the form does not hold is copied from the document into
                    // the entry, both as value and as label, and both sides are marked
                    // document-only.
                    if (!bundleAttribute.isAddress() &&
                            formData.findAttribute(fieldName) == null) {
                        bundleAttribute.setValue(documentAttribute.getValue());
                        bundleAttribute.setLabel(documentAttribute.getValue());
                        documentAttribute.setDocumentOnly(true);
                        bundleAttribute.setDocumentOnly(true);
                    }
                }
                // The first matching previous document sets the filter, and later ones are not
                // checked for this entry.
                if (matchFound) {
                    bp.setFilter(document.getType());
                    break;
                }
            }
        }
    }

    /**
     * Removes new uploads that fail matchesRequirements and reports whether any were removed.
     * Indices are marked -1 if kept; the others are removed from the end so earlier positions stay
     * valid.
     */
    private boolean removeMismatchedDocuments(ArrayList<Document> documents) {
        if (documents == null || documents.size() == 0) {
            return false;
        }
        int[] indices = new int[documents.size()];
        Document doc;
        for (int i = 0; i < documents.size(); i++) {
            doc = documents.get(i);
            if (matchesRequirements(doc)) {
                indices[i] = -1;
                continue;
            }
        }
        boolean removed = false;
        for (int i = indices.length - 1; i >= 0; i--) {
            if (indices[i] == -1) {
                continue;
            }
            documents.remove(i);
            removed = true;
        }
        return removed;
    }

    // keeps only the documents whose id is also present in serverDocuments
    private boolean removeUnlistedDocuments(ArrayList<ServerDocument> documents, ArrayList<ServerDocument> serverDocuments) {
        if (documents.size() == 0) {
            return false;
        }
        boolean removed = false;
        ServerDocument doc;
        ServerDocument server;
        for (int i = documents.size() - 1; i >= 0; i--) {
            doc = documents.get(i);
            boolean unlisted = true;
            for (int j = 0; j < serverDocuments.size(); j++) {
                server = serverDocuments.get(j);
                if (server.getDocumentId().equals(doc.getDocumentId())) {
                    unlisted = false;
                    break;
                }
            }
            if (unlisted) {
                documents.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Same two-pass marking and removal as removeMismatchedDocuments, applied to server documents.
     */
    private boolean removeMismatchedServerDocuments(ArrayList<ServerDocument> documents) {
        if (documents == null || documents.size() == 0) {
            return false;
        }
        int[] indices = new int[documents.size()];
        ServerDocument doc;
        for (int i = 0; i < documents.size(); i++) {
            doc = documents.get(i);
            if (matchesRequirements(doc)) {
                indices[i] = -1;
                continue;
            }
        }
        boolean removed = false;
        for (int i = indices.length - 1; i >= 0; i--) {
            if (indices[i] == -1) {
                continue;
            }
            documents.remove(i);
            removed = true;
        }
        return removed;
    }

    @Override
    protected void onNextStep() {
        // Submitting takes two confirmations: the one on screen, then this dialog, before
        // submitCompliance runs.
        if (confirmationStep) {
            Logger.log(describeSubmission());
            DialogUtils.showConfirmationDialog(this,
                    getString(R.string.are_you_very_sure_submit),
                    this::submitCompliance, null,
                    getString(R.string.confirmation));
        } else {
            // Passes the current properties, with their filters, to the document selection screen.
            startNextActivity(createIntent(RegulatoryComplianceDocumentSelectActivity.class).putParcelableArrayListExtra("bundleProperties", bundleProperties));
        }
    }

    protected void saveDocuments() {
        AccountManager.getInstance().setFormData(formData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentViews = new ArrayList<>();
        firstTime = getIntent().getBooleanExtra("firstTime", false);
        boolean continueWithoutAdding = getIntent().getBooleanExtra("saved", false);
        boolean fixIssues = getIntent().getBooleanExtra("fixIssues", false);
        // Server documents the caller passed. Previous uploads not listed in it are dropped from
        // formData.
        ArrayList<ServerDocument> documents = getIntent().getParcelableArrayListExtra("documentsSupport");
        if (documents != null) {
            removeUnlistedDocuments(formData.serverDocuments, documents);
        }
        // Built here only if the superclass did not already provide bundleProperties.
        if (bundleProperties == null) {
            createBundleProperties();
        }
        if (firstTime) {
            // Cleanup only: when the user is continuing, fixing issues or already has previous
            // uploads, those uploads are kept unless their values conflict.
            if (continueWithoutAdding || fixIssues || formData.serverDocuments.size() != 0) {
                removeMismatchedServerDocuments(formData.serverDocuments);
            } else {
                Logger.log("Try to preselect suitable supporting documents.");
                removeMismatchedServerDocuments(documents);
                // Preselection replaces formData.serverDocuments with the chosen cover and saves
                // it. If there is no full cover, the list becomes empty.
                formData.serverDocuments = selectBestDocuments(documents);
                saveDocuments();
            }
            removeMismatchedDocuments(formData.documents);
        } else {
            // Every later entry shows one more card from formData.documents.
            uploadCount = uploadCount + 1;
        }
        // Linking must come before updateUi, because rows read the filters it sets.
        linkDocumentsToProperties();
        updateUi();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_regulatory_compliance_summary;
    }
}
