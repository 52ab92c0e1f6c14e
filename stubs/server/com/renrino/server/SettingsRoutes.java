package com.renrino.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A number's end from its settings: deactivate stops it (it stays on the account, marked deleted),
 * delete then removes it. Both reply with the account's numbers: {"Number": [...]}.
 */
final class SettingsRoutes {
    private SettingsRoutes() {
    }

    static void register(PhonerServer server) {
        server.route("numbers/deactivate", (account, body) -> {
            Map<String, String> settings = own(account, body);
            if ("true".equals(settings.get("inUse"))) {
                throw new PhonerServer.Failure(409, "NUMBER_IN_SUBSCRIPTION", "This number is part of your subscription");
            }
            settings.put("deleted", "true");
            return server.numbers(account);
        });
        server.route("numbers/delete", (account, body) -> {
            if (!"true".equals(own(account, body).get("deleted"))) {
                throw new PhonerServer.Failure(409, "NUMBER_ACTIVE", "Deactivate the number first");
            }
            account.numbers.remove(body.optString("number"));
            return server.numbers(account);
        });
    }

    private static Map<String, String> own(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure {
        Map<String, String> settings = account.numbers.get(body.optString("number"));
        if (settings == null) throw new PhonerServer.Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        return settings;
    }
}
