package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The numbers the server replacement sells: countries with their number types, areas and area
 * codes, and numbers made up from the area code asked for, less those an account holds. An
 * account may take one free number where a country offers them.
 */
public final class NumberRoutes {
    private final PhonerServer server;
    /** Countries as the app receives them ({"Country": [...]}, each with its "NumberList"). */
    public final JSONObject countries = new JSONObject();
    /** Area codes by country: {"AreaCode": [{prefix, state}]}. */
    public final Map<String, JSONObject> areaCodes = new HashMap<>();
    private final Map<String, String> dialCodes = new HashMap<>();
    private final Map<String, String> defaultPrefixes = new HashMap<>();
    private final Set<String> freeCountries = new HashSet<>();
    private final Set<String> freeClaimed = new HashSet<>();

    private NumberRoutes(PhonerServer server) throws JSONException {
        this.server = server;
        country("US", "United States", "1", "212", true, feature("local", true, 0, false), feature("tollfree", false, 0, false));
        country("CA", "Canada", "1", "416", true, feature("local", true, 0, false));
        country("GB", "United Kingdom", "44", "7700", false, feature("mobile", false, 1, false));
        country("DE", "Germany", "49", "30", false, feature("local", false, 0, true));
        areaCodes.put("US", new JSONObject().put("AreaCode", new JSONArray()
                .put(area("212", "New York")).put(area("646", "New York")).put(area("415", "California"))));
        areaCodes.put("CA", new JSONObject().put("AreaCode", new JSONArray().put(area("416", "Ontario"))));
    }

    static NumberRoutes register(PhonerServer server) {
        try {
            NumberRoutes numbers = new NumberRoutes(server);
            server.route("numbers/countries", (account, body) -> numbers.countries);
            server.route("numbers/areacodes", (account, body) -> numbers.areaCodes.getOrDefault(body.optString("country"), new JSONObject()));
            server.route("numbers/requirements", (account, body) -> numbers.featureOf(body.optString("country"), body.optString("numberType")));
            server.route("numbers/search", numbers::search);
            server.route("numbers/free/eligibility", (account, body) -> new JSONObject().put("eligible", numbers.eligible(account, body.optString("country"))));
            server.route("numbers/free/claim", numbers::claim);
            return numbers;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject feature(String type, boolean hasAreaCodes, int addressRequirement, boolean requiresBundle) throws JSONException {
        return new JSONObject().put("numberType", type).put("hasAreaCodes", hasAreaCodes).put("canPurchaseNumber", true)
                .put("addressRequirement", addressRequirement).put("requiresBundle", requiresBundle)
                .put("supportsVoice", true).put("supportsSMS", true).put("supportsMMS", false);
    }

    private static JSONObject area(String prefix, String state) throws JSONException {
        return new JSONObject().put("prefix", prefix).put("state", state);
    }

    private void country(String code, String name, String dialCode, String defaultPrefix, boolean free, JSONObject... features) throws JSONException {
        JSONObject country = new JSONObject().put("country", code).put("countryName", name).put("canPurchaseNumber", true)
                .put("NumberList", new JSONObject().put("Feature", new JSONArray(features)));
        countries.append("Country", country);
        dialCodes.put(code, "+" + dialCode);
        defaultPrefixes.put(code, defaultPrefix);
        if (free) freeCountries.add(code);
    }

    private JSONObject featureOf(String country, String numberType) throws JSONException {
        JSONArray list = countries.getJSONArray("Country");
        for (int i = 0; i < list.length(); i++) {
            if (!list.getJSONObject(i).getString("country").equals(country)) continue;
            JSONArray features = list.getJSONObject(i).getJSONObject("NumberList").getJSONArray("Feature");
            for (int j = 0; j < features.length(); j++) {
                if (numberType.isEmpty() || features.getJSONObject(j).getString("numberType").equals(numberType)) return features.getJSONObject(j);
            }
        }
        return new JSONObject();
    }

    /** Whether an account holds the number. */
    public boolean isTaken(String number) {
        for (PhonerServer.Account account : server.accounts) if (account.numbers.containsKey(number)) return true;
        return false;
    }

    private boolean eligible(PhonerServer.Account account, String country) {
        return freeCountries.contains(country) && account.numbers.isEmpty() && !freeClaimed.contains(account.id);
    }

    /** Five numbers of the area code (the country's own prefix without one), less those taken. */
    private JSONObject search(PhonerServer.Account account, JSONObject body) throws JSONException {
        String country = body.optString("country");
        JSONObject reply = new JSONObject().put("Number", new JSONArray());
        if (!dialCodes.containsKey(country)) return reply;
        String areaCode = body.optString("areaCode");
        String prefix = dialCodes.get(country) + (areaCode.isEmpty() ? defaultPrefixes.get(country) : areaCode);
        boolean free = body.optBoolean("freeAllowed") && eligible(account, country);
        String asked = body.optString("number");
        if (!asked.isEmpty()) {  // one number asked for: it is offered while no account holds it
            if (asked.startsWith(dialCodes.get(country)) && !isTaken(asked)) reply.append("Number", new JSONObject().put("number", asked).put("free", free ? "true" : ""));
            return reply;
        }
        for (int i = 0; i < 5; i++) {
            String number = prefix + "555010" + i;
            if (isTaken(number)) continue;
            reply.append("Number", new JSONObject().put("number", number).put("free", free ? "true" : ""));
        }
        return reply;
    }

    private JSONObject claim(PhonerServer.Account account, JSONObject body) throws PhonerServer.Failure, JSONException {
        String number = body.optString("number");
        if (isTaken(number)) throw new PhonerServer.Failure(409, "NUMBER_NOT_AVAILABLE", "That number is no longer available");
        boolean offered = false;
        for (Map.Entry<String, String> c : dialCodes.entrySet()) offered |= number.startsWith(c.getValue()) && eligible(account, c.getKey());
        if (!offered) throw new PhonerServer.Failure(403, "FREE_NUMBER_NOT_ALLOWED", "No free number for this account");
        freeClaimed.add(account.id);
        Map<String, String> settings = new HashMap<>();
        settings.put("numberType", body.optString("numberType"));
        settings.put("isFree", "true");
        account.numbers.put(number, settings);
        return server.numbers(account);
    }
}
