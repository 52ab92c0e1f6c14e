package com.renrino.phoner.listeners

/** Colours were picked (indexes among the app's number colours). */
interface ColorPickerListener {
    fun onColorsSelected(vararg integers: Int)
}
