package com.renrino.phoner.helpers

import android.app.Activity

/** Loads the sticky ad of a message screen; with no ad service in this build, none is loaded. */
class StickyAdLoader {
    /** onResult(true) when an ad was loaded, else false. */
    fun load(activity: Activity, onResult: (Boolean) -> Unit) {
        onResult(false)
    }
}
