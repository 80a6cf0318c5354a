/*
 * Builds a remote user's stream list from a JSON array of resources and keeps it under the
 * instance lock. Each array entry becomes an audio stream object when its type is AUDIO, and a
 * video stream object otherwise. Lookups return the first stream matching tag or id together with
 * media type, and getStreams hands out copies. The CDN stream is a separate field, set and cleared
 * without the lock.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of a room seen from this client, with the streams it has published.
 */
public class RCRemoteUserImpl extends RCUserImpl implements RCRTCRemoteUser {

    private static final String TAG = "RCRemoteUserImpl";

    private final List<RCRTCInputStream> streams = new ArrayList<>();
    private RCRTCCDNInputStream cdnInputStream;

    public RCRemoteUserImpl(String userId, String roomId) {
        super(userId, roomId);
    }

    /**
     * urisJson is the user's "uris" value: a JSON array of published resources. A value that does
     * not parse gives a user without streams.
     */
    public static RCRTCRemoteUser parseRemoteUsers(String userId, String urisJson) {
        // The room id is left empty here.
        RCRemoteUserImpl user = new RCRemoteUserImpl(userId, "");
        if (TextUtils.isEmpty(urisJson)) {
            return user;
        }
        try {
            JSONArray array = new JSONArray(urisJson);
            for (int i = 0; i < array.length(); i++) {
                // A bad entry throws JSONException and ends the loop, but streams added before it
                // are kept; for example, an error at index 2 leaves the user with two streams.
                MediaResourceInfo info = new MediaResourceInfo(array.getJSONObject(i), userId);
                // Any type other than AUDIO, including null, becomes a video stream.
                if (info.getType() == RCRTCMediaType.AUDIO) {
                    user.addStream(new RCRTCAudioInputStreamImpl(userId, info));
                } else {
                    user.addStream(new RCVideoInputStreamImpl(userId, info));
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "parseRemoteUsers: " + e.getMessage());
        }
        return user;
    }

    public synchronized void addStream(RCRTCInputStream stream) {
        // contains uses equals, so an equal stream is not added twice, and a null stream is
        // ignored.
        if (stream != null && !streams.contains(stream)) {
            streams.add(stream);
        }
    }

    @Override
    public synchronized RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : streams) {
            // Returns the first stream matching both tag and media type; TextUtils.equals treats
            // two null tags as equal.
            if (TextUtils.equals(stream.getTag(), tag) && stream.getMediaType() == mediaType) {
                return stream;
            }
        }
        return null;
    }

    @Override
    public synchronized List<RCRTCInputStream> getStreams() {
        return new ArrayList<>(streams);
    }

    public synchronized void removeStream(String streamId, RCRTCMediaType mediaType) {
        for (int i = 0; i < streams.size(); i++) {
            RCRTCInputStream stream = streams.get(i);
            // Removes only the first match and returns; an id that is not present leaves the list
            // unchanged.
            if (TextUtils.equals(stream.getStreamId(), streamId) && stream.getMediaType() == mediaType) {
                streams.remove(i);
                return;
            }
        }
    }

    public synchronized void clearStream() {
        streams.clear();
    }

    public RCRTCCDNInputStream getCDNInputStream() {
        return cdnInputStream;
    }

    public void setCDNInputStream(RCRTCCDNInputStream cdnInputStream) {
        // This field lies outside the synchronized list, so clearStream does not reset it; only
        // removeCDNStream or a null set does.
        this.cdnInputStream = cdnInputStream;
    }

    public void removeCDNStream() {
        cdnInputStream = null;
    }

    @Override
    public String toString() {
        return "RCRemoteUserImpl{userId=" + getUserId() + ", streams=" + streams + '}';
    }
}
