/*
 * Extends a stream resource with local video's preserved flag, stream type and size.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

public interface ILocalVideoStreamResource extends IStreamResource {

    boolean isPreserved();

    RCRTCStreamType getStreamType();

    int getWidth();

    int getHeight();
}
