package com.renrino.phoner.helpers

import android.telephony.euicc.EuiccManager
import com.renrino.phonerengine.AppContextHolder

/** What this device can do with the account's eSIM. */
object DeviceHelper2 {
    /** Whether this device can hold an eSIM: it has an enabled eUICC. */
    @JvmStatic
    fun isEsimSupported(): Boolean =
        AppContextHolder.instance.getContext().getSystemService(EuiccManager::class.java)?.isEnabled == true

    /** Whether the profile of the account's eSIM (as last read from the server) is installed on this device. */
    @JvmStatic
    fun isEsimInstalled(): Boolean {
        val activationCode = SimPlans.sims?.sims?.firstOrNull()?.activationCode ?: return false
        return EsimProfiles.isInstalled(activationCode)
    }
}
