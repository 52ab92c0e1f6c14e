package com.renrino.phoner.utils

import android.os.Handler

/**
 * Runs an action on the handler after a delay in seconds, once or (with repeat) every delay, until
 * cancelled. run() runs the pending action now.
 */
class DelayedAction(private val handler: Handler, seconds: Double, private val repeat: Boolean, private val action: Runnable) {
    private val delayMillis = (seconds * 1000).toLong()
    private var pending = false

    private val tick = object : Runnable {
        override fun run() {
            pending = repeat
            action.run()
            if (repeat && pending) handler.postDelayed(this, delayMillis)
        }
    }

    fun start() {
        cancel()
        pending = true
        handler.postDelayed(tick, delayMillis)
    }

    fun cancel() {
        pending = false
        handler.removeCallbacks(tick)
    }

    /** Runs the action now if it is still waiting; a one-time action will not run again. */
    fun run() {
        if (!pending) return
        handler.removeCallbacks(tick)
        tick.run()
    }
}
