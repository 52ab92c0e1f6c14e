package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** A row that does something when tapped: a title, a line below it and a text at its end. */
class SettingsRowButton(
    private var title: CharSequence,
    private var subtitle: CharSequence? = null,
    private var arrowText: CharSequence? = null,
    private val onClickListener: View.OnClickListener? = null,
    private var checked: Boolean = false
) : SettingsRow() {
    override val layoutId = R.layout.settings_row_button

    fun setTitle(title: CharSequence) { this.title = title }
    fun setSubtitle(subtitle: CharSequence?) { this.subtitle = subtitle }
    fun setArrowText(arrowText: CharSequence?) { this.arrowText = arrowText }
    /** A done mark at the row's end (when it has no text there). */
    fun setChecked(checked: Boolean) { this.checked = checked }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.row_title).text = title
        setText(view.findViewById(R.id.row_subtitle), subtitle)
        setText(view.findViewById(R.id.row_accessory), if (checked && arrowText.isNullOrEmpty()) "\u2713" else arrowText)
        view.setOnClickListener(onClickListener)
    }
}

internal fun setText(view: TextView, text: CharSequence?) {
    view.text = text
    view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
