/*
 * Converts one published track between its wire JSON, a local IStreamResource and typed fields.
 * The JSON constructor is strict about msid and mediaType: it throws JSONException when either is
 * missing or the type number is unknown. It is lenient about tag, uri and state. getJsonObject
 * builds a fresh object on each call, so edits to the returned JSON never touch this instance.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One published track. JSON keys: msid (stream id), tag, mediaType (RCRTCMediaType value), uri,
 * state (RCRTCResourceState value, NORMAL when absent). The media server's publish lists, the
 * "uris" user data and the resource messages all use this shape.
 */
public class MediaResourceInfo {
    private static final String TAG = "MediaResourceInfo";
    private static final String KEY_MSID = "msid";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_URI = "uri";
    private static final String KEY_STATE = "state";

    /**
     * Set only by the JSON constructor and left null by the IStreamResource constructor. It is
     * never encoded and appears only in toString.
     */
    private String userId;
    private String streamId;
    private String tag;
    private RCRTCMediaType type;
    private String uri;
    private RCRTCResourceState resourceState;

    public MediaResourceInfo(JSONObject json, String userId) throws JSONException {
        this.userId = userId;
        this.streamId = json.getString(KEY_MSID);
        this.tag = json.optString(KEY_TAG);
        this.type = mediaTypeOf(json.getInt(KEY_MEDIA_TYPE));
        this.uri = json.optString(KEY_URI);
        // State falls back to NORMAL in two cases: when the key is missing, and when
        // resourceStateOf finds no enum value with that number.
        this.resourceState = resourceStateOf(json.optInt(KEY_STATE, RCRTCResourceState.NORMAL.getValue()));
    }

    public MediaResourceInfo(IStreamResource resource) {
        this.streamId = resource.getStreamId();
        this.tag = resource.getTag();
        this.type = resource.getMediaType();
        this.uri = resource.getUri();
        // A null resource state becomes NORMAL, so resourceState is non-null after either
        // constructor and getJsonObject can call getValue on it safely.
        this.resourceState = resource.getResourceState() == null
                ? RCRTCResourceState.NORMAL : resource.getResourceState();
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_MSID, streamId);
            json.putOpt(KEY_TAG, tag);
            // A null type is written as the AUDIO value, so encoded JSON always carries a
            // mediaType that the strict JSON constructor can read back.
            json.put(KEY_MEDIA_TYPE, type == null ? RCRTCMediaType.AUDIO.getValue() : type.getValue());
            json.putOpt(KEY_URI, uri);
            json.put(KEY_STATE, resourceState.getValue());
        } catch (JSONException e) {
            FinLog.e(TAG, "getJsonObject " + e.getMessage());
        }
        return json;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getTag() {
        return tag;
    }

    public RCRTCMediaType getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public RCRTCResourceState getRCRTCResourceState() {
        return resourceState;
    }

    /**
     * A null argument is ignored, which keeps resourceState non-null.
     */
    public void setRCRTCResourceState(RCRTCResourceState resourceState) {
        if (resourceState != null) {
            this.resourceState = resourceState;
        }
    }

    /**
     * Scans the enum in a linear pass. An unmatched number throws, so the JSON constructor rejects
     * the whole entry instead of keeping a null type.
     */
    private static RCRTCMediaType mediaTypeOf(int value) throws JSONException {
        for (RCRTCMediaType mediaType : RCRTCMediaType.values()) {
            if (mediaType.getValue() == value) {
                return mediaType;
            }
        }
        throw new JSONException("unknown mediaType " + value);
    }

    private static RCRTCResourceState resourceStateOf(int value) {
        for (RCRTCResourceState state : RCRTCResourceState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return RCRTCResourceState.NORMAL;
    }

    @Override
    public String toString() {
        return "MediaResourceInfo{userId=" + userId
                + ", streamId=" + streamId
                + ", tag=" + tag
                + ", type=" + type
                + ", uri=" + uri
                + ", state=" + resourceState + "}";
    }
}
