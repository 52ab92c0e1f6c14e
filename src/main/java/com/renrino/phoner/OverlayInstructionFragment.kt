/*
 * Walks the user through a list of on-screen tips, one at a time, each drawn as a card beside the
 * view it describes. Callers queue OverlayInstruction entries with addInstruction and call
 * startOverlayInstructions. The walk only begins once the host activity has reached ON_CREATE,
 * which is tracked through onAttach, onStateChanged and onReady. nextInstruction and
 * previousInstruction move currentIndex and call showCurrentInstruction, which sizes targetImage
 * over the anchor and places the card above or below it. Leaving either end of the list calls
 * dismissOverlay, which notifies finishListener.
 */
package com.renrino.phoner

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renrino.phoner.databinding.OverlayInstructionBinding
import com.renrino.phoner.util.AnchorUtils
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phonerengine.ViewUtils

open class OverlayInstructionFragment : BaseFragment(), LifecycleEventObserver {


    /**
     * Notified by dismissOverlay, whether the walk ran past the last tip, backed out before the
     * first, or had no targetImage to draw with.
     */
    interface OverlayFinishListener {
        fun onFinished()
    }

    /**
     * An entry with a null anchor is skipped by showCurrentInstruction, which moves straight on to
     * the next one.
     */
    data class OverlayInstruction(val title: String, val description: String, val anchor: View?)

    /**
     * isCreated turns true in onReady. startPending records a start call made before then, so
     * onReady can replay it. hasStarted makes every start call after the first one that got past
     * creation a no-op.
     */
    private var isCreated = false
    private var startPending = false
    private var hasStarted = false
    private var finishListener: OverlayFinishListener? = null
    /**
     * Both casts to RelativeLayout.LayoutParams need this view's parent to be a RelativeLayout,
     * and the card is added to that same parent.
     */
    private var targetImage: ImageView? = null
    /**
     * The card that is currently attached, kept so dismissOverlay can remove it.
     */
    private var overlayBinding: OverlayInstructionBinding? = null
    /**
     * Converts global screen coordinates into positions inside targetImage's parent. It is kept
     * across calls because startOverlayInstructions only overwrites it with a non-zero value.
     */
    private var topOffset = 0
    private var bottomOffset = 0
    /**
     * Starts before the first entry, so the first nextInstruction shows index 0.
     */
    private var currentIndex = -1
    private val instructions = mutableListOf<OverlayInstruction>()
    private val pendingRunnables = mutableListOf<Runnable>()

    /**
     * Expects currentIndex to lie within instructions; the bounds checks live in nextInstruction
     * and previousInstruction.
     */
    private fun showCurrentInstruction() {
        val targetImage = targetImage ?: run {
            dismissOverlay()
            return
        }

        val instruction =
            instructions[currentIndex]
        if (instruction.anchor == null) return nextInstruction()

        // Posted to the anchor's queue so it runs after pending layout, when the anchor's visible
        // rectangle is known.
        instruction.anchor?.post {
            val parent = targetImage.parent as ViewGroup
            val binding =
                OverlayInstructionBinding.inflate(layoutInflater, parent, false).also {
                    overlayBinding = it
                    parent.addView(it.root)
                }

            val rect = Rect()
            instruction.anchor.getGlobalVisibleRect(rect)
            // This is the anchor's vertical centre in parent coordinates: with topOffset 100 and
            // an anchor spanning y 900 to 1100, yPos = 900 - 100 + 100 = 900.
            val yPos = (rect.top - topOffset + rect.height() / 2)

            // Starts from the display metrics and is then overwritten with the full physical
            // screen size. That size comes from activity.display on API 30 and later, and from the
            // window manager's default display before that.
            val point =
                Point(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            (if (BuildUtils.isAtLeastR()) activity?.display else activity?.windowManager?.defaultDisplay)?.getRealSize(
                point
            )
            // Anchors in the lower half of the screen get the instruction above them, others below.
            val onBottomHalf = yPos > point.y / 2

            targetImage.let {
                val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
                layoutParams.apply {
                    width = rect.width()
                    height = rect.height()

                    // On a 1600-pixel screen, yPos 900 exceeds 800, so the highlight is pinned to
                    // the parent bottom with a bottom margin of 1600 - 1100 - bottomOffset, which
                    // is 500 when bottomOffset is 0.
                    if (onBottomHalf) {
                        // Each branch removes the opposite rule because the same params object
                        // carries over from the previous instruction; otherwise an earlier
                        // alignment would stay in force.
                        removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        setMargins(
                            rect.left,
                            0,
                            0,
                            point.y - rect.bottom - bottomOffset
                        )
                    } else {
                        removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        setMargins(rect.left, rect.top - topOffset, 0, 0)
                    }
                }
                it.layoutParams = layoutParams
                AnchorUtils.attach(instruction.anchor, targetImage)
                it.invalidate()
                it.requestLayout()
            }

            binding.root.let {
                val layoutParams = binding.root.layoutParams as RelativeLayout.LayoutParams

                layoutParams.apply {
                    // The card is positioned relative to targetImage by id, so targetImage needs
                    // an id and must share the card's parent.
                    addRule(
                        if (onBottomHalf) RelativeLayout.ABOVE else RelativeLayout.BELOW,
                        targetImage.id
                    )
                }

                it.layoutParams = layoutParams
            }

            val pointerView: View =
                if (onBottomHalf) binding.bottomArrow else binding.topArrow

            val pointerParams = pointerView.layoutParams as ViewGroup.MarginLayoutParams
            // Centres the arrow on the anchor: with rect.left 40, width 200 and a 24-pixel arrow,
            // marginStart = 40 + 100 - 12 = 128.
            pointerParams.marginStart = rect.left + rect.width() / 2 - (pointerParams.width / 2)
            pointerView.layoutParams = pointerParams

            ViewUtils.hide(if (onBottomHalf) binding.topArrow else binding.bottomArrow)
            // Each card is freshly inflated, so only the last one gets the done label and earlier
            // cards keep the layout's own text.
            if (currentIndex == instructions.size - 1) binding.nextButton.text =
                getString(R.string.done)
            ViewUtils.setVisible(binding.prevButton, currentIndex != 0)
            binding.titleView.text = instruction.title
            binding.descriptionView.text = instruction.description
            // Both buttons remove this card before moving, so these handlers leave at most one
            // card attached.
            binding.nextButton.setOnClickListener { onNextClicked(parent, binding, this, it) }
            binding.prevButton.setOnClickListener { onPrevClicked(parent, binding, this, it) }
            binding.root.setOnClickListener { onAnchorClicked(it) }
            // The parent's listener is replaced on every instruction, so a tap acts on the latest
            // card.
            parent.setOnClickListener { onOverlayClicked(binding, it) }
        }
    }

    private fun onAnchorClicked(view: View) {

    }

    private fun onNextClicked(
        parent: ViewGroup,
        binding: OverlayInstructionBinding,
        fragment: OverlayInstructionFragment,
        view: View
    ) {
        parent.removeView(binding.root); fragment.nextInstruction()
    }

    private fun onPrevClicked(
        parent: ViewGroup,
        binding: OverlayInstructionBinding,
        fragment: OverlayInstructionFragment,
        view: View
    ) {
        parent.removeView(binding.root); fragment.previousInstruction()
    }

    private fun onOverlayClicked(binding: OverlayInstructionBinding, view: View) {
        // Only while its card is attached: once the walk ends or is dismissed, a tap does nothing.
        if (binding.root.parent != null) binding.nextButton.performClick()
    }

    /**
     * Past the last entry it dismisses instead of showing, and currentIndex is left at
     * instructions.size.
     */
    open fun nextInstruction() {
        currentIndex++
        if (currentIndex >= instructions.size) {
            dismissOverlay(); return
        }
        showCurrentInstruction()
    }

    /**
     * Called from onStateChanged on ON_CREATE; it replays a start request that arrived before
     * creation.
     */
    open fun onReady() {
        isCreated = true
        if (startPending) {
            startOverlayInstructions()
        }
    }

    /**
     * Backing out before the first entry dismisses the overlay, just as finishing does.
     */
    open fun previousInstruction() {
        currentIndex--
        if (currentIndex < 0) {
            dismissOverlay(); return
        }
        showCurrentInstruction()
    }

    /**
     * Runs the queued runnables in the order they were added, then empties the queue so each one
     * runs only once.
     */
    fun runPendingRunnables() {
        pendingRunnables.forEach { it.run() }
        pendingRunnables.clear()
    }

    /**
     * Null arguments and zero offsets keep the stored values, so the argument-free replay from
     * onReady reuses what the earlier call stored.
     */
    open fun startOverlayInstructions(
        targetImage: ImageView? = null,
        finishListener: OverlayFinishListener? = null,
        topOffset: Int = this.topOffset,
        bottomOffset: Int = this.bottomOffset
    ) {
        if (hasStarted) {
            return
        }
        finishListener?.let {
            this.finishListener = it
        }
        targetImage?.let { this.targetImage = it }
        if (topOffset != 0) this.topOffset = topOffset
        if (bottomOffset != 0) this.bottomOffset = bottomOffset
        // Before creation only the arguments are stored, and hasStarted stays false so the replay
        // is not blocked.
        if (!isCreated) {
            startPending = true
            return
        }

        hasStarted = true
        nextInstruction()
    }

    /**
     * A LifecycleRegistry dispatches missed events to a newly added observer, so ON_CREATE still
     * arrives when the activity was already created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? ComponentActivity)?.lifecycle?.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Ignores events from any other lifecycle. The observer removes itself on the first
        // ON_CREATE, so onReady runs once per attach.
        if ((activity as? ComponentActivity)?.lifecycle != source.lifecycle) return
        if (event == Lifecycle.Event.ON_CREATE) {
            (activity as? ComponentActivity)?.lifecycle?.removeObserver(this)
            onReady()
        }
    }

    fun addInstruction(instruction: OverlayInstruction) {
        instructions.add(instruction)
    }

    fun addPendingRunnable(pendingRunnable: Runnable) {
        pendingRunnables.add(pendingRunnable)
    }

    /**
     * Leaves currentIndex unchanged.
     */
    fun clearInstructions() {
        instructions.clear()
    }

    /**
     * Removes the card only while it is still attached, so it is a no-op for the view after Next
     * or Prev already removed it. The listener is notified on every call.
     */
    open fun dismissOverlay() {
        overlayBinding?.also { binding ->
            binding.root.parent?.also { parent ->
                if (parent is ViewGroup) parent.removeView(binding.root)
            }
        }
        finishListener?.onFinished()
    }
}
