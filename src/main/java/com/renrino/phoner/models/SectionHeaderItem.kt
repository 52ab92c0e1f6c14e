/*
 * Shows a group title, taken from a string resource or from literal text, in the settings header
 * layout, with an optional divider.
 */
package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** The title of a group of settings rows. */
class SectionHeaderItem @JvmOverloads constructor(
    private val titleId: Int,
    val type: HeaderType = HeaderType.SETTINGS_TITLE
) : SettingsRow() {
    enum class HeaderType { SETTINGS_TITLE, EXPIRY_TITLE }

    private var showDivider = true
    private var title: String? = null

    /** A title that is text already (a number pack's expiry). */
    constructor(title: String, type: HeaderType) : this(0, type) {
        // titleId is 0 here. The non-null title makes bind skip the resource lookup.
        this.title = title
    }

    fun setShowDivider(show: Boolean) {
        showDivider = show
    }

    override val layoutId = R.layout.settings_header

    /**
     * There is no super.bind, so headers never get a group background; PackTracker also leaves
     * them out of grouping.
     */
    override fun bind(view: View) {
        val titleView = view.findViewById<TextView>(R.id.header_title)
        if (title != null) titleView.text = title else titleView.setText(titleId)
        view.findViewById<View>(R.id.header_divider).visibility = if (showDivider) View.VISIBLE else View.GONE
    }
}
