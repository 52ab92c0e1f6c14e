package com.renrino.phoner.models

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.renrino.phoner.R

/** A row that is one of a choice: checked or not; tapping it calls its listener. */
class SettingsRowSwitch(
    private val title: CharSequence,
    private val subtitle: CharSequence?,
    private var checked: Boolean,
    private val onClickListener: View.OnClickListener
) : SettingsRow() {
    override val layoutId = R.layout.settings_row_switch

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isChecked() = checked

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.row_title).text = title
        setText(view.findViewById(R.id.row_subtitle), subtitle)
        view.findViewById<CompoundButton>(R.id.row_check).isChecked = checked
        view.setOnClickListener(onClickListener)
    }
}
