/*
 * Parses an invitation once. The nested inviteInfo, given either as an object or as a string of
 * JSON, becomes an InviteInfo, and the raw JSON is kept for encode.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/**
 * An invitation to join another room: {"inviteSessionId": id, "inviteInfo": InviteInfo JSON (or
 * a string holding it, as InviteInfo.toString(extra) gives it)}.
 */
@MessageTag("RCRTC:Invite")
public class InviteMessage extends MessageContent {
    private final JSONObject json;
    private final JSONObject inviteJson;
    private final InviteInfo inviteInfo;

    public InviteMessage(byte[] data) {
        json = MessageJson.parse(data);
        inviteJson = MessageJson.object(json, RCConsts.INVITE_INFO);
        // Null when inviteInfo is absent or does not parse as an object.
        inviteInfo = inviteJson == null ? null : new InviteInfo(inviteJson);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public InviteInfo getInviteInfo() {
        return inviteInfo;
    }

    public String getInviteSessionId() {
        String id = json.optString(RCConsts.INVITE_SESSIONID);
        // The top-level id wins. A missing or empty one falls back to the id inside inviteInfo,
        // and the result is "" when neither has one.
        if (id.isEmpty() && inviteJson != null) {
            id = inviteJson.optString(RCConsts.INVITE_SESSIONID);
        }
        return id;
    }

    public String getExtra() {
        // Read from inside inviteInfo, and "" when inviteInfo is missing.
        return inviteJson == null ? "" : inviteJson.optString(RCConsts.EXTRA);
    }

    @Override
    public String toString() {
        return "InviteMessage" + json;
    }
}
