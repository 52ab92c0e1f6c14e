/*
 * Holds the six string fields of a form submission so they can travel as JSON through Moshi and
 * between Android components as a Parcelable. writeToParcel and FormDataCreator.createFromParcel
 * must handle the fields in the same order, because a Parcel is read back by position.
 */
package com.renrino.phoner.a2p10dlc

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ATenFormData(
    val firstName: String,
    val lastName: String,
    val email: String,
    val number: String,
    val addressId: String,
    val useCase: String
) : Parcelable {
    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ATenFormData> = FormDataCreator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(firstName)
        out.writeString(lastName)
        out.writeString(email)
        out.writeString(number)
        out.writeString(addressId)
        out.writeString(useCase)
    }

    class FormDataCreator : Parcelable.Creator<ATenFormData> {
        /**
         * Each readString result is asserted non-null with !!, so a parcel holding a null string
         * throws instead of building the object.
         */
        override fun createFromParcel(parcel: Parcel) =
            ATenFormData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )

        override fun newArray(size: Int): Array<ATenFormData?> {
            return arrayOfNulls(size)
        }
    }
}
