/*
 * Lists the data plans for the one region passed in the intent and fills a header with that
 * region's icon, name and covered countries. Held subscription ids are read once in onCreate,
 * before setupList runs, so the adapter and onPlanSelected see the same list. Choosing a plan
 * opens a details screen: for a plan already held it uses the stored plan, and otherwise it starts
 * a new-plan flow that carries the region and the selected index. A RESULT_OK from that screen is
 * passed back up, and this screen then closes.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrino.phoner.R
import com.renrino.phoner.databinding.SimpleRecyclerBinding
import com.renrino.phoner.helpers.SimPlans
import com.renrino.phoner.listeners.PlanSelectionListener
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.countryIcon
import com.renrino.phoner.utils.countryName
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.show

class PurchasePlanPickPlanActivity : DataPlanBaseActivity(), PlanSelectionListener {

  override val layoutResId: Int = R.layout.simple_recycler

  private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    // a plan was bought: hand the result back and close this screen
    if (result.resultCode == RESULT_OK) {
      setResult(RESULT_OK, result.data)
      finish()
    }
  }

  private lateinit var binding: SimpleRecyclerBinding

  /**
   * Reads the extra that createIntent sets; a missing extra becomes "", and onCreate closes the
   * screen in that case.
   */
  private val region: String by lazy { intent.getStringExtra("dataPlanRegion") ?: "" }
  // anything but a two-letter country code
  private val isInvalidRegion: Boolean by lazy { region.length != 2 }

  override val isHomeEnabled: Boolean = false

  /**
   * Stays -1 unless the multi-country header sets it, and it is passed unchanged to
   * createNewPlanIntent.
   */
  private var selectedIndex = -1

  private var heldSubscriptionIds: List<String> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = SimpleRecyclerBinding.bind(innerView)
    if (region.isEmpty()) {
      finish()
      return
    }
    heldSubscriptionIds = SimPlans.subscriptionIds(contentResolver)
    if (areDataPlansLoaded()) {
      setupList()
    }
  }

  override fun setupList() {
    if (dataPlans().isEmpty()) {
      finish()
      return
    }
    val adapter = PlanAdapter(dataPlans(), region, heldSubscriptionIds, this)
    val manager = LinearLayoutManager(this)
    binding.recyclerView.layoutManager = manager
    binding.recyclerView.adapter = adapter
    binding.detailsBox.show()
    // Posting delays the header until after setupList has attached the adapter, and it is filled
    // only when the adapter reports a selected product.
    binding.recyclerView.post {
      adapter.selectedProduct()?.let { product ->
        if (isInvalidRegion) {
          binding.icon.setImageResource(R.drawable.ic_world_26px)
          binding.regionText.text = region
          val listOfCountries = product.productInfo().dataPlanCountries.countries.map { it.code }
          if (listOfCountries.isNotEmpty()) {
            val country = listOfCountries[0].countryName()
            when {
              // A single covered country is shown by its name alone, with no coloured suffix.
              listOfCountries.size == 1 -> binding.countriesText.text = country
              else -> {
                selectedIndex = adapter.selectedPosition()
                // Uses the country at the selected position, or the last country when the index is
                // out of range; for example, with 4 countries and position 1 this gives the second
                // country's name followed by the "plus 3 countries" text.
                val description = (listOfCountries.getOrNull(selectedIndex) ?: listOfCountries.last()).countryName()
                val fullText = "$description ${getString(R.string.plus_n_countries, (listOfCountries.size - 1).toString())}"
                val spannableString = SpannableString(fullText)
                val color = ColorUtils.getAccentColor(this)
                // Finds where the same formatted suffix starts, so only that suffix, up to the end
                // of the text, is drawn in the accent colour.
                val start = fullText.indexOf(getString(R.string.plus_n_countries, (listOfCountries.size - 1).toString()), 0, false)
                val end = fullText.length
                spannableString.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.countriesText.text = spannableString
                binding.countriesText.setOnClickListener {
                  openSupportedCountries(listOfCountries.toTypedArray())
                }
              }
            }
          }
        } else {
          // A two-letter region is a country code, so its flag and name are shown, and the country
          // name is reused in the destinations text.
          binding.icon.setImageResource(region.countryIcon())
          binding.regionText.text = region.countryName()
          binding.countriesText.text = getString(R.string.all_country_destinations, binding.regionText.text)
        }
      }
    }
  }

  override fun onSupportedCountries(supportedCountries: List<String>) {
    openSupportedCountries(supportedCountries.toTypedArray())
  }

  private fun openSupportedCountries(countries: Array<String>) {
    startActivity(DataPlanSupportedCountryActivity.createIntent(this, countries))
  }

  override fun onPlanSelected(dataPlan: PhonerProduct) {
    // A plan counts as held when its product id is one of the subscription ids read in onCreate.
    val isHeld = heldSubscriptionIds.contains(dataPlan.productInfo().id)
    val plan = when {
      isHeld -> SimPlans.find(contentResolver, dataPlan.productInfo().id)
      else -> null
    }
    val intent = when {
      // A plan that is not held, or a held plan that SimPlans.find does not return, opens the
      // new-plan details.
      plan == null -> DataPlanDetailsActivity.createNewPlanIntent(this, dataPlan, region, selectedIndex)
      else -> DataPlanDetailsActivity.createExistingPlanIntent(this, plan)
    }
    resultLauncher.launch(intent)
    onActivityLaunched()
  }

  companion object {
    @JvmStatic
    fun createIntent(packageContext: Context, products: List<PhonerProduct>, dataPlanRegion: String, disableExitAnim: Boolean = false) =
      Intent(packageContext, PurchasePlanPickPlanActivity::class.java).apply {
        putParcelableArrayListExtra("dataPlans", ArrayList(products))
        // The key must match the one read by region above.
        putExtra("dataPlanRegion", dataPlanRegion)
        putExtra("disableExitAnim", disableExitAnim)
      }
  }
}
