/*
 * Callback surface of the wrapper, one method per room event or per result of a request. Every
 * method has an empty body, so a subclass overrides only what it needs, and RTCBaseWrapper can use
 * an empty subclass as a fallback. Request results come as a code and a message. Remote events
 * carry a user id with a media type for normal streams, or a tag for custom ones.
 */
package cn.rongcloud.rtc.wrapper.listener;

import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;

public abstract class IRCRTCIWListener {

    public void onRoomJoined(int code, String message) {
    }

    public void onRoomLeft(int code, String message) {
    }

    public void onUserJoined(String userId) {
    }

    public void onUserLeft(String userId) {
    }

    public void onUserOffline(String userId) {
    }

    /**
     * Fired for NORMAL streams; streams of other kinds arrive through
     * onRemoteCustomStreamPublished with their tag.
     */
    public void onRemotePublished(String userId, RCRTCIWMediaType type) {
    }

    public void onRemoteUnpublished(String userId, RCRTCIWMediaType type) {
    }

    public void onRemoteCustomStreamPublished(String userId, String tag) {
    }

    public void onRemoteCustomStreamUnpublished(String userId, String tag) {
    }

    /**
     * disabled carries the engine's mute flag: true when the remote side muted that media on its
     * default stream.
     */
    public void onRemoteStateChanged(String userId, RCRTCIWMediaType type, boolean disabled) {
    }

    /**
     * Same as onRemoteStateChanged, but for a non-default stream, which is named by its tag.
     */
    public void onRemoteCustomStreamStateChanged(String userId, String tag, boolean disabled) {
    }

    /**
     * Carries no user id, since the room listener drops the map keys for live mix streams.
     */
    public void onRemoteLiveMixPublished(RCRTCIWMediaType type) {
    }

    public void onRemoteLiveMixUnpublished(RCRTCIWMediaType type) {
    }

    /**
     * The code and message describe the outcome of a local request; the remote-side events above
     * carry neither.
     */
    public void onPublished(RCRTCIWMediaType type, int code, String message) {
    }

    public void onUnpublished(RCRTCIWMediaType type, int code, String message) {
    }

    public void onSubscribed(String userId, RCRTCIWMediaType type, int code, String message) {
    }

    public void onUnsubscribed(String userId, RCRTCIWMediaType type, int code, String message) {
    }

    public void onCustomStreamPublished(String tag, int code, String message) {
    }

    public void onCustomStreamUnpublished(String tag, int code, String message) {
    }

    /**
     * Unlike onCustomStreamPublished, it takes no code or message, only the tag.
     */
    public void onCustomStreamPublishFinished(String tag) {
    }

    public void onCustomStreamSubscribed(String userId, String tag, int code, String message) {
    }

    public void onCustomStreamUnsubscribed(String userId, String tag, int code, String message) {
    }

    public void onLiveMixSubscribed(RCRTCIWMediaType type, int code, String message) {
    }

    public void onLiveMixUnsubscribed(RCRTCIWMediaType type, int code, String message) {
    }

    public void onLiveCdnAdded(String url, int code, String message) {
    }

    public void onLiveCdnRemoved(String url, int code, String message) {
    }

    public void onLiveMixLayoutModeSet(int code, String message) {
    }

    public void onLiveMixRenderModeSet(int code, String message) {
    }

    public void onLiveMixAudioBitrateSet(int code, String message) {
    }

    public void onLiveMixCustomLayoutsSet(int code, String message) {
    }

    public void onLiveMixCustomAudiosSet(int code, String message) {
    }

    /**
     * tiny picks the tiny video settings over the normal ones, matching the tiny flag used in
     * RCRTCTool.createMixConfigByVideoLayout.
     */
    public void onLiveMixVideoBitrateSet(boolean tiny, int code, String message) {
    }

    public void onLiveMixVideoFpsSet(boolean tiny, int code, String message) {
    }

    public void onLiveMixVideoResolutionSet(boolean tiny, int code, String message) {
    }
}
