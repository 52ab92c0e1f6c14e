package com.renrino.phoner.library

import android.view.View

/** A context that recolours the views registered with it when its theme colour changes. */
interface ThemeAwareHost {
    fun registerThemeAwareViews(view: View)
}
