package com.renrino.phoner.models

import android.view.View
import com.renrino.phoner.R

/** A row of a settings list; the rows of one group are drawn as one block (see [PackTracker]). */
abstract class SettingsRow {
    enum class Position(val background: Int) {
        SINGLE(R.drawable.primary_ui_rounded_rippleless),
        TOP(R.drawable.primary_ui_rounded_top),
        MIDDLE(R.drawable.primary_ui_rect),
        BOTTOM(R.drawable.primary_ui_rounded_bottom)
    }

    /** Where the row stands in its group, or null outside any group (a header). */
    var position: Position? = null

    abstract val layoutId: Int

    /** Shows this row in a view inflated from [layoutId]. */
    open fun bind(view: View) {
        position?.let { view.setBackgroundResource(it.background) }
    }
}
