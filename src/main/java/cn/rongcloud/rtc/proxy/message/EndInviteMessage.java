package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/** One side ended a cross-room link: {"inviteSessionId": id, "inviteInfo": the invitation's JSON (or a string holding it)}. */
@MessageTag("RCRTC:EndInvite")
public class EndInviteMessage extends MessageContent {
    private final JSONObject json;

    public EndInviteMessage(byte[] data) {
        json = MessageJson.parse(data);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public String getInviteInfo() {
        return MessageJson.text(json, RCConsts.INVITE_INFO);
    }

    @Override
    public String toString() {
        return "EndInviteMessage" + json;
    }
}
