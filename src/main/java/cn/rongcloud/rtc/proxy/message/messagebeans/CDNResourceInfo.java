/*
 * Wraps one CDN entry's JSON object and reads or writes its inner-CDN flag and broadcast mode in
 * place. getJsonObject and toString expose that same object, so a setEnableInnerCDN call shows up
 * in both.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RCConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CDN entry of a room: the pull-url object (url, w, h, fps, broadcast, ...) plus the
 * enableInnerCDN flag. Keys other than those read here are kept as they came.
 */
public class CDNResourceInfo {
    private static final String TAG = "CDNResourceInfo";

    private final JSONObject json;

    public CDNResourceInfo(JSONObject json) {
        // A null object becomes an empty one, so the getters never hit null and return their
        // defaults instead.
        this.json = json == null ? new JSONObject() : json;
    }

    /** Invalid JSON gives an empty entry. */
    public CDNResourceInfo(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            FinLog.e(TAG, "invalid CDN info: " + json);
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public boolean isEnableInnerCDN() {
        // An absent key, or a value that is not a boolean, reads as false.
        return json.optBoolean(RCConsts.JSON_KEY_ENABLE_INNER_CDN, false);
    }

    public void setEnableInnerCDN(boolean enableInnerCDN) {
        try {
            json.put(RCConsts.JSON_KEY_ENABLE_INNER_CDN, enableInnerCDN);
        } catch (JSONException e) {
            FinLog.e(TAG, "setEnableInnerCDN " + e.getMessage());
        }
    }

    /** -1 when the entry names no broadcast mode. */
    public int getBroadcast() {
        return json.optInt(RCConsts.JSON_KEY_BROADCAST, -1);
    }

    public JSONObject getJsonObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
