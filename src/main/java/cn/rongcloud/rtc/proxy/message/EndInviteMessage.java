/*
 * Link-ended notice; parsing, encoding and getInviteInfo all come from InviteNoticeMessage.
 */
package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.MessageTag;

/** One side ended a cross-room link. */
@MessageTag("RCRTC:EndInvite")
public class EndInviteMessage extends InviteNoticeMessage {

    public EndInviteMessage(byte[] data) {
        super(data);
    }
}
