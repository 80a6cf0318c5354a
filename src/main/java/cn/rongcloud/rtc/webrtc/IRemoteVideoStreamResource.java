/*
 * Extends a stream resource of remote video with its stream type.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

public interface IRemoteVideoStreamResource extends IStreamResource {

    RCRTCStreamType getStreamType();
}
