package com.renrino.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which can't be had here: a plain HTTP server on 127.0.0.1,
 * in memory. Every request is a POST of a JSON body to /api/&lt;path&gt; with the session token as
 * "Authorization: Bearer ...", as the engine's PhonerClient sends it; every reply is computed from
 * the state and the request. Failures are HTTP 4xx with {"code", "message"}.
 */
public class PhonerServer {
    /** A request the server refuses: its error code and message. */
    public static class Failure extends Exception {
        final int status;
        final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static class Account {
        public final String id = UUID.randomUUID().toString();
        public String username = "";
        public String password = "";
        public String email = "";
        public boolean emailVerified;
        public String externalIdentity = "";
        public final List<String> receipts = new ArrayList<>();
        /** The account's numbers, each with its settings (NAME, ...). */
        public final Map<String, Map<String, String>> numbers = new LinkedHashMap<>();
        public boolean forwardingEnabled;
        public String forwardingEndpoint = "";
        /** Contacts ("p:+1...") that passed a code check, by purpose. */
        public final Map<String, String> verified = new HashMap<>();
        String pendingContact = "";
        String pendingCode = "";
        public int credits;
        public int minutes;
        public int texts;
        /** Subscriptions bought: each holds its productId, slotSku and slot. */
        public final List<Map<String, Object>> subscriptions = new ArrayList<>();
        /** The number to put on each subscription slot once the account holds it. */
        final Map<Integer, String> slotNumbers = new HashMap<>();
        /** Numbers whose detailed lookup this account paid for. */
        final java.util.Set<String> paidLookups = new java.util.HashSet<>();
        /** Numbers this account blocked: their messages are not delivered to it. */
        public final java.util.Set<String> blocked = new java.util.HashSet<>();
        /** Saved postal addresses, each {id, name, street, city, region, postalCode, country}. */
        public final List<JSONObject> addresses = new ArrayList<>();
    }

    /** An uploaded file. */
    public static class Media {
        public final String mimeType;
        public final byte[] data;

        Media(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    interface Handler {
        JSONObject handle(Account account, JSONObject body) throws Failure, JSONException;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String> openRoutes = new ArrayList<>();
    public final List<Account> accounts = new ArrayList<>();
    public final Map<String, Account> sessions = new HashMap<>();
    public final Map<String, Account> pins = new HashMap<>();
    /** Mail and SMS the server sent: address -> the last message (a recovery link or a verification code). */
    public final Map<String, String> outbox = new HashMap<>();
    public final Map<String, Media> media = new HashMap<>();
    StoreRoutes store;
    public CallRoutes calls;
    public MessageRoutes messaging;
    public NumberRoutes numbers;
    private A2pRoutes a2p;

    public StoreRoutes store() {
        return store;
    }

    public PhonerServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::serve);
        open("account/signup", (account, body) -> signUp(body));
        open("account/login", (account, body) -> session(login(body.optString("username"), body.optString("password"))));
        open("account/login-pin", (account, body) -> session(redeemPin(body.optString("pin"))));
        open("account/login-external", (account, body) -> session(external(body.optString("provider"), body.optString("token"))));
        open("account/restore-receipts", (account, body) -> session(byReceipt(body.optString("receipt"))));
        open("account/recover", (account, body) -> recover(body.optString("email")));
        route("account/info", (account, body) -> info(account));
        route("account/credential", this::setCredential);
        route("account/email", this::addEmail);
        route("account/pin", (account, body) -> new JSONObject().put("pin", newPin(account)));
        route("account/forwarding", this::setForwarding);
        route("numbers/list", (account, body) -> numbers(account));
        route("numbers/setting", this::setNumberSetting);
        route("numbers/greeting", this::setGreeting);
        route("media/upload", this::upload);
        route("verify/request", this::requestVerification);
        route("verify/check", this::checkCode);
        StoreRoutes.register(this);
        calls = CallRoutes.register(this);
        messaging = MessageRoutes.register(this);
        AddressRoutes.register(this);
        numbers = NumberRoutes.register(this);
        ComplianceRoutes.register(this);
        VerificationRoutes.register(this);
        a2p = A2pRoutes.register(this);
        SettingsRoutes.register(this);
        EsimRoutes.register(this, DataPlanRoutes.register(this));
        InboxRoutes.register(this);
        SessionRoutes.register(this);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** A route for a signed-in account. */
    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** A route that needs no session. */
    void open(String path, Handler handler) {
        routes.put(path, handler);
        openRoutes.add(path);
    }

    private synchronized byte[] dispatch(String path, String token, String text, int[] status) {
        try {
            Handler handler = routes.get(path);
            if (handler == null) throw new Failure(404, "NOT_FOUND", "No such request: " + path);
            Account account = sessions.get(token);
            if (account == null && !openRoutes.contains(path)) throw new Failure(401, "NOT_LOGGED_IN", "Please log in again");
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            status[0] = 200;
            return handler.handle(account, body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Failure f) {
            status[0] = f.status;
            return error(f.code, f.getMessage());
        } catch (JSONException e) {
            status[0] = 400;
            return error("BAD_REQUEST", e.getMessage());
        }
    }

    private static byte[] error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(in);
        }
        int[] status = new int[1];
        byte[] reply = dispatch(path, token, in.toString(StandardCharsets.UTF_8), status);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status[0], reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // ----- accounts -----

    /** A new account with no username (as a first launch or a purchase makes one) and its session token. */
    public synchronized String createAnonymousAccount(Account[] created) {
        Account account = new Account();
        accounts.add(account);
        if (created != null) created[0] = account;
        return newSession(account);
    }

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private JSONObject session(Account account) throws JSONException {
        return new JSONObject().put("userId", account.id).put("token", newSession(account)).put("username", account.username);
    }

    private Account find(String usernameOrEmail) {
        for (Account a : accounts) {
            if (!usernameOrEmail.isEmpty() && (usernameOrEmail.equalsIgnoreCase(a.username) || usernameOrEmail.equalsIgnoreCase(a.email))) {
                return a;
            }
        }
        return null;
    }

    private JSONObject signUp(JSONObject body) throws Failure, JSONException {
        String username = body.optString("username").trim();
        String password = body.optString("password");
        if (username.isEmpty() || password.isEmpty()) throw new Failure(400, "MISSING_FIELDS", "Username and password are required");
        if (find(username) != null) throw new Failure(409, "USERNAME_TAKEN", "That username is taken");
        Account account = new Account();
        account.username = username;
        account.password = password;
        if (username.contains("@")) account.email = username;
        accounts.add(account);
        return session(account);
    }

    private Account login(String username, String password) throws Failure {
        Account account = find(username.trim());
        if (account == null || account.password.isEmpty() || !account.password.equals(password)) {
            throw new Failure(401, "INVALID_USERNAME_OR_PASSWORD", "Wrong username or password");
        }
        return account;
    }

    private String newPin(Account account) {
        String pin;
        do {
            pin = String.format("%06d", random.nextInt(1_000_000));
        } while (pins.containsKey(pin));
        pins.put(pin, account);
        return pin;
    }

    private Account redeemPin(String pin) throws Failure {
        Account account = pins.remove(pin.trim());
        if (account == null) throw new Failure(401, "INVALID_PIN", "That PIN is not valid");
        return account;
    }

    /** A sign-in service's token is that account's identity: the same token finds the same account. */
    private Account external(String provider, String token) throws Failure {
        if (token.isEmpty()) throw new Failure(401, "INVALID_TOKEN", "Sign-in failed");
        String identity = provider + ":" + token;
        for (Account a : accounts) if (a.externalIdentity.equals(identity)) return a;
        Account account = new Account();
        account.externalIdentity = identity;
        accounts.add(account);
        return account;
    }

    /** The account that holds this purchase receipt, or a new account that takes it. */
    private Account byReceipt(String receipt) throws Failure {
        if (receipt.isEmpty()) throw new Failure(400, "RECEIPT_ERROR_NO_NEW_TRANSACTIONS", "No purchases to restore");
        for (Account a : accounts) if (a.receipts.contains(receipt)) return a;
        Account account = new Account();
        account.receipts.add(receipt);
        accounts.add(account);
        return account;
    }

    private JSONObject recover(String email) throws Failure, JSONException {
        Account account = find(email.trim());
        if (account == null || !email.trim().equalsIgnoreCase(account.email)) {
            throw new Failure(404, "EMAIL_NOT_FOUND", "No account has that email");
        }
        outbox.put(account.email, "reset:" + UUID.randomUUID());
        return new JSONObject().put("sent", true);
    }

    /** The numbers an account blocked, as the app names other parties: "e:+1...". */
    private static JSONArray blockedAddresses(Account account) {
        JSONArray list = new JSONArray();
        for (String number : account.blocked) list.put("e:" + number);
        return list;
    }

    JSONObject info(Account account) throws JSONException {
        return new JSONObject().put("userId", account.id).put("username", account.username).put("email", account.email)
                .put("emailVerified", account.emailVerified).put("anonymous", account.username.isEmpty())
                .put("forwardingEnabled", account.forwardingEnabled).put("forwardingEndpoint", account.forwardingEndpoint)
                .put("verifiedNumber", account.verified.getOrDefault("number", "")).put("freeNumber", account.verified.getOrDefault("number", ""))
                .put("a2pNumber", account.verified.getOrDefault("a2p", ""))
                .put("number", account.numbers.entrySet().stream().filter(n -> "true".equals(n.getValue().get("isFree")))
                        .map(Map.Entry::getKey).findFirst().orElse(""))
                .put("credits", account.credits).put("minutes", account.minutes).put("texts", account.texts)
                .put("minutesLeft", CallRoutes.minutesLeft(account))
                .put("verifyBeforePurchase", !account.verified.containsKey("number")).put("fallbackPricing", false)
                .put("Subscription", new JSONArray(account.subscriptions)).put("Blocked", blockedAddresses(account))
                .putOpt("A2pDraft", a2p == null ? null : a2p.drafts.get(account))
                .put("verifiedCount", ComplianceRoutes.of(this).of(account).bundles.stream().filter(b -> b.optInt("status") == 3).count());
    }

    private JSONObject setForwarding(Account account, JSONObject body) throws Failure, JSONException {
        if (body.has("endpoint")) {
            String endpoint = body.getString("endpoint");
            if (!endpoint.isEmpty() && !endpoint.equals(account.verified.get("forwarding"))) {
                throw new Failure(403, "NUMBER_NOT_VERIFIED", "Verify that number first");
            }
            account.forwardingEndpoint = endpoint;
        }
        if (body.has("enabled")) account.forwardingEnabled = body.getBoolean("enabled");
        return info(account);
    }

    // ----- verification codes -----

    /** A 4-digit code "by SMS" to a contact ("p:+1..."); none to a number of this service. */
    private JSONObject requestVerification(Account account, JSONObject body) throws Failure, JSONException {
        String contact = body.optString("contact");
        String number = contact.substring(contact.indexOf(':') + 1);
        if (!number.matches("\\+[1-9][0-9]{6,14}")) throw new Failure(400, "INVALID_NUMBER", "That number is not valid");
        for (Account a : accounts) {
            if (a.numbers.containsKey(number)) {
                throw new Failure(400, "INVALID_FORWARDING_NUMBER", "That number can't be verified: it is a number of this service");
            }
        }
        account.pendingContact = contact;
        account.pendingCode = String.format("%04d", random.nextInt(10_000));
        outbox.put(number, "code:" + account.pendingCode);
        return new JSONObject().put("sent", true);
    }

    private JSONObject checkCode(Account account, JSONObject body) throws Failure, JSONException {
        if (account.pendingCode.isEmpty() || !account.pendingCode.equals(body.optString("code"))) {
            throw new Failure(400, "INVALID_CODE", "That code is not correct");
        }
        account.verified.put(body.optString("purpose"), account.pendingContact);
        account.pendingCode = "";
        return new JSONObject().put("verified", account.pendingContact);
    }

    private JSONObject setCredential(Account account, JSONObject body) throws Failure, JSONException {
        String value = body.optString("value").trim();
        if (value.isEmpty()) throw new Failure(400, "MISSING_FIELDS", "A value is required");
        switch (body.optString("field")) {
            case "USERNAME":
                Account other = find(value);
                if (other != null && other != account) throw new Failure(409, "USERNAME_TAKEN", "That username is taken");
                account.username = value;
                break;
            case "PASSWORD":
                account.password = value;
                break;
            default:
                throw new Failure(400, "BAD_REQUEST", "Unknown field " + body.optString("field"));
        }
        return info(account);
    }

    private JSONObject addEmail(Account account, JSONObject body) throws Failure, JSONException {
        String email = body.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "INVALID_EMAIL", "That email address is not valid");
        Account other = find(email);
        if (other != null && other != account) throw new Failure(409, "EMAIL_TAKEN", "That email is used by another account");
        account.email = email;
        account.emailVerified = false;
        outbox.put(email, "code:" + String.format("%06d", random.nextInt(1_000_000)));
        return info(account);
    }

    // ----- numbers -----

    private Map<String, String> ownNumber(Account account, String number) throws Failure {
        Map<String, String> settings = account.numbers.get(number);
        if (settings == null) throw new Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        return settings;
    }

    private JSONObject upload(Account account, JSONObject body) throws Failure, JSONException {
        byte[] data;
        try {
            data = java.util.Base64.getDecoder().decode(body.optString("data"));
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "BAD_REQUEST", "The file is not readable");
        }
        String mime = body.optString("mimeType");
        if (mime.equals("audio/wav") && !isWav(data)) throw new Failure(400, "INVALID_FILE", "That is not a WAV file");
        String id = UUID.randomUUID().toString();
        media.put(id, new Media(mime, data));
        return new JSONObject().put("mediaId", id).put("size", data.length);
    }

    /** A RIFF/WAVE file whose header sizes agree with its length. */
    static boolean isWav(byte[] data) {
        if (data.length < 44) return false;
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")
                && buffer.getInt(4) == data.length - 8 && buffer.getInt(40) == data.length - 44;
    }

    private JSONObject setGreeting(Account account, JSONObject body) throws Failure, JSONException {
        Map<String, String> settings = ownNumber(account, body.optString("number"));
        String mediaId = body.optString("mediaId");
        if (!mediaId.isEmpty() && !media.containsKey(mediaId)) throw new Failure(404, "NOT_FOUND", "No such upload");
        settings.put("voiceMailGreeting", mediaId);
        return numbers(account);
    }

    JSONObject numbers(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Map<String, String>> n : account.numbers.entrySet()) {
            list.put(new JSONObject(n.getValue()).put("number", n.getKey()));
        }
        return new JSONObject().put("Number", list);
    }

    private JSONObject setNumberSetting(Account account, JSONObject body) throws Failure, JSONException {
        Map<String, String> settings = ownNumber(account, body.optString("number"));
        String field = body.optString("field");
        if (field.isEmpty()) throw new Failure(400, "BAD_REQUEST", "A setting is required");
        settings.put(field, body.optString("value"));
        return numbers(account);
    }
}
