/*
 * Message content for a resource publish. Parsing, encoding and the ignore flag all come from
 * ResourceMessage, and getPublishResource only exposes the list parsed there.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

@MessageTag("RCRTC:PublishResource")
public class PublishResourceMessage extends ResourceMessage {

    public PublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getPublishResource() {
        return resources;
    }
}
