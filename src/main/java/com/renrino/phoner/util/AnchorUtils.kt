package com.renrino.phoner.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView

object AnchorUtils {
    /** Shows a picture of the anchor in the target image, which covers the anchor above the overlay. */
    @JvmStatic
    fun attach(anchor: View, target: ImageView) {
        if (anchor.width == 0 || anchor.height == 0) return
        val bitmap = Bitmap.createBitmap(anchor.width, anchor.height, Bitmap.Config.ARGB_8888)
        anchor.draw(Canvas(bitmap))
        target.setImageBitmap(bitmap)
    }
}
