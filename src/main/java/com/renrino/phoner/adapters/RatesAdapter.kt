/*
 * Keeps a map from country code to RateInfo, plus a copy of the same rates sorted by country name
 * that the RecyclerView reads by position. setRates refills the map from a reply and rebuilds the
 * sorted list. showMobileRates switches every row between the mobile and landline rate. A tap
 * passes the dialing code with a leading plus, together with the country code, to the listener.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.models.RateInfo
import com.renrino.phonerengine.PhonerObject

/** Countries with their mobile or landline rate; tapping one hands its dialing and country code to the listener. */
class RatesAdapter(private val rates: HashMap<String, RateInfo>, private val listener: BuyClickListener) :
    RecyclerView.Adapter<RatesAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var mobile = true
    /**
     * Rows are indexed by this list, not by the map, so it has to be rebuilt whenever rates
     * changes.
     */
    private var sorted = sortedRates()

    private fun sortedRates() = rates.values.sortedBy { it.countryName }

    /** Takes the rates of a server reply (one child a country) into the map, then runs onDone. */
    fun setRates(response: PhonerObject, animate: Boolean, onDone: Runnable) {
        rates.clear()
        for (rate in response) {
            val code = rate.getString("countryCode", "")
            // The map is keyed by country code, so two children with the same code leave only the
            // later one. A missing countryName falls back to the code, and the code then decides
            // the country's place in the sort.
            rates[code] = RateInfo(code, rate.getString("countryName", code), rate.getString("dialingCode", ""),
                rate.getString("mobile", ""), rate.getString("landline", ""))
        }
        sorted = sortedRates()
        notifyDataSetChanged()
        onDone.run()
    }

    fun showMobileRates(mobileRates: Boolean) {
        mobile = mobileRates
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.settings_row_button, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val rate = sorted[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.row_title).text = rate.countryName
        view.findViewById<TextView>(R.id.row_subtitle).text = "+" + rate.dialingCode
        view.findViewById<TextView>(R.id.row_accessory).text =
            view.context.getString(R.string.rate_per_minute, if (mobile) rate.mobileRate else rate.landlineRate)
        view.setOnClickListener { listener.onBuyClick("+" + rate.dialingCode, rate.countryCode) }
    }

    override fun getItemCount() = sorted.size
}
