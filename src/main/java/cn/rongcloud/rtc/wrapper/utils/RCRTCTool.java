/*
 * Helpers that pick engine streams by wrapper media type and build a minimal mix config.
 * getOStreamsByType reads a local user's default streams. getRemoteUserStreamByType looks up each
 * remote user and filters their streams through getIStreamsByType, which uses matches for the
 * media test. The methods return new lists and hold no state.
 */
package cn.rongcloud.rtc.wrapper.utils;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;

import java.util.ArrayList;
import java.util.List;

public class RCRTCTool {

    /**
     * Returns null on null input. For AUDIO_VIDEO the list has the audio stream first, then video.
     * The default branch is reached by no current enum value.
     */
    public static List<RCRTCOutputStream> getOStreamsByType(RCRTCIWMediaType type, RCRTCLocalUser localUser) {
        if (type == null || localUser == null) {
            return null;
        }
        List<RCRTCOutputStream> streams = new ArrayList<>();
        switch (type) {
            case AUDIO:
                streams.add(localUser.getDefaultAudioStream());
                break;
            case VIDEO:
                streams.add(localUser.getDefaultVideoStream());
                break;
            case AUDIO_VIDEO:
                streams.add(localUser.getDefaultAudioStream());
                streams.add(localUser.getDefaultVideoStream());
                break;
            default:
                return null;
        }
        return streams;
    }

    /**
     * Never returns null. Ids with no remote user in the room are skipped, and only DEFAULT
     * streams are kept, so custom streams are never returned.
     */
    public static List<RCRTCInputStream> getRemoteUserStreamByType(RCRTCRoom room, List<String> userIds,
            RCRTCIWMediaType type) {
        List<RCRTCInputStream> result = new ArrayList<>();
        if (room == null || userIds == null) {
            return result;
        }
        for (String userId : userIds) {
            RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
            if (remoteUser != null) {
                result.addAll(getIStreamsByType(type, remoteUser.getStreams(), true));
            }
        }
        return result;
    }

    /**
     * Never returns null. With defaultOnly true, non-DEFAULT streams are skipped before the media
     * test. For example, VIDEO over a default audio, a default video and a custom video stream
     * gives just the default video.
     */
    public static List<RCRTCInputStream> getIStreamsByType(RCRTCIWMediaType type, List<RCRTCInputStream> streams,
            boolean defaultOnly) {
        List<RCRTCInputStream> result = new ArrayList<>();
        if (type == null || streams == null) {
            return result;
        }
        for (RCRTCInputStream stream : streams) {
            if (defaultOnly && stream.getType() != RCRTCStream.RCRTCType.DEFAULT) {
                continue;
            }
            if (matches(type, stream.getMediaType())) {
                result.add(stream);
            }
        }
        return result;
    }

    /**
     * The single layout goes into either the tiny slot or the normal slot. It is wrapped in a
     * fresh MediaConfig and RCRTCMixConfig, with all other settings left at their defaults.
     */
    public static RCRTCMixConfig createMixConfigByVideoLayout(
            RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout videoLayout, boolean tiny) {
        RCRTCMixConfig.MediaConfig.VideoConfig videoConfig = new RCRTCMixConfig.MediaConfig.VideoConfig();
        if (tiny) {
            videoConfig.setTinyVideoLayout(videoLayout);
        } else {
            videoConfig.setVideoLayout(videoLayout);
        }
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        mediaConfig.setVideoConfig(videoConfig);
        RCRTCMixConfig config = new RCRTCMixConfig();
        config.setMediaConfig(mediaConfig);
        return config;
    }

    /**
     * AUDIO_VIDEO accepts either audio or video; a stream media type other than those two never
     * matches.
     */
    private static boolean matches(RCRTCIWMediaType type, RCRTCMediaType mediaType) {
        switch (type) {
            case AUDIO:
                return mediaType == RCRTCMediaType.AUDIO;
            case VIDEO:
                return mediaType == RCRTCMediaType.VIDEO;
            case AUDIO_VIDEO:
                return mediaType == RCRTCMediaType.AUDIO || mediaType == RCRTCMediaType.VIDEO;
            default:
                return false;
        }
    }
}
