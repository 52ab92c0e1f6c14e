/*
 * Dims a view while it is touched and restores full opacity on release or cancel.
 */
package com.renrino.phoner.utils

import android.view.MotionEvent
import android.view.View

/** Cards that fade while they are pressed. */
object CardFadeHelper {
    @JvmStatic
    fun applyClickEffect(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            // Returning false leaves the event unconsumed, so clicks still fire.
            false
        }
    }
}
