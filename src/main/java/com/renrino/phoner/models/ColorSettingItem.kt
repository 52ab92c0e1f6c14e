/*
 * Draws one row of tappable colour swatches by index from ColorUtils. Tapping a swatch reports its
 * index to the listener, which may be set or replaced after construction.
 */
package com.renrino.phoner.models

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renrino.phoner.R
import com.renrino.phoner.listeners.ColorPickerListener
import com.renrino.phoner.utils.ColorUtils

/** A row of the number colours to pick from; the picked one stands out. */
class ColorSettingItem(var selectedColor: Int, private var listener: ColorPickerListener?) : SettingsRow() {
    override val layoutId = R.layout.settings_row_color

    fun setColorPickerListener(listener: ColorPickerListener) {
        this.listener = listener
    }

    override fun bind(view: View) {
        super.bind(view)
        val row = view as ViewGroup
        // Bind can run again on a recycled view, so the old swatches are removed first; otherwise
        // each bind would add six more.
        row.removeAllViews()
        for (i in 0 until COLORS) {
            row.addView(View(view.context).apply {
                setBackgroundColor(Color.parseColor(ColorUtils.colorFromIndex(i)))
                // Swatches other than the selected one are dimmed to 40%. A selectedColor outside
                // 0 to 5 leaves all six dimmed.
                alpha = if (i == selectedColor) 1f else 0.4f
                contentDescription = "color $i"
                setOnClickListener { listener?.onColorsSelected(i) }
            }, LinearLayout.LayoutParams(0, 96, 1f).apply { setMargins(8, 8, 8, 8) })
        }
    }

    private companion object {
        const val COLORS = 6
    }
}
