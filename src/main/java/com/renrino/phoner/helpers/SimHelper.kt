package com.renrino.phoner.helpers

import android.content.ContentResolver
import com.renrino.phonerengine.responses.UserGetSimsResponse

/** This device's eSIM among the account's SIMs (the account has one). */
object SimHelper {
    @JvmStatic
    fun findSim(response: UserGetSimsResponse, resolver: ContentResolver): UserGetSimsResponse.Sim? = response.sims.firstOrNull()
}
