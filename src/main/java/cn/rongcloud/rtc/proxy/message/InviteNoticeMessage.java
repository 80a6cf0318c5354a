/*
 * Shared base for invitation notices. The body is parsed once into json, which subclasses read
 * directly and encode writes back unchanged.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/** {"inviteSessionId": id, "inviteInfo": the invitation's JSON (or a string holding it)}. */
abstract class InviteNoticeMessage extends MessageContent {
    final JSONObject json;

    InviteNoticeMessage(byte[] data) {
        json = MessageJson.parse(data);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public String getInviteInfo() {
        // An inviteInfo object comes back as its JSON text, and an absent one gives null.
        return MessageJson.text(json, RCConsts.INVITE_INFO);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + json;
    }
}
