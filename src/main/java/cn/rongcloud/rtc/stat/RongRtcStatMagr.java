/*
 * Keeps a running publish count for the room session in one shared instance. Every method is
 * synchronized on it, so start, reportPublish and release may be called from any thread, and each
 * call updates the fields and logs the new state.
 */
package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCCodecInfo;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.List;

/**
 * Statistics of the current room session: started when a room (or a new role in it) is entered,
 * released when it is left, and told of every publish and unpublish in between. The device's codec
 * list is read once, at the first session.
 */
public class RongRtcStatMagr {
    private static final String TAG = "RongRtcStatMagr";

    public static final RongRtcStatMagr instance = new RongRtcStatMagr();

    private String mRoomId;
    private RCRTCLiveRole mRole;
    private int mPublishedCount;
    private String mCodecInfo;

    private RongRtcStatMagr() {
    }

    public synchronized void start(String roomId, RCRTCLiveRole role) {
        mRoomId = roomId;
        mRole = role;
        mPublishedCount = 0;
        // The codec string is not cleared by release, so it is fetched only on the first start.
        if (mCodecInfo == null) {
            mCodecInfo = RTCCodecInfo.getInstance().getMediaCodecInfo();
        }
        FinLog.d(TAG, "start roomId: " + roomId + ", role: " + role + ", codecs: " + mCodecInfo);
    }

    public synchronized void reportPublish(boolean published, List<? extends IStreamResource> streams) {
        int count = streams == null ? 0 : streams.size();
        // Clamped at zero, so unpublishing more than was counted cannot go negative: 2 published
        // and then 3 unpublished gives max(0, -1) = 0. A null list counts as zero streams.
        mPublishedCount = Math.max(0, mPublishedCount + (published ? count : -count));
        FinLog.d(TAG, (published ? "publish " : "unpublish ") + count
                + " stream(s), roomId: " + mRoomId + ", published: " + mPublishedCount);
    }

    public synchronized void release() {
        FinLog.d(TAG, "release roomId: " + mRoomId + ", role: " + mRole);
        mRoomId = null;
        mRole = null;
        mPublishedCount = 0;
    }
}
