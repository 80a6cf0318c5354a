/*
 * Cancelled-invitation notice; parsing, encoding and getInviteInfo all come from
 * InviteNoticeMessage.
 */
package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.MessageTag;

/** The inviter withdrew an invitation. */
@MessageTag("RCRTC:CancelInvite")
public class CancelInviteMessage extends InviteNoticeMessage {

    public CancelInviteMessage(byte[] data) {
        super(data);
    }
}
