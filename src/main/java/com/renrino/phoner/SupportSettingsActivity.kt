/*
 * Builds the support settings screen as a list of rows: a help section whose button opens an email
 * chooser, and an about section whose buttons open the privacy and terms pages in the in-app web
 * viewer. Each section is built as its own list and grouped on its own by
 * PackTracker.applyGrouping. The two lists are then joined in order and handed to a
 * SettingsAdapter on the base class's recycler view.
 */
package com.renrino.phoner

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrino.phoner.adapters.SettingsAdapter
import com.renrino.phoner.utils.EmailUtils
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SectionHeaderItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.SettingsRowButton

class SupportSettingsActivity : BaseSettingsActivity() {

	override fun onCreate(icicle: Bundle?) {
		super.onCreate(icicle)

		setTitle(R.string.support)

		Analytics.logEvent("GetHelpShown", null)

		val activity = this

		val customDetailRows = ArrayList<SettingsRow>()
		customDetailRows.add(SectionHeaderItem(R.string.help_and_support, SectionHeaderItem.HeaderType.SETTINGS_TITLE))

		// Wrapping the email intent in a chooser lets the user pick a mail app, under the
		// email-support title.
		customDetailRows.add(SettingsRowButton(getString(R.string.get_help), onClickListener = View.OnClickListener {
			activity.startActivity(
				Intent.createChooser(
					EmailUtils.createEmailIntent(activity),
					activity.getString(R.string.email_support)
				)
			)
		}))

		val aboutRows = ArrayList<SettingsRow>()
		aboutRows.add(SectionHeaderItem(R.string.about, SectionHeaderItem.HeaderType.SETTINGS_TITLE))

		aboutRows.add(SettingsRowButton(getString(R.string.privacy), onClickListener = View.OnClickListener {
			activity.startActivity(WebViewerActivity.createIntent(this, "https://www.company.example/privacy-mobile/"))
		}))

		aboutRows.add(SettingsRowButton(getString(R.string.terms), onClickListener = View.OnClickListener {
			activity.startActivity(WebViewerActivity.createIntent(this, "https://www.company.example/terms-mobile/"))
		}))

		val rows = ArrayList<SettingsRow>()
		// Grouping runs on each section list separately before they are merged, so each call sees
		// only that section's rows.
		PackTracker.applyGrouping(customDetailRows)
		PackTracker.applyGrouping(aboutRows)
		rows.addAll(customDetailRows)
		rows.addAll(aboutRows)

		binding.recyclerView.adapter = SettingsAdapter(rows)
	}
}
