/*
 * Supplies the stop drawable as a no-argument function, so a lazy delegate can load it on first
 * use.
 */
package com.renrino.phoner

import android.graphics.drawable.Drawable

import com.renrino.phoner.utils.loadDrawable

internal object StopIconProvider : Function0<Drawable?> {
    override fun invoke(): Drawable? {
        return loadDrawable(R.drawable.ic_stop_24px)
    }
}
