package com.renrino.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Business texting (A2P 10DLC) registration of each account: the draft of its form and the
 * registration it submitted. Every reply is the account ({@link PhonerServer#info}) with its draft
 * ("A2pDraft") and submitted registration ("A2pRegistration"), when it has them. The email is
 * verified with the code the server mailed to it (account/email).
 */
final class A2pRoutes {
    private static final String[] FIELDS = {"firstName", "lastName", "email", "number", "addressId", "useCase"};

    private final PhonerServer server;
    final Map<PhonerServer.Account, JSONObject> drafts = new HashMap<>();
    private final Map<PhonerServer.Account, JSONObject> registrations = new HashMap<>();

    private A2pRoutes(PhonerServer server) {
        this.server = server;
    }

    static A2pRoutes register(PhonerServer server) {
        A2pRoutes routes = new A2pRoutes(server);
        server.route("a2p/status", (account, body) -> routes.status(account));
        server.route("a2p/draft/save", routes::saveDraft);
        server.route("a2p/draft/clear", (account, body) -> {
            routes.drafts.remove(account);
            return routes.status(account);
        });
        server.route("a2p/email/verify", routes::verifyEmail);
        server.route("a2p/submit", routes::submit);
        return routes;
    }

    private JSONObject status(PhonerServer.Account account) throws JSONException {
        return server.info(account).putOpt("A2pDraft", drafts.get(account)).putOpt("A2pRegistration", registrations.get(account));
    }

    private static JSONObject form(JSONObject body) throws JSONException {
        JSONObject form = new JSONObject();
        for (String field : FIELDS) form.put(field, body.optString(field).trim());
        return form;
    }

    private JSONObject saveDraft(PhonerServer.Account account, JSONObject body) throws JSONException {
        drafts.put(account, form(body));
        return status(account);
    }

    /** The link in the mail: its code matches the one last mailed to the account's email. */
    private JSONObject verifyEmail(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String code = body.optString("code");
        if (account.email.isEmpty() || code.isEmpty() || !("code:" + code).equals(server.outbox.get(account.email))) {
            throw new PhonerServer.Failure(400, "INVALID_CODE", "That code is not correct");
        }
        account.emailVerified = true;
        return status(account);
    }

    private JSONObject submit(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        JSONObject form = form(body);
        for (String field : FIELDS) {
            if (form.getString(field).isEmpty()) throw new PhonerServer.Failure(400, "MISSING_FIELDS", "Please fill in all the fields");
        }
        if (!account.emailVerified || !form.getString("email").equalsIgnoreCase(account.email)) {
            throw new PhonerServer.Failure(403, "EMAIL_NOT_VERIFIED", "Verify your email first");
        }
        String contact = "p:" + form.getString("number");
        if (!contact.equals(account.verified.get("a2p")) && !contact.equals(account.verified.get("number"))) {
            throw new PhonerServer.Failure(403, "NUMBER_NOT_VERIFIED", "Verify your phone number first");
        }
        if (account.addresses.stream().noneMatch(a -> a.optString("id").equals(form.optString("addressId")))) {
            throw new PhonerServer.Failure(404, "ADDRESS_NOT_FOUND", "No such address");
        }
        if (!form.getString("useCase").matches("business|education")) {
            throw new PhonerServer.Failure(400, "BAD_REQUEST", "Unknown use case " + form.getString("useCase"));
        }
        registrations.put(account, form.put("status", "PENDING"));
        drafts.remove(account);
        return status(account);
    }
}
