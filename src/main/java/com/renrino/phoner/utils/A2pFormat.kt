package com.renrino.phoner.utils

import com.renrino.phoner.R
import com.renrino.phonerengine.ATenUseCase
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.responses.AddressesResponse

/** A saved address on one line: "1 Main St, Springfield, IL 62701, US". */
fun AddressesResponse.Address.addressText(): String =
    listOf(street, city, listOf(region, postalCode).filter { it.isNotEmpty() }.joinToString(" "), country)
        .filter { it.isNotEmpty() }.joinToString(", ")

/** An address of this type as a plain number: "p:+1..." -> "+1...". */
fun String.withoutType(type: AddressType): String = TextHelper.endpointOf(this, type)

/** The name of a use case code ("business"), as the use case screen shows it. */
fun String.useCaseLabel(): String = when (ATenUseCase.fromString(this)) {
    ATenUseCase.BUSINESS -> PhoneFormatter.getResString(R.string.use_case_business_title)
    ATenUseCase.EDUCATION -> PhoneFormatter.getResString(R.string.use_case_education_title)
    null -> this
}
