package com.renrino.phonerengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a server reply. A JSON object gives a node whose scalar members are its values and
 * whose object members are its children, named by their key; each element of an array member is
 * one more child under that key (so {"AreaCode":[{..},{..}]} has two children named AreaCode),
 * and a scalar element is a child that holds only a value.
 */
public class PhonerObject implements Iterable<PhonerObject> {
    private final String name;
    private final Object json;
    private List<PhonerObject> children;

    public PhonerObject(String name, Object json) {
        this.name = name;
        this.json = json;
    }

    public static PhonerObject parse(String text) {
        try {
            Object json = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
            return new PhonerObject("", json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + text, e);
        }
    }

    public String getName() {
        return name;
    }

    /** The node's own value when it is a scalar ("" otherwise). */
    public String getValue() {
        return json == null || json == JSONObject.NULL || json instanceof JSONObject || json instanceof JSONArray ? "" : json.toString();
    }

    private List<PhonerObject> children() {
        if (children == null) {
            children = new ArrayList<>();
            if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    addChildren(key, object.opt(key));
                }
            } else if (json instanceof JSONArray) {
                addChildren(name, json);
            }
        }
        return children;
    }

    private void addChildren(String key, Object member) {
        if (member instanceof JSONObject) {
            children.add(new PhonerObject(key, member));
        } else if (member instanceof JSONArray) {
            JSONArray array = (JSONArray) member;
            for (int i = 0; i < array.length(); i++) children.add(new PhonerObject(key, array.opt(i)));
        }
    }

    private Object raw(String key) {
        Object v = json instanceof JSONObject ? ((JSONObject) json).opt(key) : null;
        return v == null || v == JSONObject.NULL || v instanceof JSONObject || v instanceof JSONArray ? null : v;
    }

    public boolean has(String key) {
        return raw(key) != null;
    }

    public String getString(String key, String defaultValue) {
        Object v = raw(key);
        return v == null ? defaultValue : v.toString();
    }

    public int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object v = raw(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return (long) Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = raw(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        if ("true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(v)) return true;
        if ("false".equalsIgnoreCase(String.valueOf(v)) || "0".equals(v)) return false;
        return defaultValue;
    }

    /** The number of children. */
    public int length() {
        return children().size();
    }

    /** Child {@code index}. */
    public PhonerObject get(int index) {
        return children().get(index);
    }

    /** The first child named {@code childName}, or an empty node of that name. */
    public PhonerObject getObject(String childName) {
        for (PhonerObject child : children()) {
            if (child.name.equals(childName)) return child;
        }
        return new PhonerObject(childName, new JSONObject());
    }

    @Override
    public Iterator<PhonerObject> iterator() {
        return children().iterator();
    }

    /** The node as JSON text. */
    public String getDetailsJson() {
        return json == null ? "" : json.toString();
    }

    @Override
    public String toString() {
        return getDetailsJson();
    }
}
