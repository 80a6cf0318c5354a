package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/** The inviter withdrew an invitation: {"inviteSessionId": id, "inviteInfo": the invitation's JSON (or a string holding it)}. */
@MessageTag("RCRTC:CancelInvite")
public class CancelInviteMessage extends MessageContent {
    private final JSONObject json;

    public CancelInviteMessage(byte[] data) {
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
        return "CancelInviteMessage" + json;
    }
}
