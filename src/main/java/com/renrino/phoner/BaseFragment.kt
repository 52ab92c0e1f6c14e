package com.renrino.phoner

import androidx.fragment.app.Fragment

/** Base of the main screen's tabs. */
open class BaseFragment : Fragment() {
    /** The tab puts its items in the host's toolbar menu. */
    fun setupToolbar() = setHasOptionsMenu(true)

    /** Runs before the tab inflates its view. */
    open fun prepareBinding() {
    }
}
