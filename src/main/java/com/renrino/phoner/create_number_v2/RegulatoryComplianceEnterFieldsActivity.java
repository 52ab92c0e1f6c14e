/*
 * Builds and fills a form of end-user details for a number requirements option, then saves the
 * entered values as attributes in the shared form data. onCreate starts the account session and
 * builds one field per required option field, plus address fields. It fills them from saved form
 * data or, failing that, from earlier end user infos passed in the intent. Editing a text or date
 * field sets fieldsChanged and clears endUserId, and onBackPressed uses the flag to ask before
 * leaving. onNextStep validates, saves through AccountManager and moves to the summary, the store
 * page or the final submit confirmation.
 */
package com.renrino.phoner.create_number_v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.renrino.phoner.R;
import com.renrino.phoner.controls.AbstractClickListener;
import com.renrino.phoner.helpers.AttributeRowContainer;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.CountryUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.responses.GetEndUserInfosResponse;
import com.renrino.phoner.responses.NumberRequirementsResponse.Options.Option.Fields.Field;
import com.renrino.phoner.responses.NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument;
import com.renrino.phoner.responses.NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument;
import com.renrino.phoner.responses.NumberRequirementsResponse.Options.Option.RequiredDocuments.RequiredDocument.AcceptableDocuments.AcceptableDocument.AcceptableDocumentFields.AcceptableDocumentField;
import com.renrino.phonerengine.responses.AddressesResponse;

import logging.core.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RegulatoryComplianceEnterFieldsActivity extends ComplianceFormActivity
{
	/**
	 * Type name forced onto any required field whose name contains "email".
	 */
	private static final String FIELD_NAME_EMAIL = "email";

	private List<FormField> fields;
	/**
	 * Required option fields; their count is the target that fillFromEndUserInfo compares end user
	 * infos against.
	 */
	private ArrayList<Field> requiredFields = new ArrayList<>();
	/**
	 * Listener attached to text and date fields; it must exist before buildFields runs.
	 */
	private Runnable fieldsChangedAction;
	private boolean fieldsChanged = false;
	/**
	 * True when saved form data had attributes; passed on to the summary as "saved".
	 */
	private boolean prefilled = false;
	/**
	 * Read from the intent. It makes applyAttributes use values instead of labels and enables the
	 * address and end user id restore in onCreate.
	 */
	private boolean fixIssues = false;

	/**
	 * A value in yyyy-MM-dd format sets both the picker date and the locale's medium-format text.
	 * Calendar months are zero-based, so a March value passes 2. Unparsable values are shown as
	 * raw text.
	 */
	private void setDateField(FormField field, String value)
	{
		Date date = TextHelper.parseDate(value, "yyyy-MM-dd");
		if (date != null)
		{
			DateField dateField = (DateField) field;
			DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			dateField.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dateField.setText(format.format(date));
		}
		else
		{
			field.setText(value);
		}
	}

	private void scrollToField(int top)
	{
		scrollContainer.smoothScrollTo(0, top);
	}

	private void markFieldsChanged()
	{
		// any edit drops the matched end user id
		fieldsChanged = true;
		endUserId = "";
	}

	/**
	 * The restore only goes ahead when the form has exactly one address field. The intent's
	 * addressId is tried first. If it is missing or unknown, saved server documents are scanned in
	 * order and the first addressId attribute that resolves to a known address is used.
	 */
	private void restoreAddressSelection()
	{
		FormField addressField = null;
		boolean hasOtherAddresses = false;
		for (int i = 0; i < fields.size(); ++i)
		{
			FormField field = fields.get(i);
			if (field.getType() == FieldType.ADDRESS)
			{
				if (addressField != null)
				{
					hasOtherAddresses = true;
				}
				else
				{
					addressField = field;
				}
			}
		}

		if (hasOtherAddresses)
		{
			// several address fields: no way to tell which one to restore
			return;
		}

		if (addressField != null)
		{
			String savedAddressId = getIntent().getStringExtra("addressId");
			boolean picked = savedAddressId != null && !savedAddressId.isEmpty();
			if (picked)
			{
				picked = setAddressField(addressField, savedAddressId);
			}

			// search in saved docs
			if (!picked && formData.serverDocuments.size() > 0)
			{
				// documentIndex is moved past the server documents before the scan, whether or not
				// an address is found.
				documentIndex = formData.serverDocuments.size();
				for (int i = 0; i < formData.serverDocuments.size(); ++i)
				{
					Attribute addressAttribute = formData.serverDocuments.get(i).findAttribute("addressId", null);
					if (addressAttribute != null)
					{
						if (setAddressField(addressField, addressAttribute.getValue()))
						{
							picked = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Each field takes the first saved attribute whose id equals its attribute name. Dates are
	 * parsed, addresses are resolved by id, and other fields get the value when fixing issues or
	 * the label otherwise. The result is true whenever saved attributes exist, even if none
	 * matched a field.
	 */
	private boolean applyAttributes()
	{
		ArrayList<Attribute> attributes = formData.attributes;
		boolean prefilledServerInfo = false;

		// apply latest formData
		if (attributes != null && attributes.size() > 0)
		{
			for (int i = 0; i < fields.size(); ++i)
			{
				FormField field = fields.get(i);

				for (int j = 0; j < attributes.size(); ++j)
				{
					Attribute attribute = attributes.get(j);
					if (field.getAttributeName().equals(attribute.getId()))
					{
						if (field.getType() == FieldType.DATE)
						{
							setDateField(field, attribute.getValue());
						}
						else if (field.getType() == FieldType.ADDRESS)
						{
							setAddressField(field, attribute.getValue());
						}
						else
						{
							field.setText(fixIssues ? attribute.getValue() : attribute.getLabel());
						}

						break;
					}
				}
			}

			prefilledServerInfo = true;
		}

		if (attributes != null && attributes.size() > 0)
		{
			prefilledServerInfo = true;
		}

		return prefilledServerInfo;
	}

	/**
	 * Runs up to three passes of falling strictness: strict within the country, strict in any
	 * country, then a merge that only fills still-empty fields. Each later pass runs only if the
	 * previous one returned false.
	 */
	private void prefillFromEndUserInfos()
	{
		// try to prefill fields from previous endUserInfos
		Logger.log("Prefiling attributes.");
		GetEndUserInfosResponse response = getIntent().getParcelableExtra("endUserInfos");
		if (response == null)
		{
			return;
		}

		if ((response.endUserInfos == null) || (response.endUserInfos.length == 0))
		{
			return;
		}

		// Cleared so that only a fully matching end user info sets a new id.
		endUserId = "";

		// 1st try to find matching full option, start with country code
		if (!fillFromEndUserInfo(true, true, response.endUserInfos))
		{
			// 2nd try to find best matching
			if (!fillFromEndUserInfo(true, false, response.endUserInfos))
			{
				fillFromEndUserInfo(false, false, response.endUserInfos);
			}
		}
		// Prefilling fires the change listeners, so the flag is reset after it.
		fieldsChanged = false;
	}

	/**
	 * Only infos that are not approved and whose userType equals the option name are considered.
	 * With checkCountryCode, the description must also start with the country name. A fully
	 * matching info sets endUserId and returns true.
	 */
	private boolean fillFromEndUserInfo(boolean skipHasValues, boolean checkCountryCode, GetEndUserInfosResponse.EndUserInfo[] endUserInfos)
	{
		int matchingCount = requiredFields.size();

		// clear previous fields
		if (!skipHasValues)
		{
			for (int i = 0; i < fields.size(); ++i)
			{
				FormField field = fields.get(i);
				if (field.getType() != FieldType.ADDRESS)
				{
					field.setText("");
				}
			}
		}

		int fieldMatchingCounter = 0;
		for (int l = 0; l < endUserInfos.length; ++l)
		{
			GetEndUserInfosResponse.EndUserInfo endUserInfo = endUserInfos[l];
			if (!endUserInfo.isApproved() && endUserInfo.userType.equals(option.name))
			{
				if (!checkCountryCode || endUserInfo.description.startsWith(CountryUtils.countryName(countryCode)))
				{
					// In strict passes each info is counted afresh. In the merge pass the counter
					// grows across infos, and once it equals the required count at the start of
					// another matching info, the pass ends with false. Example: with 3 required
					// fields, a first info filling all 3 leaves the counter at 3, so the next
					// matching info stops the pass.
					if (skipHasValues)
					{
						fieldMatchingCounter = 0;
					}

					if (fieldMatchingCounter == matchingCount)
					{
						return false;
					}

					// fill up with similar values
					boolean filledFrom = true;
					for (int i = 0; i < fields.size(); ++i)
					{
						FormField field = fields.get(i);
						if (field.getType() == FieldType.ADDRESS)
						{
							continue;
						}

						if (!skipHasValues && !field.getText().isEmpty())
						{
							continue;
						}

						Attribute attribute = endUserInfo.findAttribute(field.getAttributeName(), null);
						if (attribute == null)
						{
							filledFrom = false;

							// In strict passes a missing attribute abandons this info; values
							// already written stay until a later info overwrites them.
							if (skipHasValues)
							{
								break;
							}
						}

						if (attribute != null)
						{
							if (field.getType() == FieldType.DATE)
							{
								setDateField(field, attribute.getValue());
							}
							else
							{
								field.setText(attribute.getValue());
							}
							fieldMatchingCounter++;
						}
					}


					if (filledFrom)
					{
						Logger.log("Filled from same eui: %s | Required count %s | Matching count %s", endUserInfo.description, matchingCount, endUserInfo.attributes.length);

						// An info is adopted only if it has exactly as many attributes as there
						// are required fields. With 3 required fields, an info holding those 3
						// plus a fourth attribute fills the form but does not set endUserId.
						if (matchingCount == endUserInfo.attributes.length)
						{
							endUserId = endUserInfo.endUserId;
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Replaces the attribute list with one attribute per field, so every field is saved, including
	 * ones left empty.
	 */
	private void saveFormData()
	{
		formData.attributes = new ArrayList<>();
		for (int i = 0; i < fields.size(); ++i)
		{
			FormField field = fields.get(i);

			Attribute attribute = new Attribute(field.getAttributeName(), field.getLabel(), field.getValue(), field.getText(), field.isDocumentOnly());
			formData.attributes.add(attribute);
		}
	}

	private void buildFields()
	{
		LayoutInflater inflater = LayoutInflater.from(this);

		AttributeRowContainer rowContainer = new AttributeRowContainer(container, rowLayout);

		Field[] fieldArray = option.fields.fields;

		//Mandatory fields
		for (int i = 0; i < fieldArray.length; ++i)
		{
			Field optionField = fieldArray[i];
			if (optionField.required)
			{
				requiredFields.add(optionField);
			}
		}

		for (int i = 0; i < requiredFields.size(); ++i)
		{
			Field field = requiredFields.get(i);

			// get type, define fallback
			String type = field.type;
			// A name containing email, in any letter case, overrides the declared type.
			if (field.name.toLowerCase().contains("email"))
			{
				type = FIELD_NAME_EMAIL;
			}

			FieldType fieldType = FormField.typeOf(type);
			AbstractClickListener clickListener = null;
			if (fieldType == FieldType.ADDRESS)
			{
				clickListener = createAddressClickListener();
			}

			// Attribute names are the lowercased field names, which applyAttributes and
			// fillFromEndUserInfo match against.
			FormField formField = FormField.create(type, inflater, container, field.name.toLowerCase(), field.description, "", clickListener);

			// Only fields that resolve to STRING or DATE get the change listener, so edits to
			// other kinds do not set fieldsChanged through it.
			if (fieldType == FieldType.STRING)
			{
				TextField textField = (TextField) formField;
				textField.addChangeListener(fieldsChangedAction);
			}
			else if (fieldType == FieldType.DATE)
			{
				DateField dateField = (DateField) formField;
				dateField.addChangeListener(fieldsChangedAction);
			}

			rowContainer.add(formField.getView());
			fields.add(formField);
		}

		// One address field is added per required document that has an acceptable document with a
		// required Address field (any letter case). Its tag is the lowercased full description,
		// and its label drops the "(Proof of Address)" suffix.
		boolean hasAddressField = false;
		for (int i = 0; i < option.requiredDocuments.documents.length; ++i)
		{
			RequiredDocument document = option.requiredDocuments.documents[i];
			boolean requiresAddress = false;
			for (int j = 0; j < document.acceptableDocuments.documents.length; ++j)
			{
				AcceptableDocument acceptableDocument = document.acceptableDocuments.documents[j];
				for (int k = 0; k < acceptableDocument.fields.fields.length; ++k)
				{
					AcceptableDocumentField field = acceptableDocument.fields.fields[k];
					if (field.required && field.type.equalsIgnoreCase("Address"))
					{
						requiresAddress = true;
						break;
					}
				}

				if (requiresAddress)
				{
					break;
				}
			}

			if (requiresAddress)
			{
				String description = document.description.replace("(Proof of Address)", "");
				FormField field = new AddressField(inflater, container, document.description.toLowerCase(), description, getString(R.string.not_selected), createAddressClickListener());
				rowContainer.add(field.getView());
				fields.add(field);
				hasAddressField = true;
			}
		}

		// When no document needs an address, a generic address field is added only if addressMode
		// is nonzero.
		if (!hasAddressField)
		{
			if (config.addressMode != 0)
			{
				FormField field = new AddressField(inflater, container, "Address", getString(R.string.address), getString(R.string.not_selected), createAddressClickListener());
				rowContainer.add(field.getView());
				fields.add(field);
			}
		}

		// The next button is added after all fields so it sits below them.
		rowContainer.add(nextButton);
	}

	private void setupHeader()
	{
		setStepTitle(getString(R.string.step, step) + ": " + getString(R.string.rc_register_enter_details));
		// On the last step the header also shows the submit confirmation.
		if (!hasMoreSteps())
		{
			showConfirmation(R.string.confirm_submit);
		}
	}

	/**
	 * Returns true when any field is invalid, and every field shows or clears its error. The
	 * message comes from the first invalid field; if that is empty, later fields' messages are
	 * tried, then the generic fill-all text. The scroll to the first invalid field's top runs from
	 * the message dialog's callback.
	 */
	private boolean validateFields()
	{
		boolean err = false;
		String errMessage = "";
		int errorTop = -1;
		for (FormField field : fields)
		{
			boolean valid = field.isValid();
			field.showError(!valid);

			if (!err)
			{
				if (!valid)
				{
					err = true;
				}
			}

			if (err)
			{
				if (errMessage.isEmpty())
				{
					errMessage = field.getErrorMessage();

					if (errorTop == -1)
					{
						errorTop = field.getView().getTop();
					}
				}
			}
		}

		if (err)
		{
			if (errMessage.isEmpty())
			{
				errMessage = getString(R.string.fill_up_all_field);
			}
			final int top = errorTop;

			DialogUtils.showMessage(this, errMessage, () -> scrollToField(top));
			return true;
		}

		return false;
	}

	/**
	 * Keeps only saved attributes whose id matches some field's attribute name. Decrementing i
	 * after a removal keeps the next element from being skipped.
	 */
	private void removeStaleAttributes()
	{
		ArrayList<Attribute> attributes = formData.attributes;
		for (int i = 0; i < attributes.size(); ++i)
		{
			String attributeId = attributes.get(i).getId();

			boolean keep = false;
			for (int j = 0; j < fields.size(); ++j)
			{
				if (attributeId.equals(fields.get(j).getAttributeName()))
				{
					Logger.log("Still needed! %s, %d", attributeId, j);
					keep = true;
					break;
				}
			}

			if (!keep)
			{
				formData.attributes.remove(i);
				--i;
			}
		}
	}

	/**
	 * A known address sets the formatted text and the id as value. An unknown or empty id resets
	 * the field to "not selected" with an empty value. Returns whether the id resolved.
	 */
	private boolean setAddressField(FormField field, String addressId)
	{
		AddressField addressField = (AddressField) field;
		AddressesResponse.Address address = PhoneFormatter.findAddress(addressId);
		if (address != null)
		{
			addressField.setText(TextHelper.formatAddress(address));
			addressField.setValue(addressId);
		}
		else
		{
			addressField.setText(getString(R.string.not_selected));
			addressField.setValue("");
		}

		return address != null;
	}

	@Override
	protected void onLeaveFlow(boolean exit)
	{
		// Leaving without saving resets the account manager before going back.
		if (exit)
		{
			AccountManager.getInstance().reset();
			super.onBackPressed();
		}
		else
		{
			super.onLeaveFlow(exit);
		}
	}

	@Override
	protected void onLeaveAndSave(boolean exit)
	{
		// Fields are saved before leaving in both cases.
		saveAndUpdateSession();
		if (exit)
		{
			super.onBackPressed();
		}
		else
		{
			super.onLeaveAndSave(exit);
		}
	}

	protected AbstractClickListener createAddressClickListener()
	{
		return new AbstractClickListener()
		{
			@Override
			public void onClicked(View view)
			{
				// The clicked view's tag names the address field, and that field's current address
				// id is passed along. Request code 2 is handled in onActivityResult.
				Intent intent = createIntent(SelectAddressActivity.class);
				intent.putExtra("addressField", (String) view.getTag());
				for (int i = 0; i < fields.size(); ++i)
				{
					FormField formField = fields.get(i);
					if (view.getTag().equals(formField.getTag()))
					{
						intent.putExtra("addressId", formField.getValue());
					}
				}
				startActivityForResult(intent, 2);
				applyTransition();
			}
		};
	}

	protected void saveAndUpdateSession()
	{
		saveFormData();
		AccountManager.getInstance().setFormData(formData);
	}

	@Override
	protected void onNextStep()
	{
		// validateFields returns true on error, so an invalid form stops here after its message is
		// shown.
		if (validateFields())
		{
			return;
		}

		Logger.log("Using existing eui: %s", endUserId != null && !endUserId.isEmpty() ? endUserId : "NO");
		saveAndUpdateSession();

		if (!hasMoreSteps()) // is complete
		{
			Logger.log("Skip to final step.");

			// With no steps left, the flow either confirms and then submits directly, or opens the
			// store page with the number details under request code 1.
			if (config.confirmSubmit)
			{
				DialogUtils.showConfirmationDialog(this, getString(R.string.are_you_very_sure_submit), this::submitFinal, null, getString(R.string.confirmation));
			}
			else
			{
				Intent intent = new Intent(this, CreateNumberStorePage.class);
				intent.putExtra("numberToPurchase", numberToPurchase);
				intent.putExtra("numberType", this.numberType);
				intent.putExtra("countryCode", this.countryCode);
				intent.putExtra("numberFeatures", numberFeatures);

				startActivityForResult(intent, 1);
				applyTransition();
			}
		}
		else
		{
			// The summary is told whether values came from saved data and whether this run fixes
			// issues.
			Intent intent = createIntent(RegulatoryComplianceSummaryActivity.class);
			intent.putExtra("firstTime", true);
			intent.putExtra("saved", prefilled);
			intent.putExtra("documentsSupport", getIntent().getParcelableArrayListExtra("documentsSupport"));
			intent.putExtra("fixIssues", fixIssues);

			startNextActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 2:
				if (resultCode == RESULT_OK && data != null)
				{
					String addressField = data.getStringExtra("addressField");
					AddressesResponse.Address address = data.getParcelableExtra("address");
					Logger.log("Selected Address %s", address.id);
					for (int i = 0; i < fields.size(); ++i)
					{
						FormField field = fields.get(i);
						if (addressField.equals(field.getTag()))
						{
							// fieldsChanged is set only when the returned id resolves to a known
							// address; endUserId is left as it is.
							if (setAddressField(field, address.id))
							{
								fieldsChanged = true;
							}
						}
					}
				}
				else
				{
					// On cancel, each address field is re-resolved from its current id, which
					// resets it to not selected if the address is no longer known.
					for (int i = 0; i < fields.size(); ++i)
					{
						FormField field = fields.get(i);
						if (field.getType() == FieldType.ADDRESS)
						{
							setAddressField(field, field.getValue());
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
	public void onBackPressed()
	{
		// Unsaved edits open the leave dialog instead of going back.
		if (fieldsChanged)
		{
			showLeaveDialog(true);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without an option there is nothing to build, so the screen closes.
		if (option == null)
		{
			finish();
			return;
		}

		AccountManager.getInstance().startSession(countryCode, numberType, option.name);
		// fields and fieldsChangedAction must exist before buildFields adds fields and listeners
		// to them.
		fields = new ArrayList<>();
		fieldsChangedAction = () -> markFieldsChanged();

		fixIssues = getIntent().getBooleanExtra("fixIssues", false);

		setupHeader();
		buildFields();

		// Form data is read after building, so removeStaleAttributes can compare it with the built
		// fields.
		formData = AccountManager.getInstance().getFormData();
		if (formData == null)
		{
			formData = new RcFormData();
		}

		removeStaleAttributes();
		prefilled = applyAttributes();
		// Reset so that restoring saved values does not count as a user edit.
		fieldsChanged = false;

		if (!prefilled && !fixIssues) // try to prefill, if we didn't have saved values
		{
			prefillFromEndUserInfos();
		}

		if (fixIssues) // when fixing issues: restore address selection and eui id
		{
			restoreAddressSelection();

			// A missing or empty endUserId extra becomes an empty string.
			endUserId = getIntent().getStringExtra("endUserId");
			if (TextHelper.isEmpty(endUserId))
			{
				endUserId = "";
			}
		}
	}
}
