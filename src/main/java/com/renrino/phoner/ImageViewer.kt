/*
 * Shows one or more chat images from an intent in a swipeable pager, with a title giving the
 * current position and actions to save or share the image on screen. createIntent packs the file
 * paths, sender, timestamp and start index as extras, and onCreate reads them back, derives a file
 * name per image and finishes at once when no paths arrive. The options popup is built from the
 * Action labels, and onBuyClick maps one returned label back to an Action applied to currentIndex,
 * which the pager's page callback keeps current. Where transitions are supported, the
 * shared-element enter transition waits until the pager adapter reports a ready image.
 */
package com.renrino.phoner

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.ChangeBounds
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import com.renrino.phoner.adapters.ImagePagerAdapter
import com.renrino.phoner.adapters.OptionsAdapter
import com.renrino.phoner.databinding.ActivityImageViewerBinding
import com.renrino.phoner.listeners.BarsToggleListener
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.listeners.ReadyCallback
import com.renrino.phoner.utils.FileUtils
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.ShareUtils
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.ViewUtils

class ImageViewer : BaseActivity(), BarsToggleListener,
	BuyClickListener {
	/**
	 * Popup entries, where the label is both the displayed text and the key that onBuyClick gets
	 * back.
	 */
	private enum class Action(
		val label: String,
		val iconRes: Int,
	) {
		DOWNLOAD(
			"Download",
			R.drawable.ic_download_24px
		),
		SHARE(
			"Share",
			R.drawable.ic_forward_24px
		);

		companion object {
			private val lookup: Map<String, Action> = entries.associateBy { it.label }
			/**
			 * Returns null for a label matching no entry, so callers ignore unknown text.
			 */
			fun find(strValue: String): Action? {
				return lookup[strValue]
			}
		}
	}

	private lateinit var binding: ActivityImageViewerBinding
	private var currentIndex = 0
	private var optionsDialog: Dialog? = null
	/**
	 * Keeps startPostponedEnterTransition from being triggered again when later images also report
	 * ready.
	 */
	private var transitionDone = false
	private var imagePaths = arrayOf<String>()
	private var imageNames = arrayOf<String>()
	/**
	 * Lazy, so the extra is read on first use; 0 means no timestamp was passed, and bindSenderInfo
	 * then leaves the timestamp view alone.
	 */
	private val timestamp by lazy { intent.getLongExtra(IMAGE_TIMESTAMP_KEY, 0L) }
	private var barsVisible = true
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (BuildUtils.supportsTransitions()) {
			// Window features must be requested before setContentView adds content, which is why
			// this precedes inflation.
			window.requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS)
			val transition =
				ChangeBounds()
			transition.duration = 150
			transition.interpolator = OvershootInterpolator(1f)
			window.sharedElementExitTransition = transition
			window.sharedElementEnterTransition = transition
			// Resumed once the first carousel image is ready
			postponeEnterTransition()
		}
		binding = ActivityImageViewerBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// A missing extra yields an empty array, and null entries are dropped before names are
		// derived.
		imagePaths = (intent.getStringArrayExtra(IMAGE_FILE_KEY) ?: arrayOf()).filterNotNull().toTypedArray()
		val date = TextHelper
			.formatFileTime(intent.getLongExtra(IMAGE_TIMESTAMP_KEY, 0L))
		// Example: one image gives "ChatImage_<date>", while three give the suffixes _1, _2 and
		// _3, matching paths by index.
		imageNames = if (imagePaths.size == 1) arrayOf("ChatImage_$date")
		else Array(imagePaths.size) { "ChatImage_${date}_${it + 1}" }
		// With no paths the activity closes before the toolbar or carousel is set up.
		if (imagePaths.isEmpty() || imageNames.isEmpty() || imagePaths.size != imageNames.size) {
			finish()
			return
		}
		setupToolbar()
		bindSenderInfo()
		val onReady: ReadyCallback<Unit>? = if (BuildUtils.supportsTransitions()) {
			object : ReadyCallback<Unit> {
				override fun onReady(result: Unit) {
					if (transitionDone) return
					// Posting defers the start to a later pass of the UI thread, after the
					// carousel has taken the current work.
					binding.imageCarousel.post {
						startPostponedEnterTransition()
						transitionDone = true
					}
				}
			}
		} else null
		setupCarousel(onReady)
	}

	/**
	 * The arguments are ignored; both bars flip together, and barsVisible starts true because the
	 * bars are shown on open.
	 */
	override fun toggleBars(vararg integers: Int) {
		if (barsVisible) {
			ViewUtils.hide(binding.appbar)
			ViewUtils.hide(binding.bottomBar)
		} else {
			ViewUtils.show(binding.appbar)
			ViewUtils.show(binding.bottomBar)
		}
		barsVisible = !barsVisible
	}

	private fun setupToolbar() {
		updateTitle()
		binding.backButton.setOnClickListener { onBackPressed() }
		val actionNames = Action.entries.map { it.label }.toTypedArray()
		val actionIcons = Action.entries.map { it.iconRes }.toIntArray()
		val itemAdapter = OptionsAdapter(actionNames, actionIcons, this)
		binding.optionsButton.setOnClickListener {
			// Any open popup is closed first, so only the newest dialog is held in optionsDialog.
			if (optionsDialog?.isShowing == true) optionsDialog?.dismiss()
			optionsDialog = DialogUtils.showOptionsPopup(
				this,
				layoutInflater,
				itemAdapter
			)
		}
	}

	override fun onBuyClick(vararg strings: String) {
		if (optionsDialog?.isShowing == true) optionsDialog?.dismiss()
		// Exactly one label is expected; any other count does nothing beyond closing the popup.
		if (strings.size != 1) return
		val option = Action.find(strings[0]) ?: return
		when (option) {
			Action.DOWNLOAD -> saveImage(currentIndex)
			Action.SHARE -> shareImage(currentIndex)
			else -> {}
		}
	}

	/**
	 * Shown 1-based: index 0 of three images passes "1" and "3" to the format string.
	 */
	private fun updateTitle() {
		binding.title.text = getString(
			R.string.n_of_m,
			(currentIndex + 1).toString(),
			imagePaths.size.toString()
		)
	}

	private fun bindSenderInfo() {
		if (timestamp != 0L) {
			binding.timestamp.text = getString(
				R.string.n_at_m, TextHelper.formatDate(timestamp),
				TextHelper.formatTime(timestamp)
			)
		}
		val sender = intent.getStringExtra(IMAGE_SENDER_KEY)
		if (sender.isNullOrEmpty()) return
		// A sender of the NUMBER type is shown as "you"; otherwise the contact name is used,
		// falling back to the formatted number.
		if (ViewUtils.hasType(sender, AddressType.NUMBER)) {
			binding.senderText.setText(R.string.you)
		} else {
			val contactName = PhoneFormatter.getContactName(sender)
			if (contactName == null) {
				binding.senderText.text = PhoneFormatter.formatNumber(sender)
			} else binding.senderText.text = contactName
		}
	}

	private fun setupCarousel(onReady: ReadyCallback<Unit>?) {
		val pagerAdapter = ImagePagerAdapter(imagePaths, timestamp, this, onReady)
		binding.imageCarousel.adapter = pagerAdapter
		binding.imageCarousel.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
			override fun onPageSelected(position: Int) {
				super.onPageSelected(position)
				// save and share read currentIndex, so it must follow the page actually shown.
				currentIndex = position
				updateTitle()
			}
		})
		val startIndex = intent.getIntExtra(IMAGE_INDEX_KEY, 0)
		// ViewPager2 clamps an out-of-range index to the adapter's bounds, and the jump is made
		// without smooth scrolling.
		binding.imageCarousel.setCurrentItem(startIndex, false)
	}

	private fun saveImage(position: Int) {
		requestPermission(
			null,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) {
			// The save happens where writing needs no runtime permission (it is never granted
			// there), or if write access is actually held when the block runs. Otherwise nothing
			// is saved and no message is shown.
			if (BuildUtils.isScopedStorage() || checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
			) {
				val filePath = FileUtils.saveImage(
					this,
					imageNames[position],
					imagePaths[position]
				)
				// FileUtils.saveImage returns error text on failure. Empty or absent text means
				// the save succeeded.
				if (TextHelper.isNotEmpty(filePath))
					DialogUtils.showMessage(this, filePath, null)
				else Toast.makeText(this, R.string.picture_saved, Toast.LENGTH_SHORT).show()
			}
		}
	}

	private fun shareImage(position: Int) {
		val success = ShareUtils.shareImage(this, imagePaths[position])
		// A false result from ShareUtils is reported only as a generic error dialog.
		if (!success) DialogUtils.showErrorDialog(this, R.string.error_generic, null)
	}

	companion object {
		private const val IMAGE_FILE_KEY = "imageFile"
		private const val IMAGE_SENDER_KEY = "imageSender"
		private const val IMAGE_TIMESTAMP_KEY = "imageTimestamp"
		private const val IMAGE_INDEX_KEY = "imageIndex"
		/**
		 * The extra keys here must match the ones onCreate and bindSenderInfo read, or the viewer
		 * sees defaults and may close at once.
		 */
		fun createIntent(
			context: Context?, imageFiles: Array<String>,
			sender: String, timestamp: Long, startPosition: Int,
		): Intent {
			return Intent(context, ImageViewer::class.java).also {
				it.putExtra(IMAGE_FILE_KEY, imageFiles)
				it.putExtra(IMAGE_SENDER_KEY, sender)
				it.putExtra(IMAGE_TIMESTAMP_KEY, timestamp)
				it.putExtra(IMAGE_INDEX_KEY, startPosition)
			}
		}
	}
}
