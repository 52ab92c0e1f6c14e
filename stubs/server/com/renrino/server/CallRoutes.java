package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Calls and number lookups of the server replacement. A call between two numbers it holds rings
 * until the callee answers; a call to a number outside connects at once. A call's minutes are
 * charged from the caller's minutes, then from its credits. Lookups answer from what it holds.
 */
public final class CallRoutes {
    /** Credits that one minute costs once the minutes are used up. */
    public static final int CREDITS_PER_MINUTE = 10;
    /** What a detailed lookup costs. */
    public static final int LOOKUP_CREDITS = 50;

    /** A call: who calls from which number to which, with each side's client token. */
    public static final class Call {
        public final String callId = UUID.randomUUID().toString();
        public PhonerServer.Account caller;
        public PhonerServer.Account callee;
        public String from;
        public String to;
        public String callerToken;
        public String calleeToken;
        public String status;
        public long startTime;
    }

    private final PhonerServer server;
    /** Client tokens: the account and the number each was given for. */
    private final Map<String, PhonerServer.Account> tokens = new HashMap<>();
    private final Map<PhonerServer.Account, String> lastToken = new HashMap<>();
    public final Map<String, Call> calls = new HashMap<>();

    private CallRoutes(PhonerServer server) {
        this.server = server;
    }

    static CallRoutes register(PhonerServer server) {
        CallRoutes routes = new CallRoutes(server);
        server.route("calls/token", routes::token);
        server.route("calls/session", routes::session);
        server.route("calls/action", routes::action);
        server.route("calls/status", (account, body) -> routes.status(routes.byToken(body.optString("clientToken"))));
        server.route("calls/hangup", routes::hangup);
        server.route("lookups/lookup", routes::lookup);
        return routes;
    }

    /** "n:+12125550100" or "+1 212-555-0100" as "+12125550100". */
    static String plain(String address) {
        String digits = address.substring(address.indexOf(':') + 1).replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static int minutesLeft(PhonerServer.Account account) {
        return account.minutes + account.credits / CREDITS_PER_MINUTE;
    }

    private PhonerServer.Account holder(String number) {
        for (PhonerServer.Account a : server.accounts) if (a.numbers.containsKey(number)) return a;
        return null;
    }

    private JSONObject token(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        if (!account.numbers.containsKey(plain(body.optString("number")))) {
            throw new PhonerServer.Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        }
        if (minutesLeft(account) <= 0) throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credit to call");
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        lastToken.put(account, token);
        return new JSONObject().put("clientToken", token).put("switchServerAddress", "127.0.0.1:" + server.port())
                .put("turnUserName", account.id).put("turnPassword", UUID.randomUUID().toString());
    }

    private JSONObject session(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String from = plain(body.optString("from"));
        if (!account.numbers.containsKey(from)) throw new PhonerServer.Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        String callerToken = lastToken.get(account);
        if (callerToken == null) throw new PhonerServer.Failure(400, "BAD_REQUEST", "Ask for a token first");
        Call call = new Call();
        call.caller = account;
        call.from = from;
        call.to = plain(body.optString("to"));
        call.callerToken = callerToken;
        call.callee = holder(call.to);
        if (call.callee != null) {
            call.calleeToken = UUID.randomUUID().toString();
            tokens.put(call.calleeToken, call.callee);
            call.status = "ringing";
        } else {
            call.status = "connected";
            call.startTime = System.currentTimeMillis();
        }
        calls.put(call.callId, call);
        return new JSONObject().put("callId", call.callId).put("status", call.status);
    }

    private Call byToken(String token) throws PhonerServer.Failure {
        for (Call call : calls.values()) {
            if (token.equals(call.callerToken) || token.equals(call.calleeToken)) return call;
        }
        throw new PhonerServer.Failure(404, "NOT_FOUND", "No such call");
    }

    private JSONObject action(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        Call call = calls.get(body.optString("callId"));
        if (call == null || call.callee != account) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such call");
        if (call.status.equals("ringing")) {
            if (body.optString("action").equals("ACCEPTNEW")) {
                call.status = "connected";
                call.startTime = System.currentTimeMillis();
            } else {
                call.status = "rejected";
            }
        }
        return status(call);
    }

    private JSONObject status(Call call) throws JSONException {
        long elapsed = call.startTime == 0 ? 0 : (System.currentTimeMillis() - call.startTime) / 60000;
        return new JSONObject().put("callId", call.callId).put("status", call.status)
                .put("lowMinutes", call.status.equals("connected") && minutesLeft(call.caller) - elapsed < 2);
    }

    private JSONObject hangup(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        Call call = byToken(body.optString("clientToken"));
        if (call.status.equals("connected")) {
            int minutes = (int) Math.max(1, (System.currentTimeMillis() - call.startTime + 59_999) / 60_000);
            int fromMinutes = Math.min(minutes, call.caller.minutes);
            call.caller.minutes -= fromMinutes;
            call.caller.credits = Math.max(0, call.caller.credits - (minutes - fromMinutes) * CREDITS_PER_MINUTE);
        }
        if (!call.status.equals("rejected")) call.status = "ended";
        return status(call);
    }

    /** The caller name is free; the details cost credits once (checkOnly never spends them). */
    private JSONObject lookup(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String number = plain(body.optString("number"));
        PhonerServer.Account holder = holder(number);
        String name = holder == null ? "" : holder.numbers.get(number).getOrDefault("name", holder.username);
        JSONObject reply = new JSONObject().put("callerName", name)
                .put("lineInfo", holder == null ? "" : "Phoner number");
        if (body.optString("type").equals("NAME_LOOKUP")) return reply.put("dataAvailable", false);
        if (!account.paidLookups.contains(number)) {
            if (body.optBoolean("checkOnly") || account.credits < LOOKUP_CREDITS) {
                throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credits for the details");
            }
            account.credits -= LOOKUP_CREDITS;
            account.paidLookups.add(number);
        }
        reply.put("dataAvailable", holder != null);
        if (holder != null) {
            reply.put("identities", new JSONArray().put(new JSONObject()
                    .put("names", new JSONArray().put(new JSONObject().put("fullName", holder.username)))));
            JSONArray phones = new JSONArray();
            for (String n : holder.numbers.keySet()) phones.put(new JSONObject().put("number", n).put("lineType", "VoIP"));
            reply.put("phoneNumbers", phones);
            JSONArray emails = new JSONArray();
            if (!holder.email.isEmpty()) emails.put(new JSONObject().put("emailAddress", holder.email));
            reply.put("emailAddresses", emails);
        }
        return reply;
    }
}
