package com.renrino.phoner

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.PhonerSdk
import com.renrino.phonerengine.BillingPeriod
import com.renrino.phonerengine.ErrorCode
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.api.PhonerClient
import com.android.volley.Response
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.renrino.phoner.adapters.CarouselAdapter
import com.renrino.phoner.databinding.BuySubscriptionBinding
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.library.FeatureFlags
import com.renrino.phoner.number_verification.NumberVerificationActivity
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.CountryUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import logging.core.Logger
import java.util.Locale

/**
 * Displays a purchase screen for a subscription.
 */
class BuySubscriptionActivity : BaseActivity(), PurchasesUpdatedListener {

    companion object {
        private const val REQUEST_CODE = 7
    }

    private lateinit var binding: BuySubscriptionBinding

    private var billingClient: BillingClient? = null
    private var isRenewing = false
    private var isAnonymous = false
    private var progressDialog: Dialog? = null
    // The PhoNumber that we're buying a subscription for
    private var number = ""

    private val applySubscription by lazy { intent.getBooleanExtra("applySubscription", false) }
    /**
     * -1 means no slot, which skips the backend apply step in startPurchaseFlow.
     */
    private val slotToUse by lazy { intent.getIntExtra("slotToUse", -1) }
    private val mins by lazy { intent.getIntExtra("mins", 0) }
    private val texts by lazy { intent.getIntExtra("texts", 0) }
    private val credits by lazy { intent.getIntExtra("credits", 0) }
    private val durationUnit by lazy { intent.getIntExtra("durationUnit", 0) }
    private val duration by lazy { intent.getIntExtra("duration", 1) }
    private val productId by lazy { intent.getStringExtra("productId") ?: "" }
    /**
     * If no price is passed in, the button shows this fixed price text.
     */
    private val price by lazy { intent.getStringExtra("price") ?: "$14.99" }
    private val premiumLookup by lazy { intent.getBooleanExtra("premiumLookup", false) }
    private val numberType by lazy { intent.getStringExtra("numberType") ?: "" }
    private val bundleId by lazy { intent.getStringExtra("bundleId") ?: "" }
    private val addressId by lazy { intent.getStringExtra("addressId") ?: "" }
    private val countryCode by lazy { intent.getStringExtra("countryCode") ?: "" }
    private val voice by lazy { intent.getBooleanExtra("voice", false) }
    private val sms by lazy { intent.getBooleanExtra("sms", false) }
    private val mms by lazy { intent.getBooleanExtra("mms", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = BuySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        analytics.logEvent("SubscribeShown", null)

        loadNumberExtras()
        setupCarousel()
        bindButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The billing connection is released when the screen is destroyed, to avoid leaking the
        // client.
        billingClient?.endConnection()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Every purchase in the list is acknowledged one by one, and each call opens its own
        // progress dialog and completion handling.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                acknowledgePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else {
            // Handle any other error codes.
            showPurchaseError()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    startPurchaseFlow()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back behaves exactly like "No Thanks", including its analytics event and result code.
        binding.noThanksButton.performClick()
    }

    /**
    Loads + processes received PhoNumber and subscription extras passed into the activity.
     */
    private fun loadNumberExtras() {
        val numberToPurchase = intent.getStringExtra("numberToPurchase") ?: ""
        val numberToRenew = intent.getStringExtra("numberToRenew") ?: ""
        // An empty number means a plain subscription with no number attached. setupCarousel,
        // buildSubtitle and showCompletionMessage all branch on this, so this method must run
        // before them.
        number = if (numberToPurchase.isNotEmpty()) numberToPurchase else numberToRenew
        // Renewal is assumed only when no purchase number was given but a renew number was. When
        // both are present, the purchase number wins and the flow counts as a new purchase.
        isRenewing = numberToPurchase.isEmpty() && numberToRenew.isNotEmpty()

        if (number.isEmpty()) {
            binding.numberToPurchaseText.text = ""
            binding.countryText.text = ""
            binding.subscribeTitle.text = getString(R.string.subscribe_benefits)
        } else {
            isAnonymous = ViewUtils.hasType(number, AddressType.ANONYMOUS)
            val displayNumber = PhoneFormatter.formatNumber(number)
            binding.numberToPurchaseText.text = getString(R.string.get_n, displayNumber)
            if (isAnonymous) {
                binding.countryText.text = ""
            } else {
                // An explicit countryCode extra overrides the code derived from the formatted
                // number.
                val code = if (countryCode.isEmpty()) PhoneFormatter.countryCodeOf(displayNumber) else countryCode
                binding.countryText.text = CountryUtils.countryName(code)
            }
            if (isRenewing) {
                // Anonymous numbers are labelled generically, while other numbers show the
                // formatted number in the title.
                val displayType = if (isAnonymous) getString(R.string.phoner_number) else getString(R.string.premium_number_with_number, displayNumber)
                binding.subscribeTitle.text = getString(R.string.subscribe_title_extend, displayType)
            } else {
                binding.subscribeTitle.text = getString(R.string.subscribe_title_new)
            }
        }
        binding.subscribeSubtitle.text = buildSubtitle()
    }

    /**
    Configures the 'Buy', 'No Thanks', terms and privacy buttons. Adjusts the buy button title
    based on whether or not we're applying an existing subscription.
     */
    private fun bindButtons() {
        binding.buyButton.text = if (applySubscription)
            getString(R.string.subscribe_apply_number)
        else
            getString(R.string.subscribe_button, price)
        binding.buyButton.setOnClickListener {
            // First check to see if the user has a verified account; if they don't
            // and the wall is enabled, we'll insert the verification wall.
            val isVerified = AccountManager.getInstance().isVerified()
            // The account is refreshed before the wall is shown, so a user who verified elsewhere
            // since the session was loaded goes straight to the purchase.
            if (FeatureFlags.isEnabled("subs_verify_wall") && !isVerified) {
                val dialog = DialogUtils.showProgress(this)
                PhonerClient.users().refreshUser(this, Response.Listener<PhonerObject> {
                    dialog.dismiss()
                    val updatedIsVerified = AccountManager.getInstance().isVerified()
                    if (!updatedIsVerified) {
                        val intent = NumberVerificationActivity.createSubsIntent(this)
                        // The verification screen's result comes back through onActivityResult
                        // under REQUEST_CODE, and only RESULT_OK continues to the purchase.
                        startActivityForResult(intent, REQUEST_CODE)
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                    } else {
                        startPurchaseFlow()
                    }
                }, Response.Listener<PhonerError> { error ->
                    dialog.dismiss()
                    ErrorHandler.showError(this, error)
                })
            } else {
                startPurchaseFlow()
            }
        }
        binding.noThanksButton.setOnClickListener {
            analytics.logEvent("SubscribeNoThanksTap", null)
            // Result code 2 is shared with showPurchaseError, so the caller cannot tell a declined
            // offer from a failed purchase.
            setResultAndFinish(2)
        }
        binding.termsButton.setOnClickListener {
            val intent = Intent(this, WebViewerActivity::class.java)
            intent.putExtra("url", "https://www.company.example/terms-mobile.html")
            startActivity(intent)
        }
        binding.privacyButton.setOnClickListener {
            val intent = Intent(this, WebViewerActivity::class.java)
            intent.putExtra("url", "https://www.company.example/privacy-mobile.html")
            startActivity(intent)
        }
    }

    /**
    Builds and attaches the carousel adapter that displays a list of subscription benefits.
    The first description depends on the selected voice, SMS and MMS features. When a number
    is being purchased or renewed, the carousel and its dots indicator are shown. Otherwise,
    the carousel + dots indicator are hidden.
     */
    private fun setupCarousel() {
        if (number.isNotEmpty()) {
            val graphics = intArrayOf(
                    R.drawable.subscriptions_graphic_1,
                    R.drawable.subscriptions_graphic_2,
                    R.drawable.subscriptions_graphic_3,
                    R.drawable.subscriptions_graphic_4,
                    R.drawable.subscriptions_graphic_6
            )
            // The five descriptions follow the same order as the graphics array, since the adapter
            // receives both side by side.
            val descriptions = Array(5) { "" }
            // The voice flag is passed twice, once as the fourth argument and once as the fifth.
            descriptions[0] = TextHelper.capabilitiesDescription(this@BuySubscriptionActivity, voice, sms, mms, voice)
            descriptions[1] = getString(R.string.subscription_descr_private_num)
            descriptions[2] = getString(R.string.subscription_descr_multiple_num)
            descriptions[3] = getString(R.string.subscription_descr_num_lookup)
            descriptions[4] = getString(R.string.subscription_descr_multidevice)
            binding.carousel.adapter = CarouselAdapter(graphics, descriptions)
            binding.dotsIndicator.setViewPager2(binding.carousel)
        } else {
            // With no number, the benefit carousel and its page dots are hidden together.
            binding.carousel.visibility = View.GONE
            binding.dotsIndicator.visibility = View.GONE
        }
    }

    /**
    Generates the plan description caption that displays underneath the main title.
    Composed of the minutes, texts, credits and premium lookups included in the plan.
     */
    private fun buildSubtitle(): String {
        val descr = buildPlanDescription()
        var text = ""
        // Zero or negative amounts are left out of the list entirely.
        if (mins > 0) {
            text += getString(R.string.mins_per_time_period_descr, mins, descr)
        }
        if (texts > 0) {
            // A separator is added only after an earlier part exists. For example, with 100
            // minutes, no texts and 5 credits, the result is "<mins part>, <credits part>".
            text += if (text.isNotEmpty()) ", " else ""
            text += getString(R.string.texts_per_time_period_descr, texts, descr)
        }
        if (credits > 0) {
            text += if (text.isNotEmpty()) ", " else ""
            text += getString(R.string.credits_per_time_period_descr, credits, descr)
        }
        // If the plan includes premium lookups, mention them as well.
        if (premiumLookup) {
            text += if (text.isNotEmpty()) ", " else ""
            text += getString(R.string.free_premium_lookups).lowercase(Locale.getDefault())
        }
        // The "also includes" wording is used only when a number is attached, since the number
        // itself is the main benefit.
        return getString(if (number.isNotEmpty()) R.string.also_includes else R.string.includes, text)
    }

    /**
    Generates a plan duration description from the duration and its unit.
     */
    private fun buildPlanDescription(): String {
        val periodUnit = BillingPeriod.fromValue(durationUnit)
        // An unknown unit value results in an empty label.
        val periodName = periodUnit?.getLabel(this@BuySubscriptionActivity, duration) ?: ""
        // A singular duration shows only the unit label; with a duration of 3 and a month unit,
        // the text reads "3 <label>", and the label itself is asked for with the count 3.
        return if (duration != 1) "$duration $periodName" else periodName
    }

    /**
    Connects to Google Play billing and starts the purchase while showing a progress dialog.
     */
    private fun startPurchaseFlow() {
        Logger.log("Initiate Purchase!")
        progressDialog = DialogUtils.showProgress(this)
        val bundle = Bundle()
        // The "{slot}" placeholder in the product id is replaced by the slot index, so with
        // slotToUse = 3 an id of "sub_{slot}" becomes "sub_3"; with no slot given it becomes
        // "sub_-1". The same id is used for analytics, for applying the number and for the SKU
        // query.
        val id = productId.replace("{slot}", slotToUse.toString())
        bundle.putString("packageId", id)
        analytics.logEvent("Buy_Pressed", bundle)
        // Each attempt builds a new client that replaces the reference to any earlier one, and
        // only the newest client is ended in onDestroy.
        val builder = BillingClient.newBuilder(this)
        builder.setListener(this)
        builder.enablePendingPurchases()
        billingClient = builder.build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A slot of -1 is the intent default, meaning no backend step is needed before
                // querying the SKU. This branch runs whatever the setup result code was; a failed
                // setup only shows up later, when the SKU query reports an error.
                if (slotToUse != -1) {
                    // When a slot is given, the number is first applied to the
                    // subscription on the backend.
                    applyNumberToSubscription(id)
                } else {
                    // Otherwise, we proceed with launching the actual purchase flow.
                    querySkuDetails(id)
                }
            }
            override fun onBillingServiceDisconnected() {
                // A new client is built on the next purchase attempt.
                billingClient = null
            }
        })
    }

    /**
    Queries the Google Play API and begins the in-app purchase flow.
     */
    private fun querySkuDetails(id: String) {
        val skuList = arrayListOf(id)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType(BillingClient.SkuType.SUBS)
        billingClient?.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                // The progress dialog opened in startPurchaseFlow is dismissed here, before the
                // Play purchase sheet appears.
                progressDialog?.dismiss()
                // Only the SKU whose id matches exactly is used; an OK response without that SKU
                // is reported as an error.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    var skuDetails: SkuDetails? = null
                    for (details in skuDetailsList) {
                        if (details.sku == id) {
                            skuDetails = details
                            break
                        }
                    }
                    if (skuDetails == null) {
                        showPurchaseError()
                        return
                    }
                    val flowParams = BillingFlowParams.newBuilder()
                    flowParams.setSkuDetails(skuDetails)
                    // The current user's id is passed to the billing flow builder; it is asserted
                    // non-null, so a missing id throws here.
                    val sub = PhonerSdk.getUserId()
                    flowParams.setObfuscatedAccountId(sub!!)
                    billingClient?.launchBillingFlow(
                            this@BuySubscriptionActivity, flowParams.build())
                } else {
                    showPurchaseError()
                }
            }
        })
    }

    /**
    Displays a dialog to the user to indicate that a purchase error occurred and
    finishes the activity once it is dismissed.
     */
    private fun showPurchaseError() {
        progressDialog?.dismiss()
        DialogUtils.showErrorDialog(this, R.string.error_purchasing) {
            setResultAndFinish(2)
        }
    }

    /**
    Displays a dialog to the user indicating that the purchase flow completed successfully.
    The dialog content varies based on whether the user generated a new number or renewed
    an existing one.
     */
    private fun showCompletionMessage() {
        var title = getString(R.string.subscription_completed_title)
        if (number.isNotEmpty()) {
            title += " " + if (isRenewing) {
                getString(R.string.subscription_completed_extended,
                        getString(if (isAnonymous) R.string.phoner_number else R.string.premium))
            } else {
                getString(R.string.subscription_completed_available)
            }
        }
        DialogUtils.showMessage(this, title, Runnable {
            // Result code 21012 tells the caller the subscription completed; applying a
            // subscription to a number reports the same code.
            setResultAndFinish(21012)
        })
    }

    /**
    Updates the backend to apply the subscription to the current [number] on file.
     */
    private fun applyNumberToSubscription(packageId: String) {
        PhonerClient.numbers().applyNumber(this, slotToUse, number, numberType,
                bundleId, addressId, Response.Listener<PhonerObject> {
            // When applySubscription is set, the backend call completes the whole action and no
            // Play purchase is made.
            if (applySubscription) {
                progressDialog?.dismiss()
                val actionString = if (isRenewing) {
                    getString(R.string.extend).lowercase(Locale.getDefault())
                } else {
                    getString(R.string.acquire).lowercase(Locale.getDefault())
                }
                val message = getString(R.string.subscribe_apply_number_success, actionString)
                DialogUtils.showMessage(this, message, Runnable {
                    setResultAndFinish(21012)
                })
            } else {
                // If we aren't applying an existing number to the new
                // subscription, this action serves as an intermediary
                // step before kicking the user out to the Play Store.
                querySkuDetails(packageId)
            }
        }, Response.Listener<PhonerError> { error ->
            progressDialog?.dismiss()
            ErrorHandler.showError(this, error)
        })
    }

    /**
    Acknowledges a purchase transaction if it isn't acknowledged yet and then validates
    its receipt with the backend. Does nothing unless [PhonerSdk.isLoggedIn].
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        // When no user is signed in, the purchase is neither acknowledged nor validated and no
        // dialog is shown.
        if (PhonerSdk.isLoggedIn()) {
            val completion = Runnable {
                val originalJson = purchase.originalJson
                val dataSignature = purchase.signature
                PhonerClient.getInstance().addReceipt(this, originalJson, dataSignature, true,
                        Response.Listener<PhonerObject> {
                            AccountManager.getInstance().setNeedsStatusRefresh(true)
                            progressDialog?.dismiss()
                            showCompletionMessage()
                        },
                        Response.Listener<PhonerError> { error ->
                            progressDialog?.dismiss()
                            // A "no new transactions" error means the receipt was already
                            // validated, so it is treated as success and the completion message is
                            // shown instead of an error.
                            if (error.code == ErrorCode.RECEIPT_ERROR_NO_NEW_TRANSACTIONS.name) {
                                showCompletionMessage()
                            } else {
                                ErrorHandler.showErrorDialog(
                                        this@BuySubscriptionActivity,
                                        null,
                                        error,
                                        Runnable { setResultAndFinish(1) }
                                )
                            }
                        })
            }
            // This replaces any previous progress dialog reference; every later dismiss in this
            // method acts on this one.
            progressDialog = DialogUtils.showProgress(this)
            // Already-acknowledged purchases skip straight to receipt validation. Otherwise
            // validation only runs after Play reports the acknowledgement as OK.
            if (purchase.isAcknowledged) {
                completion.run()
            } else {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient?.acknowledgePurchase(params, object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            completion.run()
                        } else {
                            progressDialog?.dismiss()
                            DialogUtils.showErrorDialog(this@BuySubscriptionActivity, R.string.error_purchasing) {
                                setResultAndFinish(1)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
    Calls finish with the given resultCode from this Activity.
     */
    private fun setResultAndFinish(code: Int) {
        setResult(code)
        finish()
    }

}
