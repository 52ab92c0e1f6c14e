package com.renrino.phonerengine

import android.view.View
import android.widget.TextView

/** Checks of the form fields that a user fills in. */
object FormFields {
    /** A field that must be filled in. */
    interface InputField {
        fun isValid(): Boolean
    }

    /** A field that marks itself when it is not filled in. */
    interface ErrorIndicatorField {
        fun setError(error: Boolean)
    }

    /**
     * A text field that is valid when it shows a value: not empty and none of the placeholder
     * texts given by [withMessages]. Its error indicator shows while it is marked.
     */
    class FieldValidation(private val field: TextView) : InputField, ErrorIndicatorField {
        private var indicator: View? = null
        private var placeholders = emptyList<String>()

        fun withErrorIndicator(view: View): FieldValidation = apply { indicator = view }

        fun withMessages(vararg messages: String): FieldValidation = apply { placeholders = messages.toList() }

        override fun isValid(): Boolean {
            val text = field.text.toString().trim()
            return text.isNotEmpty() && text !in placeholders
        }

        override fun setError(error: Boolean) {
            indicator?.let { ViewUtils.setVisible(it, error) }
        }
    }
}
