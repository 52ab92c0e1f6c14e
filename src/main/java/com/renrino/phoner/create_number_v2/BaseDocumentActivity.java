package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phoner.utils.FileUtils;

import java.util.ArrayList;

/**
 * A document step of the regulatory-compliance flow. It keeps the requirements still to prove
 * (extra bundleProperties), the chosen option (extra option), the index of the document being made
 * (extra documentIndex) and the flow's form data, and takes a photo or picks an image for a page.
 */
public abstract class BaseDocumentActivity extends BaseFormActivity {
    protected ArrayList<BundleProperties> bundleProperties;
    protected RcFormData formData;
    protected int documentIndex;
    protected NumberRequirementsResponse.Options.Option option;
    /** The step number shown in the title; documents are the flow's second step. */
    protected int step = 2;
    protected Document currentDocument;
    /** The local path of the page image last taken or picked. */
    protected String documentTag;
    protected View nextButton;
    protected NestedScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        formData = AccountManager.getInstance().getFormData();
        if (formData == null) formData = new RcFormData();
        bundleProperties = getIntent().getParcelableArrayListExtra("bundleProperties");
        option = getIntent().getParcelableExtra("option");
        documentIndex = getIntent().getIntExtra("documentIndex", formData.documents.size());
        super.onCreate(savedInstanceState);
        nextButton = findViewById(R.id.nextButton);
        scrollView = findViewById(R.id.scrollView);
    }

    @Override
    protected void goToNextScreen() {
        onNextStep();
    }

    /** What Next does. */
    protected void onNextStep() {
    }

    /** Takes a photo of a page or picks an image of it; onDocumentAttached follows. */
    protected void goToNextStep() {
        pickAttachment();
    }

    @Override
    public void onAttachmentResult(Intent data) {
        documentTag = attachmentFile.getPath();
        onDocumentAttached(0);
    }

    @Override
    public void onCameraResult() {
        documentTag = attachmentFile.getPath();
        onDocumentAttached(0);
    }

    /** A page image is at documentTag, with the rotation given. */
    protected void onDocumentAttached(int rotation) {
    }

    /** The requirement of that name, null when there is none. */
    protected BundleProperties findBundleProperties(String name) {
        if (bundleProperties == null) return null;
        for (BundleProperties p : bundleProperties) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    /** Keeps the documents up to index and discards the later ones, which depended on this one. */
    protected void saveSelection(int index) {
        while (formData.documents.size() > index + 1) formData.documents.remove(index + 1);
        AccountManager.getInstance().setFormData(formData);
    }

    protected void deleteImageFile(String path) {
        FileUtils.deleteFiles(new String[]{path}, false);
    }

    protected void setStepTitle(String title) {
        setTitle(title);
    }

    /** Lays the page out again after rows were shown or hidden. */
    protected void refreshView() {
        getInnerView().requestLayout();
    }
}
