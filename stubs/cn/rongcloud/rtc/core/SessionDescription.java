// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name().toLowerCase());
            json.put("sdp", description);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
