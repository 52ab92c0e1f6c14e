package com.renrino.server;

import org.json.JSONObject;

/**
 * The verification status requests of the server replacement: delete a rejected or expired
 * registration (bundle), change a bundle's description. Bundles are ComplianceRoutes' records.
 */
public final class VerificationRoutes {
    private VerificationRoutes() {
    }

    static void register(PhonerServer server) {
        server.route("compliance/bundles/delete", (account, body) -> {
            JSONObject bundle = find(server, account, body.optString("bundleId"));
            int status = bundle.optInt("status");
            if (status != 4 && status != 5) throw new PhonerServer.Failure(409, "BUNDLE_IN_USE", "Only a rejected or expired profile can be deleted");
            ComplianceRoutes.of(server).of(account).bundles.remove(bundle);
            return new JSONObject();
        });
        server.route("compliance/bundles/update", (account, body) -> {
            JSONObject bundle = find(server, account, body.optString("bundleId"));
            JSONObject properties = body.optJSONObject("properties");
            String description = properties == null ? "" : properties.optString("description").trim();
            if (description.isEmpty()) throw new PhonerServer.Failure(400, "MISSING_FIELDS", "A name is required");
            return bundle.put("description", description);
        });
    }

    private static JSONObject find(PhonerServer server, PhonerServer.Account account, String bundleId) throws PhonerServer.Failure {
        for (JSONObject bundle : ComplianceRoutes.of(server).of(account).bundles) {
            if (bundle.optString("bundleId").equals(bundleId)) return bundle;
        }
        throw new PhonerServer.Failure(404, "BUNDLE_NOT_FOUND", "No such profile");
    }
}
