/*
 * AppCompat image view that registers itself with its context at construction, but only when that
 * exact context object implements ThemeAwareHost.
 */
package com.renrino.phoner.library

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class ThemeAwareImageView(context: Context, attrSet: AttributeSet) : AppCompatImageView(context, attrSet) {
    init {
        if (context is ThemeAwareHost) {
            context.registerThemeAwareViews(this)
        }
    }
}
