/*
 * Shows the outcome of adding credits: the balance before and after, a message, and buttons to
 * close or to go on to exchanging credits. onCreate reads the added amount from the intent and
 * works out the earlier balance from the account's current one. It then chooses between a short
 * message with only the done button and a longer message that offers the exchange.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import com.renrino.phoner.databinding.CreditsAddedBinding
import com.renrino.phoner.account.AccountManager
import com.renrino.phonerengine.ViewUtils

class CreditsAddedActivity : BaseActivity3() {

    private lateinit var binding : CreditsAddedBinding

    override fun getLayoutResId() = R.layout.credits_added

    override fun isBackButtonVisible() = false

    /**
     * Leaves only the done button visible. It can run twice in one onCreate, which has the same
     * effect as running it once.
     */
    private fun updateButtons() {
        ViewUtils.hide(binding.exchangeCreditsButton)
        ViewUtils.hide(binding.doneTextButton)
        ViewUtils.show(binding.doneButton)
    }

    private fun onOkClicked(v: View) {
        finish()
    }

    private fun onCloseClicked(v: View) {
        finish()
    }

    private fun onExchangeClicked(v: View) {
        // Result code 50 lets the caller tell an exchange request apart from a plain close, which
        // sets no result.
        setResult(50)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreditsAddedBinding.bind(innerView)
        setTitle(R.string.title_credits_added)

        // validate intent data
        val creditToBeAdded = intent.getIntExtra("credits", 0)
        // A missing "credits" extra also reads as zero here.
        if (creditToBeAdded == 0) {
            finish()
        }

        // The exchange offer is dropped when the intent asks for it, when no one is logged in or
        // when the feature flag hides it.
        binding.messageText.text =
            if (intent.getBooleanExtra("buyCreditsHideExchangeCredits", false) || !AccountManager.getInstance().isLoggedIn || FeatureFlags.hideExchangeCredits) {
                updateButtons()
                getString(R.string.credits_balance_increased)
            } else {
                "${getString(R.string.credits_balance_increased)} ${getString(R.string.exchange_credits_for_more_mins_texts)}"
            }
        // update the previous and current credits
        val credits = getString(R.string.credits)

        val currentCredits = AccountManager.getInstance().creditBalance
        // The current balance already includes the new credits: with a balance of 120 after adding
        // 50, the previous balance shown is 70.
        val prevCredit = (currentCredits - creditToBeAdded)

        val previousCreditBalance = SpannableString("$prevCredit\n$credits")
        // Shrinks the line break and the label after the number to 75%. For "70\ncredits" the span
        // runs from index 2 to the end.
        previousCreditBalance.setSpan(
            RelativeSizeSpan(0.75f),
            prevCredit.toString().length,
            previousCreditBalance.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.previousCredits.text = previousCreditBalance

        val currCreditBalance = SpannableString("$currentCredits\n$credits")
        currCreditBalance.setSpan(
            RelativeSizeSpan(0.75f),
            currentCredits.toString().length,
            currCreditBalance.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.currentCredits.text = currCreditBalance

        // button listeners
        binding.doneButton.setOnClickListener {
            onOkClicked(it)
        }
        binding.doneTextButton.setOnClickListener {
            onCloseClicked(it)
        }
        if (AccountManager.getInstance().isLoggedIn) {
            binding.exchangeCreditsButton.setOnClickListener {
                onExchangeClicked(it)
            }
        } else {
            updateButtons()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(packageContext: Context, creditToAdd: Int): Intent =
            Intent(packageContext, CreditsAddedActivity::class.java).apply {
                // Only the amount is put, so the hide-exchange flag reads as false for intents
                // built here.
                putExtra("credits", creditToAdd)
            }
    }
}
