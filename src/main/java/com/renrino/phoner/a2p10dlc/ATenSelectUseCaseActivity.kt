/*
 * Lets the user pick one of two use cases and returns the choice to the caller as an activity
 * result. onCreate fills in the texts of the two cards and wires each card to finishWithUseCase.
 */
package com.renrino.phoner.a2p10dlc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrino.phoner.BaseActivity2
import com.renrino.phoner.R
import com.renrino.phoner.databinding.ActivityATenSelectUseCaseBinding
import com.renrino.phonerengine.UseCase

open class ATenSelectUseCaseActivity : BaseActivity2() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_a_ten_select_use_case
    }

    protected lateinit var binding: ActivityATenSelectUseCaseBinding

    /**
     * Puts the enum's value under the "useCase" key with RESULT_OK, then finishes and applies the
     * back transition, so the caller reads the selection from the result intent.
     */
    private fun finishWithUseCase(useCase: UseCase) {
        val resultIntent = Intent()
        resultIntent.putExtra("useCase", useCase.value)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
        applyBackTransition()
    }

    companion object {
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, ATenSelectUseCaseActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.use_case)

        // Binds to innerView, the content supplied by BaseActivity2 from getLayoutResId, instead
        // of inflating its own layout.
        binding = ActivityATenSelectUseCaseBinding.bind(innerView).also {
            // The body string takes the app name as a format argument.
            it.description.text = getString(R.string.a2p_use_case_body, getString(R.string.app_name))
            it.business.also { b ->
                b.title.setText(R.string.use_case_business_title)
                b.body.setText(R.string.use_case_business_body)
                // Tapping a card returns the choice at once, with no confirm step.
                b.card.setOnClickListener {
                    finishWithUseCase(UseCase.BUSINESS)
                }
            }
            it.education.also { b ->
                b.title.setText(R.string.use_case_education_title)
                b.body.setText(R.string.use_case_education_body)
                b.card.setOnClickListener {
                    finishWithUseCase(UseCase.EDUCATION)
                }
            }
        }
    }
}
