/*
 * Models a stream the local user publishes. The constructor derives its id from the user id and
 * tag. The media server's uri arrives through updateMediaInfo after publishing, and mute changes
 * go to the engine.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * A stream published by the local user. Its id is "userId_tag".
 */
public class RCOutputStreamImpl extends RCStreamImpl implements RCRTCOutputStream {

    private static final String TAG = "RCOutputStreamImpl";

    public RCOutputStreamImpl(String tag, RCRTCMediaType mediaType, String userId) {
        super(tag, mediaType, makeStreamId(userId, tag));
        setUserId(userId);
    }

    /**
     * Takes the uri the media server gave this stream when it was published.
     */
    public void updateMediaInfo(MediaResourceInfo info) {
        // A null info leaves the current uri as it is.
        if (info != null) {
            setUri(info.getUri());
        }
    }

    /**
     * The others hear of it through a resource modification; the tiny layer goes with its camera
     * stream.
     */
    @Override
    public synchronized void mute(boolean isMute) {
        // The inherited mute state is updated before the engine call, so it changes even for the
        // tiny layer, which skips that call.
        super.mute(isMute);
        if (!(this instanceof RCTinyVideoOutStream)) {
            RTCEngineImpl.getInstance().modifyResource(this, isMute);
        }
    }

    /**
     * Called once the stream is published.
     */
    public void start() {
        FinLog.d(TAG, "start streamId: " + getStreamId());
    }

    /**
     * Called once the stream is unpublished.
     */
    public void stop() {
        FinLog.d(TAG, "stop streamId: " + getStreamId());
    }
}
