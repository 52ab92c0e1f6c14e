package com.renrino.phonerengine

import android.content.Context

/** Holds the application context for the code that has no context of its own. */
class AppContextHolder private constructor() {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context ?: throw IllegalStateException("AppContextHolder not initialised")

    companion object {
        @JvmField
        val instance = AppContextHolder()
    }
}
