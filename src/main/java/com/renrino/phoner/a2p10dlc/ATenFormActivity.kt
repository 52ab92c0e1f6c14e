/*
 * Collects first name, last name, email, phone number, billing address and use case, and submits
 * them as an A2P 10DLC request. The two name rows push each edit straight into the view model. The
 * other four rows open picker activities, whose results come back through the four launchers,
 * update the view model, and are drawn by the observers. Each row registers a validator in
 * inputRowTops, which form validation and the save-button tint both read, while email and number
 * also show their verified state. Pressing back on a changed form offers to store it, and a fresh
 * onCreate reloads it.
 */
package com.renrino.phoner.a2p10dlc

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.renrino.phoner.BaseActivity2
import com.renrino.phoner.R
import com.renrino.phoner.SimpleInputActivity
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.create_number_v2.SelectAddressActivity
import com.renrino.phoner.databinding.ActivityATenFormBinding
import com.renrino.phoner.databinding.SelectableItemBinding
import com.renrino.phoner.databinding.TextItemBinding
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.number_verification.NumberVerificationActivity
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.addressText
import com.renrino.phoner.utils.withoutType
import com.renrino.phoner.utils.useCaseLabel
import com.renrino.phonerengine.ATenUseCase
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.text.EditableTextWatcher
import com.renrino.phonerengine.FormFields.ErrorIndicatorField
import com.renrino.phonerengine.FormFields.FieldValidation
import com.renrino.phonerengine.FormFields.InputField
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.responses.AddressesResponse
import timber.log.Timber

open class ATenFormActivity : BaseActivity2() {
    companion object Launcher {
        /**
         * Builds a plain explicit intent with no extras; starting values come from stored form
         * data, the view model and the prefill, not from the intent.
         */
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, ATenFormActivity::class.java)
        }
    }

    /**
     * Protected so subclasses of this open activity can reach the inflated views.
     */
    protected lateinit var binding: ActivityATenFormBinding
    /**
     * Row bindings are inflated in setupFields, so nothing may touch them before onCreate has
     * called it.
     */
    private lateinit var firstNameItem: TextItemBinding
    private lateinit var lastNameItem: TextItemBinding
    private lateinit var emailItem: SelectableItemBinding
    private lateinit var numberItem: SelectableItemBinding
    private lateinit var addressItem: SelectableItemBinding
    private lateinit var useCaseItem: SelectableItemBinding

    /**
     * Becomes true only at the very end of onCreate, so edits made while loading or prefilling do
     * not count as user changes.
     */
    private var isCreated = false
    /**
     * Decides whether pressing back finishes at once or offers to save the form.
     */
    private var hasChanged = false

    private val viewModel by viewModels<ATenFormViewModel>()
    /**
     * Maps each row's validator to that row's top offset inside the scroll content. mutableMapOf
     * keeps insertion order, so iteration follows the screen order set up in setupFields.
     */
    private val inputRowTops = mutableMapOf<InputField, Int>()

    /**
     * Only the address id is kept; the address observer looks up the full address to fill the row
     * text.
     */
    val addressPickerLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            result.data?.getParcelableExtra<AddressesResponse.Address>("address")?.let {
                viewModel.addressId.value = it.id
                setChanged(true)
            }
        }
    }

    val useCasePickerLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            result.data?.getStringExtra("useCase")?.let {
                // An unknown code is dropped, so the previous selection stays.
                val useCase = ATenUseCase.fromString(it) ?: return@registerForActivityResult
                viewModel.useCase.value = useCase
                setChanged(true)
            }
        }
    }

    val numberPickerLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            result.data?.getStringExtra("number")?.let {
                viewModel.number.value = it
                // Refreshes the verified labels straight away for the newly chosen number.
                checkNumber()
                setChanged(true)
            }
        }
    }

    val emailPickerLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            result.data?.getStringExtra("email")?.let {
                // An empty result is ignored, so an existing email is not cleared.
                if (it.isEmpty()) return@registerForActivityResult
                viewModel.email.value = it
                checkEmail()
                setChanged(true)
            }
        }
    }

    /**
     * setupFields must run first because the observers and loaders write into the row bindings it
     * creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityATenFormBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupFields()
        observeViewModel()
        // Stored data is loaded only on a fresh start; on recreation the view model still holds
        // the values.
        if (savedInstanceState == null) {
            loadSavedForm()
        }
        // The first prefill uses whatever verification data is already cached, so the form fills
        // in without waiting for the network.
        prefillFields()
        // The second prefill runs after verifyContacts succeeds, so empty email or number rows and
        // the verified labels reflect fresh data; both row spinners show until then.
        runWithLoading(emailItem.loadingCircle, numberItem.loadingCircle) {
            prefillFields()
        }
        updateHighlightColor()
        isCreated = true
    }

    /**
     * An unchanged form closes at once. Otherwise the dialog offers discard, which clears any
     * stored form, or save, which stores every field with an empty string for missing values and
     * the use case as its code.
     */
    override fun onBackPressed() {
        if (!hasChanged) {
            super.onBackPressed()
            return
        }
        val warning = PhoneFormatter.colorOf(R.color.red_delete)
        DialogUtils.showSaveDialog(this,
            getString(R.string.save_a2p_10dlc_form),
            getString(R.string.save_a2p_10dlc_form_to_continue_next_time),
            {
                AccountManager.formStorage().clearSavedForm()
                finish()
            },
            {
                val data = ATenFormData(
                    viewModel.orDefault(viewModel.firstName, ""),
                    viewModel.orDefault(viewModel.lastName, ""),
                    viewModel.orDefault(viewModel.email, ""),
                    viewModel.orDefault(viewModel.number, ""),
                    viewModel.orDefault(viewModel.addressId, ""),
                    viewModel.useCase.value?.code ?: ""
                )
                AccountManager.formStorage().saveForm(data)
                finish()
            },
            getString(R.string.discard),
            getString(R.string.save),
            warning)
    }

    /**
     * removeAllViews empties the container first. Each row is attached as it is inflated, so the
     * screen order is: first name, last name, email, number, address, use case.
     */
    private fun setupFields() {
        binding.fieldsLayout.removeAllViews()
        binding.backButton.setOnClickListener { onBackPressed() }
        binding.saveButton.setOnClickListener { submitForm() }
        firstNameItem = TextItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        setupTextItem(firstNameItem, getString(R.string.first_name)) {
            viewModel.firstName.value = firstNameItem.value.text.toString()
        }

        lastNameItem = TextItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        setupTextItem(lastNameItem, getString(R.string.last_name)) {
            viewModel.lastName.value = lastNameItem.value.text.toString()
        }

        emailItem = SelectableItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        emailItem.verifiedText.setText(R.string.email_verified)
        emailItem.notVerifiedText.setText(R.string.email_not_verified_tap_refresh)
        // Tapping "not verified" re-runs contact verification and, on success, rechecks only the
        // email.
        emailItem.notVerifiedText.setOnClickListener { runWithLoading(emailItem.loadingCircle) { checkEmail() } }
        setupSelectableItem(emailItem, getString(R.string.email_label), getString(R.string.not_added)) {
            val intent = SimpleInputActivity.createAddEmailForVerificationIntent(this)
            emailPickerLauncher.launch(intent)
            onActivityLaunched()
        }

        numberItem = SelectableItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        numberItem.verifiedText.setText(R.string.phone_number_verified)
        numberItem.notVerifiedText.setText(R.string.phone_number_not_verified_tap_refresh)
        // Same pattern for the number row, rechecking only the number after verification.
        numberItem.notVerifiedText.setOnClickListener { runWithLoading(numberItem.loadingCircle) { checkNumber() } }
        setupSelectableItem(numberItem, getString(R.string.phone_number), getString(R.string.not_added)) {
            val intent = NumberVerificationActivity.createAtenDlcIntent(this)
            numberPickerLauncher.launch(intent)
            onActivityLaunched()
        }

        addressItem = SelectableItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        setupSelectableItem(addressItem, getString(R.string.billing_address), getString(R.string.not_selected)) {
            val intent = SelectAddressActivity.createIntent(this, true)
            addressPickerLauncher.launch(intent)
            onActivityLaunched()
        }

        useCaseItem = SelectableItemBinding.inflate(layoutInflater, binding.fieldsLayout, true)
        setupSelectableItem(useCaseItem, getString(R.string.use_case), getString(R.string.not_selected)) {
            val intent = ATenSelectUseCaseActivity.createIntent(this)
            useCasePickerLauncher.launch(intent)
            onActivityLaunched()
        }
    }

    /**
     * Observers are the only place where email, number, address and use case text reach their
     * rows, both for picker results and for loaded or prefilled values.
     */
    private fun observeViewModel() {
        // If addresses are not cached yet, they are fetched. On success the id is assigned to
        // itself, which fires this observer again so the lookup can succeed. Until then
        // findAddress may find nothing and the row stays unchanged.
        viewModel.addressId.observe(this) { addressId ->
            ViewUtils.bindIfPresent(addressId) {
                // Where the address screen has not fetched the saved addresses yet, they are fetched first.
                if (AccountManager.getInstance().addresses == null) ErrorHandler.getInstance().fetchAddresses(this,
                        { viewModel.addressId.value = viewModel.addressId.value }, { ErrorHandler.showError(this, it) })
                PhoneFormatter.findAddress(addressId)?.let { address ->
                    addressItem.value.setText(address.addressText())
                }
            }
        }
        viewModel.email.observe(this) { email ->
            ViewUtils.bindIfPresent(email) { emailItem.value.setText(it) }
        }
        viewModel.number.observe(this) { number ->
            ViewUtils.bindIfPresent(number) { numberItem.value.setText(PhoneFormatter.formatNumber(number)) }
        }
        viewModel.useCase.observe(this) { useCase ->
            if (useCase == null) return@observe
            useCaseItem.value.setText(useCase.code.useCaseLabel())
        }
    }

    /**
     * Names are set both in the view model and in the text fields. Setting the text fires the text
     * watcher, but setChanged ignores it because isCreated is still false. The other four fields
     * reach their rows through the observers.
     */
    private fun loadSavedForm() {
        AccountManager.formStorage().savedForm()?.let { formData ->
            viewModel.firstName.value = formData.firstName
            ViewUtils.bindIfPresent(formData.firstName) { firstNameItem.value.setText(it) }
            viewModel.lastName.value = formData.lastName
            ViewUtils.bindIfPresent(formData.lastName) { lastNameItem.value.setText(it) }
            viewModel.email.value = formData.email
            viewModel.number.value = formData.number
            viewModel.addressId.value = formData.addressId
            // A stored code that fromString does not recognise gives null, so the use case row
            // stays empty.
            viewModel.useCase.value = ATenUseCase.fromString(formData.useCase)
        }
    }

    /**
     * Fills only empty values: the default verification email if it is non-empty, and the first
     * endpoint with its endpoint type removed. It then recomputes both verified labels.
     */
    private fun prefillFields() {
        val email = viewModel.email.value
        if (email.isNullOrEmpty()) {
            val verifier = AccountManager.verification()
            verifier.defaultEmail().takeIf { it.isNotEmpty() }?.let {
                viewModel.email.value = it
            }
        }
        val number = viewModel.number.value
        if (number.isNullOrEmpty()) {
            AccountManager.verification().endpoints().firstOrNull()?.let {
                viewModel.number.value = it.address.withoutType(AddressType.ENDPOINT)
            }
        }
        checkEmail()
        checkNumber()
    }

    /**
     * For an empty email both labels are hidden; otherwise exactly one of "verified" and "not
     * verified" is shown.
     */
    private fun checkEmail() {
        val email = viewModel.email.value
        if (email.isNullOrEmpty()) {
            ViewUtils.hide(emailItem.notVerifiedText)
            ViewUtils.hide(emailItem.verifiedText)
            return
        }
        val verified = AccountManager.verification().isEmailVerified(email)
        ViewUtils.setVisible(emailItem.verifiedText, verified)
        ViewUtils.setVisible(emailItem.notVerifiedText, !verified)
    }

    /**
     * Same rule as checkEmail, applied to the number row.
     */
    private fun checkNumber() {
        val number = viewModel.number.value
        if (number.isNullOrEmpty()) {
            ViewUtils.hide(numberItem.notVerifiedText)
            ViewUtils.hide(numberItem.verifiedText)
            return
        }
        val verified = AccountManager.verification().isNumberVerified(number)
        ViewUtils.setVisible(numberItem.verifiedText, verified)
        ViewUtils.setVisible(numberItem.notVerifiedText, !verified)
    }

    // Returns true when the form has errors; shows a dialog that scrolls to the first one.
    private fun validateForm(): Boolean {
        // -1 means no scroll target yet, so the first problem found wins. Invalid rows are checked
        // before unverified contacts.
        var scrollTo = -1
        var fieldsInvalid = false
        for (entry in inputRowTops) {
            if (!entry.key.isValid()) {
                // Only validators that are ErrorIndicatorField get their error flag set.
                if (entry.key is ErrorIndicatorField) {
                    (entry.key as ErrorIndicatorField).setError(true)
                }
                if (scrollTo == -1) scrollTo = entry.value
                fieldsInvalid = true
            }
        }
        var contactsUnverified = false
        // Example: with last name empty and email unverified, scrollTo stays at the last-name row
        // top, and the dialog uses the required-fields text because fieldsInvalid takes priority.
        if (!AccountManager.verification().isEmailVerified(viewModel.orDefault(viewModel.email, ""))) {
            if (scrollTo == -1) scrollTo = emailItem.root.top
            contactsUnverified = true
        }
        if (!AccountManager.verification().isNumberVerified(viewModel.orDefault(viewModel.number, ""))) {
            if (scrollTo == -1) scrollTo = numberItem.root.top
            contactsUnverified = true
        }
        if (fieldsInvalid || contactsUnverified) {
            val message = getString(if (fieldsInvalid) R.string.fill_up_all_field else R.string.make_sure_email_number_verified)
            val title = getString(if (fieldsInvalid) R.string.required_fields else R.string.unverified_contact_info)
            DialogUtils.showDialog(this, message, title, {
                binding.scrollView.smoothScrollTo(0, scrollTo)
            })
        }
        Timber.d("Result %s", fieldsInvalid || contactsUnverified)
        return fieldsInvalid || contactsUnverified
    }

    /**
     * Shows the given views, usually spinners, while contacts are verified. On success it hides
     * them and runs onFinish. On failure it only hides them, so the labels keep their earlier
     * state.
     */
    private fun runWithLoading(vararg views: View, onFinish: () -> Unit) {
        views.forEach { ViewUtils.show(it) }
        PhonerClient.verifier().verifyContacts(this, {
            views.forEach { v -> ViewUtils.hide(v) }
            onFinish()
        }, {
            views.forEach { v -> ViewUtils.hide(v) }
        })
    }

    /**
     * The save button is tinted with the accent colour when every row is valid and dark grey when
     * any row is not. It stays clickable, and submitForm still runs full validation.
     */
    private fun updateHighlightColor() {
        var color = ColorUtils.getAccentColor(this)
        inputRowTops.keys.find { !it.isValid() }?.let { color = ContextCompat.getColor(this, R.color.darkgrey) }
        ViewCompat.setBackgroundTintList(binding.saveButton, ColorStateList.valueOf(color))
    }

    // Changes made while the form is still being set up are ignored.
    private fun setChanged(changed: Boolean) {
        // Every caller passes true, so once set after creation the flag stays set.
        if (isCreated) hasChanged = changed
    }

    /**
     * Until layout has run the stored top is 0, which scrolls to the start of the content. The
     * posted task replaces it with the row's real offset.
     */
    private fun setupInputRow(rootView: View, valueField: TextView, errorIndicator: View) {
        val input = FieldValidation(valueField).withErrorIndicator(errorIndicator).withMessages(getString(R.string.not_added), getString(R.string.not_selected))
        inputRowTops[input] = 0
        rootView.post { inputRowTops[input] = rootView.top }
    }

    /**
     * Selectable rows are not typed into; their text is set by the observers, and the watcher only
     * re-tints the save button. The dirty flag is set by the picker launchers instead.
     */
    private fun setupSelectableItem(item: SelectableItemBinding, title: String, hint: String?, listener: View.OnClickListener?) {
        item.title.setText(title)
        ViewUtils.hide(item.errorIndicator)
        ViewUtils.hide(item.verifiedText)
        ViewUtils.hide(item.notVerifiedText)
        item.value.hint = hint
        item.wholeRow.setOnClickListener(listener)
        item.value.addTextChangedListener(EditableTextWatcher {
            updateHighlightColor()
        })
        // The validator checks the row's value text; both hint strings are passed as its messages.
        setupInputRow(item.wholeRow, item.value, item.errorIndicator)
    }

    /**
     * The clear button is visible only while the text is non-empty. Clearing sets the text to
     * empty, which fires the watcher, writes an empty value to the view model and marks the form
     * changed.
     */
    private fun setupTextItem(textItem: TextItemBinding, title: String, onChanged: () -> Unit) {
        textItem.title.setText(title)
        ViewUtils.hide(textItem.errorIndicator)
        ViewUtils.hide(textItem.clearValue)
        textItem.clearValue.setOnClickListener { textItem.value.setText("");ViewUtils.hide(textItem.errorIndicator) }
        textItem.value.addTextChangedListener(EditableTextWatcher {
            ViewUtils.setVisible(textItem.clearValue, it != null && it.isNotEmpty())
            onChanged()
            setChanged(true)
            updateHighlightColor()
        })
        setupInputRow(textItem.root, textItem.value, textItem.errorIndicator)
    }

    private fun submitForm() {
        // validateForm returns true when there are errors, so submission stops and its dialog
        // explains why.
        if (validateForm()) return
        val useCase: ATenUseCase = viewModel.useCase.value ?: return
        val dialog = DialogUtils.showProgress(this)
        // The progress dialog is dismissed only inside the callbacks, so it stays up through both
        // the submit call and the account refresh.
        PhonerClient.submitter().submitA2p(this,
            viewModel.orDefault(viewModel.email, ""),
            viewModel.orDefault(viewModel.number, ""),
            viewModel.orDefault(viewModel.firstName, ""),
            viewModel.orDefault(viewModel.lastName, ""),
            viewModel.orDefault(viewModel.addressId, ""),
            useCase, {
                // After a successful submit, verification data and the account are refreshed
                // before success is shown; a failed refresh shows the error and keeps the form
                // open.
                AccountManager.verification().refresh()
                ErrorHandler.getInstance().refreshAccount(this, {
                    dialog.dismiss()
                    DialogUtils.showDialog(this,
                        getString(R.string.a2p_submit_success_message),
                        getString(R.string.success),
                        {
                            // RESULT_OK is set only when the success dialog's button is pressed,
                            // right before the activity finishes.
                            setResult(RESULT_OK)
                            finish()
                        }, ContextCompat.getDrawable(this, R.drawable.ic_large_green_tick_98dp), getString(R.string.done))
                }, {
                    dialog.dismiss()
                    ErrorHandler.showError(this@ATenFormActivity, it)
                })
            }, {
                // A failed submit shows the error and leaves the form as it is, so the user can
                // retry.
                dialog.dismiss()
                ErrorHandler.showError(this, it)
            })
    }
}
