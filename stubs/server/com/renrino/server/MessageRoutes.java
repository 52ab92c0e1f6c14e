package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Texts and picture messages of the server replacement, kept per pair of numbers with their
 * status. A message to a number it holds is delivered into that number's conversation too, unless
 * its owner blocked the sender. A text costs one of the sender's texts, else a credit.
 */
public final class MessageRoutes {
    /** One message as one side sees it. */
    public static final class Message {
        public final String id = UUID.randomUUID().toString();
        public PhonerServer.Account owner;
        public String own;
        public String other;
        public boolean outgoing;
        public String text = "";
        public String mediaId = "";
        public String mimeType = "";
        public long date;
        public String status;
        public boolean read;
    }

    private final PhonerServer server;
    public final List<Message> messages = new ArrayList<>();
    /** Free texts granted after a verification, once per account. */
    private final Set<PhonerServer.Account> toppedUp = new HashSet<>();

    private MessageRoutes(PhonerServer server) {
        this.server = server;
    }

    static MessageRoutes register(PhonerServer server) {
        MessageRoutes messaging = new MessageRoutes(server);
        server.route("messages/send", messaging::send);
        server.route("messages/thread", messaging::thread);
        server.route("messages/read", messaging::read);
        server.route("messages/delete", messaging::delete);
        server.route("conversations/delete", messaging::deleteConversation);
        server.route("blocking/block", (account, body) -> messaging.block(account, body, true));
        server.route("blocking/unblock", (account, body) -> messaging.block(account, body, false));
        server.route("topups/request", messaging::topup);
        server.route("media/get", messaging::media);
        return messaging;
    }

    private JSONObject send(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String own = CallRoutes.plain(body.optString("from"));
        String other = CallRoutes.plain(body.optString("to"));
        if (!account.numbers.containsKey(own)) throw new PhonerServer.Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        if (other.length() < 8) throw new PhonerServer.Failure(400, "INVALID_NUMBER", "That number is not valid");
        if (account.blocked.contains(other)) throw new PhonerServer.Failure(409, "NUMBER_BLOCKED", "You blocked this number. Unblock it to send messages.");
        if (account.texts > 0) {
            account.texts--;
        } else if (account.credits > 0) {
            account.credits--;
        } else {
            throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credit to send messages");
        }
        String mediaId = "";
        if (body.has("data")) {
            byte[] data = Base64.getDecoder().decode(body.optString("data"));
            mediaId = UUID.randomUUID().toString();
            server.media.put(mediaId, new PhonerServer.Media(body.optString("mimeType"), data));
        }
        Message sent = add(account, own, other, true, body.optString("text"), mediaId, body.optString("mimeType"), "sent");
        for (PhonerServer.Account holder : server.accounts) {
            if (holder.numbers.containsKey(other) && !holder.blocked.contains(own)) {
                add(holder, other, own, false, sent.text, mediaId, sent.mimeType, "received");
                sent.status = "delivered";
            }
        }
        return json(sent);
    }

    private Message add(PhonerServer.Account owner, String own, String other, boolean outgoing, String text, String mediaId,
                        String mime, String status) {
        Message m = new Message();
        m.owner = owner;
        m.own = own;
        m.other = other;
        m.outgoing = outgoing;
        m.text = text;
        m.mediaId = mediaId;
        m.mimeType = mime;
        m.date = System.currentTimeMillis();
        m.status = status;
        m.read = outgoing;
        messages.add(m);
        return m;
    }

    private static JSONObject json(Message m) throws JSONException {
        return new JSONObject().put("id", m.id).put("text", m.text).put("mediaId", m.mediaId).put("mimeType", m.mimeType)
                .put("date", m.date).put("outgoing", m.outgoing).put("status", m.status).put("read", m.read)
                .put("from", m.outgoing ? m.own : m.other).put("to", m.outgoing ? m.other : m.own);
    }

    private List<Message> conversation(PhonerServer.Account account, JSONObject body) {
        String own = CallRoutes.plain(body.optString("my"));
        String other = CallRoutes.plain(body.optString("other"));
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.owner == account && m.own.equals(own) && m.other.equals(other)) list.add(m);
        return list;
    }

    private JSONObject thread(PhonerServer.Account account, JSONObject body) throws JSONException {
        JSONArray list = new JSONArray();
        for (Message m : conversation(account, body)) list.put(json(m));
        return new JSONObject().put("Message", list);
    }

    private JSONObject read(PhonerServer.Account account, JSONObject body) throws JSONException {
        long until = body.optLong("timestamp", System.currentTimeMillis());
        for (Message m : conversation(account, body)) if (m.date <= until) m.read = true;
        return new JSONObject().put("read", true);
    }

    private JSONObject delete(PhonerServer.Account account, JSONObject body) throws JSONException {
        JSONArray ids = body.optJSONArray("ids");
        Set<String> gone = new HashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) gone.add(ids.getString(i));
        messages.removeIf(m -> m.owner == account && gone.contains(m.id));
        return new JSONObject().put("deleted", gone.size());
    }

    private JSONObject deleteConversation(PhonerServer.Account account, JSONObject body) throws JSONException {
        List<Message> gone = conversation(account, body);
        messages.removeAll(gone);
        return new JSONObject().put("deleted", gone.size());
    }

    private JSONObject block(PhonerServer.Account account, JSONObject body, boolean block) throws JSONException {
        String number = CallRoutes.plain(body.optString("number"));
        if (block) account.blocked.add(number);
        else account.blocked.remove(number);
        return server.info(account);
    }

    /** Free texts for an account that has verified its phone number, once. */
    private JSONObject topup(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        if (!account.verified.containsKey("number")) throw new PhonerServer.Failure(403, "NUMBER_NOT_VERIFIED", "Verify your number first");
        if (!toppedUp.add(account)) throw new PhonerServer.Failure(409, "TOPUP_NOT_AVAILABLE_YET", "Your free texts are used; more come later");
        account.texts += 10;
        return server.info(account);
    }

    private JSONObject media(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        PhonerServer.Media media = server.media.get(body.optString("mediaId"));
        if (media == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such file");
        return new JSONObject().put("mimeType", media.mimeType).put("data", Base64.getEncoder().encodeToString(media.data));
    }
}
