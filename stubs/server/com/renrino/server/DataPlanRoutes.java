package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * eSIM data plans of the server replacement: the plans on sale (a region, the countries it
 * covers, data, validity, a credit cost), each account's eSIM with its plans and their balances,
 * purchases, renewals and top-ups paid with credits, each plan's history, the archive of plans
 * that ran out or expired, and the troubleshooting guide of a phone brand.
 */
public final class DataPlanRoutes {
    static final long DAY = 86_400_000L;
    // PlanStatus and PlanType values of the engine
    static final int ACTIVE = 1, DEPLETED = 4, EXPIRED = 5;
    static final int NEW_SIM_PLAN = 0, NEW_PLAN = 1, MANUAL_TOPUP = 4;

    public final Map<String, JSONObject> plans = new LinkedHashMap<>();
    /** Each account's eSIM (by account id). */
    public final Map<String, Sim> sims = new HashMap<>();
    private final Map<String, String[][]> guides = new HashMap<>();
    private final Random random = new Random();

    /** An eSIM: its profile and its plans; plans that ran out or expired go to inactive, then to the archive. */
    public static final class Sim {
        public String iccid;
        public String activationCode;
        /** When the eSIM itself last changed (its profile was made). */
        public long lastUpdated;
        public final List<JSONObject> active = new ArrayList<>();
        /** Plans ordered through the web checkout and not paid yet. */
        public final List<JSONObject> pending = new ArrayList<>();
        public final List<JSONObject> inactive = new ArrayList<>();
        public final List<JSONObject> archived = new ArrayList<>();
        /** Purchases, renewals and top-ups of each plan (by subscriptionId). */
        public final Map<String, JSONArray> history = new HashMap<>();
    }

    private DataPlanRoutes() throws JSONException {
        plan("fr_1gb", "France 1 GB", "FR", 1024, 7, 300, "$2.99", "FR");
        plan("fr_5gb", "France 5 GB", "FR", 5120, 30, 900, "$8.99", "FR");
        plan("us_2gb", "United States 2 GB", "US", 2048, 15, 500, "$4.99", "US");
        plan("eu_3gb", "Europe 3 GB", "Europe", 3072, 30, 800, "$7.99", "FR", "DE", "IT", "ES");
        guides.put("google", new String[][]{
                {"Restart the phone", "The eSIM does not connect.", "Hold the power button and choose Restart."},
                {"Turn on data roaming", "No data abroad.", "Settings > Network & internet > SIMs > Roaming."}});
        guides.put("samsung", new String[][]{
                {"Restart the phone", "The eSIM does not connect.", "Hold the side key and choose Restart."},
                {"Turn on data roaming", "No data abroad.", "Settings > Connections > Mobile networks > Data roaming."}});
    }

    private void plan(String id, String name, String region, int dataMb, int days, int cost, String price, String... countries)
            throws JSONException {
        JSONArray list = new JSONArray();
        for (String c : countries) list.put(new JSONObject().put("code", c));
        plans.put(id, new JSONObject().put("productId", id).put("name", name).put("region", region).put("dataMb", dataMb)
                .put("validity", days).put("validityUnit", 0).put("creditCost", cost).put("price", price).put("Country", list));
    }

    static DataPlanRoutes register(PhonerServer server) {
        try {
            DataPlanRoutes dataPlans = new DataPlanRoutes();
            server.route("dataplans/products", (account, body) -> new JSONObject().put("Product", new JSONArray(dataPlans.plans.values())));
            server.route("dataplans/sims", (account, body) -> dataPlans.sims(account));
            server.route("dataplans/buy", dataPlans::buy);
            server.route("dataplans/topup", dataPlans::topUp);
            server.route("dataplans/archive", dataPlans::archive);
            server.route("dataplans/usage", dataPlans::use);
            server.route("dataplans/history", (account, body) -> new JSONObject().put("Renewal",
                    dataPlans.sim(account).history.getOrDefault(body.optString("subscriptionId"), new JSONArray())));
            server.route("dataplans/troubleshoot", (account, body) -> dataPlans.guide(body.optString("brand")));
            return dataPlans;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Sim sim(PhonerServer.Account account) {
        return sims.computeIfAbsent(account.id, k -> new Sim());
    }

    /** The account's eSIM (none before a first purchase) with its plans; a used up or expired plan turns inactive. */
    JSONObject sims(PhonerServer.Account account) throws JSONException {
        Sim sim = sim(account);
        JSONObject reply = new JSONObject();
        if (sim.iccid == null && sim.pending.isEmpty()) return reply.put("Sim", new JSONArray());
        long now = System.currentTimeMillis();
        for (JSONObject p : new ArrayList<>(sim.active)) {
            int status = p.getLong("currentBalance") <= 0 ? DEPLETED : p.getLong("expiryTimestamp") < now ? EXPIRED : ACTIVE;
            if (status == ACTIVE) continue;
            sim.active.remove(p);
            sim.inactive.add(p.put("status", status));
        }
        JSONObject s = new JSONObject().put("iccid", sim.iccid).put("activationCode", sim.activationCode)
                .put("status", ACTIVE).put("lastUpdated", sim.lastUpdated)
                .put("ActivePlan", new JSONArray(sim.active)).put("PendingPlan", new JSONArray(sim.pending))
                .put("InactivePlan", new JSONArray(sim.inactive)).put("ArchivedPlan", new JSONArray(sim.archived));
        return reply.put("Sim", new JSONArray().put(s));
    }

    private JSONObject charge(PhonerServer.Account account, String productId) throws PhonerServer.Failure, JSONException {
        JSONObject plan = plans.get(productId);
        if (plan == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such data plan");
        int cost = plan.getInt("creditCost");
        if (account.credits < cost) throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credits");
        account.credits -= cost;
        return plan;
    }

    private JSONObject held(Sim sim, String subscriptionId) throws JSONException {
        for (JSONObject p : sim.active) if (p.getString("subscriptionId").equals(subscriptionId)) return p;
        return null;
    }

    private void log(Sim sim, String subscriptionId, String detail) throws JSONException {
        sim.history.computeIfAbsent(subscriptionId, k -> new JSONArray())
                .put(new JSONObject().put("date", System.currentTimeMillis()).put("detail", detail).put("status", "1"));
    }

    /**
     * Buys a plan for credits. A plan the account holds is renewed: its data is added to the
     * balance and its expiry moves on by the plan's validity. The first purchase gets the eSIM.
     */
    JSONObject buy(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String id = body.optString("productId");
        Sim sim = sim(account);
        JSONObject held = held(sim, id);
        JSONObject plan = charge(account, id);
        long data = plan.getLong("dataMb");
        long validity = plan.getInt("validity") * DAY;
        if (held != null) {
            held.put("initialBalance", held.getLong("initialBalance") + data)
                    .put("currentBalance", held.getLong("currentBalance") + data)
                    .put("expiryTimestamp", held.getLong("expiryTimestamp") + validity).put("dataPlanRenewalStatus", 1);
            log(sim, id, "Renewal");
            return sims(account);
        }
        boolean newSim = sim.iccid == null;
        if (newSim) {
            sim.iccid = "8901" + String.format("%015d", Math.abs(random.nextLong()) % 1_000_000_000_000_000L);
            sim.activationCode = "LPA:1$127.0.0.1$" + Long.toHexString(random.nextLong());
            sim.lastUpdated = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        sim.active.add(new JSONObject().put("currentDataPlanInstanceId", Long.toHexString(random.nextLong()))
                .put("simSubscriptionInstanceId", sim.iccid + ":" + id).put("isAutoRenew", "false").put("dataPlanId", id)
                .put("initialBalance", data).put("currentBalance", data).put("planName", plan.getString("name"))
                .put("subscriptionId", id).put("dataPlanType", 0).put("expiryTimestamp", now + validity)
                .put("lastUpdated", now).put("status", ACTIVE).put("wasAutoRenewSubscription", "false")
                .put("dataPlanRenewalStatus", 0).put("dataPlanProvisionedAsType", newSim ? NEW_SIM_PLAN : NEW_PLAN)
                .put("region", body.optString("region")));
        log(sim, id, "Purchase");
        return sims(account);
    }

    /** Adds a held plan's data to its balance again, for its credit cost. */
    JSONObject topUp(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String id = body.optString("subscriptionId");
        Sim sim = sim(account);
        JSONObject held = held(sim, id);
        if (held == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such active plan");
        long data = charge(account, id).getLong("dataMb");
        held.put("initialBalance", held.getLong("initialBalance") + data)
                .put("currentBalance", held.getLong("currentBalance") + data).put("dataPlanProvisionedAsType", MANUAL_TOPUP);
        log(sim, id, "Top-up");
        return sims(account);
    }

    /** The mobile network's report of data used on a plan (MB): its balance goes down by it. */
    JSONObject use(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        JSONObject held = held(sim(account), body.optString("subscriptionId"));
        if (held == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such active plan");
        held.put("currentBalance", Math.max(0, held.getLong("currentBalance") - body.optLong("usedMb")));
        return sims(account);
    }

    /** Moves an inactive (used up or expired) plan to the archive. */
    JSONObject archive(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        Sim sim = sim(account);
        for (JSONObject p : sim.inactive) {
            if (p.getString("subscriptionId").equals(body.optString("subscriptionId"))) {
                sim.inactive.remove(p);
                sim.archived.add(p);
                return sims(account);
            }
        }
        throw new PhonerServer.Failure(404, "NOT_FOUND", "No such inactive plan");
    }

    /** The troubleshooting guide of a phone brand (another brand gets the general one), numbered steps. */
    JSONObject guide(String brand) throws JSONException {
        String[][] steps = guides.getOrDefault(brand.toLowerCase(), guides.get("google"));
        JSONArray list = new JSONArray();
        for (String[] s : steps) list.put(new JSONObject().put("title", s[0]).put("description", s[1]).put("solution", s[2]));
        return new JSONObject().put("description", "eSIM troubleshooting for " + brand).put("steps", list);
    }
}
