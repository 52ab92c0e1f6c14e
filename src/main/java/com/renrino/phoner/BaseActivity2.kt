package com.renrino.phoner

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrino.phoner.databinding.ActivityBaseBinding

/**
 * Base of the app's screens: a header over the content that [getLayoutResId] names, which is
 * inflated into the page and kept as [innerView].
 */
open class BaseActivity2 : AppCompatActivity() {
    protected lateinit var baseBinding: ActivityBaseBinding
    lateinit var innerView: View

    protected open fun getLayoutResId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseBinding = ActivityBaseBinding.inflate(layoutInflater)
        setContentView(baseBinding.root)
        innerView = layoutInflater.inflate(getLayoutResId(), baseBinding.baseContent, false)
        baseBinding.baseContent.addView(innerView)
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        if (::baseBinding.isInitialized) baseBinding.baseTitle.text = title
    }
}
