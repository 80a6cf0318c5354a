/*
 * Turns message bytes into JSON objects and back, and reads nested values that may arrive either
 * as JSON or as strings holding JSON. Every reader returns null or an empty object instead of
 * throwing, logging bad input, so message constructors never fail on malformed data.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers shared by the RTC message classes. Nested values may come either as JSON or as a
 * string holding JSON (the server copies signalling values through as strings).
 */
final class MessageJson {
    private static final String TAG = "MessageJson";
    static final String KEY_URIS = "uris";
    static final String KEY_IGNORE = "ignore";

    private MessageJson() {}

    static JSONObject parse(byte[] data) {
        // Null and unparseable data both give an empty object, never null, so callers can read
        // from the result directly.
        if (data == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            FinLog.e(TAG, "invalid message JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    /** A bare array of resources is read as {"uris": array}. */
    static JSONObject parseResources(byte[] data) {
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        // Only a body that starts with "[" after trimming is wrapped, so [{...}] becomes {"uris":
        // [{...}]}; anything else is parsed as an object.
        if (text.startsWith("[")) {
            try {
                return new JSONObject().put(KEY_URIS, new JSONArray(text));
            } catch (JSONException e) {
                FinLog.e(TAG, "invalid resource JSON: " + e.getMessage());
                return new JSONObject();
            }
        }
        return parse(data);
    }

    static byte[] bytes(JSONObject json) {
        // Always UTF-8, matching parse.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static JSONArray array(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        // An empty string gives null without a log line; a non-empty string that is not an array
        // is logged and also gives null.
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {
                FinLog.e(TAG, key + " is not a JSON array: " + value);
            }
        }
        return null;
    }

    static JSONObject object(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // Follows the same rules as array: either an object value or a non-empty string that
        // parses as an object.
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                FinLog.e(TAG, key + " is not a JSON object: " + value);
            }
        }
        return null;
    }

    /** A string value, or the JSON text of an object or array value; null when absent. */
    static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        // JSONObject.NULL counts as absent, and numbers and booleans come back in their string
        // form.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Null when the key is absent; entries that do not parse are skipped. */
    static List<MediaResourceInfo> resources(JSONObject json, String key, String userId) {
        JSONArray array = array(json, key);
        if (array == null) {
            return null;
        }
        // An array that is present but empty or entirely invalid gives an empty list, which
        // differs from the null returned for a missing key.
        List<MediaResourceInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Non-object entries are skipped silently, while entries that fail to build are logged
            // and skipped.
            if (item == null) {
                continue;
            }
            try {
                list.add(new MediaResourceInfo(item, userId));
            } catch (JSONException e) {
                FinLog.e(TAG, "invalid resource " + item + ": " + e.getMessage());
            }
        }
        return list;
    }

}
