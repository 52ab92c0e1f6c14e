package com.renrino.phonerengine

import android.content.Context
import android.os.Parcelable
import com.renrino.phoner.R
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/** A product that the server sells (a subscription), as the JSON node it sent. */
@Parcelize
data class PhonerProduct(private val json: String) : Parcelable {

    constructor(node: PhonerObject) : this(node.getDetailsJson())

    /** The product's fields as the server names them. */
    class BackendProduct(node: PhonerObject) {
        val productId: String = node.getString("productId", "")
        val price: String? = node.getString("price", null)
        val slotSku: String? = node.getString("slotSku", null)
        val trialType: Int? = node.int("trialType")
        val periodUnit: Int? = node.int("periodUnit")
        val periodCount: Int? = node.int("periodCount")
        val minutes: Int? = node.int("minutes")
        val texts: Int? = node.int("texts")
        val credits: Int? = node.int("credits")
        val freePremiumLookups: Boolean? = if (node.has("freePremiumLookups")) node.getBoolean("freePremiumLookups", false) else null

        private fun PhonerObject.int(key: String): Int? = if (has(key)) getInt(key, 0) else null
    }

    @IgnoredOnParcel
    private val node by lazy { PhonerObject.parse(json) }

    fun backendProduct() = BackendProduct(node)

    /** A data plan's fields (eSIM): its region, the countries it covers, data, price and validity. */
    class ProductInfo(node: PhonerObject) {
        val id: String = node.getString("productId", "")
        val name: String = node.getString("name", "")
        val region: String = node.getString("region", "")
        val price: String? = node.getString("price", null)
        val amount: String = node.getString("dataMb", "0")
        val validity: Int = node.getInt("validity", 0)
        val validityUnit: Int = node.getInt("validityUnit", 0)
        val dataPlanCountries = DataPlanCountries(node.filter { it.name == "Country" }.map { Country(it.getString("code", "")) })
    }

    class DataPlanCountries(val countries: List<Country>)

    class Country(val code: String)

    fun productInfo() = ProductInfo(node)

    fun details() = productInfo()

    fun title(): String = productInfo().name

    /** The codes of the countries the plan covers. */
    val countryCodes: List<String>
        get() = productInfo().dataPlanCountries.countries.map { it.code }

    /** The countries the plan covers: "France", or "France +3 countries". */
    fun getCoverageText(context: Context): String {
        val codes = countryCodes
        val first = java.util.Locale("", codes.firstOrNull() ?: "").displayCountry
        return if (codes.size > 1) "$first ${context.getString(R.string.plus_n_countries, (codes.size - 1).toString())}" else first
    }

    /** The plan's data, validity and price: "1,024 MB · 7 days · $4.99". */
    fun formatText(context: Context, withPrice: Boolean): String {
        val info = productInfo()
        val text = context.getString(R.string.data_plan_summary, StringUtils.toLong(info.amount), info.validity)
        return if (withPrice) "$text · ${info.price}" else text
    }

    /** The price of the first period when the product has an introductory offer. */
    fun introPrice(): String? = node.getString("introPrice", null)

    /** The billing period in words: "month", "3 months" (includeOne: "1 month"); capitalize: "Month". */
    fun periodDescription(context: Context, includeOne: Boolean, capitalize: Boolean): String {
        val product = backendProduct()
        var count = product.periodCount.orZero()
        val period = when (BillingPeriod.fromValue(product.periodUnit.orZero())) {
            BillingPeriod.DAY -> if (count % 7 == 0) R.plurals.period_weeks.also { count /= 7 } else R.plurals.period_days
            BillingPeriod.YEAR -> R.plurals.period_years
            else -> R.plurals.period_months
        }
        val text = if (count == 1 && !includeOne) {
            context.resources.getQuantityString(period, 1, 1).substringAfter(' ')
        } else {
            context.resources.getQuantityString(period, count, count)
        }
        return if (capitalize) text.replaceFirstChar { it.uppercase() } else text
    }

    companion object {
        /** The plans in the order they are recommended: the cheapest first. */
        @JvmStatic
        fun defaultComparator(): Comparator<PhonerProduct> = compareBy { StringUtils.parseNumber(it.productInfo().price) }
    }
}
