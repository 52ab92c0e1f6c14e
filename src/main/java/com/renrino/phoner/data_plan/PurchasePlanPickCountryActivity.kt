/*
 * Shows a searchable list of data-plan regions built from dataPlans(), and opens the plan-picking
 * screen for the region the user taps. The search box filters the adapter, and the "no matches"
 * placeholder is shown only when the filter returns zero rows. When the launched screen reports
 * RESULT_OK, its result data is handed back to this screen's caller and this screen closes.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrino.phoner.R
import com.renrino.phoner.controls.SpacingItemDecoration
import com.renrino.phoner.databinding.SimpleRecyclerBinding
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.utils.dimenToPx
import com.renrino.phonerengine.makeVisibleIf
import com.renrino.phonerengine.show
import com.renrino.phonerengine.text.EditableTextWatcher

class PurchasePlanPickCountryActivity : DataPlanBaseActivity(), BuyClickListener {

  override val layoutResId: Int = R.layout.simple_recycler

  /**
   * Registered as a property initializer so the launcher exists before the activity starts, which
   * the Activity Result API requires.
   */
  private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    // a plan was bought: hand the result back and close this screen
    if (result.resultCode == RESULT_OK) {
      setResult(RESULT_OK, result.data)
      finish()
    }
  }

  lateinit var binding: SimpleRecyclerBinding

  lateinit var adapter: CountryAdapter

  override val isToolbarEnabled: Boolean = false

  override val isHomeEnabled: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = SimpleRecyclerBinding.bind(innerView)
    binding.emptyPlaceholder.text = getString(R.string.no_matches_found)
    binding.searchBox.show()
    binding.searchBox.addTextChangedListener(EditableTextWatcher { editable ->
      if (!::adapter.isInitialized) return@EditableTextWatcher
      // Filtering is asynchronous, and the callback receives the number of matching rows, so the
      // placeholder is toggled only after the filter has finished.
      adapter.filter.filter(editable) { count -> binding.emptyPlaceholder.makeVisibleIf(count == 0) }
    })
    // When plans are not loaded yet, setupList is not called here; the adapter stays uninitialised
    // until it runs, and a search typed before then filters nothing.
    if (areDataPlansLoaded()) {
      setupList()
    }
  }

  override fun setupList() {
    // With no plans there is nothing to pick, so the screen closes instead of showing an empty
    // list.
    if (dataPlans().isEmpty()) {
      finish()
      return
    }
    adapter = CountryAdapter(dataPlans(), this)
    val manager = LinearLayoutManager(this)
    // The vertical gap between rows is the huge_padding dimension converted to pixels.
    val decoration = SpacingItemDecoration(binding.recyclerView.context, LinearLayoutManager.VERTICAL, R.dimen.huge_padding.dimenToPx())
    binding.recyclerView.addItemDecoration(decoration)
    binding.recyclerView.layoutManager = manager
    binding.recyclerView.adapter = adapter
  }

  override fun onBuyClick(vararg dataPlanRegion: String) {
    // Exactly one region string is accepted; a call with none or with several is ignored.
    if (dataPlanRegion.size != 1) return
    // Skips an empty region and also the literal text "null", which a null value turned into a
    // string would produce.
    if (!dataPlanRegion[0].isNullOrEmpty() && dataPlanRegion[0] != "null") {
      val intent = PurchasePlanPickPlanActivity.createIntent(this, dataPlans(), dataPlanRegion[0])
      resultLauncher.launch(intent)
      onActivityLaunched()
    }
  }

  companion object {
    @JvmStatic
    fun createIntent(packageContext: Context) = Intent(packageContext, PurchasePlanPickCountryActivity::class.java)
  }
}
