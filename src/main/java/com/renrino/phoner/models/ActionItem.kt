package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** A button below the settings rows, such as deactivating the number. */
class ActionItem(private val titleId: Int, private val onClick: (View) -> Unit) : SettingsRow() {
    override val layoutId = R.layout.settings_row_action

    override fun bind(view: View) {
        (view as TextView).setText(titleId)
        view.setOnClickListener { onClick(it) }
    }
}
