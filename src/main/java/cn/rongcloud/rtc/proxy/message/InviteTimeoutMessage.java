package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/** An invitation nobody answered in time: {"inviteSessionId": id, "inviteInfo": the invitation's JSON (or a string holding it)}. */
@MessageTag("RCRTC:InviteTimeout")
public class InviteTimeoutMessage extends MessageContent {
    private final JSONObject json;

    public InviteTimeoutMessage(byte[] data) {
        json = MessageJson.parse(data);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public String getInviteInfo() {
        return MessageJson.text(json, RCConsts.INVITE_INFO);
    }

    public String getInviteSessionId() {
        return json.optString(RCConsts.INVITE_SESSIONID);
    }

    @Override
    public String toString() {
        return "InviteTimeoutMessage" + json;
    }
}
