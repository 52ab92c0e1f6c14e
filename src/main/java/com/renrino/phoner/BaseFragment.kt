package com.renrino.phoner

import androidx.fragment.app.Fragment

/** A tab of the main screen. */
open class BaseFragment : Fragment() {
    /** Called as the view is made; the tabs share the main screen's toolbar, so there is nothing to set up by default. */
    open fun setupToolbar() {
    }
}
