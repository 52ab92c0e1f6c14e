package com.renrino.phonerengine.text

import android.text.Editable
import android.text.TextWatcher

/** A TextWatcher that only wants the text after each change. */
class EditableTextWatcher(private val afterChange: (Editable) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) = afterChange(s)
}
