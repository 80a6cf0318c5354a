/*
 * Base stream object holding one media track together with its identity (stream id, tag, user,
 * uri, features), media type and resource state. It keeps a mute flag apart from the track, so a
 * mute set before setTrack is applied when the track arrives, and it reads mute back from the
 * track once one is attached. Its type is derived from id and tag on first request and then
 * cached.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.webrtc.IStreamResource;

public class RCStreamImpl implements RCRTCStream, IStreamResource {

    private RCRTCMediaType mediaType;
    public MediaStreamTrack track;

    private RCRTCType type;
    public String streamId;
    private String uri;
    private String tag;
    private String userId;
    private String features;
    private RCRTCResourceState resourceState = RCRTCResourceState.NORMAL;
    /**
     * Wanted enabled state, kept even without a track; mute writes it and setTrack copies it to
     * each new track.
     */
    private boolean enable = true;

    public RCStreamImpl(String tag, RCRTCMediaType type, String streamId) {
        this.tag = tag;
        this.mediaType = type;
        this.streamId = streamId;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getFeatures() {
        return features;
    }

    @Override
    public RCRTCMediaType getMediaType() {
        return mediaType;
    }

    @Override
    public RCRTCResourceState getResourceState() {
        return resourceState;
    }

    @Override
    public synchronized void mute(boolean isMute) {
        ReportUtil.appOperate(ReportUtil.TAG.SET_STREAM_MUTE, "streamId|mute", streamId, isMute);
        enable = !isMute;
        if (track != null) {
            track.setEnabled(enable);
        }
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public MediaStreamTrack getTrack() {
        return track;
    }

    /**
     * Returns an empty string when there is no track or reading its id throws.
     */
    public String getTrackId() {
        if (track == null) {
            return "";
        }
        try {
            return track.id();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public RCRTCType getType() {
        // Computed once, so later setTag calls do not change the cached type.
        if (type == null) {
            type = ResourceTools.getSteamType(getStreamId(), getTag());
        }
        return type;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isMute() {
        // An attached track's own state wins over the stored flag.
        if (track != null) {
            return !track.enabled();
        }
        return !enable;
    }

    public void release() {
        // Checks that the call is on the engine thread, then only drops the track reference; the
        // enable flag is kept for the next track.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        track = null;
    }

    public void setMediaType(RCRTCMediaType type) {
        this.mediaType = type;
    }

    public void setResourceState(RCRTCResourceState state) {
        this.resourceState = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        // Logs the id of the track being replaced, since the field still holds the old one here.
        ReportUtil.libStatus(ReportUtil.TAG.SETTRACK, "streamId|trackId", streamId, getTrackId());
        // A null track is ignored and the current track stays.
        if (null == track) {
            return;
        }
        this.track = track;
        track.setEnabled(enable);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "RCStreamImpl{" +
                "streamId='" + streamId + '\'' +
                ", type=" + mediaType +
                ", uri='" + uri + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + resourceState +
                ", enable=" + enable +
                '}';
    }

    /**
     * Joins tag and session id with an underscore, so "screen" and "s1" give "screen_s1".
     */
    public static String makeStreamId(String streamTag, String sessionId) {
        return String.format("%s_%s", streamTag, sessionId);
    }
}
