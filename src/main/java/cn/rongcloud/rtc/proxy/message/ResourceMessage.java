/*
 * Shared base for the publish, modify and unpublish resource messages. The constructor parses the
 * payload once and keeps the JSON object for encode and toString. It also extracts the resource
 * list and the ignore flag, which the subclasses expose.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import org.json.JSONObject;

/** JSON: {"uris": [MediaResourceInfo JSON, ...] (or that array as a string), "ignore": bool}. */
abstract class ResourceMessage extends MessageContent {
    private final JSONObject json;
    final List<MediaResourceInfo> resources;
    private final boolean ignore;

    ResourceMessage(byte[] data) {
        json = MessageJson.parseResources(data);
        resources = MessageJson.resources(json, MessageJson.KEY_URIS, "");
        // A missing ignore key reads as false.
        ignore = json.optBoolean(MessageJson.KEY_IGNORE, false);
    }

    @Override
    public byte[] encode() {
        // Hands the same parsed object to MessageJson.bytes instead of rebuilding JSON from the
        // fields, so keys this class never reads are sent on unchanged.
        return MessageJson.bytes(json);
    }

    public boolean isIgnore() {
        return ignore;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + json;
    }
}
