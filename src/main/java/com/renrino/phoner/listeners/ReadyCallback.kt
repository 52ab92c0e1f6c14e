package com.renrino.phoner.listeners

/** Something is ready, with its result. */
fun interface ReadyCallback<T> {
    fun onReady(result: T)
}
