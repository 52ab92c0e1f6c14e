package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store of the server replacement: credit packs and subscriptions sold through the app store,
 * products that credits buy, call and text rates, and the receipts of store purchases, each
 * granted once.
 */
public final class StoreRoutes {
    private final PhonerServer server;
    public final Map<String, JSONObject> creditPacks = new HashMap<>();
    final Map<String, JSONObject> products = new HashMap<>();
    public final Map<String, JSONObject> subscriptions = new HashMap<>();
    final JSONArray rates = new JSONArray();
    /** Packs that keep a number for a time (durationUnit: 0 day, 1 week, 2 month, 3 year), bought with credits. */
    public final Map<String, JSONObject> numberPacks = new java.util.LinkedHashMap<>();
    final Set<String> usedPurchaseTokens = new HashSet<>();

    private StoreRoutes(PhonerServer server) throws JSONException {
        this.server = server;
        pack("credits_500", 500, "$4.99");
        pack("credits_1200", 1200, "$9.99");
        pack("credits_12000", 12000, "$79.99");
        product("minutes_100", "100 minutes", 200, 100, 0);
        product("texts_200", "200 texts", 100, 0, 200);
        product("minutes_500", "500 minutes", 900, 500, 0);
        subscription("phoner_trial_{slot}", "$9.99", null, 2, 2, 1);
        subscription("phoner_weekly_{slot}", "$2.99", "$0.99", 0, 1, 7);
        subscription("phoner_monthly_{slot}", "$9.99", null, 0, 2, 1);
        subscription("phoner_3months_{slot}", "$24.99", null, 0, 2, 3);
        subscription("phoner_yearly_{slot}", "$79.99", null, 0, 3, 1);
        numberPack("number_1m", "1 month, 100 minutes, 100 texts", 1, 2, 500, 100, 100);
        numberPack("number_1m_plus", "1 month, 500 minutes, 500 texts", 1, 2, 1200, 500, 500);
        numberPack("number_3m", "3 months, 300 minutes, 300 texts", 3, 2, 1400, 300, 300);
        numberPack("number_12m", "12 months, 1200 minutes, 1200 texts", 12, 2, 5000, 1200, 1200);
        rate("GB", "United Kingdom", "44", "0.05", "0.02");
        rate("MX", "Mexico", "52", "0.08", "0.03");
        rate("IN", "India", "91", "0.02", "0.02");
    }

    private void pack(String id, int credits, String price) throws JSONException {
        creditPacks.put(id, new JSONObject().put("productId", id).put("credits", credits).put("price", price));
    }

    private void product(String id, String title, int cost, int minutes, int texts) throws JSONException {
        products.put(id, new JSONObject().put("productId", id).put("title", title).put("creditCost", cost)
                .put("minutes", minutes).put("texts", texts));
    }

    private void subscription(String id, String price, String intro, int trialType, int periodUnit, int periodCount) throws JSONException {
        JSONObject p = new JSONObject().put("productId", id).put("price", price).put("slotSku", "phoner_number_{slot}")
                .put("trialType", trialType).put("periodUnit", periodUnit).put("periodCount", periodCount)
                .put("minutes", 500).put("texts", 1000).put("credits", 100).put("freePremiumLookups", true);
        if (intro != null) p.put("introPrice", intro);
        subscriptions.put(id, p);
    }

    private void numberPack(String id, String title, int duration, int unit, int cost, int minutes, int texts) throws JSONException {
        numberPacks.put(id, new JSONObject().put("productId", id).put("title", title).put("numberDuration", duration)
                .put("durationUnit", unit).put("creditCost", cost).put("minutes", minutes).put("texts", texts));
    }

    private void rate(String code, String name, String dialing, String mobile, String landline) throws JSONException {
        rates.put(new JSONObject().put("countryCode", code).put("countryName", name).put("dialingCode", dialing)
                .put("mobile", mobile).put("landline", landline));
    }

    static void register(PhonerServer server) {
        try {
            StoreRoutes store = new StoreRoutes(server);
            server.store = store;
            server.route("store/credit-packs", (account, body) -> new JSONObject().put("Pack", new JSONArray(store.creditPacks.values())));
            server.route("store/products", (account, body) -> new JSONObject().put("Product", new JSONArray(store.products.values())));
            server.route("store/rates", (account, body) -> new JSONObject().put("Rate", store.rates)
                    .put("infoLookupCredits", CallRoutes.LOOKUP_CREDITS));
            server.route("store/subscriptions", (account, body) -> new JSONObject().put("slot", account.subscriptions.size() + 1)
                    .put("Product", new JSONArray(store.subscriptions.values())));
            server.route("store/exchange", store::exchange);
            server.route("store/numberpacks", (account, body) -> new JSONObject().put("Pack", new JSONArray(store.numberPacks.values())));
            server.route("store/numberpacks/buy", store::buyNumberPack);
            server.route("receipts/add", store::addReceipt);
            server.route("numbers/apply", store::applyNumber);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject exchange(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        JSONObject product = products.get(body.optString("productId"));
        if (product == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such product");
        int cost = product.getInt("creditCost");
        if (account.credits < cost) throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credits");
        account.credits -= cost;
        account.minutes += product.getInt("minutes");
        account.texts += product.getInt("texts");
        return server.info(account);
    }

    /**
     * Buys a number pack with credits. packId "n:+1..." gets a new number (refused when another
     * account holds it), which keeps its type, country, service address and compliance bundle; a
     * number of the account ("+1...") is renewed, a free one upgraded to a bought one. Either way
     * the number's expirationDate moves on by the pack's duration.
     */
    private JSONObject buyNumberPack(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        JSONObject pack = numberPacks.get(body.optString("productId"));
        if (pack == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such pack");
        String packId = body.optString("packId");
        boolean renewal = !packId.startsWith("n:");
        String number = renewal ? packId : packId.substring(2);
        if (!number.matches("\\+[1-9][0-9]{6,14}")) throw new PhonerServer.Failure(400, "INVALID_NUMBER", "That number is not valid");
        if (renewal && !account.numbers.containsKey(number)) {
            throw new PhonerServer.Failure(404, "NUMBER_NOT_FOUND", "That number is not on your account");
        }
        for (PhonerServer.Account other : server.accounts) {
            if (other != account && other.numbers.containsKey(number)) {
                throw new PhonerServer.Failure(409, "NUMBER_NOT_AVAILABLE", "That number is no longer available");
            }
        }
        int cost = pack.getInt("creditCost");
        if (account.credits < cost) throw new PhonerServer.Failure(402, "PAYMENT_REQUIRED", "Not enough credits");
        account.credits -= cost;
        account.minutes += pack.getInt("minutes");
        account.texts += pack.getInt("texts");
        Map<String, String> settings = account.numbers.computeIfAbsent(number, n -> new HashMap<>());
        settings.remove("isFree");
        if (!renewal) {
            settings.put("numberType", body.optString("numberType"));
            settings.put("country", body.optString("countryCode"));
            settings.put("addressId", body.optString("addressId"));
            settings.put("bundleId", body.optString("bundleId"));
        }
        long from = Math.max(System.currentTimeMillis(), Long.parseLong(settings.getOrDefault("expirationDate", "0")));
        long days = (long) pack.getInt("numberDuration") * new int[]{1, 7, 30, 365}[pack.getInt("durationUnit")];
        settings.put("expirationDate", String.valueOf(from + days * 24 * 3600 * 1000));
        return server.info(account);
    }

    /** The subscription product and slot that a store product id stands for ("phoner_monthly_2" -> slot 2). */
    private Object[] subscriptionOf(String productId) {
        for (JSONObject p : subscriptions.values()) {
            String template = p.optString("productId");
            Matcher m = Pattern.compile(Pattern.quote(template).replace("{slot}", "\\E(-?\\d+)\\Q")).matcher(productId);
            if (m.matches()) return new Object[]{p, Integer.parseInt(m.group(1))};
        }
        return null;
    }

    /** A store receipt, signed as the store signs it (SHA-256 of the receipt, in Base64), is granted once. */
    private JSONObject addReceipt(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String receipt = body.optString("receipt");
        if (!sign(receipt).equals(body.optString("signature"))) {
            throw new PhonerServer.Failure(400, "RECEIPT_INVALID", "The receipt's signature does not match");
        }
        JSONObject purchase = new JSONObject(receipt);
        if (purchase.optInt("purchaseState", -1) != 0) throw new PhonerServer.Failure(400, "RECEIPT_INVALID", "Not a completed purchase");
        String productId = purchase.optString("productId");
        JSONObject pack = creditPacks.get(productId);
        Object[] subscription = subscriptionOf(productId);
        if (pack == null && subscription == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such product: " + productId);
        if (!usedPurchaseTokens.add(purchase.optString("purchaseToken"))) {
            throw new PhonerServer.Failure(409, "RECEIPT_ERROR_NO_NEW_TRANSACTIONS", "This purchase was already added");
        }
        account.receipts.add(receipt);
        if (pack != null) {
            account.credits += pack.getInt("credits");
        } else {
            JSONObject product = (JSONObject) subscription[0];
            int slot = (Integer) subscription[1];
            Map<String, Object> held = new HashMap<>();
            held.put("productId", productId);
            held.put("slot", slot);
            held.put("slotSku", product.optString("slotSku").replace("{slot}", String.valueOf(slot)));
            account.subscriptions.add(held);
            account.minutes += product.optInt("minutes");
            account.texts += product.optInt("texts");
            account.credits += product.optInt("credits");
            String number = account.slotNumbers.get(slot);
            if (number != null) {
                // the slot's number is bought (no longer free) for the period, from its expiry when that is later
                Map<String, String> settings = account.numbers.computeIfAbsent(number, n -> new HashMap<>());
                settings.remove("isFree");
                Calendar until = Calendar.getInstance();
                until.setTimeInMillis(Math.max(System.currentTimeMillis(), Long.parseLong(settings.getOrDefault("expirationDate", "0"))));
                until.add(new int[]{0, Calendar.DAY_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[product.optInt("periodUnit")], product.optInt("periodCount"));
                settings.put("expirationDate", String.valueOf(until.getTimeInMillis()));
            }
        }
        return server.info(account);
    }

    public static String sign(String receipt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject applyNumber(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String number = body.optString("number");
        int slot = body.optInt("slot", -1);
        if (number.isEmpty()) return server.info(account);  // a subscription for no number yet
        if (!number.matches("\\+[1-9][0-9]{6,14}")) throw new PhonerServer.Failure(400, "INVALID_NUMBER", "That number is not valid");
        account.slotNumbers.put(slot, number);
        for (Map<String, Object> held : account.subscriptions) {
            if (held.get("slot").equals(slot)) account.numbers.putIfAbsent(number, new HashMap<>());
        }
        return server.info(account);
    }
}
