package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The other accounts whose purchase receipts are on the device that logged in: the request names
 * their user ids (joined by commas); the reply lists those that exist, {"accounts": [{userId, username}]}.
 */
final class SessionRoutes {
    private SessionRoutes() {
    }

    static void register(PhonerServer server) {
        server.route("account/login-account", (account, body) -> {
            if (!"MULTIPLE_USER".equals(body.optString("type"))) throw new PhonerServer.Failure(400, "BAD_REQUEST", "Unknown login type");
            JSONArray found = new JSONArray();
            for (String id : body.optString("accounts").split(",")) {
                for (PhonerServer.Account other : server.accounts) {
                    if (other != account && other.id.equals(id.trim())) found.put(new JSONObject().put("userId", other.id).put("username", other.username));
                }
            }
            return new JSONObject().put("accounts", found);
        });
    }
}
