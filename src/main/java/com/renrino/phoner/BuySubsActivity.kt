/*
 * Runs the subscription purchase screen: it reads the offered products and number details from the
 * launching intent, sorts the products into trial, weekly, monthly, three-month and yearly slots,
 * and builds the title, subtitle, carousel and one button per available plan. Tapping a plan
 * stores it in currentProduct, then checks with the backend whether number verification must come
 * first. It then connects a Play Billing client, and either applies the number to a slot or
 * queries the SKU and launches the billing flow. Results come back through onPurchasesUpdated,
 * which acknowledges each purchase, sends its receipt to the backend and finishes with a result
 * code. onCreate must call readIntentExtras and categorizeProducts before the view setup steps,
 * because those steps read the fields they fill.
 */
package com.renrino.phoner

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.adapters.CarouselAdapter
import com.renrino.phoner.databinding.BuySubsBinding
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.library.NumberAvailability
import com.renrino.phoner.library.RemoteConfig
import com.renrino.phoner.number_verification.NumberVerificationActivity
import com.renrino.phoner.utils.CountryUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.PhonerSdk
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.BillingPeriod
import com.renrino.phonerengine.ErrorCode
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.TrialType
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.hide
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.isTrue
import com.renrino.phonerengine.orZero
import com.renrino.phonerengine.show
import timber.log.Timber
import java.util.Locale

class BuySubsActivity : BaseActivity(), PurchasesUpdatedListener {

    private lateinit var binding: BuySubsBinding

    /**
     * Rebuilt on every launchBillingFlow call and set to null when the service disconnects, so
     * each use goes through a null-safe call.
     */
    private var billingClient: BillingClient? = null
    /**
     * The plan the user last tapped; launchBillingFlow, applyNumberToPurchase and
     * updateSubscriptionPeriod all read it.
     */
    private var currentProduct: PhonerProduct? = null

    // Subscription product references
    private var freeTrialProduct: PhonerProduct? = null
    /**
     * Filled by categorizeProducts; a null slot hides that plan's button. If several products fall
     * into the same slot, the last one in the list wins.
     */
    private var monthlyProduct: PhonerProduct? = null
    private var yearlyProduct: PhonerProduct? = null
    private var trimonthlyProduct: PhonerProduct? = null
    private var weeklyProduct: PhonerProduct? = null

    // Intent extras (lazy)
    private val slotToUse: Int by lazy { intent.getIntExtra("slotToUse", -1) }
    /**
     * Parcelable list passed by either createIntent variant; a missing extra becomes an empty
     * list, which makes onCreate finish at once.
     */
    private val products: ArrayList<PhonerProduct> by lazy {
        intent.getParcelableArrayListExtra("products") ?: arrayListOf()
    }
    private val numberType: String by lazy { intent.getStringExtra("numberType") ?: "" }
    private val bundleId: String by lazy { intent.getStringExtra("bundleId") ?: "" }
    private val addressId: String by lazy { intent.getStringExtra("addressId") ?: "" }
    private val countryCode: String by lazy { intent.getStringExtra("countryCode") ?: "" }
    private val voice: Boolean by lazy { intent.getBooleanExtra("voice", false) }
    private val sms: Boolean by lazy { intent.getBooleanExtra("sms", false) }
    private val mms: Boolean by lazy { intent.getBooleanExtra("mms", false) }
    private val backToVerify: Boolean by lazy { intent.getBooleanExtra("backToVerify", false) }
    private val isFreeNumber: Boolean by lazy { intent.getBooleanExtra("isFreeNumber", false) }
    private val isExpired: Boolean by lazy { intent.getBooleanExtra("isExpired", false) }
    private val subscribeWall: Boolean by lazy { intent.getBooleanExtra("subscribeWall", false) }

    // Purchase state
    private var renewNumber: Boolean = false
    /**
     * Set in updateViews from the number's address type; it picks the anonymous wording in the
     * title and in the success message.
     */
    private var isAnonymousNumber: Boolean = false
    /**
     * True once a seven-day weekly product is found; it hides the default subtitle when there is
     * no trial.
     */
    private var hasLimitedTimeDeal: Boolean = false
    /**
     * Period count and billingPeriod both come from the trial product and choose its subtitle:
     * YEAR, or MONTH with a count of 3, get their own strings.
     */
    private var trialPeriodCount: Int = 0
    /**
     * Both flags are set during launchBillingFlow; isTrialPurchase decides whether the analytics
     * events use the trial names or the period label.
     */
    private var isTrialPurchase = false
    private var isWeeklyPurchase = false
    /**
     * Shared progress dialog for the billing steps; the async callbacks dismiss it, so it must be
     * assigned before any callback can fire.
     */
    private var loadingDialog: Dialog? = null
    private var numberForSubscription: String = ""
    /**
     * Kept as text because it is passed straight into the title and button string formats.
     */
    private var trialDays: String = ""
    private var billingPeriod = BillingPeriod.MONTH
    private var subscriptionPeriodLabel: String = ""

    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context, slotToUse: Int, productList: ArrayList<PhonerProduct>): Intent {
            return Intent(packageContext, BuySubsActivity::class.java)
                .apply {
                    putExtra("slotToUse", slotToUse)
                    putParcelableArrayListExtra("products", productList)
                }
        }

        @JvmStatic
        fun createIntentWithNumber(packageContext: Context, renewNumber: Boolean, numberToAddOrRenew: String?,
                                   numberType: String?, addressId: String?, bundleId: String?, countryCode: String?,
                                   voice: Boolean, mms: Boolean, sms: Boolean, slotToUse: Int, backToVerify: Boolean,
                                   isFreeNumber: Boolean, subscribeWall: Boolean,
                                   productList: ArrayList<PhonerProduct>): Intent {
            // The number goes under "numberToPurchase" or "numberToRenew" depending on
            // renewNumber; readIntentExtras works out the renew state again from which key is
            // present.
            return Intent(packageContext, BuySubsActivity::class.java)
                .apply {
                    if (renewNumber) {
                        putExtra("numberToRenew", numberToAddOrRenew)
                    } else {
                        putExtra("numberToPurchase", numberToAddOrRenew)
                    }
                    putExtra("slotToUse", slotToUse)
                    putExtra("numberType", numberType)
                    putExtra("addressId", addressId)
                    putExtra("bundleId", bundleId)
                    putExtra("countryCode", countryCode)
                    putExtra("voice", voice)
                    putExtra("mms", mms)
                    putExtra("sms", sms)
                    putExtra("backToVerify", backToVerify)
                    putExtra("isFreeNumber", isFreeNumber)
                    putExtra("subscribeWall", subscribeWall)
                    putParcelableArrayListExtra("products", productList)
                }
        }
    }

    /**
     * Keeps the base activity's banner off this screen.
     */
    override fun shouldShowBanner(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BuySubsBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        analytics.logEvent("SubscribeShown")

        // Logs the count and contents of the product list received.
        Timber.d("${products.size} \t\t $products")

        // With no products, no plan could be shown, so the screen logs the event and closes with
        // result 2 before any view setup.
        if (products.isEmpty()) {
            analytics.logEvent("SKSubscribeNoSubscription")
            finishWithResult(2)
            return
        }

        // Order matters: updateViews needs the sorted products and the number, and
        // setupPurchaseButtons hides the subtitle only after updateViews has filled it.
        readIntentExtras()
        categorizeProducts()
        updateViews()
        setupCarousel()
        setupPurchaseButtons()
    }

    /**
     * Works out the number and the renew state from the two intent keys.
     */
    private fun readIntentExtras() {
        val numberToAdd = intent.getStringExtra("numberToPurchase") ?: ""
        val numberToExtend = intent.getStringExtra("numberToRenew") ?: ""

        // A number to purchase takes precedence; if both keys were present, the screen treats the
        // case as a new purchase.
        numberForSubscription = if (numberToAdd.isNotEmpty()) numberToAdd else numberToExtend

        // Renewal only when there is no purchase number and a renew number exists; if neither is
        // present, both stay empty and renewNumber is false.
        renewNumber = numberToAdd.isEmpty() && numberToExtend.isNotEmpty()
    }

    /**
     * Puts each product in one slot according to its trial type and billing period. For example,
     * YEAR with count 1 becomes yearly, MONTH with count 3 becomes three-monthly, and any other
     * MONTH count becomes monthly. DAY with count 7 becomes weekly. Other non-trial combinations
     * are dropped. Any product with a trial becomes freeTrialProduct, whatever its period.
     */
    private fun categorizeProducts() {
        for (packageProduct in products) {
            val product = packageProduct.backendProduct()
            val trialType = TrialType.fromValue(product.trialType.orZero())

            // Missing unit or count values are read as zero before mapping.
            val unitAsPeriod = BillingPeriod.fromValue(product.periodUnit.orZero())
            val unitCount = product.periodCount.orZero()
            // Products whose period can't be mapped are skipped, so they get no button.
            if (unitAsPeriod == null || unitCount < 0) {
                // subscribe period could not be delineated
                continue
            }
            if (trialType == TrialType.None) {
                if (unitAsPeriod == BillingPeriod.YEAR && unitCount == 1) {
                    yearlyProduct = packageProduct
                } else if (unitAsPeriod == BillingPeriod.MONTH && unitCount == 3) {
                    trimonthlyProduct = packageProduct
                } else if (unitAsPeriod == BillingPeriod.MONTH) {
                    monthlyProduct = packageProduct
                } else if (unitAsPeriod == BillingPeriod.DAY && unitCount == 7) {
                    weeklyProduct = packageProduct
                    hasLimitedTimeDeal = true
                }
            } else {
                freeTrialProduct = packageProduct
                // Turns the trial type into the day count used in the title and button strings,
                // for example SevenDayTrial gives "7".
                trialDays = when (trialType) {
                    TrialType.None -> "0"
                    TrialType.ThreeDayTrial -> "3"
                    TrialType.SevenDayTrial -> "7"
                    TrialType.MonthTrial -> "30"
                }

                billingPeriod = unitAsPeriod
                trialPeriodCount = unitCount
            }
        }
    }

    /**
     * Sets up the plan buttons and the footer actions.
     */
    private fun setupPurchaseButtons() {
        // Each plan button follows the same pattern: hidden when its product is missing; otherwise
        // it is labeled and wired to startPurchaseFlow.
        if (freeTrialProduct == null) {
            binding.buyTrialButton.hide()
            binding.otherOptionsLabel.hide()
        }
        freeTrialProduct?.let { product ->
            val backendProduct = product.backendProduct()
            // When the product's slot SKU is already available in the target slot, the button
            // offers to apply the number instead of showing a price.
            val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(backendProduct.slotSku, slotToUse)
            binding.buyTrialButton.text = if (numberAvailabilityInSlot)
                getString(R.string.subscribe_apply_number)
            else getString(R.string.subscribe_with_free_trial, trialDays)

            binding.buyTrialButton.setOnClickListener {
                startPurchaseFlow(product)
            }
        }

        if (weeklyProduct == null) {
            binding.buyWeeklyButton.hide()
        }
        weeklyProduct?.let { product ->
            val backendProduct = product.backendProduct()
            val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(backendProduct.slotSku, slotToUse)
            val intro = product.introPrice()

            // A weekly intro price that is null, empty or "0" falls back to the plain weekly text;
            // otherwise both the intro price and the regular price are shown.
            val buttonText = when {
                numberAvailabilityInSlot -> getString(R.string.subscribe_apply_number)
                intro.isNullOrEmpty() || intro == "0" ->
                    getString(R.string.subscribe_button_weekly, backendProduct.price)
                else ->
                    getString(R.string.subscribe_button_weekly_with_intro, intro, backendProduct.price)
            }
            binding.buyWeeklyButton.text = buttonText

            binding.buyWeeklyButton.setOnClickListener {
                startPurchaseFlow(product)
            }
        }

        if (monthlyProduct == null) {
            binding.buyMonthlyButton.hide()
        }
        monthlyProduct?.let { product ->
            val backendProduct = product.backendProduct()
            val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(backendProduct.slotSku, slotToUse)
            binding.buyMonthlyButton.text = if (numberAvailabilityInSlot)
                getString(R.string.subscribe_apply_number)
            else getString(R.string.subscribe_button, backendProduct.price)

            binding.buyMonthlyButton.setOnClickListener {
                startPurchaseFlow(product)
            }
        }

        if (yearlyProduct == null) {
            binding.buyYearlyButton.hide()
        }
        yearlyProduct?.let { product ->
            val backendProduct = product.backendProduct()
            val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(backendProduct.slotSku, slotToUse)
            binding.buyYearlyButton.text = if (numberAvailabilityInSlot)
                getString(R.string.subscribe_apply_number)
            else getString(R.string.subscribe_button_yearly, backendProduct.price)

            binding.buyYearlyButton.setOnClickListener {
                startPurchaseFlow(product)
            }
        }

        if (trimonthlyProduct == null) {
            binding.buyTrimonthlyButton.hide()
        }
        trimonthlyProduct?.let { product ->
            val backendProduct = product.backendProduct()
            val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(backendProduct.slotSku, slotToUse)
            binding.buyTrimonthlyButton.text = if (numberAvailabilityInSlot)
                getString(R.string.subscribe_apply_number)
            else getString(R.string.subscribe_button_trimonthly, backendProduct.price)

            binding.buyTrimonthlyButton.setOnClickListener {
                startPurchaseFlow(product)
            }
        }

        // The "other options" label sits above the non-trial plans, so it is hidden when none of
        // the four exists. It is also hidden above when there is no trial.
        if (yearlyProduct == null && monthlyProduct == null && trimonthlyProduct == null && weeklyProduct == null) {
            binding.otherOptionsLabel.hide()
        }

        // Works only because updateViews has already run; an empty subtitle is removed rather than
        // left as a blank line.
        if (binding.subscribeSubtitle.text.isEmpty()) {
            binding.subscribeSubtitle.hide()
        }

        // Skipping records the decline in the SDK and closes with result 2; onBackPressed goes
        // through this same listener.
        binding.skipButton.setOnClickListener {
            analytics.logEvent("SubscribeNoThanksTap")
            analytics.logEvent("SKSubscribeContinueNextPage")
            PhonerSdk.setSubscribeDeclined()

            finishWithResult(2)
        }

        // The back-to-verify button closes with result 21014, which tells the caller to go back to
        // verification.
        if (backToVerify) {
            binding.backToVerifyButton.show()
            binding.backToVerifyButton.setOnClickListener {
                finishWithResult(21014)
            }
        } else {
            binding.backToVerifyButton.hide()
        }

        binding.termsButton.setOnClickListener {
            startActivity(WebViewerActivity.createIntent(this, "https://www.vendor.example/terms-mobile/"))
        }
        binding.privacyButton.setOnClickListener {
            startActivity(WebViewerActivity.createIntent(this, "https://www.vendor.example/privacy-mobile/"))
        }

        // The TEXTVAULT build recolors the buttons at runtime instead of using the layout's
        // default tints.
        if (BuildConfig.TEXTVAULT) {
            // The trial button is tinted blue, the other plans orange
            val orangeColors = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.phoner_orange))
            val blueColors = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.textvault_blue))
            ViewCompat.setBackgroundTintList(binding.buyTrialButton, blueColors)
            ViewCompat.setBackgroundTintList(binding.buyWeeklyButton, orangeColors)
            ViewCompat.setBackgroundTintList(binding.buyMonthlyButton, orangeColors)
            ViewCompat.setBackgroundTintList(binding.buyYearlyButton, orangeColors)
            ViewCompat.setBackgroundTintList(binding.buyTrimonthlyButton, orangeColors)
        }
    }

    /**
     * A free number gets the static graphic. With no number, both the carousel and its dots are
     * hidden. Otherwise the carousel gets a page for each image.
     */
    private fun setupCarousel() {
        if (isFreeNumber) {
            binding.carousel.hide()
            binding.dotsIndicator.hide()
            binding.line.hide()

            binding.staticSubscriptionGraphic.show()
            return
        }

        if (numberForSubscription.isEmpty()) {
            binding.carousel.hide()
            binding.dotsIndicator.hide()
            return
        }

        // The image list and the caption list must stay index-aligned, because the adapter pairs
        // them by position. Both skip the lookup page on TEXTVAULT builds, which gives 4 pages
        // there and 5 elsewhere.
        val imageResIds: MutableList<Int> = mutableListOf(
            R.drawable.subscriptions_graphic_1,
            R.drawable.subscriptions_graphic_2,
            R.drawable.subscriptions_graphic_3)
        if (!BuildConfig.TEXTVAULT) imageResIds.add(R.drawable.subscriptions_graphic_4)
        imageResIds.add(R.drawable.subscriptions_graphic_6)

        // The first caption describes the number's voice, SMS and MMS capabilities, and passes the
        // voice flag twice.
        val imageBottomLines: MutableList<String> = mutableListOf(
            TextHelper.capabilitiesDescription(this, voice, sms, mms, voice),
            getString(R.string.subscription_descr_private_num),
            getString(R.string.subscription_descr_multiple_num))
        if (!BuildConfig.TEXTVAULT) imageBottomLines.add(getString(R.string.subscription_descr_num_lookup))
        imageBottomLines.add(getString(R.string.subscription_descr_multidevice))

        val resIds = imageResIds.toIntArray()
        val bottomLines = imageBottomLines.toTypedArray()
        binding.carousel.adapter = CarouselAdapter(resIds, bottomLines)

        binding.dotsIndicator.setViewPager2(binding.carousel)

        // The page total is filled in now, and %s is left for the listener. For example, the third
        // of five pages logs "SKSubscribeCarouselScroll3Of5".
        val eventFormat = "SKSubscribeCarouselScroll%sOf${resIds.size}"
        binding.carousel.registerOnPageChangeCallback(CarouselPageListener(eventFormat, this))
    }

    /**
     * Turns each page change into an analytics event, using the 1-based page number.
     */
    private class CarouselPageListener(
        private val format: String,
        private val activity: BuySubsActivity,
    ) : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            val event = String.format(format, position + 1)
            activity.analytics.logEvent(event)
        }
    }

    /**
     * Fills in the number, country, title, subtitle and limited-deal banner from the number state
     * and the sorted products.
     */
    private fun updateViews() {
        if (numberForSubscription.isEmpty()) {
            binding.numberText.text = ""
            binding.countryText.text = ""
            binding.titleText.text = getString(R.string.subscribe_benefits)
        } else {
            // ViewUtils.hasType checks the raw number for the anonymous address type, which
            // controls the country line and the wording.
            isAnonymousNumber = ViewUtils.hasType(numberForSubscription, AddressType.ANONYMOUS)

            val formattedNumber = PhoneFormatter.formatNumber(numberForSubscription)
            binding.numberText.text = formattedNumber
            if (isAnonymousNumber) {
                binding.countryText.text = ""
            } else {
                // The country code passed in the intent takes precedence; otherwise it is derived
                // from the formatted number.
                val country = countryCode.ifEmpty {
                    PhoneFormatter.countryCodeOf(formattedNumber)
                }
                val countryName = CountryUtils.countryName(country)
                binding.countryText.text = countryName
            }

            // Title choice: for a renewal, free numbers use the wall, expired or default text,
            // then a trial offer, then a generic "extend" text. For a new number, the title
            // depends only on whether a trial exists.
            if (renewNumber) {
                if (isFreeNumber) {
                    binding.titleText.setText(when {
                        subscribeWall -> R.string.subscribe_title_avoid_losing_number
                        isExpired -> R.string.subscribe_title_recover_and_keep_number
                        else -> R.string.subscribe_title_lock_in_number
                    })
                } else if (freeTrialProduct != null) {
                    binding.titleText.text = getString(R.string.subscribe_extend_free_trial_title, trialDays)
                } else {
                    val numberTypeText = if (isAnonymousNumber) {
                        TextHelper.anonymousNumberName(this)
                    } else {
                        getString(
                            if (BuildConfig.PHONER) R.string.phoner_number_with_number
                            else R.string.premium_number_with_number,
                            formattedNumber
                        )
                    }
                    binding.titleText.text = getString(R.string.subscribe_title_extend, numberTypeText)
                }
            } else {
                if (freeTrialProduct == null) {
                    binding.titleText.text = getString(R.string.subscribe_title_new)
                } else {
                    binding.titleText.text = getString(R.string.subscribe_new_free_trial_title, trialDays)
                }
            }
        }

        // For free numbers, the subtitle includes the remote-config number of inactive days before
        // release, with wording based on the wall or expired state.
        if (isFreeNumber) {
            val daysUntilRelease = RemoteConfig.getInt("freeNumberExpireDaysInactive")
            binding.subscribeSubtitle.text = getString(when {
                subscribeWall -> R.string.subscribe_subtitle_free_avoid_losing_number
                isExpired -> R.string.subscribe_subtitle_recover_and_keep_number
                else -> R.string.subscribe_subtitle_free_lock_in_digits
            }, daysUntilRelease)
        } else {
            // With a trial, the subtitle states the price after the trial, with yearly and
            // three-month variants chosen from the trial product's period.
            freeTrialProduct?.let {
                val stringRes = if (billingPeriod == BillingPeriod.YEAR) {
                    R.string.subscribe_free_trial_subtitle_yearly
                } else if (billingPeriod == BillingPeriod.MONTH && trialPeriodCount == 3) {
                    R.string.subscribe_free_trial_subtitle_trimonthly
                } else {
                    R.string.subscribe_free_trial_subtitle
                }
                binding.subscribeSubtitle.text = getString(stringRes, it.backendProduct()?.price)
            } ?: run {
                // With no trial, the subtitle is hidden for a weekly deal or fallback pricing;
                // otherwise it lists what the plan includes, using the monthly product when the
                // first description is empty.
                if (hasLimitedTimeDeal) {
                    binding.subscribeSubtitle.hide()
                } else if (AccountManager.getInstance().isFallbackPricing()) {
                    binding.subscribeSubtitle.hide()
                } else {
                    val descrFromTrial = buildProductDescription(freeTrialProduct)
                    binding.subscribeSubtitle.text = descrFromTrial.ifEmpty {
                        buildProductDescription(monthlyProduct)
                    }
                }
            }
        }

        // The limited-deal banner shows only on the free-number wall when a weekly product exists,
        // and it quotes the weekly intro price.
        if (subscribeWall && isFreeNumber && weeklyProduct != null) {
            binding.subscribeLimitedTimeDeal.show()
            val limitedDealText = getString(R.string.limited_deal_weekly_with_intro, weeklyProduct?.introPrice())
            binding.limitedDealText.text = limitedDealText
        }
    }

    /**
     * Builds a "includes ..." line from the product's minutes, texts, credits and free lookups,
     * each part with the period text. For example, 100 minutes and 50 credits give the minutes
     * part and the credits part joined by ", ". A null product, or one with all counts at zero and
     * no lookups, gives an empty string.
     */
    private fun buildProductDescription(product: PhonerProduct?): String {
        product ?: return ""

        val pkg = product.backendProduct()
        val monthsDescr = product.periodDescription(this, false, false)
        val minutes = pkg.minutes.orZero()
        val texts = pkg.texts.orZero()
        val credits = pkg.credits.orZero()
        val unlimited = pkg.freePremiumLookups.isTrue()
        if (minutes == 0 && texts == 0 && credits == 0 && !unlimited) {
            return ""
        }

        // Contains Plan Details
        var description = ""
        if (minutes > 0) {
            description += getString(R.string.mins_per_time_period_descr, minutes, monthsDescr)
        }
        if (texts > 0) {
            if (description.isNotEmpty()) {
                description += ", "
            }
            description += getString(R.string.texts_per_time_period_descr, texts, monthsDescr)
        }
        if (credits > 0) {
            if (description.isNotEmpty()) {
                description += ", "
            }
            description += getString(R.string.credits_per_time_period_descr, credits, monthsDescr)
        }
        if (unlimited) {
            if (description.isNotEmpty()) {
                description += ", "
            }
            // The lookups text is lowercased so it fits in the middle of the joined sentence.
            description += getString(R.string.free_premium_lookups).lowercase(Locale.getDefault())
        }
        // "Also includes" is used when a number is shown above, and "includes" when the screen is
        // generic.
        return getString(if (numberForSubscription.isEmpty()) R.string.includes else R.string.also_includes, description)
    }

    /**
     * The progress dialog is handed on: verifyNumberBeforeSubscribe dismisses it, and the other
     * branches dismiss it themselves before continuing.
     */
    private fun startPurchaseFlow(product: PhonerProduct) {
        // Stored before the async call, because every later step reads the product from this
        // field, not from a parameter.
        currentProduct = product

        val loadingDialog = DialogUtils.showProgress(this)
        // The backend decides per user whether verification must come before purchase; a failed
        // lookup is treated as a purchase error and closes the screen once the dialog is
        // dismissed.
        PhonerClient.users().getExtendedUserInfo(
            this,
            false,
            { userInfoResponse ->
                if (userInfoResponse.verifyBeforePurchase.isTrue()) {
                    verifyNumberBeforeSubscribe(loadingDialog)
                } else {
                    loadingDialog.dismiss()
                    launchBillingFlow()
                }
            },
            { phonerError ->
                loadingDialog.dismiss()
                showPurchaseError()
            })
    }

    // Verify the number before attempting purchase.
    private fun verifyNumberBeforeSubscribe(progressDialog: Dialog?) {
        // Verification runs only when the remote flag is on and the account isn't anonymous;
        // otherwise billing starts right away.
        val isAnonymousAcct: Boolean = AccountManager.getInstance().isAnonymous()
        val requireVerifyBeforePurchase = RemoteConfig.getBoolean("subs_verify_wall")
        // Reuses the caller's dialog when given, so only one progress indicator is shown.
        val loadingDialog = progressDialog ?: DialogUtils.showProgress(this)
        if (requireVerifyBeforePurchase && !isAnonymousAcct) {
            // The user is refreshed and the anonymous check is repeated, because the refreshed
            // account state decides between verification and billing.
            PhonerClient.users().refreshUser(this, {
                loadingDialog.dismiss()
                if (!AccountManager.getInstance().isAnonymous()) {
                    // Request code 7 is matched in onActivityResult, which restarts
                    // launchBillingFlow only when verification returns RESULT_OK.
                    startActivityForResult(NumberVerificationActivity.createSubsIntent(this), 7)
                    onChildActivityStarted()
                } else {
                    launchBillingFlow()
                }
            }, { phonerError ->
                loadingDialog.dismiss()
                ErrorHandler.showError(this, phonerError)
            })
        } else {
            loadingDialog.dismiss()
            launchBillingFlow()
        }
    }

    /**
     * Logs the purchase attempt, then opens a fresh billing connection and continues once setup
     * finishes. With no current product, it does nothing.
     */
    private fun launchBillingFlow() {
        Timber.d("Initiate Purchase!")

        val backendProduct = currentProduct?.backendProduct() ?: return

        loadingDialog = DialogUtils.showProgress(this)
        val analyticsBundle = Bundle()
        // The product ID is a template; for example, slot 2 turns "{slot}" into "2". The same ID
        // is logged and queried.
        val productId = backendProduct.productId.replace("{slot}", slotToUse.toString())
        // Must run before the events below, because it sets isTrialPurchase and the period label
        // they use.
        updateSubscriptionPeriod()
        analyticsBundle.putString("packageId", productId)
        analytics.logEvent("Buy_Pressed", analyticsBundle)
        if (isTrialPurchase) {
            analytics.logEvent("SKTrialSubscribe")
        } else {
            analytics.logEvent("SKSubscribe$subscriptionPeriodLabel")
        }

        if (isFreeNumber) {
            analytics.logEvent(if (subscribeWall) "FreeUserAvoidLosingUpgrade" else "FreeUserLimitedOfferUpgrade")
        }

        // Compares the template IDs before slot substitution, so the weekly match does not depend
        // on the slot.
        if (backendProduct.productId == weeklyProduct?.backendProduct()?.productId) {
            isWeeklyPurchase = true
        }

        // Establish connection to billing client
        billingClient?.endConnection()
        // Any previous connection is ended first, so repeated taps do not leave several clients
        // listening; this activity receives the purchase updates.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this@BuySubsActivity)
            .enablePendingPurchases()
            .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A slot of -1 means no slot was given, so the number-apply step is skipped.
                if (slotToUse != -1) {
                    applyNumberToPurchase(productId)
                } else {
                    queryAndLaunchSku(productId)
                }
            }

            override fun onBillingServiceDisconnected() {
                billingClient = null
            }
        })
    }

    /**
     * Asks the backend to apply the number to the slot first. If the product's slot SKU is then
     * available in that slot, no payment is needed and the screen shows success with result 21012;
     * otherwise it goes on to billing.
     */
    private fun applyNumberToPurchase(sku: String) {
        PhonerClient.numbers().applyNumber(this, slotToUse, numberForSubscription, numberType, bundleId, addressId,
            { numberModel ->
                val skuAssignedForNumber = currentProduct?.backendProduct()?.slotSku
                val numberAvailabilityInSlot = NumberAvailability.isAvailableInSlot(skuAssignedForNumber, slotToUse)
                if (numberAvailabilityInSlot) {
                    loadingDialog?.dismiss()
                    // The action word changes with the renewal state and is lowercased to fit the
                    // success sentence.
                    val actionText = if (renewNumber) getString(R.string.extend).lowercase(Locale.getDefault())
                    else getString(R.string.acquire).lowercase(Locale.getDefault())
                    val message = getString(R.string.subscribe_apply_number_success, actionText)
                    DialogUtils.showMessage(this, message, {
                        finishWithResult(21012)
                    })
                } else {
                    queryAndLaunchSku(sku)
                }
            },
            { phonerError ->
                loadingDialog?.dismiss()
                ErrorHandler.showError(this, phonerError)
            }
        )
    }

    /**
     * Looks up the subscription SKU, then launches the Play purchase sheet; the outcome arrives in
     * onPurchasesUpdated.
     */
    private fun queryAndLaunchSku(sku: String) {
        val productList = listOf(sku)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(productList)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // The progress dialog is dismissed as soon as the query returns, before the purchase sheet
        // or an error appears.
        billingClient?.querySkuDetailsAsync(params) { result, skuDetailsList ->
            loadingDialog?.dismiss()
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // The list is searched for the exact SKU, because a successful query can still
                // lack it; a missing SKU is reported as unavailable under the trial or period
                // event name.
                val skuDetails = skuDetailsList.find { it.sku == sku }
                if (skuDetails == null) {
                    showPurchaseError()
                    if (isTrialPurchase) {
                        analytics.logEvent("SKTrialUnavailable")
                    } else {
                        analytics.logEvent("SKSubscribe${subscriptionPeriodLabel}Unavailable")
                    }
                } else {
                    // The SDK user ID is attached to the purchase as the account identifier.
                    val newPurchase = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(PhonerSdk.getUserId()!!)
                        .build()
                    billingClient?.launchBillingFlow(this, newPurchase)
                }
            } else {
                showPurchaseError()
            }
        }
    }

    /**
     * Used for any failure before a receipt exists; closing the dialog finishes with result 2.
     */
    private fun showPurchaseError() {
        loadingDialog?.dismiss()
        DialogUtils.showErrorDialog(this, R.string.error_purchasing) { finishWithResult(2) }
    }

    /**
     * Sets the result code and closes the screen in one step.
     */
    private fun finishWithResult(result: Int) {
        setResult(result)
        finish()
    }

    /**
     * Handles the result of a purchase made through the billing flow.
     * **/
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Ignore this event if this Activity has been destroyed or is finishing.
        if (isDestroyed || isFinishing) {
            return
        }
        // Chooses a success event from which kinds of plan were offered. The weekly product isn't
        // counted here, so a screen offering only the weekly plan logs the "Unknown" variant.
        val responseCode = billingResult.responseCode
        val hasFreeTrial = freeTrialProduct != null
        val hasNonTrialSubscriptions = monthlyProduct != null || trimonthlyProduct != null || yearlyProduct != null

        // Ensure purchases contain something and the responseCode is OK
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            val eventName = when {
                hasFreeTrial && hasNonTrialSubscriptions -> "SKSubscribeSuccessShowAll"
                hasFreeTrial -> "SKSubscribeSuccessTrialOnly"
                hasNonTrialSubscriptions -> "SKSubscribeSuccessNonTrialOnly"
                else -> "SKSubscribeSuccessUnknown"
            }

            // Each returned purchase is handled and logged on its own, so two purchases produce
            // two success dialogs.
            for (purchase in purchases) {
                // Send the receipt to the backend and acknowledge to Play Store
                handlePurchase(purchase)
                analytics.logEvent("SKSubscribeSuccess")
                analytics.logEvent(eventName)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel only logs an event and leaves the screen open for another choice.
            analytics.logEvent("SKSubscribeCancel")
        } else {
            // Handle any other error response codes
            analytics.logEvent("SKSubscribeFailed")
            // Failure events reuse the trial flag and period label set during launchBillingFlow.
            if (isTrialPurchase) {
                analytics.logEvent("SKTrialFailedToSubscribe")
            } else {
                analytics.logEvent("SKSubscribe${subscriptionPeriodLabel}Failed")
            }
            showPurchaseError()
        }
    }

    /* Sends the purchase receipt to the backend, acknowledging the purchase first if needed. */
    private fun handlePurchase(purchase: Purchase) {
        // Without a logged-in SDK user, the purchase is neither acknowledged nor sent.
        if (!PhonerSdk.isLoggedIn()) {
            return
        }
        // Deferred so that it runs either right away or only after a successful acknowledgement.
        val sendReceipt = {
            PhonerClient.getInstance().addReceipt(
                this,
                purchase.originalJson,
                purchase.signature,
                true,
                {
                    // Marks the account status as stale, so other screens reload it after the
                    // purchase.
                    AccountManager.getInstance().setNeedsStatusRefresh(true)

                    loadingDialog?.dismiss()
                    showSubscriptionSuccess()
                },
                { phonerError ->
                    loadingDialog?.dismiss()
                    // A receipt with no new transactions already counts on the backend, so it is
                    // treated as a success; other errors close with result 1.
                    if (phonerError.code == ErrorCode.RECEIPT_ERROR_NO_NEW_TRANSACTIONS.name) {
                        // no new transactions for this receipt, so consider the purchase completed.
                        showSubscriptionSuccess()
                    } else {
                        analytics.logEvent("AddReceiptSubsFailed")

                        ErrorHandler.showErrorDialog(this, null, phonerError) {
                            finishWithResult(1)
                        }
                    }
                }
            )
        }
        // Replaces the shared dialog, which both branches below dismiss.
        loadingDialog = DialogUtils.showProgress(this)
        // Play requires purchases to be acknowledged; an already acknowledged one goes straight to
        // the receipt step.
        if (purchase.isAcknowledged) {
            sendReceipt()
        } else {
            // Acknowledge the purchase to Google before sending the receipt
            val ackPurchase: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient?.acknowledgePurchase(ackPurchase) { ackPurchaseResult ->
                if (ackPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    sendReceipt()
                } else {
                    loadingDialog?.dismiss()
                    DialogUtils.showErrorDialog(this@BuySubsActivity, R.string.error_purchasing) {
                        finishWithResult(1)
                    }
                }
            }
        }
    }

    /**
     * Builds the success text from the number state, logs first-time and free-upgrade events, then
     * closes with result 21012 when dismissed.
     */
    private fun showSubscriptionSuccess() {
        analytics.logEvent("AddReceiptSubsSuccess")
        var message = getString(R.string.subscription_completed_title)
        if (numberForSubscription.isNotEmpty()) {
            message += " "
            // A free-number upgrade takes precedence over renewal wording; a new number gets the
            // "available" text.
            message += when {
                isFreeNumber -> getString(R.string.subscription_completed_upgraded)
                renewNumber -> {
                    val numberTypeName = if (isAnonymousNumber) {
                        TextHelper.anonymousNumberName(this)
                    } else {
                        getString(if (BuildConfig.PHONER) R.string.phoner else R.string.premium)
                    }
                    getString(R.string.subscription_completed_extended, numberTypeName)
                }
                else -> getString(R.string.subscription_completed_available)
            }
        }

        // The SDK flag makes the first-time event fire only once per install state.
        if (!PhonerSdk.hasSubscribedBefore()) {
            val eventName = "SubscribeFirstTimeNT${PhonerSdk.eventSuffix()}"
            analytics.logEvent(eventName)
            PhonerSdk.setSubscribedBefore()
        }

        if (isFreeNumber) {
            val eventNameExpired = if (subscribeWall) "FreeUserAvoidLosingUpgradeSuccess" else "FreeUserLimitedOfferUpgradeSuccess"
            analytics.logEvent(eventNameExpired)
        }

        // Display success popup
        DialogUtils.showMessage(this, message, {
            finishWithResult(21012)
        })
    }

    /**
     * Sets isTrialPurchase, and for non-trial plans the label used in the analytics event names.
     */
    private fun updateSubscriptionPeriod() {
        val product = currentProduct ?: return

        // For a trial, the method returns early and the previous label stays, since trial events
        // do not use it.
        val isTrial = TrialType.fromValue(product.backendProduct().trialType.orZero()) != TrialType.None
        if (isTrial) {
            isTrialPurchase = true
            return
        }
        isTrialPurchase = false
        // Compares against the sorted product fields; a product in none of them gets an empty
        // label, so event names like "SKSubscribe" have no suffix.
        subscriptionPeriodLabel = when {
            product == monthlyProduct -> "Monthly"
            product == trimonthlyProduct -> "Trimonthly"
            product == yearlyProduct -> "Yearly"
            product == weeklyProduct -> "Weekly"
            else -> ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request 7 is the verification screen; a cancel or failure leaves the user on this
            // screen without starting billing.
            7 -> if (resultCode == RESULT_OK) {
                launchBillingFlow()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back works the same as tapping skip: the same events, decline flag and result 2.
     */
    override fun onBackPressed() {
        binding.skipButton.performClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection when the activity goes away.
        billingClient?.endConnection()
    }
}
