/*
 * Turns a PhonerObject reply into a list of prefix/state pairs that can be passed through an
 * Android Parcel. The outer constructor builds one AreaCode from each child entry it accepts.
 * writeToParcel writes a count and then each entry's two strings. The outer CREATOR reads that
 * count and calls AreaCode.CREATOR that many times, so writer and readers must keep the same
 * order.
 */
package com.renrino.phonerengine.responses

import android.os.Parcel
import android.os.Parcelable
import com.renrino.phonerengine.PhonerObject

data class AreaCodesResponse(var areaCode: MutableList<AreaCode> = ArrayList()) : Parcelable {

    constructor(response: PhonerObject) : this() {
        response.forEach {
            it?.let {
                // Null entries and entries whose name is not "AreaCode" are skipped.
                if (it.name == "AreaCode") {
                    areaCode.add(AreaCode(it))
                }
            }
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count goes first so that createFromParcel knows how many entries to read back.
        out.writeInt(areaCode.size)
        for (ac in areaCode) {
            ac.writeToParcel(out,flags)
        }
    }

    override fun describeContents(): Int = 0

    data class AreaCode(var prefix: String = "", var state: String = "") : Parcelable {

        constructor(response: PhonerObject) : this(
            response.getString("prefix", ""),
            response.getString("state", "")
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                // Prefix must come before state, because createFromParcel reads the two strings
                // back in that order.
                writeString(prefix)
                writeString(state)
            }
        }

        override fun describeContents(): Int = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AreaCode> = (object : Parcelable.Creator<AreaCode> {
                override fun newArray(size: Int): Array<AreaCode?> {
                    return arrayOfNulls(size)
                }
                override fun createFromParcel(parcel: Parcel) : AreaCode {
                    return AreaCode(
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }
            })
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AreaCodesResponse> = (object :
            Parcelable.Creator<AreaCodesResponse> {
            override fun newArray(size: Int): Array<AreaCodesResponse?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): AreaCodesResponse {
                // For example, a count of 3 leads to three AreaCode reads, six strings in all.
                val length = parcel.readInt()
                val list = ArrayList<AreaCodesResponse.AreaCode>(length)
                for (i in 0 until length) {
                    list.add(AreaCode.CREATOR.createFromParcel(parcel))
                }
                return AreaCodesResponse(list)
            }
        })
    }

}
