/*
 * Holds a key with either a string or a JSON array, built only through the two static factories,
 * which fix the type so callers can pick getValue or getJsonArray by it.
 */
package de.dalnolio.smaccloud.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One parameter of a server request. NetworkService merges plain values and JSON arrays into the
 * Payload of the "Request" part; the type tells it which getter holds the value.
 */
public class RequestParams {
    public static final String TYPE_STRING = "String";
    public static final String TYPE_JSON_ARRAY = "JsonArray";

    private String type;
    private String key;
    private String value;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    /**
     * Private, so every instance gets its type from a factory.
     */
    private RequestParams(String type, String key) {
        this.type = type;
        this.key = key;
    }

    /** A plain value; "true" and "false" are sent as JSON booleans. */
    public static RequestParams stringParam(String key, String value) {
        RequestParams param = new RequestParams(TYPE_STRING, key);
        param.value = value;
        return param;
    }

    public static RequestParams arrayParam(String key, JSONArray array) {
        // getValue() stays null for this type, so NetworkRequest sends such a parameter as an
        // empty form part.
        RequestParams param = new RequestParams(TYPE_JSON_ARRAY, key);
        param.jsonArray = array;
        return param;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }
}
