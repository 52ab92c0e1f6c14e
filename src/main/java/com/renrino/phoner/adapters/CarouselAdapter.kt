/*
 * Binds page i to imageIds[i] and lines[i], inflating the shared carousel page layout for each
 * holder.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R

/** The pages of a carousel: an image with a line of text below it. */
class CarouselAdapter(private val imageIds: IntArray, private val lines: Array<String>) :
    RecyclerView.Adapter<CarouselAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.carousel_page, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.carousel_image).setImageResource(imageIds[position])
        /**
         * lines is indexed by the same position, so it must hold at least as many entries as
         * imageIds.
         */
        holder.itemView.findViewById<TextView>(R.id.carousel_text).text = lines[position]
    }

    /**
     * The page count comes from imageIds alone; extra entries in lines are never shown.
     */
    override fun getItemCount() = imageIds.size
}
