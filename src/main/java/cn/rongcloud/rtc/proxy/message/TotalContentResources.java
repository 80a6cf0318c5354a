/*
 * Decodes a user's full resource state. The media resource list comes from the uris key, and the
 * CDN list comes from the CDN key, with each object wrapped in a CDNResourceInfo. The parsed JSON
 * is kept, so encode and toString reflect exactly what arrived.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's whole resource state, the user data of the sender: {"uris": [...], "mcu_uris": [...],
 * "cdn_uris": [CDN entry, ...]}, each array possibly given as a string holding it.
 */
@MessageTag("RCRTC:TotalContentResources")
public class TotalContentResources extends MessageContent {
    private final JSONObject json;
    private final List<MediaResourceInfo> mediaResourceInfo;
    private final List<CDNResourceInfo> cdnUris;

    public TotalContentResources(byte[] data) {
        json = MessageJson.parse(data);
        mediaResourceInfo = MessageJson.resources(json, MessageJson.KEY_URIS, "");
        JSONArray cdn = MessageJson.array(json, RCConsts.KEY_CDN_URIS);
        // Unlike the media list, the CDN list stays null when MessageJson.array returns null, so
        // callers of getCDN_Uris must check for null. An empty array gives an empty list.
        if (cdn != null) {
            cdnUris = new ArrayList<>();
            for (int i = 0; i < cdn.length(); i++) {
                JSONObject item = cdn.optJSONObject(i);
                // Entries that are not JSON objects are dropped rather than wrapped.
                if (item != null) {
                    cdnUris.add(new CDNResourceInfo(item));
                }
            }
        } else {
            cdnUris = null;
        }
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public List<MediaResourceInfo> getMediaResourceInfo() {
        return mediaResourceInfo;
    }

    public List<CDNResourceInfo> getCDN_Uris() {
        return cdnUris;
    }

    @Override
    public String toString() {
        return "TotalContentResources" + json;
    }
}
