package com.renrino.phoner.listeners

import com.renrino.phonerengine.responses.AddressesResponse

/** A saved address was chosen, for the form field that asked for it (addressField may be null). */
interface AddressSelectListener {
    fun onAddressSelected(address: AddressesResponse.Address, addressField: String?)
}
