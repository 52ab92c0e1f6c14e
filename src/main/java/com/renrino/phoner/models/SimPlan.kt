/*
 * Parcelable model of one data plan on a SIM, built from an active, pending or inactive plan entry
 * of a UserGetSimsResponse. Each secondary constructor converts the entry's values through
 * StringUtils into longs, booleans and enum codes, and tags simPlanType with the kind of entry it
 * came from. getDisplayName then turns the plan into a label, preferring product data held by
 * AccountManager for subscriptionId over the stored planName.
 */
package com.renrino.phoner.models

import android.content.Context
import android.os.Parcelable

import com.renrino.phoner.helpers.SimPlanType
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.DataPlanType
import com.renrino.phonerengine.PlanStatus
import com.renrino.phonerengine.PlanType
import com.renrino.phonerengine.RenewalStatus
import com.renrino.phonerengine.StringUtils
import com.renrino.phonerengine.responses.UserGetSimsResponse

import kotlinx.parcelize.Parcelize

@Parcelize
data class SimPlan(

        val currentDataPlanInstanceId: String,

        val simSubscriptionInstanceId: String,

        private val isAutoRenew: Boolean,

        private val dataPlanId: String,

        var initialBalance: Long,

        val currentBalance: Long,

        var planName: String,

        var subscriptionId: String,

        private var dataPlanType: DataPlanType,

        var expiryTimestamp: Long,

        var lastUpdated: Long,

        val status: PlanStatus,

        private var wasAutoRenewSubscription: Boolean,

        var dataPlanRenewalStatus: RenewalStatus,

        var dataPlanProvisionedAsType: PlanType,

        private val simPlanType: SimPlanType

) : Parcelable {

    /**
     * Active entries supply every field: strings become Long or Boolean via StringUtils, and
     * numeric codes are mapped by each enum's fromValue.
     */
    constructor(plan: UserGetSimsResponse.Sim.ActivePlans.ActivePlan) : this(
            currentDataPlanInstanceId = plan.currentDataPlanInstanceId,
            simSubscriptionInstanceId = plan.simSubscriptionInstanceId,
            isAutoRenew = StringUtils.toBoolean(plan.isAutoRenew),
            dataPlanId = plan.dataPlanId,
            initialBalance = StringUtils.toLong(plan.initialBalance),
            currentBalance = StringUtils.toLong(plan.currentBalance),
            planName = plan.planName,
            subscriptionId = plan.subscriptionId,
            dataPlanType = DataPlanType.fromValue(StringUtils.toInt(plan.dataPlanType)),
            expiryTimestamp = StringUtils.toLong(plan.expiryTimestamp),
            lastUpdated = StringUtils.toLong(plan.lastUpdated),
            status = PlanStatus.fromValue(StringUtils.toInt(plan.status)),
            wasAutoRenewSubscription = StringUtils.toBoolean(plan.wasAutoRenewSubscription),
            dataPlanRenewalStatus = RenewalStatus.fromValue(StringUtils.toInt(plan.dataPlanRenewalStatus)),
            dataPlanProvisionedAsType = PlanType.fromValue(StringUtils.toInt(plan.dataPlanProvisionedAsType)),
            simPlanType = SimPlanType.ACTIVE
    )

    /**
     * The pending constructor reads no balance or status from its source: both balances are 0,
     * status is fixed at PENDING and wasAutoRenewSubscription is false, while isAutoRenew is still
     * read from the entry.
     */
    constructor(plan: UserGetSimsResponse.Sim.PendingPlans.PendingPlan) : this(
            currentDataPlanInstanceId = plan.currentDataPlanInstanceId,
            simSubscriptionInstanceId = plan.simSubscriptionInstanceId,
            isAutoRenew = StringUtils.toBoolean(plan.isAutoRenew),
            dataPlanId = plan.dataPlanId,
            initialBalance = 0L,
            currentBalance = 0L,
            planName = plan.planName,
            subscriptionId = plan.subscriptionId,
            dataPlanType = DataPlanType.fromValue(StringUtils.toInt(plan.dataPlanType)),
            expiryTimestamp = StringUtils.toLong(plan.expiryTimestamp),
            lastUpdated = StringUtils.toLong(plan.lastUpdated),
            status = PlanStatus.PENDING,
            wasAutoRenewSubscription = false,
            dataPlanRenewalStatus = RenewalStatus.fromValue(StringUtils.toInt(plan.dataPlanRenewalStatus)),
            dataPlanProvisionedAsType = PlanType.fromValue(StringUtils.toInt(plan.dataPlanProvisionedAsType)),
            simPlanType = SimPlanType.PENDING
    )

    /**
     * Inactive entries are the reverse of pending ones: isAutoRenew is forced false, but balances,
     * status and wasAutoRenewSubscription are read from the entry.
     */
    constructor(plan: UserGetSimsResponse.Sim.InactivePlans.InactivePlan) : this(
            currentDataPlanInstanceId = plan.currentDataPlanInstanceId,
            simSubscriptionInstanceId = plan.simSubscriptionInstanceId,
            isAutoRenew = false,
            dataPlanId = plan.dataPlanId,
            initialBalance = StringUtils.toLong(plan.initialBalance),
            currentBalance = StringUtils.toLong(plan.currentBalance),
            planName = plan.planName,
            subscriptionId = plan.subscriptionId,
            dataPlanType = DataPlanType.fromValue(StringUtils.toInt(plan.dataPlanType)),
            expiryTimestamp = StringUtils.toLong(plan.expiryTimestamp),
            lastUpdated = StringUtils.toLong(plan.lastUpdated),
            status = PlanStatus.fromValue(StringUtils.toInt(plan.status)),
            wasAutoRenewSubscription = StringUtils.toBoolean(plan.wasAutoRenewSubscription),
            dataPlanRenewalStatus = RenewalStatus.fromValue(StringUtils.toInt(plan.dataPlanRenewalStatus)),
            dataPlanProvisionedAsType = PlanType.fromValue(StringUtils.toInt(plan.dataPlanProvisionedAsType)),
            simPlanType = SimPlanType.INACTIVE
    )

    /**
     * Context is used only by the product's formatText call; the plan's own fields serve solely as
     * the fallback.
     */
    fun getDisplayName(context: Context): String {
        // When AccountManager holds no product for subscriptionId, the planName from the response
        // is returned unchanged.
        val product = AccountManager.getInstance().getProduct(this.subscriptionId) ?: return planName
        // The product amount arrives as a string and is converted to Long before TextHelper
        // formats it; the three parts are joined by single spaces.
        return "${product.title()} ${TextHelper.format(StringUtils.toLong(product.details().amount))} ${product.formatText(context, false)}"
    }
}
