/*
 * Lets the user pick which document type to upload for the current step of a regulatory compliance
 * flow. loadDocuments turns the option's required documents into one candidate per acceptable
 * type, merging the bundle properties and attributes each type can cover. getRecommendedDocuments
 * then picks the candidates covering the most properties. onCreate shows either the document
 * already saved at documentIndex or the first recommendation. The change-type screen (request code
 * 4) can swap the shown document, and the next step opens the attachment screen with
 * currentDocument passed through createIntent.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.responses.NumberRequirementsResponse;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class RegulatoryComplianceDocumentSelectActivity extends BaseDocumentActivity
{
	private TextView documentNameView;
	private ImageView documentImage;
	private Button changeTypeButton;
	/**
	 * Candidate documents, one per acceptable type; rebuilt by loadDocuments and sent whole to the
	 * change-type screen.
	 */
	protected ArrayList<Document> documents;
	private LinearLayout contentLayout;
	/**
	 * Leading candidates that share the highest property count; null when there are no candidates.
	 */
	private Document[] recommendedDocuments;

	/**
	 * Rebuilds documents from scratch; when there are no bundle properties the list stays empty
	 * rather than null.
	 */
	private void loadDocuments()
	{
		documents = new ArrayList<>();
		if (bundleProperties == null)
		{
			return;
		}

		// Types chosen for earlier steps (indices below documentIndex) or already on the server
		// are excluded, so a type is offered at most once across the flow.
		HashSet<String> usedTypes = new HashSet<>();
		for (int i = 0; i < documentIndex; ++i)
		{
			usedTypes.add(formData.documents.get(i).type);
		}
		for (int i = 0; i < formData.serverDocuments.size(); ++i)
		{
			usedTypes.add(formData.serverDocuments.get(i).type);
		}

		HashMap<String, Document> documentsByType = new HashMap<>();

		for (int i = 0; i < option.requiredDocuments.documents.length; ++i)
		{
			NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument requiredDocument = option.requiredDocuments.documents[i];

			// strip the suffix so the description matches the bundle property name
			String bundleName = requiredDocument.description.replace("(Proof of Address)", "");
			// Required documents with no matching bundle property, or whose property has a filter,
			// add no candidates.
			BundleProperties bundleProperty = findBundleProperties(bundleName);
			if (bundleProperty == null)
			{
				continue;
			}

			if (bundleProperty.hasFilter())
			{
				continue;
			}

			for (int j = 0; j < requiredDocument.acceptableDocuments.documents.length; ++j)
			{
				NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument document = requiredDocument.acceptableDocuments.documents[j];

				if (usedTypes.contains(document.type))
				{
					continue;
				}

				// A type accepted by several required documents is merged into one Document. For
				// example, if two required documents both accept the same type, that Document gets
				// two properties and the attributes of both, which later ranks it above
				// single-property candidates.
				Document typeDocument;
				if (documentsByType.containsKey(document.type))
				{
					typeDocument = documentsByType.get(document.type);
				}
				else
				{
					typeDocument = new Document(document.type, document.description);
					documentsByType.put(document.type, typeDocument);
				}

				if (typeDocument != null)
				{
					typeDocument.addProperty(bundleProperty);

					ArrayList<Attribute> newAttributes = bundleProperty.getAttributesByType(typeDocument.getType());
					if (typeDocument.attributes == null)
					{
						typeDocument.setAttributes(newAttributes);
					}
					else
					{
						typeDocument.attributes.addAll(newAttributes);
					}
				}
			}
		}

		if (documentsByType.size() == 0)
		{
			Logger.log("There are no acceptable documents.");
		}

		documents.addAll(documentsByType.values());
	}

	// drops the attributes that the matching loaded document no longer needs
	private void pruneDocument(Document document)
	{
		for (int i = 0; i < documents.size(); ++i)
		{
			Document loadedDocument = documents.get(i);
			if (!loadedDocument.type.equals(document.type))
			{
				continue;
			}

			for (int l = 0; l < document.attributes.size(); ++l)
			{
				String neededId = document.attributes.get(l).getId();
				boolean keep = false;
				for (int k = 0; k < loadedDocument.attributes.size(); ++k)
				{
					String availableId = loadedDocument.attributes.get(k).getId();
					if (neededId.equals(availableId))
					{
						Logger.log("Still needed! %s, %d", neededId, k);
						keep = true;
						break;
					}
				}

				if (!keep)
				{
					// Decrementing l after a removal keeps the loop from skipping the element that
					// shifts into slot l. If no loaded document has the same type, nothing is
					// removed.
					document.attributes.remove(l);
					--l;
				}
			}
		}
	}

	/**
	 * Loads candidates if needed. When none remain, it lists the names of unfiltered bundle
	 * properties in a message, disables the next button and returns null.
	 */
	private Document[] getRecommendedDocuments()
	{
		if (documents == null || documents.size() == 0)
		{
			loadDocuments();
		}

		if (documents == null || documents.size() == 0)
		{
			String message = getString(R.string.no_more_potential_documents);
			for (int i = 0; i < bundleProperties.size(); ++i)
			{
				if (!bundleProperties.get(i).hasFilter())
				{
					message += bundleProperties.get(i).name + ", ";
				}
			}

			// Trims the separator after the last name, so a message ending in "A, B, " ends in "A,
			// B".
			if (message.contains(", "))
			{
				message = message.substring(0, message.length() - 2);
			}

			DialogUtils.showMessage(this, message, null);
			nextButton.setEnabled(false);
			return null;
		}

		// Sorts with the reverse of Document's natural order. The loop below then takes only the
		// leading run whose property count equals the first element's and stops at the first
		// different count.
		Collections.sort(documents, Collections.reverseOrder());

		//get all Documents with the greatest number of properties
		ArrayList<Document> recommended = new ArrayList<>();
		int priority = documents.get(0).getProperties().size();
		for (int i = 0; i < documents.size(); ++i)
		{
			Document document = documents.get(i);
			if (document.getProperties().size() != priority)
			{
				break;
			}

			recommended.add(document);
		}

		return recommended.toArray(new Document[ recommended.size()]);
	}

	private void openNewDocument()
	{
		openAttachment(false, 0);
	}

	/**
	 * With fromAdapter true, it copies currentDocument, appends documentTag and stores the
	 * attached index at the new tag's position; otherwise the document saved at documentIndex
	 * becomes current. currentDocument must be set before createIntent, which copies it into the
	 * documentCurrent extra.
	 */
	private void openAttachment(boolean fromAdapter, int index)
	{
		if (fromAdapter)
		{
			currentDocument = new Document(currentDocument.getType(), currentDocument.getName(), currentDocument.getAttributes(), currentDocument.getProperties());
			currentDocument.addTag(documentTag);

			currentDocument.setValueAt(currentDocument.getTags().size() - 1, index);
		}
		else
		{
			currentDocument = formData.getDocument(documentIndex);
		}

		Intent intent = createIntent(RegulatoryComplianceDocumentAttachmentActivity.class);
		startNextActivity(intent);
	}

	@Override
	protected void onNextStep()
	{
		// A document already saved for this step is reopened in the attachment screen; otherwise
		// the base class advances.
		if (formData.hasDocument(documentIndex))
		{
			openNewDocument();
		}
		else
		{
			goToNextStep();
		}
	}

	@Override
	protected void onDocumentAttached(int index)
	{
		super.onDocumentAttached(index);
		openAttachment(true, index);
	}

	private void openChangeDocumentType()
	{
		Intent intent = createIntent(ChangeDocumentTypeActivity.class);
		intent.putExtra("documents", documents);

		if (recommendedDocuments != null && recommendedDocuments.length > 0)
		{
			String[] recommendedDocumentsTypes = new String[ recommendedDocuments.length];
			for (int i = 0; i < recommendedDocuments.length; ++i)
			{
				recommendedDocumentsTypes[i] = recommendedDocuments[i].getType();
			}

			intent.putExtra("recommendedDocumentType", recommendedDocumentsTypes);
		}

		if (currentDocument != null)
		{
			intent.putExtra("documentType", currentDocument.getType());
		}

		// Request code 4 is matched in onActivityResult.
		startActivityForResult(intent, 4);
		applyForwardTransition();
	}

	/**
	 * Saves the selection at documentIndex before running the action.
	 */
	private void runAfterClearingFuture(Runnable action)
	{
		saveSelection(documentIndex);
		action.run();
	}

	protected void onChangeTypeClicked()
	{
		final Runnable runnable = () -> openChangeDocumentType();
		// When a document exists for the following step, the user must confirm the discard warning
		// before the change-type screen opens.
		if (formData.hasDocument(documentIndex + 1))
		{
			DialogUtils.showConfirmationDialog(this, getString(R.string.discard_future_docs_change_doc_type), () -> runAfterClearingFuture(runnable), null);
		}
		else
		{
			runnable.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 4:
				if (resultCode == RESULT_OK && data != null)
				{
					String documentType = data.getStringExtra("documentType");
					// The returned type is looked up among the current candidates; an unknown type
					// leaves the display and selection unchanged.
					for (int i = 0; i < documents.size(); ++i)
					{
						Document document = documents.get(i);
						if (document.getType().equals(documentType))
						{
							showDocument(document);
							saveSelection(documentIndex);
							break;
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected Intent createIntent(Class<?> cls)
	{
		Intent intent = super.createIntent(cls);
		// Every screen launched from here receives the current document, which may be null.
		intent.putExtra("documentCurrent", currentDocument);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Step number used in the title that showDocument sets.
		step = 2;

		// Order matters: documents are loaded before ranking, and views are bound before
		// showDocument uses them.
		loadDocuments();
		bindViews();

		recommendedDocuments = getRecommendedDocuments();

		Document document = formData.getDocument(documentIndex);
		if (document == null)
		{
			if (recommendedDocuments != null && recommendedDocuments.length > 0)
			{
				document = recommendedDocuments[0];
			}
		}
		else
		{
			// A saved document is trimmed to the attributes its type still carries among the
			// current candidates.
			pruneDocument(document);
		}

		showDocument(document);
	}

	private void bindViews()
	{
		documentImage = findViewById(R.id.documentDisplayImage);
		documentNameView = findViewById(R.id.documentDisplayName);
		contentLayout = findViewById(R.id.linearLayout);

		changeTypeButton = findViewById(R.id.changeDocTypeButton);
		changeTypeButton.setOnClickListener(new AbstractClickListener()
		{
			@Override
			public void onClicked(View view)
			{
				onChangeTypeClicked();
			}
		});
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_regulatory_compliance_doc_select;
	}

	private void showDocument(Document document)
	{
		// Null leaves both the views and currentDocument unchanged.
		if (document == null)
		{
			return;
		}

		documentImage.setImageResource(PhoneFormatter.getDocumentIcon(document.getType()));
		documentNameView.setText(document.getName());

		setStepTitle(getString(R.string.step, step) + ": " + getString(R.string.rc_upload_photo));
		// Rows are rebuilt from scratch, one bold bulleted line per bundle property of the
		// document.
		contentLayout.removeAllViews();
		ArrayList<BundleProperties> properties = document.getProperties();
		for (int i = 0; i < properties.size(); ++i)
		{
			BundleProperties bundleProp = properties.get(i);

			TextView textView = new TextView(this);
			textView.setText(bundleProp.name);
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			textView.setPaddingRelative(PhoneFormatter.dpToPx(18), 0, PhoneFormatter.dpToPx(18), PhoneFormatter.dpToPx(18));

			Drawable image = ContextCompat.getDrawable(this, R.drawable.ic_circle_24px);
			// mutate gives this drawable its own state, so the tint does not spread to other uses
			// of the same resource.
			DrawableCompat.setTint(image.mutate(), getResources().getColor(R.color.primary_text));
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
			textView.setCompoundDrawablePadding(PhoneFormatter.dpToPx(4));
			textView.setGravity(Gravity.CENTER_VERTICAL);

			contentLayout.addView(textView);
		}

		// currentDocument is only updated once the views show the document.
		this.currentDocument = document;
	}
}
