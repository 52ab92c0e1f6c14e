package com.renrino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Regulatory compliance of the server replacement: each account's registrations (bundles), end
 * users and uploaded documents, as the server sends them; none until a test puts some there.
 * Replies: {"Bundle":[..]}, {"EndUserInfo":[..]}, {"Document":[..]}. A submitted registration
 * saves its end user, uploads its documents and creates its bundle, which stays in review (status 1)
 * until its status is changed here. A number type that needs a registration offers its options
 * (an individual or a business) in its requirements.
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
    private int lastId;

    static ComplianceRoutes register(PhonerServer server) {
        ComplianceRoutes compliance = new ComplianceRoutes();
        BY_SERVER.put(server, compliance);
        server.route("compliance/bundles", (account, body) -> reply("Bundle", compliance.of(account).bundles));
        server.route("compliance/end-users", (account, body) -> reply("EndUserInfo", compliance.of(account).endUsers));
        server.route("compliance/documents", (account, body) -> reply("Document", compliance.of(account).documents));
        server.route("compliance/end-user", (account, body) -> compliance.saveEndUser(compliance.of(account), body));
        server.route("compliance/document", (account, body) -> compliance.uploadDocument(compliance.of(account), body));
        server.route("compliance/bundle", (account, body) -> compliance.createBundle(compliance.of(account), body));
        try {
            JSONArray countries = server.numbers.countries.getJSONArray("Country");
            for (int i = 0; i < countries.length(); i++) {
                JSONArray features = countries.getJSONObject(i).getJSONObject("NumberList").getJSONArray("Feature");
                for (int j = 0; j < features.length(); j++) {
                    if (features.getJSONObject(j).optBoolean("requiresBundle")) features.getJSONObject(j).put("Options", options());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return compliance;
    }

    /** The ways to register: each with the fields of its end user and the documents that prove them. */
    private static JSONObject options() throws JSONException {
        JSONObject bill = document("utility_bill", "Utility bill", field("address", "Address", "Address"));
        JSONObject individual = new JSONObject().put("name", "Individual")
                .put("Fields", list("Field", field("first_name", "String", "First name"), field("last_name", "String", "Last name")))
                .put("RequiredDocuments", list("RequiredDocument",
                        required("Name", document("passport", "Passport", field("document_number", "String", "Document number")),
                                document("id_card", "ID card", field("document_number", "String", "Document number"))),
                        required("Address (Proof of Address)", bill)));
        JSONObject business = new JSONObject().put("name", "Business")
                .put("Fields", list("Field", field("business_name", "String", "Business name")))
                .put("RequiredDocuments", list("RequiredDocument", required("Business Address (Proof of Address)", bill)));
        return list("Option", individual, business);
    }

    private static JSONObject list(String name, JSONObject... items) throws JSONException {
        return new JSONObject().put(name, new JSONArray(items));
    }

    private static JSONObject field(String name, String type, String description) throws JSONException {
        return new JSONObject().put("name", name).put("type", type).put("required", true).put("description", description);
    }

    private static JSONObject document(String type, String description, JSONObject... fields) throws JSONException {
        return new JSONObject().put("type", type).put("description", description).put("Fields", list("Field", fields));
    }

    private static JSONObject required(String description, JSONObject... documents) throws JSONException {
        return new JSONObject().put("description", description).put("AcceptableDocuments", list("AcceptableDocument", documents));
    }

    /** The compliance routes of a server. */
    public static ComplianceRoutes of(PhonerServer server) {
        return BY_SERVER.get(server);
    }

    public synchronized Records of(PhonerServer.Account account) {
        return records.computeIfAbsent(account, a -> new Records());
    }

    /** A new end user of a type with its attributes, or the one with endUserId given the new attributes. */
    private synchronized JSONObject saveEndUser(Records accountRecords, JSONObject body) throws JSONException, PhonerServer.Failure {
        JSONObject user = find(accountRecords.endUsers, "endUserId", body.optString("endUserId"));
        if (user == null) {
            user = new JSONObject().put("endUserId", "EU" + (++lastId)).put("status", 0)
                    .put("createDate", String.valueOf(System.currentTimeMillis()));
            accountRecords.endUsers.add(user);
        }
        user.put("userType", body.getString("type")).put("description", body.getString("type"))
                .put("Attributes", new JSONObject().put("Attribute", body.getJSONArray("attributes")));
        return new JSONObject().put("endUserId", user.getString("endUserId"));
    }

    /** A document of an end user with its pages (each turned by its rotation, in degrees), waiting for review (status 0). */
    private synchronized JSONObject uploadDocument(Records accountRecords, JSONObject body) throws JSONException, PhonerServer.Failure {
        endUser(accountRecords, body);
        if (body.getJSONArray("images").length() == 0) throw new PhonerServer.Failure(400, "INVALID_PARAMETERS", "A document needs a page");
        JSONObject document = new JSONObject().put("documentId", "DO" + (++lastId)).put("type", body.getString("type"))
                .put("description", body.getString("name")).put("status", 0).put("endUserId", body.getString("endUserId"))
                .put("createDate", String.valueOf(System.currentTimeMillis())).put("pages", body.getJSONArray("images").length())
                .put("rotations", body.getJSONArray("rotations"))
                .put("Attributes", new JSONObject().put("Attribute", body.getJSONArray("attributes")));
        accountRecords.documents.add(document);
        return new JSONObject().put("documentId", document.getString("documentId"));
    }

    /** A registration of an end user and its documents, in review (status 1), holding the number it reserves. */
    private synchronized JSONObject createBundle(Records accountRecords, JSONObject body) throws JSONException, PhonerServer.Failure {
        JSONObject user = endUser(accountRecords, body);
        JSONArray documentIds = body.getJSONArray("documentIds");
        JSONArray documents = new JSONArray();
        for (int i = 0; i < documentIds.length(); i++) {
            JSONObject document = find(accountRecords.documents, "documentId", documentIds.getString(i));
            if (document == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such document");
            documents.put(document);
        }
        JSONObject bundle = new JSONObject().put("bundleId", "BU" + (++lastId)).put("status", 1)
                .put("country", body.getString("country")).put("numberType", body.getString("numberType"))
                .put("addressId", body.getString("addressId")).put("endUserId", user.getString("endUserId"))
                .put("description", user.getString("userType")).put("createDate", String.valueOf(System.currentTimeMillis()))
                .put("Documents", new JSONObject().put("Document", documents)).put("pendingNumber", body.getString("number"))
                .put("EndUserInfo", user);
        accountRecords.bundles.add(bundle);
        return new JSONObject().put("bundleId", bundle.getString("bundleId"));
    }

    private static JSONObject endUser(Records accountRecords, JSONObject body) throws PhonerServer.Failure {
        JSONObject user = find(accountRecords.endUsers, "endUserId", body.optString("endUserId"));
        if (user == null) throw new PhonerServer.Failure(404, "NOT_FOUND", "No such end user");
        return user;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject item : items) {
            if (item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static JSONObject reply(String name, List<JSONObject> items) throws JSONException {
        return new JSONObject().put(name, new JSONArray(items));
    }
}
