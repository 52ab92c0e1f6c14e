package com.renrino.phoner.models

/** Marks the rows of a group (headers aside) as its top, middle and bottom, so they are drawn as one block. */
object PackTracker {
    @JvmStatic
    fun applyGrouping(rows: List<SettingsRow>) {
        val members = rows.filter { it !is SectionHeaderItem }
        members.forEachIndexed { i, row ->
            row.position = when {
                members.size == 1 -> SettingsRow.Position.SINGLE
                i == 0 -> SettingsRow.Position.TOP
                i == members.size - 1 -> SettingsRow.Position.BOTTOM
                else -> SettingsRow.Position.MIDDLE
            }
        }
    }
}
