package com.renrino.phonerengine

import android.view.View

object ViewUtils {
    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Hides the view; the space it took is given back to the layout. */
    @JvmStatic
    fun collapse(view: View) = hide(view)
}

fun View.hide() = ViewUtils.hide(this)

fun View.show() = ViewUtils.show(this)
