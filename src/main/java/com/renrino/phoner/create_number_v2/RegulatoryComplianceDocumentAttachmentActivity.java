/*
 * Runs the screen where the user attaches up to five proof images to one document, rotates or
 * deletes them, ticks which bundle properties the document proves, and fills in any attributes the
 * form itself lacks. The document arrives from the intent, and its tags and rotation values drive
 * the five fixed image slots, with lastProofIndex marking the last filled one. Changes to images,
 * checkboxes and text fields go through updateNextButtonState, which reapplies the checkbox and
 * field state and enables Next only with an image and a checked box. onCreate stores the document
 * in the form data at its index, and Next validates the fields before opening the summary.
 */
package com.renrino.phoner.create_number_v2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.text.HtmlCompat;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegulatoryComplianceDocumentAttachmentActivity extends BaseDocumentActivity {

    private TextView extraNoteView;
    private ConstraintLayout attributesLayout;
    /**
     * Property name to the text fields of attributes that property holds for this document type;
     * null when no field matches any property.
     */
    private HashMap<String, List<FormField>> fieldViewsByTag;
    /**
     * Fields for document attributes the form does not already hold; null when there are none,
     * which skips validation in onNextStep.
     */
    private List<FormField> fieldViews;
    /**
     * Five fixed image slots, paired by index with the group views that show or hide them.
     */
    private ImageView[] proofImages;
    private View[] proofGroups;
    private List<CheckBox> fieldCheckBoxes;
    private LinearLayout fieldContainer;
    private Button addAnotherButton;
    private Document document;

    /**
     * Index of the last filled image slot, -1 when none; onCreate resets it from the tag count.
     */
    private int lastProofIndex = 0;
    /**
     * Set once the discard warning has been confirmed, so it is asked only once per visit;
     * onResume clears it.
     */
    private boolean discardWarningShown = false;

    private int nextProofIndex() {
        // The next free slot is the one after the last; for example, with 2 images lastProofIndex
        // is 1 and the next slot is 2.
        return lastProofIndex + 1;
    }

    /**
     * Loads the image into the next free slot using the rotation already stored for that slot, so
     * onDocumentAttached must record the tag and rotation first. Filling slot 4, the fifth, hides
     * the add button.
     */
    private void addProofImage(String path) {
        int index = nextProofIndex();
        if (index >= 5) return;
        DialogUtils.loadRotatedImage(proofImages[index], path, document.getValueAt(index), 280);
        proofGroups[index].setVisibility(View.VISIBLE);
        lastProofIndex++;

        if (index == 4) {
            addAnotherButton.setVisibility(View.GONE);
        }

        updateNextButtonState();
    }

    /**
     * Runs on every update, not just on Next. For each checkbox, whose tag is the property name,
     * it marks the property and the document checked or not, sets the proven flag on the
     * property's attributes of this type, and shows or hides that property's fields. A checked box
     * copies each field's text into the document attribute and the property's attribute; an
     * unchecked box writes empty strings, and checking again restores the field's current text.
     * Boxes without a matching property are skipped. Returns whether at least one box is checked.
     */
    private boolean applyFieldSelections() {
        int totalAttrToAttach = 0;
        for (int i = 0; i < fieldCheckBoxes.size(); i++) {
            CheckBox cb = fieldCheckBoxes.get(i);
            String propertyName = cb.getTag().toString();
            BundleProperties p = findBundleProperties(propertyName);
            if (p != null) {
                boolean checked = cb.isChecked();
                p.setFilter(checked ? document.getType() : "");
                document.setAttributeChecked(propertyName, checked);

                ArrayList<Attribute> attrs = p.getAttributesByType(document.getType());
                for (int k = 0; k < attrs.size(); k++) {
                    Attribute a = attrs.get(k);
                    document.setAttributeFlag(a.getId(), checked);
                }

                if (fieldViewsByTag != null) {
                    String tag = (String) cb.getTag();
                    if (fieldViewsByTag.containsKey(tag)) {
                        List<FormField> fields = fieldViewsByTag.get(tag);
                        if (fields != null) {
                            for (int n = 0; n < fields.size(); n++) {
                                FormField f = fields.get(n);
                                f.setHidden(!checked);
                                String value = checked ? f.getValue() : "";
                                document.setAttributeValue(f.getId(), value);
                                document.setAttributeText(f.getId(), value);

                                Attribute a = p.findAttribute(document.getType(), f.getId());
                                if (a != null) {
                                    a.setLabel(value);
                                    a.setValue(value);
                                }
                            }
                        }
                    }
                }
                if (checked) totalAttrToAttach++;

            }
        }
        return totalAttrToAttach > 0;
    }

    private void updateNextButtonState() {
        // Next needs at least one image (lastProofIndex is -1 with none) and one checked field.
        boolean proofAttached = lastProofIndex >= 0;
        boolean fieldsChecked = applyFieldSelections();

        boolean enableNext = proofAttached && fieldsChecked;
        nextButton.setEnabled(enableNext);

        refreshView();
    }

    private void scrollToField(int top) {
        scrollView.smoothScrollTo(0, top);
    }

    /**
     * Marks every invalid field and remembers the top of the first one, then scrolls there once
     * the message is dismissed; any invalid field keeps the user on this screen.
     */
    @Override
    protected void onNextStep() {
        if (fieldViews != null) {
            boolean valid = true;
            int top = -1;

            for (int i = 0; i < fieldViews.size(); i++) {
                FormField v = fieldViews.get(i);
                boolean thisFieldValid = v.isValid();
                v.showError(!thisFieldValid);
                if (valid && !thisFieldValid) {
                    top = v.getView().getTop();
                    valid = false;
                }

            }

            if (!valid) {
                int scrollPosition = top;
                String okMessage = getString(R.string.fill_up_all_field);
                DialogUtils.showMessage(this, okMessage,
                        () -> scrollToField(scrollPosition));
                return;
            }
        }
        // Reapplied so the document carries the latest field values and selections when the
        // summary opens.
        applyFieldSelections();
        startNextActivity(createIntent(RegulatoryComplianceSummaryActivity.class).putExtra("firstTime", false));
    }

    /**
     * Example: with three images (lastProofIndex 2), deleting position 0 removes that tag and its
     * rotation, moves the pictures of slots 1 and 2 down to 0 and 1, hides group 2 and leaves
     * lastProofIndex at 1. Positions at or past the tag count are ignored.
     */
    private void deleteProofImage(int position) {
        if (position >= 5) return;
        if (position >= document.getTags().size()) return;

        String path = document.removeTag(position);
        deleteImageFile(path);

        if (position < lastProofIndex) {
            for (int i = position; i < lastProofIndex; i++) {
                Drawable d = proofImages[i + 1].getDrawable();
                proofImages[i].setImageDrawable(d);
            }
        }

        proofGroups[lastProofIndex].setVisibility(View.GONE);

        lastProofIndex--;
        // After a delete at most four slots are used, so the add button comes back.
        if (lastProofIndex < 5) {
            addAnotherButton.setVisibility(View.VISIBLE);
        }
        updateNextButtonState();
    }

    @Override
    protected void onDocumentAttached(int rotation) {
        super.onDocumentAttached(rotation);
        document.addTag(documentTag);
        document.setValueAt(document.getTags().size() - 1, rotation);
        addProofImage(documentTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The document must carry a tag list, since the image slots below read its size.
        document = getIntent().getParcelableExtra("documentCurrent");

        String title = getString(R.string.step, step);
        title += ": " + getString(R.string.upload_proof_continued);
        setStepTitle(title);

        LayoutInflater inflater = LayoutInflater.from(this);

        // The feature flag text replaces the default instruction unless it is empty, and either
        // one is rendered as HTML.
        String extraNote = FeatureFlags.getStringFlag("attachmentInstruction");
        String defaultNote = getString(R.string.upload_doc_front_back_latest_copy);
        extraNote = extraNote.isEmpty() ? defaultNote : extraNote;
        extraNoteView = findViewById(R.id.extraNote);
        extraNoteView.setText(HtmlCompat.fromHtml(extraNote, 0));

        attributesLayout = findViewById(R.id.documentAttributesLayout);
        AttributeRowContainer rowContainer = new AttributeRowContainer(attributesLayout, null);

        // Only attributes not of type Address and with no form-level attribute of the same id get
        // a field. Each is marked document-only so getRequiredAttributes picks it up, and typing
        // re-runs the button update. The layout is shown once the first such field exists.
        ArrayList<Attribute> attrs = document.getAttributes();
        if (attrs != null && attrs.size() > 0) {
            for (int i = 0; i < attrs.size(); i++) {
                Attribute a = attrs.get(i);
                if (!a.getType().equals("Address") && formData.findAttribute(a.getId()) == null) {
                    if (fieldViews == null) {
                        fieldViews = new ArrayList<>();
                        attributesLayout.setVisibility(View.VISIBLE);
                    }
                    a.setDocumentOnly(true);
                    FormField v = FormField.create(FieldType.STRING, inflater, attributesLayout, a.getId(), a.getName(), a.getValue(), null, TextField.Kind.DEFAULT);
                    rowContainer.add(v.getView());
                    if (v.getFieldType() == FieldType.STRING) {
                        ((TextField) v).setOnTextChanged(() -> updateNextButtonState());
                    }
                    fieldViews.add(v);
                }
            }
        }

        int[] imageIds = {R.id.proofImage1, R.id.proofImage2, R.id.proofImage3, R.id.proofImage4, R.id.proofImage5};
        int[] groupIds = {R.id.group1, R.id.group2, R.id.group3, R.id.group4, R.id.group5};
        List<String> tags = document.getTags();
        // Sets lastProofIndex to the last visible index, so nextProofIndex gives the first free slot.
        lastProofIndex = tags.size() - 1;
        proofImages = new ImageView[5];
        proofGroups = new View[5];
        // Slots below the tag count show their image with its saved rotation; the rest are hidden.
        for (int i = 0; i < proofImages.length; i++) {
            proofImages[i] = findViewById(imageIds[i]);
            proofGroups[i] = findViewById(groupIds[i]);

            if (i < tags.size()) {
                String s = tags.get(i);
                DialogUtils.loadRotatedImage(proofImages[i], s, document.getValueAt(i), 280);
                proofGroups[i].setVisibility(View.VISIBLE);
            } else {
                proofGroups[i].setVisibility(View.GONE);
            }
        }

        addAnotherButton = findViewById(R.id.addAnotherButton);
        // Five pages fill every slot, so a reopened document takes no other.
        if (tags.size() >= 5) addAnotherButton.setVisibility(View.GONE);
        addAnotherButton.setOnClickListener(new AbstractClickListener() {
            @Override
            public void onClicked(View view) {
                goToNextStep();
            }
        });

        fieldContainer = findViewById(R.id.linearLayout);

        // Each property gets one checkbox tagged with its name and checked from the document's
        // stored state, and the fields whose attributes the property holds for this type are
        // grouped under that name; a field can fall under several properties.
        ArrayList<BundleProperties> properties = document.getProperties();
        fieldCheckBoxes = new ArrayList<>();
        for (int i = 0; i < properties.size(); i++) {
            BundleProperties p = properties.get(i);
            String filter = p.name;

            if (fieldViews != null && fieldViews.size() > 0) {
                for (int j = 0; j < fieldViews.size(); j++) {
                    FormField v = fieldViews.get(j);
                    if (p.hasAttribute(document.getType(), v.getId())) {
                        if (fieldViewsByTag == null) {
                            fieldViewsByTag = new HashMap<>();
                        }
                        List<FormField> fields;
                        if (fieldViewsByTag.containsKey(filter)) {
                            fields = fieldViewsByTag.get(filter);
                        } else {
                            fields = new ArrayList<>();
                            fieldViewsByTag.put(filter, fields);
                        }
                        fields.add(v);
                    }
                }
            }

            ConstraintLayout checkBoxLayout = (ConstraintLayout) inflater.inflate(R.layout.rc_field_checkbox, fieldContainer, false);
            checkBoxLayout.setId(View.generateViewId());
            checkBoxLayout.setTag(filter);

            CheckBox checkBox = checkBoxLayout.findViewById(R.id.fieldCheckbox);
            checkBox.setTag(filter);
            checkBox.setText(p.name);
            checkBox.setChecked(document.isAttributeChecked(p.name));
            checkBox.setOnCheckedChangeListener((cb, b) -> {
                onFieldCheckedChanged(cb, b);
            });
            // The touch listener can swallow the tap to ask about discarding later documents
            // first.
            checkBox.setOnTouchListener((v, m) -> {
                return onFieldTouched(checkBox, v, m);
            });
            fieldContainer.addView(checkBoxLayout);
            fieldCheckBoxes.add(checkBox);
        }

        // Replaces the entry at documentIndex, or inserts there when none exists yet, so the form
        // data holds this screen's document object.
        if (formData.hasDocument(documentIndex)) {
            formData.documents.remove(documentIndex);
        }
        formData.documents.add(documentIndex, document);

        updateNextButtonState();
    }

    private void onFieldCheckedChanged(CompoundButton cb, boolean c) {
        updateNextButtonState();
    }

    /**
     * Acts only when a later document exists, the warning has not been confirmed yet, and the
     * finger is released; returning true consumes the touch, so the box does not toggle until the
     * user confirms.
     */
    private boolean onFieldTouched(CheckBox cb, View v, MotionEvent event) {
        if (!formData.hasDocument(documentIndex + 1) || discardWarningShown) return false;
        if (event.getAction() != MotionEvent.ACTION_UP) return false;
        DialogUtils.showConfirmationDialog(this, getString(R.string.discard_future_docs_checkbox),
                () -> toggleFieldAfterWarning(cb),
                null);
        return true;
    }

    private void toggleFieldAfterWarning(CheckBox cb) {
        // Discards the later documents before toggling the box.
        saveSelection(documentIndex);
        // Toggling fires the checked listener, which runs the button update.
        cb.setChecked(!cb.isChecked());
        discardWarningShown = true;
    }

    /**
     * The view tag is a one-based slot label, so "1" means slot 0.
     */
    public void onImageDelete(View v) {
        String label = v.getTag().toString();
        int i = Integer.parseInt(label) - 1;
        if (i >= 5) return;
        deleteProofImage(i);
    }

    /**
     * Each tap adds 90 degrees to the stored rotation, for example 0 to 90 or 90 to 180, reloads
     * the image with it and fades it in from 0.3 to full opacity over 100 ms.
     */
    public void onImageRotate(View v) {
        String label = v.getTag().toString();
        int i = Integer.parseInt(label) - 1;
        if (i >= 5) return;

        String path = document.getTag(i);
        int rotation = document.getValueAt(i);
        rotation += 90;
        document.setValueAt(i, rotation);

        DialogUtils.loadRotatedImage(proofImages[i], path, document.getValueAt(i), 280);
        proofImages[i].setAlpha(0.3f);
        proofImages[i].animate().alpha(1f).setDuration(100);

        updateNextButtonState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        discardWarningShown = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_regulatory_compliance_doc_attach;
    }
}
