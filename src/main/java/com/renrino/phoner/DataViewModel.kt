package com.renrino.phoner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrino.phoner.helpers.SimPlans
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.responses.UserGetSimsResponse

/** The data-plan tab's state: the account's eSIM as last read from the server, and what is being fetched. */
class DataViewModel : ViewModel() {
    private val userSims = MutableLiveData<UserGetSimsResponse>()
    private val fetching = MutableLiveData(false)
    private var waitingForUserInfo = false
    private var fetchingBalance = false
    private var statusCheckPending = false
    private var simActive = false
    private var simFailed = false
    private var deviceIdValid = false

    fun getSim(): UserGetSimsResponse.Sim? = userSims.value?.sims?.firstOrNull()

    /** The recommended plans wait while the SIMs load, and give way to the account's eSIM once it has one. */
    fun isLoadingProducts(): Boolean = fetching.value == true || getSim() != null

    fun getUserSims(): LiveData<UserGetSimsResponse> = userSims

    fun getFetchingState(): LiveData<Boolean> = fetching

    /** Reads the account's SIMs from the server; a failure leaves the last ones shown. */
    fun loadSims() {
        fetching.value = true
        PhonerClient.dataPlans().getSims(null, true, null, { sims ->
            SimPlans.sims = sims
            fetching.value = false
            userSims.value = sims
        }, { fetching.value = false })
    }

    fun isWaitingForUserInfo() = waitingForUserInfo

    fun setWaitingForUserInfo(waiting: Boolean) {
        waitingForUserInfo = waiting
    }

    fun isFetchingBalance() = fetchingBalance

    fun setFetchingBalance(fetching: Boolean) {
        fetchingBalance = fetching
    }

    fun isStatusCheckPending() = statusCheckPending

    fun setStatusCheckPending(pending: Boolean) {
        statusCheckPending = pending
    }

    fun setSimActive(active: Boolean) {
        simActive = active
    }

    fun setSimFailed(failed: Boolean) {
        simFailed = failed
    }

    fun setDeviceIdValid(valid: Boolean) {
        deviceIdValid = valid
    }

    fun hasValidDeviceId() = deviceIdValid

    /** The eSIM's provisioning failed. */
    fun isProvisioningFailed() = simFailed

    /** The eSIM is set up (ICCID, activation code) and active, so its plans can be used. */
    fun hasActivePlan() = simActive
}
