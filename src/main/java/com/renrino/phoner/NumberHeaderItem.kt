/*
 * A settings row built from a PhonerObject's number and name. bindHeader computes the expiry text,
 * and bind writes number, name and expiry into number_settings_header and wires the share, colour
 * and renew buttons. Name, expiry and listeners live in fields and are read only when bind runs.
 */
package com.renrino.phoner

import android.view.View
import android.widget.TextView
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.PhonerObject

/** The top of a number's settings: the number, its name, its expiry, and share, colour and renew buttons. */
class NumberHeaderItem(node: PhonerObject) : SettingsRow() {
    private val number = node.getString("number", "")
    private var name = node.getString("name", "")
    private var expiry = ""
    private var shareListener: ((View) -> Unit)? = null
    private var colorListener: ((View) -> Unit)? = null
    private var renewListener: ((View) -> Unit)? = null

    override val layoutId = R.layout.number_settings_header

    fun setShareListener(listener: (View) -> Unit) { shareListener = listener }
    fun setColorListener(listener: (View) -> Unit) { colorListener = listener }
    fun setRenewListener(listener: (View) -> Unit) { renewListener = listener }
    fun setName(name: String) { this.name = name }
    fun getDisplayNumber(): String = PhoneFormatter.formatNumber(number)
    fun getDisplayName(): String = name

    /** The expiry line: the date, or that the number is ended or renews with the subscription. */
    fun bindHeader(expiresAt: Long, terminated: Boolean, active: Boolean, free: Boolean) {
        expiry = when {
            // An ended or active number, or an expiry of 0, gets an empty line; e.g. expiresAt 0
            // with both flags false still yields an empty line. Only otherwise is the date
            // formatted into the expires_on string.
            terminated || active || expiresAt == 0L -> ""
            else -> PhoneFormatter.getResString(R.string.expires_on).format(TextHelper.formatDate(expiresAt))
        }
    }

    override fun bind(view: View) {
        // The number is formatted on each bind rather than stored formatted.
        view.findViewById<TextView>(R.id.header_number).text = getDisplayNumber()
        view.findViewById<TextView>(R.id.header_name).text = name
        view.findViewById<TextView>(R.id.header_expiry).text = expiry
        // The lambdas read the fields when tapped, so a listener set after bind still applies, and
        // a tap with none set does nothing.
        view.findViewById<View>(R.id.header_share).setOnClickListener { v -> shareListener?.invoke(v) }
        view.findViewById<View>(R.id.header_color).setOnClickListener { v -> colorListener?.invoke(v) }
        view.findViewById<View>(R.id.header_renew).setOnClickListener { v -> renewListener?.invoke(v) }
    }
}
