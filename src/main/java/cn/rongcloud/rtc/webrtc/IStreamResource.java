/*
 * Describes one media stream resource: its ids, tag, URI, media type and state, plus a track that
 * is set after creation, as bindingTrack does.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;

public interface IStreamResource {

    String getStreamId();

    String getTag();

    String getUri();

    RCRTCMediaType getMediaType();

    RCRTCResourceState getResourceState();

    MediaStreamTrack getTrack();

    void setTrack(MediaStreamTrack track);
}
