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
    private val onClickListener: View.OnClickListener? = null
) : SettingsRow() {
    /** Told when a tap flips the switch (rows without a click listener). */
    private var listener: CompoundButton.OnCheckedChangeListener? = null

    fun setListener(listener: CompoundButton.OnCheckedChangeListener?) { this.listener = listener }
    fun getListener() = listener

    override val layoutId = R.layout.settings_row_switch

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isChecked() = checked

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.row_title).text = title
        setText(view.findViewById(R.id.row_subtitle), subtitle)
        val check = view.findViewById<CompoundButton>(R.id.row_check)
        check.setOnCheckedChangeListener(null)
        check.isChecked = checked
        check.setOnCheckedChangeListener(listener)
        view.setOnClickListener(onClickListener ?: View.OnClickListener { check.isChecked = !check.isChecked })
    }
}
