package com.renrino.phoner

import android.view.View

/** A [BaseActivity2] whose header shows the screen's title and a back button. */
open class BaseActivity3 : BaseActivity2() {

    fun setUpHeader() {
        baseBinding.baseHeader.visibility = View.VISIBLE
        baseBinding.baseTitle.text = title
        baseBinding.baseBack.setOnClickListener { onBackPressed() }
    }
}
