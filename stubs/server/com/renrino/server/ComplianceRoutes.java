package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Regulatory compliance of the server replacement: each account's registrations (bundles), end
 * users and uploaded documents, as the server sends them; none until a test puts some there.
 * Replies: {"Bundle":[..]}, {"EndUserInfo":[..]}, {"Document":[..]}.
 */
public final class ComplianceRoutes {
    /** One account's records, each a JSON object in the reply's shape. */
    public static final class Records {
        public final List<JSONObject> bundles = new ArrayList<>();
        public final List<JSONObject> endUsers = new ArrayList<>();
        public final List<JSONObject> documents = new ArrayList<>();
    }

    private static final Map<PhonerServer, ComplianceRoutes> BY_SERVER = new WeakHashMap<>();
    private final Map<PhonerServer.Account, Records> records = new HashMap<>();

    static ComplianceRoutes register(PhonerServer server) {
        ComplianceRoutes c = new ComplianceRoutes();
        BY_SERVER.put(server, c);
        server.route("compliance/bundles", (a, b) -> reply("Bundle", c.of(a).bundles));
        server.route("compliance/end-users", (a, b) -> reply("EndUserInfo", c.of(a).endUsers));
        server.route("compliance/documents", (a, b) -> reply("Document", c.of(a).documents));
        return c;
    }

    /** The compliance routes of a server. */
    public static ComplianceRoutes of(PhonerServer server) {
        return BY_SERVER.get(server);
    }

    public synchronized Records of(PhonerServer.Account account) {
        return records.computeIfAbsent(account, a -> new Records());
    }

    private static JSONObject reply(String name, List<JSONObject> items) throws org.json.JSONException {
        return new JSONObject().put(name, new JSONArray(items));
    }
}
