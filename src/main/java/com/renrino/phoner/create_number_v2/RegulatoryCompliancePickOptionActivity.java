/*
 * Lets the user either reuse an approved registration bundle or register a new profile through one
 * of the options in numberRequirements. onCreate builds one button per option and hides everything
 * behind a loader. It then chains three requests in order: end-user infos, supporting documents,
 * bundles. Each failure shows an error but still moves on to the next step. The bundle response
 * either lists reusable bundles as extra buttons leading to the store page, jumps to the
 * completion screen when only a pending bundle exists, or simply reveals the options. The fields
 * filled by the chain are read by the option buttons when clicked.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.responses.GetBundlesResponse;
import com.renrino.phoner.responses.GetBundlesResponse.UserBundle;
import com.renrino.phoner.responses.GetEndUserInfosResponse;
import com.renrino.phoner.responses.GetSupportingDocumentsResponse;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class RegulatoryCompliancePickOptionActivity extends ProfileBaseActivity
{
	/**
	 * Parent layout that every option button is inflated into; it is assigned in onCreate before
	 * any addOptionButton call.
	 */
	private ConstraintLayout buttonContainer;
	/**
	 * Set by collectMatchingBundles; consulted only when no reusable bundle was found.
	 */
	private boolean hasPendingBundle = false;


	/**
	 * Inflates without attaching, then adds the button explicitly. The generated id lets
	 * contentGroup reference the button, and the tag stores the index that the option click
	 * handler reads back.
	 */
	private ConstraintLayout addOptionButton(int index, String label, AbstractClickListener listener)
	{
		ConstraintLayout button = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.rc_register_profile_button,
				buttonContainer, false);
		button.setId(View.generateViewId());
		button.setTag(index);
		buttonContainer.addView(button);

		TextView text = button.findViewById(R.id.buttonText);
		text.setText(label);

		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * These stay null until their request succeeds and are passed as extras to the registration
	 * form.
	 */
	private ArrayList<UserBundle> userBundles = null;
	private GetEndUserInfosResponse endUserInfos = null;
	private GetSupportingDocumentsResponse supportingDocuments = null;
	private AttributeRowContainer profileListView;
	private TextView existingProfilesTitle;
	private TextView registerTitle;
	private Group loadingGroup;
	private TextView profileLoadingText;
	private Group contentGroup;

	/**
	 * A bundle is reusable when country and number type match and its status is 3. Example: two
	 * bundles of the same country and type with statuses 3 and 2 give a list of one and set
	 * hasPendingBundle.
	 */
	private ArrayList<UserBundle> collectMatchingBundles(UserBundle[] bundles)
	{
		ArrayList<UserBundle> matchingBundles = new ArrayList<GetBundlesResponse.UserBundle>();

		for (int j = 0; j < bundles.length; j++)
		{
			UserBundle bundle = bundles[j];
			// Bundles of another country are skipped entirely, so they can neither match nor mark
			// a pending registration.
			if (!bundle.country.equals(countryCode))
				continue;

			// Status 3 bundles can be reused; status 1 or 2 marks a pending registration
			if (bundle.numberType.equals(numberType) && bundle.status == 3)
				matchingBundles.add(bundle);

			if (bundle.numberType.equals(numberType) && (bundle.status == 2 ||  bundle.status == 1))
				hasPendingBundle = true;
		}

		return matchingBundles;
	}

	
	private void onBundlesResponse(PhonerObject response)
	{
		showBundleOptions(response);
	}

	private void onBundlesFailure(PhonerError error)
	{
		ErrorHandler.showError(this, error);
		showContent();
	}

	private void onSupportingDocumentsResponse(PhonerObject response)
	{
		supportingDocuments = new GetSupportingDocumentsResponse(response);
		// Bundles are requested last, so on success supportingDocuments is already set when the
		// content is revealed.
		PhonerClient.getInstance().getBundles(this, bundles -> onBundlesResponse(bundles), error -> onBundlesFailure(error));
	}

	/**
	 * On this failure the bundles are still requested, which reveals the content; the options then
	 * open the form with no earlier uploads.
	 */
	private void onDocumentsFailure(PhonerError error)
	{
		ErrorHandler.showError(this, error);
		PhonerClient.getInstance().getBundles(this, bundles -> onBundlesResponse(bundles), e -> onBundlesFailure(e));
	}

	/**
	 * First step of the chain, started from onCreate.
	 */
	private void onEndUserInfosResponse(PhonerObject response)
	{
		endUserInfos = new GetEndUserInfosResponse(response);
		PhonerClient.getInstance().getSupportingDocuments(this, doc -> onSupportingDocumentsResponse(doc), error -> onDocumentsFailure(error));
	}

	private void onEndUserInfosFailure(PhonerError error)
	{
		// endUserInfos stays null here, and the form then receives a null extra.
		ErrorHandler.showError(this, error);
		// Earlier end users only prefill the form, so the options still load without them.
		PhonerClient.getInstance().getSupportingDocuments(this, doc -> onSupportingDocumentsResponse(doc), e -> onDocumentsFailure(e));
	}

	private void showBundleOptions(PhonerObject rs)
	{
		GetBundlesResponse response = new GetBundlesResponse(rs);
		// userBundles keeps every bundle of any country and status for the form; only the matching
		// ones get buttons below.
		userBundles = new ArrayList<GetBundlesResponse.UserBundle>();

		Collections.addAll(userBundles, response.bundles);

		ArrayList<UserBundle> matchingBundles = collectMatchingBundles(response.bundles);
		if (matchingBundles.size() == 0)
		{
			// With only a pending bundle, the completion screen opens with the "pending" flag and
			// request code 1, and the content stays hidden.
			if (hasPendingBundle)
			{
				Intent i = new Intent(this, RegulatoryComplianceCompleteActivity.class);
				i.putExtra("pending", true);
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
			else
				showContent();

			return;
		}

		showContent();
		// The existing-profiles title appears only when at least one bundle matches.
		profileListView.revealRow(existingProfilesTitle);
		existingProfilesTitle.setVisibility(View.VISIBLE);

		for (int i = 0; i < matchingBundles.size(); i++)
		{
			final UserBundle bundle = matchingBundles.get(i);

			// createDate is parsed as epoch milliseconds; a non-numeric value throws here.
			Date date = new Date(Long.parseLong(bundle.createDate));
			String bundleName = bundle.description;
			String userType = TextHelper.formatLabel(bundle.endUserInfo.userType);
			// The date is formatted from the epoch milliseconds of createDate.
			String dateText = getString(R.string.created_at, TextHelper.formatDate(date.getTime()));

			AbstractClickListener listener = new AbstractClickListener()
			{
				@Override
				public void onClicked(View view)
				{
					// Goes to the store page with this bundle's ids plus the purchase details held
					// by the base class.
					Intent i = new Intent(RegulatoryCompliancePickOptionActivity.this, CreateNumberStorePage.class);
					i.putExtra("numberToPurchase", RegulatoryCompliancePickOptionActivity.this.numberToPurchase);
					i.putExtra("bundleId", bundle.bundleId);
					i.putExtra("addressId", bundle.addressId);
					i.putExtra("numberType", RegulatoryCompliancePickOptionActivity.this.numberType);
					i.putExtra("countryCode", RegulatoryCompliancePickOptionActivity.this.countryCode);
					i.putExtra("numberFeatures", RegulatoryCompliancePickOptionActivity.this.numberFeatures);
					RegulatoryCompliancePickOptionActivity.this.startActivityForResult(i, 1);
					RegulatoryCompliancePickOptionActivity.this.applyForwardTransition();
				}
			};

			// The label has two lines: the bundle description, then the user type, "Profile" and
			// the creation date.
			ConstraintLayout view = addOptionButton(i, bundleName + "\n" + userType + " Profile (" + dateText + ")", listener);
			profileListView.add(view);
		}
	}

	private void showContent()
	{
		// Called once the chain ends, whether or not the bundle request failed.
		loadingGroup.setVisibility(View.GONE);
		contentGroup.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);


		buttonContainer = findViewById(R.id.constraintLayout);
		existingProfilesTitle = findViewById(R.id.existingProfilesTitle);
		registerTitle = findViewById(R.id.registerTitle);
		loadingGroup = findViewById(R.id.loadingGroup);
		profileLoadingText = findViewById(R.id.profileLoadingText);
		contentGroup = findViewById(R.id.contentGroup);

		// numberRequirements comes from the base class; each option gets one register button.
		final NumberRequirementsResponse.Options.Option[] options = numberRequirements.options.items;

		int[] layoutIds = contentGroup.getReferencedIds();
		// Combines the group's existing ids with the new button ids, so group visibility also
		// covers the buttons. Example: 4 layout ids and 2 options give 6 ids, with the buttons at
		// positions 4 and 5.
		int[] ids = new int[layoutIds.length + options.length];
		for (int i = 0; i < layoutIds.length; i++)
			ids[i] = layoutIds[i];

		profileListView = new AttributeRowContainer(buttonContainer, registerTitle);

		for (int i = 0; i < options.length; i++)
		{
			String name = options[i].name.toLowerCase();
			// The name is lowercased before the vowel test, so "Individual" becomes "an
			// individual" and "Business" becomes "a business".
			if (name.matches("^[aeiou].*"))
				name = "an " + name;
			else
				name = "a " + name;

			String label = getString(R.string.rc_register_option_descr, name);
			ConstraintLayout button = addOptionButton(i, label, new AbstractClickListener()
			{
				@Override
				public void onClicked(View view)
				{
					Intent i = createIntent(RegulatoryComplianceEnterFieldsActivity.class);
					// The index comes back from the button tag set in addOptionButton, equal to
					// the loop index.
					int optionIndex = (Integer) view.getTag();

					i.putExtra("option", options[optionIndex]);
					// These fields are read at click time, so they hold whatever the request chain
					// has filled in by then.
					i.putExtra("bundles", userBundles);
					i.putExtra("endUserInfos", endUserInfos);
					// supportingDocuments stays null when its request failed: no earlier uploads.
					ArrayList<ServerDocument> docs = new ArrayList<>();
					if (supportingDocuments != null)
						Collections.addAll(docs, supportingDocuments.documents);
					i.putExtra("documentsSupport", docs);
					startNextActivity(i);
				}
			});

			profileListView.add(button);
			ids[i + layoutIds.length] = button.getId();
		}
		
		contentGroup.setReferencedIds(ids);
		// Hides every referenced view, the new buttons included, until showContent.
		contentGroup.setVisibility(View.INVISIBLE);
		// The existing-profiles title is added as a row but hidden until matching bundles arrive.
		profileListView.showLoader(profileLoadingText, false, false).addRow(existingProfilesTitle);
		existingProfilesTitle.setVisibility(View.GONE);

		// Starts the chain end-user infos → supporting documents → bundles.
		PhonerClient.getInstance().getEndUserInfos(this, response -> onEndUserInfosResponse(response), error -> onEndUserInfosFailure(error));
		// Both callbacks are empty, so the outcome of this preload is ignored here.
		ErrorHandler.getInstance().preload(this, r -> {}, error -> {});
	}

	@Override
	protected boolean shouldShowToolbar()
	{
		return false;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_regulatory_compliance_pick_option;
	}
}
