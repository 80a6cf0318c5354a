/*
 * Parses an invitation answer once, in the constructor. It keeps the raw JSON for encode and the
 * answer code, and pulls the content and the cross-room info out of it.
 */
package cn.rongcloud.rtc.proxy.message;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/**
 * The invitee's answer: {"answerCode": 1 agree / 0 refuse, "inviteContent": the answer's content
 * JSON (or a string holding it), "MultiRoomKey": key, "MultiRoomValue": PKInfo JSON}. Key and
 * value may also come inside inviteContent under the same names.
 */
@MessageTag("RCRTC:InviteAnswer")
public class InviteAnswerMessage extends MessageContent {
    private final JSONObject json;
    private final String inviteContent;
    private final PKInfo pkInfo;

    public InviteAnswerMessage(byte[] data) {
        json = MessageJson.parse(data);
        // Text form: a nested object comes back as its JSON text, a string comes back as it is,
        // and an absent value gives null.
        inviteContent = MessageJson.text(json, RCConsts.INVITE_CONTENT);
        JSONObject content = MessageJson.object(json, RCConsts.INVITE_CONTENT);
        String key = MessageJson.text(json, RCConsts.MULTI_ROOM_KEY);
        String value = MessageJson.text(json, RCConsts.MULTI_ROOM_VALUE);
        // Only when the top level has no value are both key and value read from inside the
        // content, and that replaces any top-level key.
        if (TextUtils.isEmpty(value) && content != null) {
            key = MessageJson.text(content, RCConsts.MULTI_ROOM_KEY);
            value = MessageJson.text(content, RCConsts.MULTI_ROOM_VALUE);
        }
        // Null when no value is found anywhere; the key may still be null.
        pkInfo = TextUtils.isEmpty(value) ? null : new PKInfo(key, value);
    }

    @Override
    public byte[] encode() {
        return MessageJson.bytes(json);
    }

    public int getAnswerCode() {
        // A missing or non-numeric code reads as 0, the refuse code.
        return json.optInt(RCConsts.ANSWER_CODE, 0);
    }

    public String getInviteContent() {
        return inviteContent;
    }

    public PKInfo getPKInfo() {
        return pkInfo;
    }

    @Override
    public String toString() {
        return "InviteAnswerMessage" + json;
    }
}
