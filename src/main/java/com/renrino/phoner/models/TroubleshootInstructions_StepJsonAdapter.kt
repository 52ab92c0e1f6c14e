/*
 * Converts Step objects to and from Moshi JSON objects with the keys stepNumber, title,
 * description and solution. fromJson reads keys in any order and skips unknown ones. It uses a
 * bitmask to record whether stepNumber appeared. Title, description and solution must each be
 * present and non-null, or reading throws. toJson writes all four keys in a fixed order and
 * rejects a null Step. The only state is a cached reflective constructor, used when stepNumber is
 * absent.
 */
package com.renrino.phoner.models

import com.renrino.phoner.models.TroubleshootInstructions.Step
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TroubleshootInstructions_StepJsonAdapter(moshi: Moshi) :
    JsonAdapter<Step>() {
  /**
   * Positions in this list are the indices selectName returns, so branches 0 to 3 in fromJson
   * depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("stepNumber",
      "title", "description", "solution")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "stepNumber")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

  @Volatile
  private var constructorRef: Constructor<Step>? = null

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("TroubleshootInstructions.Step").append(')') }

  override fun fromJson(reader: JsonReader): Step {
    var result0: Int = 0
    var result1: String? = null
    var result2: String? = null
    var result3: String? = null
    // Every bit starts set; a set bit tells Step's constructor to use its own default for that
    // parameter instead of the parsed value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          result0 = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stepNumber",
              "stepNumber", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          result1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
        }
        2 -> {
          result2 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
              "description", reader)
        }
        3 -> {
          result3 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("solution",
              "solution", reader)
        }
      }
    }
    reader.endObject()
    // When stepNumber was read, bit 0 was cleared, making -1 into 0xfffffffe, and the plain
    // constructor receives all four values. Otherwise mask0 stays -1 and the default-aware
    // constructor supplies stepNumber.
    return if (mask0 == 0xfffffffe.toInt()) {
      Step(
        stepNumber = result0,
        title = result1 ?: throw Util.missingProperty("title", "title", reader),
        description = result2 ?: throw Util.missingProperty("description", "description", reader),
        solution = result3 ?: throw Util.missingProperty("solution", "solution", reader)
      )
    } else {
      // The reflective lookup runs once and is then cached. Concurrent first calls may each look
      // it up and store an equal constructor.
      val localConstructor: Constructor<Step> = this.constructorRef ?:
          Step::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          result0,
          result1 ?: throw Util.missingProperty("title", "title", reader),
          result2 ?: throw Util.missingProperty("description", "description", reader),
          result3 ?: throw Util.missingProperty("solution", "solution", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: Step?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("stepNumber")
    intAdapter.toJson(writer, value.stepNumber)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("description")
    stringAdapter.toJson(writer, value.description)
    writer.name("solution")
    stringAdapter.toJson(writer, value.solution)
    writer.endObject()
  }
}
