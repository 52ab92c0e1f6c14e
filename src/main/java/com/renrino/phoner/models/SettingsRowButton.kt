package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** A row that does something when tapped: a title, a line below it and a text at its end. */
class SettingsRowButton(
    private var title: CharSequence,
    private var subtitle: CharSequence? = null,
    private var arrowText: CharSequence? = null,
    private val onClickListener: View.OnClickListener? = null
) : SettingsRow() {
    override val layoutId = R.layout.settings_row_button

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.row_title).text = title
        setText(view.findViewById(R.id.row_subtitle), subtitle)
        setText(view.findViewById(R.id.row_accessory), arrowText)
        view.setOnClickListener(onClickListener)
    }
}

internal fun setText(view: TextView, text: CharSequence?) {
    view.text = text
    view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
