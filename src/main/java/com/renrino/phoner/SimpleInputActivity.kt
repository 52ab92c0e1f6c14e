/*
 * Shows one of two small input forms, chosen by an integer extra, and returns what the user
 * entered as the activity result. Both email modes share one form and differ only in title and
 * description: input is validated, sent through PhonerClient.addEmail, and once it succeeds an
 * info dialog is shown before the email is returned. The rename mode prefills any existing name,
 * saves the trimmed text as the number's NAME setting, and returns it. A progress indicator is
 * shown before each request and hidden in both its success and error callbacks. The companion
 * factories write the extras that onCreate reads back.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.databinding.SimpleInputBinding
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.validation.FieldValidator

class SimpleInputActivity : BaseActivity2() {

    private lateinit var binding: SimpleInputBinding

    /**
     * Loaded on first use and handed to FieldValidator, error background first and normal
     * background second.
     */
    val primaryDrawable by lazy {
        ContextCompat.getDrawable(this, R.drawable.primary_ui_rounded_rippleless)
    }

    val errorDrawable by lazy {
        ContextCompat.getDrawable(this, R.drawable.error_textfield_rounded_rippleless_16dp)
    }


    /**
     * Both email modes use this one setup, so the same analytics event is logged whichever title
     * and description resources are passed.
     */
    private fun setupEmailForm(titleResId: Int, descriptionTextId: Int) {
        analytics.logEvent("AddRecoveryEmailShown", null)
        setTitle(titleResId)
        ViewUtils.show(binding.emailAddressGroup)
        ViewUtils.hide(binding.simpleTextGroup)
        binding.descriptionTextView.setText(descriptionTextId)
        binding.submitButton.setOnClickListener { onSubmitEmail(it) }
    }

    private fun onSubmitEmail(view: View) {
        val fieldValidation = FieldValidator(binding.emailAddressEditText)
            .setBackgrounds(errorDrawable, primaryDrawable)
            .setErrorView(binding.emailAddressErrorTextView)
        // Invalid input only highlights the field and its error view; no request is sent.
        if (!fieldValidation.isValid()) {
            fieldValidation.highlightError(true)
        } else {
            val email = binding.emailAddressEditText.text.toString()
            showProgress(true)

            // The success lambda captures the submitted text so that exact value can be returned
            // after the dialog.
            PhonerClient.getInstance()
                .addEmail(this,
                    null,
                    false,
                    email,
                    { onEmailChecked(email, it) },
                    { onEmailError(it) })
        }
    }

    private fun onEmailChecked(email: String, response: PhonerObject) {
        hideProgress()
        // The activity is not finished here; the result is set only when the dialog runs its
        // action lambda.
        DialogUtils.showInfoDialog(
            this,
            getString(R.string.check_email_descr),
            {
                returnEmailResult(email)
            },
            getString(R.string.check_email))
    }

    private fun returnEmailResult(email: String) {
        // The email result uses the literal key "email" rather than one of the file's constants,
        // so callers must read that key.
        val intent = Intent().putExtra("email", email)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun onEmailError(error: PhonerError) {
        hideProgress()
        ErrorHandler.showError(this, error)
    }

    private fun setupRenameForm() {
        analytics.logEvent("RenameNumberShown", null)
        // Without a number extra the method returns early, leaving the form's visibility, texts
        // and submit listener unset.
        val number = intent.getStringExtra(RENAME_NUMBER_PHONE_NUMBER_KEY) ?: return
        val name = intent.getStringExtra(RENAME_NUMBER_NUMBER_NAME_KEY)

        title = PhoneFormatter.formatNumber(number)
        ViewUtils.hide(binding.emailAddressGroup)
        ViewUtils.show(binding.simpleTextGroup)
        // A null or empty name picks the "assign" text and leaves the field blank; otherwise the
        // field is prefilled for editing.
        if (name.isNullOrEmpty()) {
            binding.descriptionTextView.setText(R.string.assign_name_for_number)
        } else {
            binding.descriptionTextView.setText(R.string.change_name_for_number)
            binding.nameEditText.setText(name)
        }
        binding.submitButton.setOnClickListener { onSubmitRename(it, number) }
    }

    private fun onSubmitRename(view: View, number: String) {
        // Trimming means whitespace-only input, such as "   ", becomes empty and the tap is
        // silently ignored.
        val name = binding.nameEditText.text.toString().trim()
        if (name.isNotEmpty()) {
            showProgress(true)
            // The error lambda keeps the number so the number-specific error handler can word its
            // message for it.
            ErrorHandler.getSettingsUpdater().updateNumberSetting(this,
                number,
                PhonerField.NAME,
                name,
                { onRenameSucceeded(name, it) },
                { onRenameError(number, it) })
        }
    }

    private fun onRenameSucceeded(name: String, response: PhonerObject) {
        hideProgress()
        // The trimmed name goes back under the same key the caller used to pass in the old name.
        val intent = Intent().putExtra(RENAME_NUMBER_NUMBER_NAME_KEY, name)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun onRenameError(number: String, error: PhonerError) {
        hideProgress()
        ErrorHandler.showNumberError(this, number, error)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        applyBackTransition()
    }

    override fun getLayoutResId(): Int = R.layout.simple_input

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every setup method reads binding, so it must be assigned before the mode switch below.
        binding = SimpleInputBinding.bind(innerView)

        // A missing or unknown value falls back to the recovery-email form; for example 7 finds no
        // map entry and yields ACCT_RECOVER_ADD_EMAIL.
        when (UiMode.fromValue(intent.getIntExtra(KEY_UI_MODE, UiMode.ACCT_RECOVER_ADD_EMAIL.value))) {
            UiMode.ACCT_RECOVER_ADD_EMAIL -> setupEmailForm(R.string.title_add_email_address, R.string.enter_email_recovery_purpose)
            UiMode.RENAME_PHONE_NUMBER -> setupRenameForm()
            UiMode.ATEN_ADD_EMAIL -> setupEmailForm(R.string.title_add_email_for_verification, R.string.enter_email_address_for_verification)
        }
    }

    enum class UiMode(val value: Int) {
        ACCT_RECOVER_ADD_EMAIL(0),
        RENAME_PHONE_NUMBER(1),
        ATEN_ADD_EMAIL(2);

        companion object {
            /**
             * Lookup table from stored integer to constant, built once, so fromValue avoids
             * scanning the constants.
             */
            private val byValue: Map<Int, UiMode> = UiMode.values().associateBy {
                it.value
            }

            fun fromValue(value: Int) = byValue[value] ?: ACCT_RECOVER_ADD_EMAIL
        }
    }

    companion object {
        fun createRecoverAccountEmailIntent(packageContext: Context) = Intent(packageContext, SimpleInputActivity::class.java)
            .putExtra(KEY_UI_MODE, UiMode.ACCT_RECOVER_ADD_EMAIL.value)

        /**
         * The number and name written here are read back by setupRenameForm under the same keys.
         */
        fun createRenameNumberIntent(packageContext: Context, number: String, name: String,
                                     theme: Int) = Intent(packageContext, SimpleInputActivity::class.java)
            .putExtra(KEY_UI_MODE, UiMode.RENAME_PHONE_NUMBER.value)
            .putExtra(RENAME_NUMBER_PHONE_NUMBER_KEY, number)
            .putExtra(RENAME_NUMBER_NUMBER_NAME_KEY, name)
            .putExtra("theme", theme)

        fun createAddEmailForVerificationIntent(packageContext: Context) = Intent(packageContext, SimpleInputActivity::class.java)
            .putExtra(KEY_UI_MODE, UiMode.ATEN_ADD_EMAIL.value)

    }
}

/**
 * These keys are file-private, so the identically named constants in other files do not clash.
 */
private const val KEY_UI_MODE = "uiMode"
private const val RENAME_NUMBER_PHONE_NUMBER_KEY = "myNumber"
private const val RENAME_NUMBER_NUMBER_NAME_KEY = "numberName"
