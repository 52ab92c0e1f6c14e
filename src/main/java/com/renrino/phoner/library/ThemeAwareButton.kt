/*
 * Material button that registers itself with its context at construction, but only when that exact
 * context object implements ThemeAwareHost.
 */
package com.renrino.phoner.library

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.button.MaterialButton

class ThemeAwareButton(context: Context, attrSet: AttributeSet) : MaterialButton(context, attrSet) {
    init {
        if (context is ThemeAwareHost) {
            context.registerThemeAwareViews(this)
        }
    }
}
