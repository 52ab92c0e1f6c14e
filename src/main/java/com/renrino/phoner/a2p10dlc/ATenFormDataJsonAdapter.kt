/*
 * Converts ATenFormData to and from JSON objects for Moshi. fromJson matches each name against the
 * options list by index and collects values into nullable locals. It builds the object only after
 * the whole JSON object has been consumed. toJson writes the six fields in a fixed order, and one
 * String adapter serves every field.
 */
package com.renrino.phoner.a2p10dlc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ATenFormDataJsonAdapter(moshi: Moshi) : JsonAdapter<ATenFormData>() {
    /**
     * selectName returns an index into this list, so the order must stay in step with branches 0
     * to 5 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "firstName",
        "lastName",
        "email",
        "number",
        "addressId",
        "useCase"
    )
    /**
     * Fetched once from Moshi with no qualifier annotations and reused for all six fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(),
            "firstName")

    override fun fromJson(reader: JsonReader): ATenFormData {
        var firstName: String? = null
        var lastName: String? = null
        var email: String? = null
        var number: String? = null
        var addressId: String? = null
        var useCase: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit JSON null throws at once instead of leaving the field unset; for
                // example, {"email": null} fails here rather than at the missing-property check
                // below.
                0 -> firstName = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstName",
                        "firstName", reader)
                1 -> lastName = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastName",
                        "lastName", reader)
                2 -> email = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
                        reader)
                3 -> number = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number",
                        "number", reader)
                4 -> addressId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("addressId",
                        "addressId", reader)
                5 -> useCase = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("useCase",
                        "useCase", reader)
                // Unknown property: skip both its name and its value
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the input leaves its local null, which throws a missing-property error
        // here. Duplicate keys keep the last value read, because each branch overwrites its local.
        return ATenFormData(
            firstName = firstName ?: throw Util.missingProperty("firstName", "firstName", reader),
            lastName = lastName ?: throw Util.missingProperty("lastName", "lastName", reader),
            email = email ?: throw Util.missingProperty("email", "email", reader),
            number = number ?: throw Util.missingProperty("number", "number", reader),
            addressId = addressId ?: throw Util.missingProperty("addressId", "addressId", reader),
            useCase = useCase ?: throw Util.missingProperty("useCase", "useCase", reader)
        )
    }

    /**
     * Writes all six keys on every call, in the same order as the options list.
     */
    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: ATenFormData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("firstName")
        stringAdapter.toJson(writer, value.firstName)
        writer.name("lastName")
        stringAdapter.toJson(writer, value.lastName)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("number")
        stringAdapter.toJson(writer, value.number)
        writer.name("addressId")
        stringAdapter.toJson(writer, value.addressId)
        writer.name("useCase")
        stringAdapter.toJson(writer, value.useCase)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 34 is exactly the length of the fixed text
        // "GeneratedJsonAdapter(ATenFormData)".
        return StringBuilder(34)
            .append("GeneratedJsonAdapter(").append("ATenFormData").append(')')
            .toString()
    }
}
