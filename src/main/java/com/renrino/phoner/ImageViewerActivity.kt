/*
 * Shows chat images passed in by intent extras as a swipeable pager, with an "n of m" counter, the
 * sender and time, and a popup menu to download or share the image on screen. createIntent packs
 * the file paths, sender, timestamp and start index, and onCreate reads them back, builds a save
 * name for each image, and finishes at once if no files arrived. When transitions are supported,
 * onCreate postpones the enter transition, and it starts only after the pager adapter fires the
 * ready callback. The page change callback keeps currentIndex in step with the pager, and the menu
 * actions read it to pick the file.
 */
package com.renrino.phoner

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.ChangeBounds
import android.view.View
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.viewpager2.widget.ViewPager2
import com.renrino.phoner.adapters.ImagePagerAdapter
import com.renrino.phoner.adapters.OptionsAdapter
import com.renrino.phoner.databinding.ImageViewerBinding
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

class ImageViewerActivity : BaseActivity2(), BarsToggleListener, BuyClickListener {
    private lateinit var binding: ImageViewerBinding
    private var imageFiles = arrayOf<String>()
    private var imageNames = arrayOf<String>()
    private var currentIndex: Int = 0
    private var dialog: Dialog? = null
    /**
     * Guards startPostponedEnterTransition so it runs once, even if the ready callback fires again
     * for later pages.
     */
    private var transitionStarted = false
    /**
     * Mirrors whether appbar and bottomBar are shown, and toggleBars flips it after each hide or
     * show.
     */
    private var barsVisible = true
    /**
     * Is 0 when the extra is missing, and showSenderInfo then leaves the time text untouched.
     */
    private val timestamp by lazy { intent.getLongExtra("imageTimestamp", 0) }

    // Starts the postponed shared element transition once the first image is ready
    private fun onPostponedTransitionReady(t: Unit) {
        if (transitionStarted) return
        // Posting to the pager defers the start until its pending layout pass, so the shared
        // element is measured before the transition begins.
        binding.viewPager.post { startTransitionAfterLayout() }
    }

    private fun startTransitionAfterLayout() {
        startPostponedEnterTransition()
        transitionStarted = true
    }

    private fun updateCounter() {
        // The counter is 1-based: currentIndex 0 with three files fills the string with "1" and
        // "3".
        binding.counterText.text = getString(
            R.string.n_of_m,
            (currentIndex + 1).toString(),
            imageFiles.size.toString()
        )
    }

    private fun setupViews() {
        updateCounter()
        binding.backButton.setOnClickListener { onBackClicked(it) }
        // Labels and icons come from the same values() order, so label i stays paired with icon i
        // in the adapter.
        val options = Action.values().map { it.label }.toTypedArray()
        val icons = Action.values().map { it.iconRes }.toIntArray()
        val optionsAdapter = OptionsAdapter(options, icons, this)
        binding.optionsButton.setOnClickListener { showOptionsDialog(optionsAdapter, it) }
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun showOptionsDialog(adapter: OptionsAdapter<*>, view: View) {
        // Any open popup is dismissed before the reference is replaced, so no earlier dialog is
        // left showing.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        dialog = DialogUtils.showOptionsPopup(this@ImageViewerActivity, layoutInflater, adapter)
    }

    private fun showSenderInfo() {
        timestamp.takeIf { it != 0L }?.let {
            binding.timeText.text = getString(
                R.string.n_at_m,
                TextHelper.formatDate(it), TextHelper.formatTime(it)
            )
        }

        // A non-empty sender that ViewUtils.hasType reports as AddressType.NUMBER is shown as the
        // "you" string. Any other sender shows its contact name, or the formatted number when
        // getContactName returns null.
        intent.getStringExtra("imageSender")?.takeIf { it.isNotEmpty() }?.let { sender ->
            if (ViewUtils.hasType(sender, AddressType.NUMBER)) {
                binding.senderText.setText(R.string.you)
            } else {
                val senderName = PhoneFormatter.getContactName(sender)
                binding.senderText.text = when {
                    senderName == null -> PhoneFormatter.formatNumber(sender)
                    else -> senderName
                }
            }
        }
    }

    private fun setupPager(callback: ReadyCallback<Unit>?) {
        val pagerAdapter = ImagePagerAdapter(imageFiles, timestamp, this, callback)
        binding.viewPager.adapter = pagerAdapter
        // onPageSelected keeps currentIndex and the counter in step with swipes and with the
        // initial setCurrentItem below.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentIndex = position
                updateCounter()
            }
        })
        val startingPosition = intent.getIntExtra(
            "imageIndex", 0
        )
        // Passing false jumps without a scroll animation, so the pager opens directly on the
        // requested image, which the shared element transition needs.
        binding.viewPager.setCurrentItem(startingPosition, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BuildUtils.supportsTransitions()) {
            /* Note that we must enable window content transitions BEFORE
            call to setContentView() */
            window.let {
                it.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
                // A 150 ms ChangeBounds with overshoot tension 1.0 is used for both enter and
                // exit, so the image opens and closes with the same motion.
                val duration = 150L
                val changeBounds = ChangeBounds()
                changeBounds.duration = duration
                changeBounds.interpolator = OvershootInterpolator(1.0f)
                it.sharedElementExitTransition = changeBounds
                it.sharedElementEnterTransition = changeBounds
                // The enter transition stays on hold until onPostponedTransitionReady starts it.
                postponeEnterTransition()
            }
        }
        binding = ImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty array, which the check below turns into finish().
        imageFiles =
            (intent.getStringArrayExtra("imageFile") ?: arrayOf()).asSequence().toMutableList()
                .toTypedArray()

        val timeStr = TextHelper.formatFileTime(
            intent
                .getLongExtra("imageTimestamp", 0)
        )
        // With timeStr "T", one file is named ChatImage_T and three files are named ChatImage_T_1
        // through ChatImage_T_3.
        imageNames =
            if (imageFiles.size == 1) {
                arrayOf("ChatImage_${timeStr}")
            } else {
                Array(imageFiles.size) { i -> "ChatImage_${timeStr}_${i + 1}" }
            }

        // Both arrays are built with the same size above, so in practice only an empty file list
        // ends the activity here.
        if (imageFiles.isEmpty() || imageNames.isEmpty() || imageFiles.size != imageNames.size) {
            finish()
            return
        }

        setupViews()
        showSenderInfo()
        // The callback is created only when a transition was postponed. Otherwise the adapter gets
        // null.
        val callback: ReadyCallback<Unit>? = if (BuildUtils.supportsTransitions()) {
            ReadyCallback { onPostponedTransitionReady(it) }
        } else null
        setupPager(callback)
    }

    private fun shareImageAt(index: Int) {
        // A false result from shareImage is reported with the generic error message.
        if (!ShareUtils.shareImage(
                this@ImageViewerActivity,
                imageFiles[index]
            )
        ) {
            DialogUtils.showMessage(this, R.string.error_generic, null)
        }
    }

    private fun downloadImage(index: Int) {
        // A non-empty savePath from saveImage is shown in a message dialog. An empty one shows the
        // "picture saved" toast.
        val saveAction: () -> Unit = {
            val savePath = FileUtils.saveImage(
                this@ImageViewerActivity,
                imageNames[index], imageFiles[index]
            )
            if (TextHelper.isNotEmpty(savePath)) {
                DialogUtils.showMessage(this@ImageViewerActivity, savePath, null)
            } else {
                Toast.makeText(
                    this@ImageViewerActivity,
                    R.string.picture_saved,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        // Under scoped storage the save runs directly. Otherwise the write permission is requested
        // first, and its grant is checked again before saving.
        if (BuildUtils.isScopedStorage()) {
            saveAction()
        } else {
            requestPermission(
                null,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) { checkWritePermissionAndRun(saveAction) }
        }
    }

    private fun checkWritePermissionAndRun(onPermissionGranted: () -> Unit) {
        // If the permission is still not granted, nothing is saved and no message is shown.
        if (checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionGranted()
        }
    }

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

    override fun onBuyClick(vararg options: String) {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        // Only a single selected label is handled. A label that findByLabel does not know falls
        // into the empty else branch.
        if (options.size != 1) return
        val option = options.single()
        when (Action.findByLabel(option)) {
            Action.DOWNLOAD -> downloadImage(currentIndex)
            Action.SHARE -> shareImageAt(currentIndex)
            else -> {}
        }
    }

    private enum class Action(val label: String, @get:DrawableRes val iconRes: Int) {
        DOWNLOAD("Download", R.drawable.ic_download_24px),
        SHARE("Share", R.drawable.ic_forward_24px), ;

        companion object {
            /**
             * The labels are distinct, so each one maps to exactly one Action.
             */
            private val BY_LABEL: Map<String, Action> = values()
                .associateBy { it.label }

            fun findByLabel(strValue: String): Action? = BY_LABEL[strValue]
        }
    }

    companion object {
        /**
         * These extra keys must match the ones read in onCreate, showSenderInfo and setupPager, or
         * the viewer receives defaults and may finish on an empty list.
         */
        fun createIntent(
            context: Context?,
            imageFiles: Array<String>,
            sender: String,
            timestamp: Long,
            position: Int
        ): Intent {
            return Intent(context, ImageViewerActivity::class.java).apply {
                putExtra("imageFile", imageFiles)
                putExtra("imageSender", sender)
                putExtra("imageTimestamp", timestamp)
                putExtra("imageIndex", position)
            }
        }
    }
}
