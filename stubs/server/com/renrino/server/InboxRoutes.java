package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The inbox of the server replacement: the conversations of one of an account's numbers, with their last message. */
final class InboxRoutes {
    private InboxRoutes() {
    }

    static void register(PhonerServer server) {
        server.route("conversations/list", (account, body) -> list(server, account, body));
    }

    /** One "Conversation" a number talked with (other, text, date of its last message), the newest first. */
    private static JSONObject list(PhonerServer server, PhonerServer.Account account, JSONObject body) throws JSONException {
        String own = CallRoutes.plain(body.optString("my"));
        Map<String, MessageRoutes.Message> last = new LinkedHashMap<>();
        for (MessageRoutes.Message m : server.messaging.messages) {
            if (m.owner == account && m.own.equals(own)) last.put(m.other, m);
        }
        List<MessageRoutes.Message> newest = new ArrayList<>(last.values());
        newest.sort((a, b) -> Long.compare(b.date, a.date));
        JSONArray list = new JSONArray();
        for (MessageRoutes.Message m : newest) {
            list.put(new JSONObject().put("other", m.other).put("text", m.text).put("date", m.date));
        }
        return new JSONObject().put("Conversation", list);
    }
}
