package com.renrino.phoner.controls

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves a gap in pixels between the items of a list laid out in spanCount columns. */
class SpacingItemDecoration(context: Context, private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
    /** A list in one column (its orientation is not needed) with a gap before the first item too when includeEdge. */
    constructor(context: Context, orientation: Int, spacing: Int, includeEdge: Boolean) : this(context, 1, spacing) {
        this.includeEdge = includeEdge
    }

    private var includeEdge = false

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position >= spanCount || includeEdge) outRect.top = spacing
        if (position % spanCount > 0) outRect.left = spacing
    }
}
