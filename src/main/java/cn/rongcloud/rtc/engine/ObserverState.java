/*
 * Handles engine messages while watching a live URL without joining a room. A subscribe (5000)
 * opens the peer connection the first time, then asks the RTC core for the URL's streams; the
 * reply comes back as 5001 or 5002. On 5001 the chosen audio and video streams are built and
 * reported through posted callbacks. Tracks arriving by 2060 are matched to those streams or
 * cached until their stream exists. Unsubscribing, or a failure with nothing subscribed, closes
 * the peer connection and returns to IdleState, and exit() then clears the URL, streams and cached
 * tracks.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 状态：不加入房间，观看直播地址
 */
public class ObserverState extends AbstractBaseState {
    private static final String TAG = "ObserverState";

    /**
     * Last subscribed URL; null means no peer connection has been opened during this stay in the
     * state.
     */
    private String liveUrl;
    /**
     * Streams of the most recent successful subscription, searched by onAddTrack.
     */
    private final List<RCInputStreamImpl> liveStreams = new ArrayList<>();
    /** Tracks that came before their stream, by "streamId|mediaType". */
    private final Map<String, MediaStreamTrack> cacheTracks = new HashMap<>();

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Clearing liveUrl makes the next entry open a new peer connection on its first subscribe.
     */
    @Override
    public void exit() {
        super.exit();
        liveUrl = null;
        liveStreams.clear();
        cacheTracks.clear();
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            // Usually arrives deferred from IdleState, which switched here on the same message.
            case 5000:
                subscribeLiveStream((String) objectWraper.getData(0),
                        (RCRTCAVStreamType) objectWraper.getData(1),
                        (RCRTCLiveCallback) objectWraper.getData(2));
                break;
            case 5001:
                subscribeLiveStreamSuccess((String) objectWraper.getData(0),
                        (List<MediaResourceInfo>) objectWraper.getData(1),
                        (RCRTCAVStreamType) objectWraper.getData(2),
                        (RCRTCLiveCallback) objectWraper.getData(3));
                break;
            // When no streams are held, a failed subscribe also closes the peer connection and
            // returns to IdleState.
            case 5002:
                onFailedCallback((RTCErrorCode) objectWraper.getData(0),
                        (IRCRTCFailedCallback) objectWraper.getData(1));
                if (liveStreams.isEmpty()) {
                    quit();
                }
                break;
            case 2060:
                // The stream id is built from the two string arguments by
                // RCStreamImpl.makeStreamId, the same form onAddTrack compares against.
                onAddTrack(RCStreamImpl.makeStreamId((String) objectWraper.getData(0), (String) objectWraper.getData(1)),
                        (RCRTCMediaType) objectWraper.getData(2), (MediaStreamTrack) objectWraper.getData(3));
                break;
            case 5010:
                unsubscribeLiveStream((String) objectWraper.getData(0),
                        (IRCRTCResultCallback) objectWraper.getData(1));
                break;
            case 10000:
                mEngine.deferMessage(msg);
                transitionTo(mEngine.mDisConnectingState);
                break;
            default:
                return false;
        }
        return true;
    }

    private void subscribeLiveStream(final String url, final RCRTCAVStreamType type, final RCRTCLiveCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|liveType", url, type.getMediaType());
        // An empty URL fails at once; if nothing is subscribed yet, the state is left just as
        // after a failed subscribe.
        if (TextUtils.isEmpty(url)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            if (liveStreams.isEmpty()) {
                quit();
            }
            return;
        }
        // The peer connection is opened only for the first URL; later subscribes reuse it.
        if (liveUrl == null) {
            mEngine.mRTCCore.initPeerConnection(mEngine.mUserId,
                    SignalManager.getInstance().getMaxStreamCount(), new RTCConnectionEvents());
        }
        // A later subscribe replaces the URL, so unsubscribe accepts only the most recent one.
        liveUrl = url;
        mEngine.mRTCCore.subscribeLiveUrl(url, type, null, null, null, null,
                new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> infos) {
                        sendMessage(5001, url, infos, type, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|desc",
                                errorCode.getValue(), errorCode.getReason());
                        sendMessage(5002, errorCode, callback);
                    }
                });
    }

    /**
     * The mixed streams of the live URL: one user, named by the stream id, with one stream a
     * media type; only the types asked for are reported.
     */
    private void subscribeLiveStreamSuccess(String url, List<MediaResourceInfo> infos, RCRTCAVStreamType type,
                                            final RCRTCLiveCallback callback) {
        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|count", url, infos == null ? 0 : infos.size());
        // Each success replaces the previous stream list instead of adding to it.
        liveStreams.clear();
        // The caller hears of success before any stream callbacks, and a null list reports success
        // with no streams.
        onSuccessCallback(callback);
        if (infos == null) {
            return;
        }
        for (MediaResourceInfo info : infos) {
            boolean audio = info.getType() == RCRTCMediaType.AUDIO;
            // Media type 2 keeps every stream; otherwise audio needs 0 and video needs 1. For a
            // requested type of 1, an audio info is skipped.
            if (type.getMediaType() != 2 && type.getMediaType() != (audio ? 0 : 1)) {
                continue;
            }
            // The stream's user id is taken from a user built out of the media info.
            String userId = HandleChatRoomKVTools.createUserByMediaInfo(info).getUserId();
            final RCInputStreamImpl stream = audio ? new RCRTCAudioInputStreamImpl(userId, info)
                    : new RCVideoInputStreamImpl(userId, info);
            // A track that arrived early via 2060 is attached and removed from the cache; the key
            // joins stream id and media type, as onAddTrack does.
            MediaStreamTrack track = cacheTracks.remove(info.getStreamId() + "|" + info.getType());
            if (track != null) {
                stream.setTrack(track);
            }
            stream.setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
            liveStreams.add(stream);
            // Stream callbacks go through postCallback with the stream captured as a final local,
            // after it is already in liveStreams.
            if (audio) {
                postCallback(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAudioStreamReceived((RCRTCAudioInputStream) stream);
                    }
                });
            } else {
                ((RCVideoInputStreamImpl) stream).setStreamType(RCRTCStreamType.NORMAL);
                postCallback(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVideoStreamReceived((RCRTCVideoInputStream) stream);
                    }
                });
            }
        }
    }

    private void onAddTrack(String streamId, RCRTCMediaType mediaType, MediaStreamTrack track) {
        // The first stream with the same id and media type takes the track.
        for (RCInputStreamImpl stream : liveStreams) {
            if (TextUtils.equals(stream.getStreamId(), streamId) && stream.getMediaType() == mediaType) {
                stream.setTrack(track);
                return;
            }
        }
        // With no match yet, the track waits here under the key used in
        // subscribeLiveStreamSuccess, replacing any earlier track for that key.
        cacheTracks.put(streamId + "|" + mediaType, track);
    }

    private void unsubscribeLiveStream(final String url, final IRCRTCResultCallback callback) {
        // Only the current URL can be unsubscribed; any other URL, or null, fails with a parameter
        // error and changes nothing.
        if (!TextUtils.equals(url, liveUrl)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            return;
        }
        // quitLive always uses the LIVE_AUDIO_VIDEO room type, whatever media type was subscribed.
        SignalManager.getInstance().quitLive(url, RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType(), null, null,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "quitLive failed: " + errorCode);
                        onFailedCallback(errorCode, callback);
                    }
                });
        // The state is left right after the request, without waiting for quitLive's reply; the
        // callback reports the outcome later.
        quit();
    }

    /**
     * Shared end of observing: the peer connection opened on the first subscribe is closed before
     * the engine returns to IdleState.
     */
    private void quit() {
        mEngine.mRTCCore.closePeerConnection();
        transitionTo(mEngine.mIdleState);
    }
}
