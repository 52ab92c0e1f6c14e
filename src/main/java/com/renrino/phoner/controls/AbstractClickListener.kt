package com.renrino.phoner.controls

import android.view.View

/** A click listener written as one method, onClicked. */
abstract class AbstractClickListener : View.OnClickListener {
    abstract fun onClicked(v: View)

    override fun onClick(v: View) = onClicked(v)
}
