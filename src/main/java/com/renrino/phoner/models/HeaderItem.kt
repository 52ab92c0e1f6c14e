/*
 * Shows a string-resource header in the shared settings header layout, always without its divider.
 */
package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** A line of text above a list. */
class HeaderItem(private val textId: Int) : SettingsRow() {
    override val layoutId = R.layout.settings_header

    /**
     * There is no super.bind call, so no group background is applied.
     */
    override fun bind(view: View) {
        view.findViewById<TextView>(R.id.header_title).setText(textId)
        view.findViewById<View>(R.id.header_divider).visibility = View.GONE
    }
}
