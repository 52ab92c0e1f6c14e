/*
 * Material text view that registers itself with its context at construction, but only when that
 * exact context object implements ThemeAwareHost; any other context leaves it unregistered.
 */
package com.renrino.phoner.library

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textview.MaterialTextView

class ThemeAwareTextView(context: Context, attrSet: AttributeSet) : MaterialTextView(context, attrSet) {
    init {
        if (context is ThemeAwareHost) {
            context.registerThemeAwareViews(this)
        }
    }
}
