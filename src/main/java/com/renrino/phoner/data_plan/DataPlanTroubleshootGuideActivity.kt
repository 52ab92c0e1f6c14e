package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrino.phoner.BaseActivity2
import com.renrino.phoner.R
import com.renrino.phoner.WebViewerActivity
import com.renrino.phoner.databinding.TroubleshootGuideBinding
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.EmailUtils
import com.renrino.phoner.models.TroubleshootInstructions
import com.renrino.phonerengine.api.PhonerClient
import com.squareup.moshi.Moshi

/**
 * Shows manufacturer-specific troubleshooting steps from JSON, followed by fixed links that are
 * handled in onBuyClick.
 */
class DataPlanTroubleshootGuideActivity : BaseActivity2(), BuyClickListener {

    private lateinit var binding: TroubleshootGuideBinding
    private lateinit var manufacturer: ManufacturerType

    private fun loadInstructions(json: String) {
        val items = mutableListOf<TroubleshootAdapter.Item>()
        // Returns null for a JSON null literal. Malformed JSON makes Moshi throw instead.
        val instructions = Moshi.Builder().build()
            .adapter(TroubleshootInstructions::class.java).fromJson(json)
        // On null, only a message is shown and the steps list gets no adapter.
        if (instructions == null) {
            DialogUtils.showMessage(this, R.string.error_please_try_again, null)
            return
        }
        binding.descriptionText.text = instructions.description
        instructions.steps.forEachIndexed { index, step ->
            step.stepNumber = index + 1
            items.add(TroubleshootAdapter.StepItem(step))
        }

        // These fixed items always follow the steps. The link labels must match the strings
        // compared in onBuyClick.
        items.add(
            TroubleshootAdapter.MoreOptionsItem(
                getString(R.string.more_options)
            )
        )
        items.add(TroubleshootAdapter.LinkItem(getString(R.string.see_faqs)))
        items.add(TroubleshootAdapter.LinkItem(getString(R.string.contact_support)))
        binding.stepsList.adapter = TroubleshootAdapter(items, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TroubleshootGuideBinding.bind(innerView)
        binding.stepsList.layoutManager = LinearLayoutManager(this)
        // Any manufacturer other than one starting with "google", in any case, falls back to the
        // SAMSUNG guide.
        manufacturer =
            if (Build.MANUFACTURER.startsWith("google", ignoreCase = true)) {
                ManufacturerType.GOOGLE
            } else {
                ManufacturerType.SAMSUNG
            }
        // Cached instructions win. The server's guide is read only when the cache is empty, then
        // stored so later opens skip the read. The cache is not keyed by manufacturer.
        val cachedJson = AccountManager.getInstance().troubleshootInstructions
        if (cachedJson.isEmpty()) {
            PhonerClient.dataPlans().getTroubleshootGuide(this, manufacturer.name.lowercase(), { json ->
                AccountManager.getInstance().troubleshootInstructions = json
                loadInstructions(json)
            }, { DialogUtils.showMessage(this, R.string.error_please_try_again, null) })
            return
        }
        loadInstructions(cachedJson)
    }

    override fun onBuyClick(vararg strings: String) {
        // Only a single selected label is handled. Empty or multiple selections are ignored.
        if (strings.isEmpty()) return
        if (strings.size != 1) return
        val selected = strings[0]
        // Matching is by displayed text, so these resources must stay identical to the LinkItem
        // labels.
        if (selected == getString(R.string.see_faqs)) {
            startActivity(
                WebViewerActivity.createIntent(
                    this,
                    "https://support.example/hc/en-us/categories/esim"
                )
            )
        } else if (selected == getString(R.string.contact_support)) {
            startActivity(
                Intent.createChooser(
                    EmailUtils.createEmailIntent(this),
                    getString(R.string.email_support)
                )
            )
        }
    }

    fun isNavigationEnabled(): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.troubleshoot_guide
    }

    /**
     * The guide is fetched from the server by the constant's lower-case name; fileName and url
     * name the guide's file and are not read.
     */
    enum class ManufacturerType(val fileName: String, val url: String) {
        SAMSUNG(
            "troubleshoot-android.json",
            "https://files.example/troubleshoot-android.json"
        ),
        GOOGLE(
            "troubleshoot-pixel.json",
            "https://files.example/troubleshoot-pixel.json"
        )
    }

    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, DataPlanTroubleshootGuideActivity::class.java)
        }
    }
}
