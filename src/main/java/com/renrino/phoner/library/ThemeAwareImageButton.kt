/*
 * AppCompat image button that registers itself with its context at construction, but only when
 * that exact context object implements ThemeAwareHost.
 */
package com.renrino.phoner.library

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

class ThemeAwareImageButton(context: Context, attrSet: AttributeSet) : AppCompatImageButton(context, attrSet) {
    init {
        if (context is ThemeAwareHost) {
            context.registerThemeAwareViews(this)
        }
    }
}
