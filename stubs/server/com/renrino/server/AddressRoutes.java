package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The saved postal addresses of each account. Add replies with the new address (with its id);
 * list and remove reply with the account's addresses: {"Address": [...]}.
 */
final class AddressRoutes {
    private static final String[] FIELDS = {"name", "street", "city", "region", "postalCode", "country"};

    private AddressRoutes() {
    }

    static void register(PhonerServer server) {
        server.route("addresses/add", AddressRoutes::add);
        server.route("addresses/list", (account, body) -> list(account));
        server.route("addresses/remove", AddressRoutes::remove);
    }

    private static JSONObject add(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        JSONObject address = new JSONObject().put("id", UUID.randomUUID().toString());
        for (String field : FIELDS) address.put(field, body.optString(field).trim());
        for (String required : new String[]{"name", "street", "city", "country"}) {
            if (address.getString(required).isEmpty()) {
                throw new PhonerServer.Failure(400, "MISSING_FIELDS", "Name, street, city and country are required");
            }
        }
        account.addresses.add(address);
        return address;
    }

    private static JSONObject list(PhonerServer.Account account) throws JSONException {
        return new JSONObject().put("Address", new JSONArray(account.addresses));
    }

    private static JSONObject remove(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String id = body.optString("id");
        if (!account.addresses.removeIf(a -> a.optString("id").equals(id))) {
            throw new PhonerServer.Failure(404, "ADDRESS_NOT_FOUND", "No such address");
        }
        return list(account);
    }
}
