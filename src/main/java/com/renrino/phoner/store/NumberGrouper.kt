package com.renrino.phoner.store

import com.renrino.phoner.models.NumberItem
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SettingsRow
import com.renrino.phonerengine.PhonerObject

/** Number packs without minutes or texts: one block of rows, without expiry headers. */
object NumberGrouper {
    @JvmStatic
    fun group(packs: ArrayList<PhonerObject>): ArrayList<SettingsRow> {
        val rows = ArrayList<SettingsRow>(packs.map { NumberItem(it) })
        PackTracker.applyGrouping(rows)
        return rows
    }
}
