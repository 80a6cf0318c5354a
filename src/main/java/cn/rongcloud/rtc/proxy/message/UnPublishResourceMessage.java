/*
 * Message content for a resource unpublish. Parsing, encoding and the ignore flag all come from
 * ResourceMessage, and getUnPublishResource only exposes the list parsed there.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

@MessageTag("RCRTC:UnpublishResource")
public class UnPublishResourceMessage extends ResourceMessage {

    public UnPublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getUnPublishResource() {
        return resources;
    }
}
