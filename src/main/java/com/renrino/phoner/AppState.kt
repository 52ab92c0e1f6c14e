package com.renrino.phoner

import com.renrino.phonerengine.PhonerSdk

/** Whether the app can show the account's data: there is a signed-in session. */
object AppState {
    val isReady: Boolean
        get() = PhonerSdk.isLoggedIn()
}
