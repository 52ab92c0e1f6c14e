/*
 * Moshi adapter that reads and writes TroubleshootInstructions as a JSON object with the keys
 * description and steps. The string and list values are delegated to adapters obtained once from
 * the Moshi instance passed in. fromJson accepts the keys in any order and ignores unknown ones,
 * but fails when either key is null or missing; toJson always writes both keys in a fixed order.
 */
package com.renrino.phoner.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

class TroubleshootInstructionsJsonAdapter(moshi: Moshi) : JsonAdapter<TroubleshootInstructions>() {
    /**
     * selectName returns the index into this list, so 0 means description and 1 means steps,
     * matching the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("description", "steps")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "description")

    /**
     * Step objects are parsed by whichever adapter this Moshi instance provides for Step.
     */
    private val listOfStepAdapter: JsonAdapter<List<TroubleshootInstructions.Step>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            TroubleshootInstructions.Step::class.java), emptySet(), "steps")

    override fun fromJson(reader: JsonReader): TroubleshootInstructions {
        reader.beginObject()
        var description: String? = null
        var steps: List<TroubleshootInstructions.Step>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // -1 marks a name outside options; the name and its value are both skipped, so
                    // extra JSON fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws unexpectedNull, while a repeated key simply
                // overwrites the earlier value.
                0 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                        "description", reader)
                1 -> steps = listOfStepAdapter.fromJson(reader) ?: throw Util.unexpectedNull("steps", "steps",
                        reader)
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, so {"description":"x"} fails here with
        // missingProperty for steps.
        return TroubleshootInstructions(
                description = description ?: throw Util.missingProperty("description", "description", reader),
                steps = steps ?: throw Util.missingProperty("steps", "steps", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: TroubleshootInstructions?) {
        // Null values are rejected; callers that need nulls wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("steps")
        listOfStepAdapter.toJson(writer, value.steps)
        writer.endObject()
    }

    /**
     * The 46 is only the builder's initial capacity; the result is
     * GeneratedJsonAdapter(TroubleshootInstructions).
     */
    override fun toString(): String = StringBuilder(46).append("GeneratedJsonAdapter(").append("TroubleshootInstructions").append(')').toString()
}
