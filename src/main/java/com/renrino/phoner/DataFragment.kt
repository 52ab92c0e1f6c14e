/*
 * Runs the data-plan tab of the app. It shows one of three screens: an invalid-device notice, a
 * pre-purchase screen with up to three recommended products, or the account's eSIM plans split
 * into active, pending and inactive sections. Setup starts with the device status, which is
 * verified with the server first when still unchecked, and then loads the account's SIMs and the
 * product list. The view model holds the SIM and the state flags. Each new SIM list re-renders the
 * plans and, when a status check is pending, compares plan timestamps with the last check to show
 * at most one change dialog. Clicks are handed to the host activity through
 * DataFragmentInteractionListener.
 */
package com.renrino.phoner

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.data_plan.DataPlanSupportedCountryActivity
import com.renrino.phoner.data_plan.DataPlanTroubleshootGuideActivity
import com.renrino.phoner.data_plan.PlanAdapter
import com.renrino.phoner.databinding.FragmentDataPlanBinding
import com.renrino.phoner.databinding.IntroBinding
import com.renrino.phoner.databinding.PrepurchaseBinding
import com.renrino.phoner.helpers.EsimHelper
import com.renrino.phoner.listeners.SimPlanListener
import com.renrino.phoner.models.SimPlan
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.CardFadeHelper
import com.renrino.phoner.utils.CountryUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.DataListener
import com.renrino.phonerengine.PhonerEngine
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.PhonerSdk
import com.renrino.phonerengine.DeviceStatus
import com.renrino.phonerengine.PlanStatus
import com.renrino.phonerengine.PlanType
import com.renrino.phonerengine.StringUtils
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.responses.UserGetSimsResponse
import timber.log.Timber
import java.util.Locale

/**
 * Also listens to engine events: "userSims" from attach to detach, and "userInfo" only while the
 * user's country is unknown. Both arrive in onDataChanged.
 */
class DataFragment : BaseFragment(), SimPlanListener, DataListener,
    SwipeRefreshLayout.OnRefreshListener {
  /**
   * Set in onCreateView and cleared in onDestroyView. Async callbacks test it for null before
   * touching any view, because a reply can arrive after the view is gone.
   */
  private var binding: FragmentDataPlanBinding? = null
  /**
   * Created lazily by renderRecommendedPlans and dropped with the view, so each new view gets its
   * own inflated copy.
   */
  private var prepurchaseBinding: PrepurchaseBinding? = null
  /**
   * The three adapters are replaced on every renderSimPlans that shows their section. They are
   * kept so the fetching-state observer can pass the flag on. Each stays null until its section is
   * first shown.
   */
  private var activePlanAdapter: PlanAdapter? = null
  private var pendingPlanAdapter: PlanAdapter? = null
  private var inactivePlanAdapter: PlanAdapter? = null
  /**
   * The status dialog now on screen. While it is non-null, checkDataPlanStatus opens nothing new.
   * Every dialog callback and the multi-change dismiss listener set it back to null.
   */
  private var dialog: Dialog? = null
  /**
   * Set in onAttach and cleared in onDetach. The listener getter below asserts that it is
   * non-null.
   */
  private var interactionListener: DataFragmentInteractionListener? = null
  /**
   * Set only by requestBalanceFetch. It tells onDataChanged that the next "userSims" notice ends
   * that fetch, so the fetching-balance flag must be cleared there.
   */
  private var fetchBalancePending = false
  /**
   * Provided by viewModels(), so it is scoped to this fragment and keeps the SIM and flags across
   * configuration changes while the view is rebuilt.
   */
  private val viewModel: DataViewModel by viewModels()
  /**
   * Read from the view model on each access. It is null until the SIMs have been loaded.
   */
  private val sim: UserGetSimsResponse.Sim?
    get() = viewModel.getSim()

  private val isLoadingProducts: Boolean
    get() = viewModel.isLoadingProducts()

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    setupToolbar()
    // attachToRoot is false because the fragment machinery adds the returned root to the container
    // itself.
    binding = FragmentDataPlanBinding.inflate(inflater, container, false)
    return binding!!.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropping both bindings lets late network callbacks see a null binding and return, instead of
    // writing to a destroyed view.
    binding = null
    prepurchaseBinding = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // When the app isn't ready, the view stays blank, with no observers and no click handlers.
    if (!AppState.isReady) {
      return
    }
    // Runs first. On a VALID device it already starts the SIM and product loads, so the observers
    // below pick up the results.
    refreshDeviceStatus()
    loadTroubleshootGuide()
    PhonerSdk.hasViewedIntro()
        .observe(viewLifecycleOwner) { hasViewedIntro: Boolean -> renderIntro(hasViewedIntro) }
    // The emitted value is ignored. updateSimState reads the SIM back through the view model.
    viewModel.getUserSims().observe(viewLifecycleOwner) { updateSimState() }
    // Only adapters that exist get the flag. Sections never shown have no adapter yet.
    viewModel.getFetchingState().observe(viewLifecycleOwner) { isFetching: Boolean ->
      if (activePlanAdapter != null) {
        activePlanAdapter!!.setFetching(isFetching)
      }
      if (pendingPlanAdapter != null) {
        pendingPlanAdapter!!.setFetching(isFetching)
      }
      if (inactivePlanAdapter != null) {
        inactivePlanAdapter!!.setFetching(isFetching)
      }
    }
    binding!!.swipeRefreshLayout.setOnRefreshListener(this)
    binding!!.refreshButton.setOnClickListener {
      listener.refreshSims()
    }
    binding!!.deviceStatusButton.setOnClickListener {
      listener.checkDeviceStatus()
    }

  }

  override fun onResume() {
    super.onResume()
    // Checked on every resume, because the user can switch notifications on or off in system
    // settings while the app is in the background.
    updateNotificationBanner()
  }

  override fun onDetach() {
    super.onDetach()
    interactionListener = null
    // "userInfo" is only subscribed while waiting for the country, so it is only unsubscribed in
    // that case. "userSims" pairs with the subscribe in onAttach.
    if (viewModel.isWaitingForUserInfo()) {
      PhonerEngine.getInstance().getEvents().unsubscribe("userInfo", this)
    }
    PhonerEngine.getInstance().getEvents().unsubscribe("userSims", this)
  }

  /**
   * Each time the tab becomes visible again, the SIMs are fetched unless a balance fetch is
   * already running. A finishing or destroyed activity is skipped.
   */
  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (hidden) {
      return
    }
    val activity = this.activity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      return
    }
    if (viewModel.isFetchingBalance()) {
      return
    }
    Timber.d("Fetching balance from server.")
    viewModel.setFetchingBalance(true)
    ErrorHandler.api().fetchUserSims(activity, { userSimsResponse: UserGetSimsResponse ->
      viewModel.setFetchingBalance(false)
      // Passing true makes the next SIM update run checkDataPlanStatus, so plan changes made while
      // the tab was hidden can show a dialog.
      refreshDataPlans(true)
    }) { error: PhonerError ->
      viewModel.setFetchingBalance(false)
      if (binding == null) return@fetchUserSims  // the tab's view is gone (the screen closed)
      ErrorHandler.showError(requireContext(), error)
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // A host that doesn't implement the interface fails at once with a RuntimeException, not later
    // at the first click.
    interactionListener = if (context is DataFragmentInteractionListener) {
      context
    } else {
      throw RuntimeException(
        "$context must implement DataFragmentInteractionListener!"
      )
    }
    // Subscribed on every attach. onDetach always undoes it.
    PhonerEngine.getInstance().getEvents().subscribe("userSims", this)
  }

  /**
   * The pending flag is set before the load so the updateSimState run that follows the new SIM
   * list performs one status check. Passing false leaves an earlier pending request in place.
   */
  fun refreshDataPlans(checkStatus: Boolean) {
    if (checkStatus) {
      viewModel.setStatusCheckPending(true)
    }
    viewModel.loadSims()
  }

  fun updateNoInternetState(hasInternetConnection: Boolean) {
    val sim = sim
    // A loaded SIM with an empty active-plan list hides the banner. A null SIM or null lists fall
    // through to the connectivity check, because the safe-call chain yields null, not true.
    if (sim?.activePlans?.plans?.isEmpty() == true) {
      ViewUtils.hide(binding!!.noInternetLayout)
      return
    }
    if (context == null) {
      ViewUtils.hide(binding!!.noInternetLayout)
      return
    }
    ViewUtils.setVisible(binding!!.noInternetLayout, !hasInternetConnection)
  }

  /**
   * Fetches the account's eSIMs; the reply comes as a "userSims" notification, which clears both flags.
   */
  fun requestBalanceFetch() {
    Timber.d("Fetching balance from server.")
    viewModel.setFetchingBalance(true)
    fetchBalancePending = true
    // Success is routed through onDataChanged, just like an engine notification. On failure only
    // the fetching flag is cleared, and fetchBalancePending stays set until the next "userSims"
    // notice.
    ErrorHandler.api().fetchUserSims(requireActivity(), { onDataChanged("userSims", it) }) { viewModel.setFetchingBalance(false) }
  }

  override fun onPlanSelected(simPlan: SimPlan) {
    // Tapping a plan row in any of the three lists asks the host to activate that plan.
    listener.activatePlan(simPlan)
  }

  override fun onRefresh() {
    // Both early exits stop the spinner, which the SwipeRefreshLayout started before calling here.
    if (!hasValidDeviceId()) {
      binding!!.swipeRefreshLayout.isRefreshing = false
      return
    }
    if (viewModel.isFetchingBalance()) {
      binding!!.swipeRefreshLayout.isRefreshing = false
      return
    }
    val activity = requireActivity()
    Timber.d("Fetching balance from server.")
    viewModel.setFetchingBalance(true)
    // Products are fetched first and the SIMs only after they arrive, so the recommended cards and
    // the plans refresh together. Either failure clears the flags and shows the error.
    ErrorHandler.api().fetchProducts(
      activity, { products ->
        renderRecommendedPlans(
          products.products.map { product -> PhonerProduct(product) }
        )
        ErrorHandler.api().fetchUserSims(
          activity, { userSimsResponse: UserGetSimsResponse ->
            viewModel.setFetchingBalance(false)
            binding?.swipeRefreshLayout?.isRefreshing = false
            // false: a manual pull-to-refresh reloads the plans without running the status-change
            // dialogs.
            refreshDataPlans(false)
          }) { error: PhonerError ->
          viewModel.setFetchingBalance(false)
          if (binding == null) return@fetchUserSims  // the tab's view is gone (the screen closed)
          binding!!.swipeRefreshLayout.isRefreshing = false
          ErrorHandler.showError(requireContext(), error)
        }
      }) { error: PhonerError ->
      viewModel.setFetchingBalance(false)
      if (binding == null) return@fetchProducts  // the tab's view is gone (the screen closed)
      binding!!.swipeRefreshLayout.isRefreshing = false
      ErrorHandler.showError(requireContext(), error)
    }
  }

  private fun updateNotificationBanner() {
    val areNotificationsEnabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
    // The warning banner is shown only when the app's notifications are turned off.
    val shouldShowWarning = !areNotificationsEnabled

    ViewUtils.setVisible(binding!!.notificationLayout, shouldShowWarning)
  }

  fun scrollToTop() {
    binding!!.scrollView.smoothScrollTo(0, 0)
  }

  private val listener: DataFragmentInteractionListener
    get() = interactionListener!!

  /**
   * Implemented by the host activity. onClickGetDataPlans without an argument gets the empty
   * default, which the all-plans buttons use. The see-more button passes a country code instead.
   */
  interface DataFragmentInteractionListener {
    fun openGuide()
    fun openPlanSettings()
    fun openSeeHistory()
    fun onClickGetDataPlans(country: String = "")
    fun reloadPlans()
    fun refreshSims()

    fun activatePlan(simPlan: SimPlan)
    fun purchaseProduct(product: PhonerProduct)
    fun retryPurchase()
    fun checkDeviceStatus()
    fun startIntro()
    fun openFaq()
    fun openSupport()
    fun openReadMore()
  }

  private fun updateSimState() {
    // Nothing is rendered until a SIM has been loaded.
    val sim = sim ?: return
    val simStatus = PlanStatus.fromValue(StringUtils.toInt(sim.status))
    // All three must hold. A SIM whose status is ACTIVE but which has an empty activation code
    // still counts as not active, and so its plan sections stay hidden.
    viewModel.setSimActive(
        StringUtils.isNotEmpty(sim.iccid) &&
        StringUtils.isNotEmpty(sim.activationCode) &&
        simStatus == PlanStatus.ACTIVE
    )
    viewModel.setSimFailed(simStatus == PlanStatus.FAILED)
    renderSimPlans(sim)
    // The flag is cleared before the check, so later SIM updates don't repeat the check unless
    // refreshDataPlans(true) asks for it again.
    if (viewModel.isStatusCheckPending()) {
      viewModel.setStatusCheckPending(false)
      checkDataPlanStatus()
    }
  }

  private fun renderIntro(hasViewedIntro: Boolean) {
    if (hasViewedIntro) {
      ViewUtils.hide(binding!!.introLayout)
      return
    }
    ViewUtils.show(binding!!.introLayout)

    // The container is cleared before inflating, because the two-argument inflate adds the intro
    // into it and each new emission would otherwise stack another copy.
    binding!!.introLayout.removeAllViews()
    val introBinding = IntroBinding.inflate(layoutInflater, binding!!.introLayout)

    introBinding.introStartButton.setOnClickListener {
      listener.startIntro()
    }
    introBinding.introFaqButton.setOnClickListener {
      listener.openFaq()
    }
    introBinding.introHowItWorksButton.setOnClickListener {
      listener.openGuide()
    }
    ViewUtils.underline(introBinding.introFaqButton)
    ViewUtils.underline(introBinding.introHowItWorksButton)
  }

  private fun renderRecommendedPlans(products: List<PhonerProduct>) {
    // Nothing is drawn once the tab's view is gone (a reply that came after the screen closed).
    if (binding == null || !hasValidDeviceId()) {
      return
    }
    // While the view model reports a product load in progress, the render is skipped. The loaded
    // products come back through a later call.
    if (isLoadingProducts) {
      return
    }
    ViewUtils.hide(binding!!.mainLayout)
    ViewUtils.hide(binding!!.invalidDeviceIdLayout)
    ViewUtils.show(binding!!.prepurchaseLayout)
    // Inflate the pre-purchase layout once per view. Later renders reuse it instead of adding
    // another copy to the container.
    if (prepurchaseBinding == null) {
      prepurchaseBinding = PrepurchaseBinding.inflate(layoutInflater, binding!!.prepurchaseLayout)
    }
    var country = PhoneFormatter.getCountryCode()
    // Without a known country, the device locale's country is used for now. The "userInfo"
    // subscription lets onDataChanged render again once the user's data arrives.
    if (country == null) {
      viewModel.setWaitingForUserInfo(true)
      PhonerEngine.getInstance().getEvents().subscribe("userInfo", this)
      country = Locale.getDefault().country
    }
    val countryName = CountryUtils.countryName(country)
    var countryBasedProducts =
      products.filter { product: PhonerProduct -> product.productInfo().dataPlanCountries.countries.any { dataPlanCountry -> dataPlanCountry.code == country } }
    if (countryBasedProducts.isEmpty()) {
      // Fall back to plans that only cover the US.
      countryBasedProducts =
        products.filter { product: PhonerProduct -> product.productInfo().dataPlanCountries.countries.size == 1 && product.productInfo().dataPlanCountries.countries.first().code == "US" }
    }
    // Up to three products are shown after sorting. For example, five matches become the first
    // three in comparator order, while two matches leave the third card hidden.
    val recommendedProducts = countryBasedProducts.sortedWith(PhonerProduct.defaultComparator()).take(3)
    if (recommendedProducts.isEmpty()) {
      // With nothing to recommend, the label, the see-more button and all three cards are hidden,
      // while the all-plans button keeps its earlier click handler or none.
      ViewUtils.hide(prepurchaseBinding!!.recommendedPlansLabel)
      ViewUtils.hide(prepurchaseBinding!!.moreRecoPlanButton)
      ViewUtils.hide(prepurchaseBinding!!.recoPlanOne.root)
      ViewUtils.hide(prepurchaseBinding!!.recoPlanTwo.root)
      ViewUtils.hide(prepurchaseBinding!!.recoPlanThree.root)
      return
    }
    ViewUtils.show(prepurchaseBinding!!.recommendedPlansLabel)
    ViewUtils.show(prepurchaseBinding!!.moreRecoPlanButton)
    val planBindings = arrayOf(
      prepurchaseBinding!!.recoPlanOne, prepurchaseBinding!!.recoPlanTwo, prepurchaseBinding!!.recoPlanThree
    )
    val bubbleDrawables = intArrayOf(
      R.drawable.graphic_esim_bubbles_1,
      R.drawable.graphic_esim_bubbles_2,
      R.drawable.graphic_esim_bubbles_3
    )
    // Stack each recommendation card below the previous one.
    val constraintSet = ConstraintSet()
    // The current constraints are cloned first, so only the two vertical links change and
    // everything else in the layout stays as inflated.
    constraintSet.clone(binding!!.prepurchaseLayout)
    // Each card's top is tied to the previous card's bottom: card 3 under card 2, then
    // card 2 under card 1.
    for (position in 2 downTo 1) {
      constraintSet.connect(planBindings[position].root.id, ConstraintSet.TOP, planBindings[position - 1].root.id, ConstraintSet.BOTTOM)
    }
    constraintSet.applyTo(binding!!.prepurchaseLayout)
    for (position in 0..2) {
      val recoBinding = planBindings[position]
      // Cards past the end of the recommendation list are hidden. Visible cards are fully rebound,
      // because the same views are reused across renders.
      if (position >= recommendedProducts.size) {
        ViewUtils.hide(recoBinding.root)
      } else {
        val product = recommendedProducts[position]
        ViewUtils.show(recoBinding.root)
        recoBinding.planName.setText(product.title())
        recoBinding.planCoverage.text = product.getCoverageText(requireContext())
        recoBinding.planData.text = product.formatText(requireContext(), false)
        // The price string is parsed to a number so TextHelper can format it. Validity is
        // formatted from its amount and unit.
        val price = StringUtils.parseNumber(
          product.productInfo().price
        )
        recoBinding.planPrice.text = TextHelper.formatPrice(price)
        recoBinding.planValidity.text = TextHelper.formatValidity(
          product.productInfo().validity,
          product.productInfo().validityUnit
        )
        // Each slot always shows its own bubble graphic, whatever the product.
        recoBinding.planImage.setImageResource(bubbleDrawables[position])
        recoBinding.wholeCard.setOnClickListener {
          listener.purchaseProduct(
            product
          )
        }
        CardFadeHelper.applyClickEffect(recoBinding.wholeCard)
        val countries = product.countryCodes
        // Only multi-country products get the arrow. It opens the country list, and the arrow
        // simply forwards its click to the coverage text.
        if (countries.size > 1) {
          ViewUtils.show(recoBinding.arrow)
          recoBinding.planCoverage.setOnClickListener {
            startActivity(
              DataPlanSupportedCountryActivity.createIntent(
                requireContext(), countries.toTypedArray()
              )
            )
          }
          recoBinding.arrow.setOnClickListener { recoBinding.planCoverage.performClick() }
        } else {
          // A card that held a multi-country plan in an earlier render loses its arrow and link.
          ViewUtils.hide(recoBinding.arrow)
          recoBinding.planCoverage.setOnClickListener(null)
          recoBinding.planCoverage.isClickable = false
        }
      }
    }
    prepurchaseBinding!!.moreRecoPlanButton.text = getString(R.string.see_more_plans, countryName)
    // Copied into a val so the click handler keeps the country chosen in this render, because
    // country is a var.
    val countryCode = country
    prepurchaseBinding!!.moreRecoPlanButton.setOnClickListener { v: View? -> listener.onClickGetDataPlans(countryCode) }
    prepurchaseBinding!!.allPlansButton.setOnClickListener { v: View? -> listener.onClickGetDataPlans() }
  }

  private fun renderSimPlans(sim: UserGetSimsResponse.Sim) {
    // With an invalid device ID nothing changes, and the invalid-device screen set elsewhere stays
    // visible.
    if (!hasValidDeviceId()) {
      return
    }
    ViewUtils.hide(binding!!.prepurchaseLayout)
    ViewUtils.hide(binding!!.invalidDeviceIdLayout)
    ViewUtils.show(binding!!.mainLayout)
    if (!PhonerSdk.isStarted()) {
      PhonerSdk.start()
    }
    binding!!.setupEsimButton.setOnClickListener { v: View? -> listener.retryPurchase() }
    binding!!.getDataPlansButton.setOnClickListener { v: View? -> listener.onClickGetDataPlans() }
    binding!!.reloadPlansButton.setOnClickListener { v: View? -> listener.reloadPlans() }
    val activePlans = ArrayList<SimPlan>()
    val pendingPlans = ArrayList<SimPlan>()
    val inactivePlans = ArrayList<SimPlan>()
    // Every active plan is listed. The pending and inactive loops below drop entries whose
    // subscription is already listed in an earlier group. For example, a subscription that is both
    // active and pending appears only under active.
    for (provisionedPlan in sim.activePlans.plans) {
      val simPlan = SimPlan(
        provisionedPlan
      )
      activePlans.add(simPlan)
    }
    for (unprovisionedPlan in sim.pendingPlans.plans) {
      if (sim.activePlans.plans.any { provisionedPlan -> provisionedPlan.subscriptionId == unprovisionedPlan.subscriptionId }) {
        continue
      }
      val simPlan = SimPlan(
        unprovisionedPlan
      )
      // A pending plan's starting balance comes from its product's price. When no product is known
      // for the subscription, price stays null and that null is what parseNumber gets.
      val product = AccountManager.getInstance().getProduct(simPlan.subscriptionId)
      var price: String? = null
      if (product != null) {
        val productDetails = product.productInfo()
        if (productDetails != null) {
          price = productDetails.price
        }
      }
      simPlan.initialBalance = StringUtils.parseNumber(price)
      pendingPlans.add(simPlan)
    }
    for (purchasedPlan in sim.inactivePlans.plans) {
      // Failed purchases never appear in the inactive list. They are reported only through the
      // status dialogs.
      if (PlanStatus.fromValue(StringUtils.toInt(purchasedPlan.status)) == PlanStatus.FAILED) {
        continue
      }
      if (sim.activePlans.plans.any { provisionedPlan -> provisionedPlan.subscriptionId == purchasedPlan.subscriptionId }) {
        continue
      }
      if (sim.pendingPlans.plans.any { unprovisionedPlan -> unprovisionedPlan.subscriptionId == purchasedPlan.subscriptionId }) {
        continue
      }
      val simPlan = SimPlan(
        purchasedPlan
      )
      inactivePlans.add(simPlan)
    }
    // Setup is offered only when the device supports eSIM and none is installed.
    val canSetupEsim = EsimHelper.isEsimSupported() && !EsimHelper.isEsimInstalled()
    val planCount = activePlans.size + pendingPlans.size + inactivePlans.size
    // The setup button needs an active SIM and the ability to set up. Reinstall appears when any
    // plan is listed and those two are not both true. For example, an active SIM with an eSIM
    // already installed shows reinstall, not setup.
    ViewUtils.setVisible(
      binding!!.setupEsimButton,
      hasActivePlan() && canSetupEsim
    )
    ViewUtils.setVisible(
      binding!!.reinstallEsimButton,
      planCount != 0 && (!hasActivePlan() || !canSetupEsim)
    )
    ViewUtils.setVisible(binding!!.dataPlanLayout, hasActivePlan())
    ViewUtils.setVisible(
      binding!!.provisionSimLayout,
      !hasActivePlan() && !isProvisioningFailed
    )
    ViewUtils.setVisible(
      binding!!.provisionFailLayout,
      !hasActivePlan() && isProvisioningFailed
    )
    // The active and pending sections each need plans and an active SIM. A new adapter is built
    // every time, so rows always match the latest SIM data.
    if (activePlans.isNotEmpty() && hasActivePlan()) {
      ViewUtils.show(binding!!.activePlanLabel)
      ViewUtils.show(binding!!.activePlanRecyclerView)
      activePlanAdapter = PlanAdapter(activePlans, this)
      binding!!.activePlanRecyclerView.adapter = activePlanAdapter
    } else {
      ViewUtils.hide(binding!!.activePlanLabel)
      ViewUtils.hide(binding!!.activePlanRecyclerView)
    }
    if (pendingPlans.isNotEmpty() && hasActivePlan()) {
      ViewUtils.show(binding!!.pendingPlanLabel)
      ViewUtils.show(binding!!.pendingPlanRecyclerView)
      pendingPlanAdapter = PlanAdapter(pendingPlans, this)
      binding!!.pendingPlanRecyclerView.adapter = pendingPlanAdapter
    } else {
      ViewUtils.hide(binding!!.pendingPlanLabel)
      ViewUtils.hide(binding!!.pendingPlanRecyclerView)
    }
    // Without an active SIM the whole history area is hidden. With no inactive plans, only the
    // label and the see-history button show. Otherwise the list shows with the history button
    // instead.
    if (!hasActivePlan()) {
      ViewUtils.hide(binding!!.inactivePlanRecyclerView)
      ViewUtils.hide(binding!!.seeHistoryButton)
      ViewUtils.hide(binding!!.inactivePlanLabel)
      ViewUtils.hide(binding!!.historyButton)
    } else if (inactivePlans.isEmpty()) {
      ViewUtils.hide(binding!!.inactivePlanRecyclerView)
      ViewUtils.hide(binding!!.historyButton)
      ViewUtils.show(binding!!.seeHistoryButton)
      ViewUtils.show(binding!!.inactivePlanLabel)
    } else {
      ViewUtils.show(binding!!.inactivePlanRecyclerView)
      ViewUtils.show(binding!!.inactivePlanLabel)
      ViewUtils.show(binding!!.historyButton)
      ViewUtils.hide(binding!!.seeHistoryButton)
      inactivePlanAdapter = PlanAdapter(inactivePlans, this)
      binding!!.inactivePlanRecyclerView.adapter = inactivePlanAdapter
    }
    binding!!.seeHistoryButton.setOnClickListener { v: View? -> listener.openSeeHistory() }
    binding!!.historyButton.setOnClickListener { v: View? -> listener.openSeeHistory() }
  }

  private fun loadProducts() {
    val accountManager = AccountManager.getInstance()
    val products = accountManager.getProducts()
    // Cached products are drawn at once, and the fetch below redraws them when the fresh list
    // arrives.
    if (products != null) {
      renderRecommendedPlans(
        products.products.map { product -> PhonerProduct(product) }
      )
    }
    if (!isLoadingProducts) {
      ViewUtils.show(binding!!.fragmentLoadingBar)
    }
    ErrorHandler.api()
      .fetchProducts(
        null, { fetchedProducts ->
          if (binding == null) return@fetchProducts  // the tab's view is gone (the screen closed)
          ViewUtils.hide(binding!!.fragmentLoadingBar)
          renderRecommendedPlans(
            fetchedProducts.products.map { product -> PhonerProduct(product) }
          )
        }) { error: PhonerError ->
        if (binding == null) return@fetchProducts  // the tab's view is gone (the screen closed)
        ViewUtils.hide(
          binding!!.fragmentLoadingBar
        )
        ErrorHandler.showError(requireContext(), error)
      }
  }

  private fun refreshDeviceStatus() {
    // Each branch binds the shared buttons. Only VALID loads the SIMs and products, and it does so
    // without a status check.
    when (PhonerSdk.getDeviceStatus()) {
      DeviceStatus.VALID -> {
        viewModel.setDeviceIdValid(true)
        refreshDataPlans(false)
        loadProducts()
        bindClickListeners()
      }
      DeviceStatus.INVALID -> {
        renderInvalidDevice()
        bindClickListeners()
      }
      DeviceStatus.UNCHECKED -> {
        ViewUtils.show(binding!!.fragmentLoadingBar)
        PhonerClient.dataPlans()
          .verifyDevice(
            requireActivity(), BuildUtils.deviceInfo(), {
              if (binding == null) return@verifyDevice  // the tab's view is gone (the screen closed)
              ViewUtils.hide(binding!!.fragmentLoadingBar)
              // After verification this runs again and branches on whatever status the SDK then
              // reports.
              refreshDeviceStatus()
            }) { error: PhonerError ->
            if (binding == null) return@verifyDevice
            ViewUtils.hide(
              binding!!.fragmentLoadingBar
            )
            ErrorHandler.showError(requireContext(), error)
          }
      }
    }
  }

  private fun hasValidDeviceId(): Boolean {
    return viewModel.hasValidDeviceId()
  }

  private val isProvisioningFailed: Boolean
    get() = viewModel.isProvisioningFailed()

  private fun hasActivePlan(): Boolean {
    return viewModel.hasActivePlan()
  }

  private fun loadTroubleshootGuide() {
    val manufacturer = Build.MANUFACTURER
    val manufacturerType =
      if (manufacturer.startsWith("google", true)) {
        DataPlanTroubleshootGuideActivity.ManufacturerType.GOOGLE
      } else {
        DataPlanTroubleshootGuideActivity.ManufacturerType.SAMSUNG
      }
    // The guide (the server's, for the brand) is cached for later use. Fetch errors are ignored,
    // so nothing is saved when the fetch fails.
    PhonerClient.dataPlans().getTroubleshootGuide(null, manufacturerType.name.lowercase(), { json: String ->
      AccountManager.getInstance().troubleshootInstructions = json
    }) { error: PhonerError -> }
  }

  private fun renderInvalidDevice() {
    ViewUtils.hide(binding!!.mainLayout)
    ViewUtils.hide(binding!!.prepurchaseLayout)
    ViewUtils.show(binding!!.invalidDeviceIdLayout)
    ViewUtils.underline(binding!!.invalidDeviceIdReadMore)
    // Retry asks the host to reload the plans. The other two links open the read-more page and
    // support.
    binding!!.invalidDeviceIdRetryButton.setOnClickListener { v: View? -> listener.reloadPlans() }
    binding!!.invalidDeviceIdReadMore.setOnClickListener { view: View? -> listener.openReadMore() }
    binding!!.invalidDeviceIdSupportButton.setOnClickListener { view: View? -> listener.openSupport() }
  }

  private fun checkDataPlanStatus() {
    Timber.d("Data Plan Status: Checking.")
    // This returns before the last-check time is updated, so changes missed here still count at
    // the next check.
    if (dialog != null) {
      Timber.d("Data Plan Status: Cannot show at this time.")
      return
    }
    val sim = sim ?: return
    // The previous check time is read before now is stored. For example, with lastChecked 1000 and
    // now 5000, a plan updated at 3000 is reported, but the next check starts from 5000 and skips
    // it.
    val lastChecked = PhonerSdk.getLastStatusCheck()
    PhonerSdk.setLastStatusCheck(System.currentTimeMillis())
    val simLastUpdated = sim.lastUpdated
    // A SIM-level change wins. A failed or active SIM updated since the last check gets its own
    // dialog, and plan changes are ignored for this check. Other SIM statuses fall through to the
    // plan checks.
    if (StringUtils.parseNumber(simLastUpdated) >= lastChecked) {
      val simStatus = PlanStatus.fromValue(StringUtils.toInt(sim.status))
      when (simStatus) {
        PlanStatus.FAILED -> {
          dialog = DialogUtils.showSimFailedDialog(
            requireContext()
          ) {
            dialog = null
            listener.reloadPlans()
          }
          return
        }
        PlanStatus.ACTIVE -> {
          dialog = DialogUtils.showSimActiveDialog(requireContext(), {
            dialog = null
            listener.retryPurchase()
          }) { dialog = null }
          return
        }
        else -> {}
      }
    }
    // New plans are active-plan entries updated since the last check, now ACTIVE and provisioned
    // as one of the five listed types.
    val newProvisionPlans = sim.activePlans.plans
      .map { provisionedPlan -> SimPlan(provisionedPlan) }
      .filter { plan: SimPlan ->
        (plan.lastUpdated >= lastChecked && plan.status === PlanStatus.ACTIVE && listOf(
          PlanType.NEW_SIM_PLAN,
          PlanType.NEW_PLAN,
          PlanType.NEW_PLAN_ONE_TIME,
          PlanType.NEW_SIM_PLAN_ONE_TIME,
          PlanType.MANUAL_TOPUP_ONE_TIME
        ).contains(plan.dataPlanProvisionedAsType))
      }
    val failedPlans = sim.inactivePlans.plans
      .map { purchasedPlan -> SimPlan(purchasedPlan) }
      .filter { plan -> plan.lastUpdated >= lastChecked && plan.status === PlanStatus.FAILED }
    val exceededThresholdPlans = sim.activePlans.plans
      .map { provisionedPlan -> SimPlan(provisionedPlan) }
      .filter { plan ->
        plan.lastUpdated >= lastChecked && plan.status == PlanStatus.THRESHOLD_EXCEEDED
      }
    // Depleted and expired entries are skipped while any active or pending plan shares their
    // subscription instance ID or subscription ID. This way a subscription that still has a live
    // plan causes no alarm.
    val depletedPlans = sim.inactivePlans.plans
      .map { purchasedPlan -> SimPlan(purchasedPlan) }
      .filter { plan ->
        plan.lastUpdated >= lastChecked &&
          plan.status == PlanStatus.DEPLETED &&
          sim.activePlans.plans.none { provisionedPlan ->
            provisionedPlan.simSubscriptionInstanceId == plan.simSubscriptionInstanceId || provisionedPlan.subscriptionId == plan.subscriptionId
          } &&
          sim.pendingPlans.plans.none { unprovisionedPlan ->
            unprovisionedPlan.simSubscriptionInstanceId == plan.simSubscriptionInstanceId || unprovisionedPlan.subscriptionId == plan.subscriptionId
          }
      }
    val expiredPlans = sim.inactivePlans.plans
      .map { purchasedPlan -> SimPlan(purchasedPlan) }
      .filter { plan ->
        plan.lastUpdated >= lastChecked &&
          plan.status == PlanStatus.EXPIRED &&
          sim.activePlans.plans.none { provisionedPlan ->
            provisionedPlan.simSubscriptionInstanceId == plan.simSubscriptionInstanceId || provisionedPlan.subscriptionId == plan.subscriptionId
          } &&
          sim.pendingPlans.plans.none { unprovisionedPlan ->
            unprovisionedPlan.simSubscriptionInstanceId == plan.simSubscriptionInstanceId || unprovisionedPlan.subscriptionId == plan.subscriptionId
          }
      }
    val totalChanges =
      newProvisionPlans.size + failedPlans.size + exceededThresholdPlans.size + depletedPlans.size + expiredPlans.size
    // The last-check time has already moved forward, so changes found before this point but not
    // shown are not offered again.
    if (totalChanges == 0) {
      Timber.d("Data Plan Status: No changes")
      return
    }
    if (totalChanges > 1) {
      Timber.d("Data Plan Status: Multiple changes ---")
      // The refresh action does nothing unless some plan failed. Then it reloads the plans and a
      // dismiss action is added. This dialog resets the dialog field through its dismiss listener,
      // not through its callbacks.
      var refreshAction: Runnable? = Runnable { }
      var dismissAction: Runnable? = null
      if (failedPlans.isNotEmpty()) {
        refreshAction = Runnable { listener.reloadPlans() }
        dismissAction = Runnable { }
      }
      dialog = DialogUtils.showMultipleChangesDialog(
        requireContext(),
        newProvisionPlans,
        failedPlans,
        exceededThresholdPlans,
        depletedPlans,
        expiredPlans,
        refreshAction,
        dismissAction
      )
      dialog?.setOnDismissListener { dialog = null }
      return
    }
    // Exactly one change is left here, so the first non-empty list supplies it, in the same order
    // as the branches below.
    val plan = newProvisionPlans.firstOrNull()
      ?: failedPlans.firstOrNull()
      ?: exceededThresholdPlans.firstOrNull()
      ?: depletedPlans.firstOrNull()
      ?: expiredPlans.firstOrNull()
    if (plan == null) {
      Timber.d("Data Plan Status: Unknown or unimportant change.")
      return
    }
    val product = AccountManager.getInstance().getProduct(plan.subscriptionId)
    // Without a matching product no dialog is shown, and that change won't be reported again.
    if (product == null) {
      Timber.d("Data Plan Status: Cannot find product with subscription ID")
      return
    }
    val planName = product.title()
    val price = product.productInfo().price
    val planPrice = TextHelper.formatPrice(StringUtils.parseNumber(price))
    val dataUsage =
      product.formatText(
        requireContext(), false
      )
    if (newProvisionPlans.isNotEmpty()) {
      Timber.d("Data Plan Status: Plan added")
      dialog =
        DialogUtils.showPlanAddedDialog(requireContext(), planName, planPrice, dataUsage) { dialog = null }
    } else if (failedPlans.isNotEmpty()) {
      Timber.d("Data Plan Status: Plan failed")
      dialog = DialogUtils.showPlanFailedDialog(
        requireContext(), planName, planPrice,
        dataUsage, {
          dialog = null
          listener.reloadPlans()
        }, { dialog = null }
      )
    } else if (exceededThresholdPlans.isNotEmpty()) {
      Timber.d("Data Plan Status: Exceeded threshold")
      // The percentage is computed from the plan's current and initial balances.
      val usagePercent =
        TextHelper.usagePercent(plan.currentBalance, plan.initialBalance)
      dialog = DialogUtils.showThresholdExceededDialog(
        requireContext(),
        planName,
        planPrice,
        dataUsage,
        usagePercent.toString(),
        { dialog = null }
      ) { dialog = null }
    } else if (depletedPlans.isNotEmpty()) {
      Timber.d("Data Plan Status: Out of data")
      // The out-of-data and expired dialogs both let the user act on that plan again through
      // activatePlan. Dismissing only resets the dialog field.
      dialog = DialogUtils.showOutOfDataDialog(
        requireContext(), planName, planPrice,
        dataUsage, {
          dialog = null
          listener.activatePlan(plan)
        }, { dialog = null }
      )
    } else if (expiredPlans.isNotEmpty()) {
      Timber.d("Data Plan Status: Expired plan")
      dialog = DialogUtils.showPlanExpiredDialog(
        requireContext(), planName, planPrice,
        dataUsage, {
          dialog = null
          listener.activatePlan(plan)
        }, { dialog = null }
      )
    }
  }

  /**
   * These buttons appear on both the valid-device and invalid-device screens, so both branches of
   * refreshDeviceStatus bind them.
   */
  private fun bindClickListeners() {
    binding!!.guideButton.setOnClickListener { v: View? -> listener.openGuide() }
    binding!!.faqButton.setOnClickListener { v: View? -> listener.openFaq() }
    binding!!.planSettingsButton.setOnClickListener { v: View? -> listener.openPlanSettings() }
    binding!!.reloadButton.setOnClickListener { v: View? -> listener.reloadPlans() }
    binding!!.reinstallEsimButton.setOnClickListener { v: View? -> listener.retryPurchase() }
  }

  override fun onDataChanged(changedData: String?, arg: Any?) {
    if (changedData == null) {
      return
    }
    if (changedData == "userInfo") {
      // "userInfo" is unsubscribed on its first notice. Recommended plans are redrawn from the
      // cached products only if a render was waiting for the country.
      PhonerEngine.getInstance().getEvents().unsubscribe("userInfo", this)
      if (viewModel.isWaitingForUserInfo()) {
        viewModel.setWaitingForUserInfo(false)
        val accountManager = AccountManager.getInstance()
        val products = accountManager.getProducts()
        if (products != null) {
          renderRecommendedPlans(
            products.products.map { product -> PhonerProduct(product) }
          )
        }
      }
    }
    if (changedData == "userSims") {
      // A reply to requestBalanceFetch clears both flags here. The SIMs are then reloaded with a
      // status check, unless another balance fetch is still running. In that case, for example
      // during a pull-to-refresh, no check is run.
      if (fetchBalancePending) {
        fetchBalancePending = false
        viewModel.setFetchingBalance(false)
      }
      refreshDataPlans(!viewModel.isFetchingBalance())
    }
  }
}
