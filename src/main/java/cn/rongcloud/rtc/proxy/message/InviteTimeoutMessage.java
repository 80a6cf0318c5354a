/*
 * Timeout notice whose session id is read only from the top level; a missing id gives "".
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.RCConsts;

import io.rong.imlib.MessageTag;

/** An invitation nobody answered in time. */
@MessageTag("RCRTC:InviteTimeout")
public class InviteTimeoutMessage extends InviteNoticeMessage {

    public InviteTimeoutMessage(byte[] data) {
        super(data);
    }

    public String getInviteSessionId() {
        return json.optString(RCConsts.INVITE_SESSIONID);
    }
}
