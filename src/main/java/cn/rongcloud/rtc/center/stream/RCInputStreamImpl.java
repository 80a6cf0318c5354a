/*
 * A remote stream built from explicit ids or from a MediaResourceInfo. Its subscribe state starts
 * at INIT and is changed by subscription code; RCRoomImpl.getAllSubscribedStreams reads it to pick
 * subscribed streams.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * A stream published by another user. It gets its track when the subscription delivers one.
 */
public class RCInputStreamImpl extends RCStreamImpl implements RCRTCInputStream {

    /**
     * Volatile, so a state change on one thread is seen by readers on any other.
     */
    private volatile RCRTCSubscribeState subscribeState = RCRTCSubscribeState.INIT;

    public RCInputStreamImpl(String userId, String tag, String streamId, RCRTCMediaType mediaType) {
        super(tag, mediaType, streamId);
        setUserId(userId);
    }

    public RCInputStreamImpl(String userId, MediaResourceInfo info) {
        super(info.getTag(), info.getType(), info.getStreamId());
        setUserId(userId);
        setUri(info.getUri());
        // A null state in the info keeps whatever state the superclass starts with.
        if (info.getRCRTCResourceState() != null) {
            setResourceState(info.getRCRTCResourceState());
        }
    }

    public RCRTCSubscribeState getSubscribeState() {
        return subscribeState;
    }

    public void setSubscribeState(RCRTCSubscribeState subscribeState) {
        this.subscribeState = subscribeState;
    }

    /**
     * Lets the id change after construction, writing the superclass's field directly.
     */
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
