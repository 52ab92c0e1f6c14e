/*
 * Supplies the solid play drawable as a no-argument function, so a lazy delegate can load it on
 * first use.
 */
package com.renrino.phoner

import android.graphics.drawable.Drawable

import com.renrino.phoner.utils.loadDrawable

internal object PlayIconProvider : Function0<Drawable?> {
    override fun invoke(): Drawable? {
        return loadDrawable(R.drawable.ic_play_solid_24px)
    }
}
