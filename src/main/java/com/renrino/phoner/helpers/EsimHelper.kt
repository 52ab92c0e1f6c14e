package com.renrino.phoner.helpers

import android.app.Activity
import android.telephony.euicc.EuiccManager
import com.android.volley.Response
import com.renrino.phonerengine.AppContextHolder
import com.renrino.phonerengine.PhonerSdk
import com.renrino.phonerengine.api.PhonerClient

/** What this device can do with the account's eSIM. */
object EsimHelper {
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

    @JvmStatic
    fun isEligible(): Boolean = isEsimSupported()

    /**
     * Fetches the account's eSIMs again and installs the account's eSIM on this device where it can
     * hold one: onOk when the server has them, otherwise onNeedsAction with the account's number,
     * for which the setup is to be tried again.
     */
    @JvmStatic
    fun checkAccount(activity: Activity, onOk: Runnable, onNeedsAction: Response.Listener<String>) {
        PhonerClient.dataPlans().getSims(activity, true, null, { sims ->
            val activationCode = sims.sims.firstOrNull()?.activationCode.orEmpty()
            if (isEsimSupported() && activationCode.isNotEmpty()) EsimProfiles.install(activationCode)
            onOk.run()
        },
            { onNeedsAction.onResponse(PhonerSdk.getSelectedNumber()) })
    }
}
