package com.renrino.phonerengine

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.TextView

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

    @JvmStatic
    fun underline(view: TextView) {
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /** Whether an address ("n:+1...", "a:...") is of this type. */
    @JvmStatic
    fun hasType(address: String?, type: AddressType): Boolean = address?.startsWith(type.prefix) == true

    /** Where an address type's prefix stands in an address, -1 when it does not. */
    @JvmStatic
    fun indexOfType(address: String?, type: AddressType): Int = address?.indexOf(type.prefix) ?: -1

    /** An enum extra of the intent, or the default when the intent has none. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun <T : Enum<T>> getEnumExtra(intent: Intent, name: String, default: T): T =
        intent.getSerializableExtra(name) as T? ?: default

    /** Hides the view; the space it took is given back to the layout. */
    @JvmStatic
    fun collapse(view: View) = hide(view)

    /** Runs bind with the value when there is one (not null, not empty). */
    @JvmStatic
    fun bindIfPresent(value: String?, bind: (String) -> Unit) {
        if (!value.isNullOrEmpty()) bind(value)
    }
}

fun View.hide() = ViewUtils.hide(this)

fun View.show() = ViewUtils.show(this)

fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)
fun View.makeVisibleIf(visible: Boolean) = ViewUtils.setVisible(this, visible)
