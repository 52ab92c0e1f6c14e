/*
 * Shows the documents passed in the intent as a list so the user can pick a document type, then
 * hands that choice back to the calling activity. setupViews reads the "documents", "documentType"
 * and "recommendedDocumentType" extras and gives them to DocumentTypeAdapter with this activity as
 * its click listener. A tap arrives through onBuyClick, which returns the first option under the
 * "documentType" extra with RESULT_OK and finishes.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.phoner.R;
import com.renrino.phoner.listeners.BuyClickListener;

import java.util.ArrayList;

public class ChangeDocumentTypeActivity extends ProfileBaseActivity implements BuyClickListener {

    private String documentType = "";
    private String[] recommendedDocumentTypes;
    private TextView titleView;
    private RecyclerView recyclerView;
    private DocumentTypeAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_document;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Leaving by back sets no result, so the caller gets Android's default RESULT_CANCELED and no
     * "documentType" extra.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyExitTransition();
    }

    private void setupViews() {
        titleView = findViewById(R.id.mainTitle);
        titleView.setText(R.string.select_doc);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        ArrayList<Document> documents = getIntent().getParcelableArrayListExtra("documents");
        // Both extras may be null when the caller omits them; they are passed to the adapter
        // unchanged.
        documentType = getIntent().getStringExtra("documentType");
        recommendedDocumentTypes = getIntent().getStringArrayExtra("recommendedDocumentType");
        adapter = new DocumentTypeAdapter(documents, this, documentType, recommendedDocumentTypes);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Only options[0] is used; a null or empty call is ignored and the screen stays open.
     */
    @Override
    public void onBuyClick(String... options) {
        if (options == null || options.length == 0)
            return;

        Intent i = new Intent();
        i.putExtra("documentType", options[0]);
        // The result is set before finish so the caller's onActivityResult receives the chosen
        // type.
        setResult(RESULT_OK, i);
        finish();
        applyExitTransition();
    }
}
