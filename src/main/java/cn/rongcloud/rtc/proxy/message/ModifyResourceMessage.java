/*
 * Message content for a resource modification. Parsing, encoding and the ignore flag all come from
 * ResourceMessage, and getModifyResource only exposes the list parsed there.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

@MessageTag("RCRTC:ModifyResource")
public class ModifyResourceMessage extends ResourceMessage {

    public ModifyResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getModifyResource() {
        return resources;
    }
}
