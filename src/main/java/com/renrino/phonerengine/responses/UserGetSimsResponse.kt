/*
 * Parses the account's eSIM list: each "Sim" child becomes a Sim, and each Sim sorts its plan
 * children by element name into four lists. All four plan types share Plan's parsing, so they
 * differ only in which name filled them. The children extension at the end does the name filtering
 * here and in the other response parsers that call it.
 */
package com.renrino.phonerengine.responses

import com.renrino.phonerengine.PhonerObject

/** The account's eSIMs, each with its active, pending, inactive and archived data plans. */
class UserGetSimsResponse(node: PhonerObject) {
    val sims: List<Sim> = node.children("Sim").map { Sim(it) }

    class Sim(node: PhonerObject) {
        val status: String = node.getString("status", "")
        val iccid: String = node.getString("iccid", "")
        val activationCode: String = node.getString("activationCode", "")
        val lastUpdated: String = node.getString("lastUpdated", "")
        /**
         * A Sim with no "ActivePlan" child still gets an ActivePlans wrapper holding an empty
         * list; the same holds for the other three lists.
         */
        val activePlans = ActivePlans(node.children("ActivePlan").map { ActivePlans.ActivePlan(it) })
        val pendingPlans = PendingPlans(node.children("PendingPlan").map { PendingPlans.PendingPlan(it) })
        val inactivePlans = InactivePlans(node.children("InactivePlan").map { InactivePlans.InactivePlan(it) })
        val archivedPlans = ArchivedPlans(node.children("ArchivedPlan").map { ArchivedPlans.ArchivedPlan(it) })

        /** A plan's fields, all as the server's text. */
        open class Plan(node: PhonerObject) {
            val currentDataPlanInstanceId: String = node.getString("currentDataPlanInstanceId", "")
            val simSubscriptionInstanceId: String = node.getString("simSubscriptionInstanceId", "")
            // Kept as the server's text, not a Boolean; a missing key gives "" rather than false.
            val isAutoRenew: String = node.getString("isAutoRenew", "")
            val dataPlanId: String = node.getString("dataPlanId", "")
            val initialBalance: String = node.getString("initialBalance", "")
            val currentBalance: String = node.getString("currentBalance", "")
            val planName: String = node.getString("planName", "")
            val subscriptionId: String = node.getString("subscriptionId", "")
            val dataPlanType: String = node.getString("dataPlanType", "")
            val expiryTimestamp: String = node.getString("expiryTimestamp", "")
            val lastUpdated: String = node.getString("lastUpdated", "")
            val status: String = node.getString("status", "")
            val wasAutoRenewSubscription: String = node.getString("wasAutoRenewSubscription", "")
            val dataPlanRenewalStatus: String = node.getString("dataPlanRenewalStatus", "")
            val dataPlanProvisionedAsType: String = node.getString("dataPlanProvisionedAsType", "")
        }

        class ActivePlans(val plans: List<ActivePlan>) {
            /**
             * The subclasses add no members; the type only records which of the four lists a plan
             * came from.
             */
            class ActivePlan(node: PhonerObject) : Plan(node)
        }

        class PendingPlans(val plans: List<PendingPlan>) {
            class PendingPlan(node: PhonerObject) : Plan(node)
        }

        class InactivePlans(val plans: List<InactivePlan>) {
            class InactivePlan(node: PhonerObject) : Plan(node)
        }

        class ArchivedPlans(val plans: List<ArchivedPlan>) {
            class ArchivedPlan(node: PhonerObject) : Plan(node)
        }
    }
}

/**
 * Keeps the node's iteration order and matches names exactly; filter builds a new list, which is
 * empty when no child has that name.
 */
internal fun PhonerObject.children(name: String) = filter { it.name == name }
