package com.renrino.phoner.controls

import android.os.SystemClock
import android.view.View

/** A click listener written as one method, onClicked; clicks closer than debounceMillis to the last count once. */
abstract class AbstractClickListener @JvmOverloads constructor(private val debounceMillis: Long = 0) : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onClicked(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (debounceMillis > 0 && lastClick != 0L && now - lastClick < debounceMillis) return
        lastClick = now
        onClicked(v)
    }
}
