/*
 * Moshi-parsed troubleshooting guide: a description plus steps, each with title, description and
 * solution; stepNumber takes 0 when absent and stays mutable after parsing.
 */
package com.renrino.phoner.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TroubleshootInstructions(
        val description: String,
        val steps: List<Step>
) {
    @JsonClass(generateAdapter = true)
    data class Step(
            var stepNumber: Int = 0,
            val title: String,
            val description: String,
            val solution: String
    )
}
