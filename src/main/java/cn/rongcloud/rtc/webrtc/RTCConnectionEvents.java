/*
 * Turns peer connection callbacks into engine actions. Each new remote track is split back into a
 * user id and a tag and handed to the engine singleton. Its first packet is matched to the room's
 * input stream for first-frame reporting. The ICE and error callbacks only log.
 */
package cn.rongcloud.rtc.webrtc;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Receives the events of the peer connection. A remote track is handed to the engine (message
 * 2060: user id, tag, media type, track); its stream id is "userId_tag". Its first packet is
 * reported as the stream's first frame.
 */
public class RTCConnectionEvents {

    private static final String TAG = "RTCConnectionEvents";

    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // Requires a receiver, a track and at least one media stream. Only the first stream's id
        // is used.
        if (receiver == null || receiver.track() == null || mediaStreams == null || mediaStreams.length == 0) {
            return;
        }
        MediaStreamTrack track = receiver.track();
        String streamId = mediaStreams[0].getId();
        // The split is at the last "_", so user ids may themselves contain underscores; for
        // example, "u_1_main" gives user "u_1" and tag "main".
        int split = TextUtils.isEmpty(streamId) ? -1 : streamId.lastIndexOf('_');
        // Rejects an id with no "_" (split is -1) or one that starts with "_" (which would give an
        // empty user id). An id ending in "_" still passes, with an empty tag.
        if (split <= 0) {
            FinLog.e(TAG, "onAddTrack: unexpected stream id " + streamId);
            return;
        }
        final String userId = streamId.substring(0, split);
        final String tag = streamId.substring(split + 1);
        // Any track kind other than audio is handled as video.
        final RCRTCMediaType mediaType = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? RCRTCMediaType.AUDIO : RCRTCMediaType.VIDEO;
        FinLog.d(TAG, "onAddTrack userId: " + userId + " , tag: " + tag + " , kind: " + track.kind());
        RTCEngineImpl.getInstance().sendMessage(2060, userId, tag, mediaType, track);
        // The user id, tag and media type are captured here, but the room, user and stream are
        // looked up only when the first packet arrives. If any of them is gone by then, nothing is
        // reported.
        receiver.SetObserver(new RtpReceiver.Observer() {
            @Override
            public void onFirstPacketReceived(MediaStreamTrack.MediaType type) {
                RCRTCRoom room = RTCEngineImpl.getInstance().getRoom();
                RCRTCRemoteUser user = room == null ? null : room.getRemoteUser(userId);
                RCRTCInputStream stream = user == null ? null : user.getStream(tag, mediaType);
                if (stream != null) {
                    RTCEngineImpl.getInstance().onReportFirstFrame(stream, mediaType);
                }
            }
        });
    }

    public void onIceCandidate(IceCandidate candidate) {
        FinLog.d(TAG, "onIceCandidate: " + candidate);
    }

    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        FinLog.d(TAG, "onIceCandidatesRemoved: " + (candidates == null ? 0 : candidates.length));
    }

    public void onIceConnected() {
        FinLog.i(TAG, "onIceConnected");
    }

    public void onIceDisconnected() {
        FinLog.e(TAG, "onIceDisconnected");
    }

    public void onRTCConnectionError(String description) {
        FinLog.e(TAG, "onRTCConnectionError: " + description);
    }
}
