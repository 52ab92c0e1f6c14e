/*
 * Builds each page as a plain full-size ImageView in code, decodes the picture file for its
 * position on every bind, and forwards taps to the host activity's toggleBars.
 */
package com.renrino.phoner.adapters

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.listeners.BarsToggleListener
import com.renrino.phoner.listeners.ReadyCallback

/** Full-screen pictures, one a page; a tap shows or hides the bars; onReady hears when the first is shown. */
class ImagePagerAdapter<T>(
    private val paths: Array<String>, private val timestamp: Long, private val host: T,
    private val onReady: ReadyCallback<Unit>?
) : RecyclerView.Adapter<ImagePagerAdapter.Page>() where T : Activity, T : BarsToggleListener {
    class Page(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Page(ImageView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
    })

    override fun onBindViewHolder(holder: Page, position: Int) {
        // A file that cannot be decoded gives a null bitmap, which leaves the page blank.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(paths[position]))
        holder.image.setOnClickListener { host.toggleBars() }
        // onReady runs on every bind, not only the first page's, so it can be told more than once.
        onReady?.onReady(Unit)
    }

    override fun getItemCount() = paths.size
}
