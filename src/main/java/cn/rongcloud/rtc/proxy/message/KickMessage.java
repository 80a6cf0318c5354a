/*
 * Kick notice with no accessors. Null or invalid data leaves an empty object, so encode then
 * writes "{}", and toString shows the JSON that was kept.
 */
package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/** The server removed the receiver from the room (the message's target). Any JSON body is kept as is. */
@MessageTag("RCRTC:Kick")
public class KickMessage extends MessageContent {
    private final JSONObject json;

    public KickMessage(byte[] data) {
        json = MessageJson.parse(data);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    @Override
    public String toString() {
        return "KickMessage" + json;
    }
}
