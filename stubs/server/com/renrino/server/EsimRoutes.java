package com.renrino.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The eSIM side of data plans in the server replacement: the check of a device that is to hold
 * an account's eSIM, and the plans ordered through the web checkout, held as pending (unpaid)
 * plans of the account's eSIM.
 */
final class EsimRoutes {
    static final int PENDING = 0;
    /** The account each device's eSIM belongs to (by device id), from its first valid check. */
    private final Map<String, String> devices = new HashMap<>();

    static void register(PhonerServer server, DataPlanRoutes plans) {
        EsimRoutes esim = new EsimRoutes();
        server.route("dataplans/device", esim::verify);
        server.route("dataplans/checkout", (account, body) -> esim.checkout(plans, account, body));
    }

    /** A device is valid for an account when it can hold an eSIM and no other account's eSIM is on it. */
    JSONObject verify(PhonerServer.Account account, JSONObject body) throws JSONException {
        boolean valid = body.optBoolean("eSimSupported")
                && devices.computeIfAbsent(body.optString("deviceId"), k -> account.id).equals(account.id);
        return new JSONObject().put("valid", valid);
    }

    /** An order of the web checkout: the plan is held as pending, at no balance, until it is paid. */
    JSONObject checkout(DataPlanRoutes plans, PhonerServer.Account account, JSONObject body)
            throws PhonerServer.Failure, JSONException {
        JSONObject plan = plans.plans.get(body.optString("productId"));
        if (plan == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such data plan");
        DataPlanRoutes.Sim sim = plans.sim(account);
        String id = plan.getString("productId");
        sim.pending.add(new JSONObject().put("simSubscriptionInstanceId", sim.iccid + ":" + id).put("isAutoRenew", "false")
                .put("dataPlanId", id).put("initialBalance", 0).put("currentBalance", 0).put("planName", plan.getString("name"))
                .put("subscriptionId", id).put("dataPlanType", 0).put("lastUpdated", System.currentTimeMillis())
                .put("status", PENDING).put("dataPlanRenewalStatus", 0).put("dataPlanProvisionedAsType", DataPlanRoutes.NEW_PLAN)
                .put("region", plan.getString("region")));
        return plans.sims(account);
    }
}
