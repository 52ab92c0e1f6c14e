package com.renrino.phoner.listeners

import com.renrino.phoner.responses.GetBundlesResponse

/** A bundle (ID verification) of a list was chosen. */
interface BundleClickListener {
    fun onBundleClicked(bundle: GetBundlesResponse.UserBundle)
}
