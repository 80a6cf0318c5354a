/*
 * Wraps room-level RTC engine operations behind methods that return an integer error code at once
 * and report asynchronous outcomes through the listener obtained from getListener(). These
 * operations are joining, leaving, publishing, subscribing, muting, attaching views and frame
 * listeners, and live CDN and mix settings. Most public methods fetch the engine, then the current
 * room, then the local or a remote user. They return ENGINE_DESTROYED, LOCAL_USER_NOT_IN_RTC_ROOM,
 * REMOTE_USER_NOT_IN_RTC_ROOM or STREAM_NOT_FIND as soon as one of these lookups comes back null.
 * joinRoom stores the room setup that publish later reads to choose the meeting or live path, and
 * a successful live publish stores the live info that the CDN and mix methods need; onReset clears
 * both after a successful leave. The static getMediaType groups input streams by user so that
 * per-user callbacks carry one combined media type.
 */
package cn.rongcloud.rtc.wrapper.core.wrapper;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.wrapper.RCRTCIWrapper;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWErrorCode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixLayoutMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWLiveMixRenderMode;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWMediaType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWRole;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWVideoFps;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWViewType;
import cn.rongcloud.rtc.wrapper.core.IRCRTCIWView;
import cn.rongcloud.rtc.wrapper.core.IRTCEngineForInternal;
import cn.rongcloud.rtc.wrapper.core.listenerimp.RTCRoomEventsListenerImp;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;
import cn.rongcloud.rtc.wrapper.listener.RCRTCIWOnReadableAudioFrameListener;
import cn.rongcloud.rtc.wrapper.listener.RCRTCIWOnReadableVideoFrameListener;
import cn.rongcloud.rtc.wrapper.listener.RCRTCIWOnWritableAudioFrameListener;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWCustomLayout;
import cn.rongcloud.rtc.wrapper.module.RCRTCIWCustomStream;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWAudioSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWRoomSetup;
import cn.rongcloud.rtc.wrapper.setup.RCRTCIWVideoSetup;
import cn.rongcloud.rtc.wrapper.utils.RCCollections;
import cn.rongcloud.rtc.wrapper.utils.RCRTCTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A SUCCESS code returned by a public method here means the request was handed to the engine, not
 * that it finished; the outcome, where there is one, comes later through a listener callback
 * carrying the same kind of code and a reason string. The layoutMode field starts as SUSPENSION.
 * Only setMixLayoutMode and setMixedCustomLayouts change it, and every mix config built in this
 * class copies it. onReset does not touch it, so a mode chosen in one room carries into the next.
 */
public class RTCRoomWrapper extends RTCBaseWrapper {
    private static final String TAG = "RTCRoomWrapper";
    /**
     * room config record
     */
    private RCRTCIWRoomSetup roomConfig;
    private final RCRTCIWAudioSetup audioSetup;
    /**
     * Read only in joinRoom, where its tiny-stream flag is applied to the default camera stream
     * before the join request is sent.
     */
    private final RCRTCIWVideoSetup videoSetup;
    /**
     * Set only by a successful live publish in onLivePublish and cleared by onReset. addLiveCdn,
     * removeLiveCdn and every mix setter return ENGINE_DESTROYED's code while it is null, so they
     * can act only after a live-path publish has succeeded in the current room.
     */
    private RCRTCLiveInfo liveInfo;
    /**
     * Current mix layout mode
     */
    private RCRTCMixConfig.MixLayoutMode layoutMode = RCRTCMixConfig.MixLayoutMode.SUSPENSION;

    /**
     * Keeps both setups for the lifetime of the wrapper and hands the engine to the base class
     * constructor.
     */
    public RTCRoomWrapper(@NonNull IRTCEngineForInternal engine,
                          @NonNull RCRTCIWAudioSetup audioSetup,
                          @NonNull RCRTCIWVideoSetup videoSetup) {
        super(engine);
        this.audioSetup = audioSetup;
        this.videoSetup = videoSetup;
    }

    /**
     * Folds a flat stream list into one entry per user id, keeping a running bit mask per user in
     * userIdsTag: bit 0x01 marks an audio stream and bit 0x10 a video stream. Every element must
     * be an RCInputStreamImpl, because the user id is read through that cast. A user's entry is
     * rebuilt on each of that user's streams, so its stream type and tag come from the last stream
     * seen for that user, while its media type reflects all of them.
     */
    public static Map<String, RTCStreamWrapper> getMediaType(List<RCRTCInputStream> list) {
        Map<String, Integer> userIdsTag = new HashMap<>();
        Map<String, RTCStreamWrapper> streamTypeMap = new HashMap<>();
        for (RCRTCInputStream inputStream : list) {
            String userId = ((RCInputStreamImpl) inputStream).getUserId();
            String tag = inputStream.getTag();
            RCRTCIWStreamType streamType = RCRTCIWrapper.toStreamType(inputStream.getType());
            // The first stream of a user starts that user's mask at zero, so the get on the next
            // line never unboxes a missing value.
            if (!userIdsTag.containsKey(userId)) {
                userIdsTag.put(userId, 0);
            }
            int mediaTypeCode = userIdsTag.get(userId);
            // Streams of every type, default or custom, share one mask per user, so a custom audio
            // stream and a default video stream of the same user still combine into AUDIO_VIDEO.
            if (inputStream.getMediaType() == RCRTCMediaType.AUDIO) {
                mediaTypeCode = mediaTypeCode | 0x01;
            } else if (inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
                // Shift binds tighter than OR, so this ORs in 0x10. Example: audio then video for
                // one user gives 0x00, then 0x01, then 0x11, and the second stream replaces that
                // user's AUDIO entry with AUDIO_VIDEO.
                mediaTypeCode = mediaTypeCode | 0x01 << 4;
            }
            userIdsTag.put(userId, mediaTypeCode);
            // A stream that is neither audio nor video leaves the mask as it was. A user whose
            // mask is still zero gets no entry, so that user is absent from the returned map.
            if (mediaTypeCode == 0x11) {
                streamTypeMap.put(userId, new RTCStreamWrapper(
                        streamType,
                        RCRTCIWMediaType.AUDIO_VIDEO, tag));
            } else if (mediaTypeCode == 0x10) {
                streamTypeMap.put(userId, new RTCStreamWrapper(
                        streamType,
                        RCRTCIWMediaType.VIDEO, tag));
            } else if (mediaTypeCode == 0x01) {
                streamTypeMap.put(userId, new RTCStreamWrapper(
                        streamType,
                        RCRTCIWMediaType.AUDIO, tag));
            }
        }
        return streamTypeMap;
    }

    /**
     * Mutes or unmutes only the remote user's DEFAULT-type streams; custom streams are skipped
     * here and handled by muteRemoteCustomStream. AUDIO_VIDEO applies to every default stream
     * whatever its media type, while AUDIO or VIDEO touches only streams of the matching media
     * type. A null user yields REMOTE_USER_NOT_IN_RTC_ROOM's code. Otherwise SUCCESS is returned
     * even when no stream matched, for example when the user has published nothing.
     */
    private int muteIStreamByUser(
            boolean mute,
            @NonNull RCRTCIWMediaType mediaType,
            @Nullable RCRTCRemoteUser remoteUser) {
        FinLog.d(TAG, "[muteStreamByUser] ==> mute:" + mute + ",mediaType:" + mediaType + ",remoteUser:" + remoteUser);
        if (null == remoteUser) {
            FinLog.w(TAG, "[muteStreamByUser] Failed: RemoteUser is Null, mute:"
                    + mute + " , mediaType" + mediaType);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        for (RCRTCInputStream inputStream : remoteUser.getStreams()) {
            if (inputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                if (mediaType == RCRTCIWMediaType.AUDIO_VIDEO) {
                    inputStream.mute(mute);
                } else if (mediaType == RCRTCIWMediaType.AUDIO && inputStream.getMediaType() == RCRTCMediaType.AUDIO) {
                    inputStream.mute(mute);
                } else if (mediaType == RCRTCIWMediaType.VIDEO && inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
                    inputStream.mute(mute);
                }
            }
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Replays the state of the room as found at join time. For each remote user it reports, in
     * this order, the join, what that user has published, and the disabled flag of each of that
     * user's streams. A join in the LIVE_AUDIENCE role also reports the live-mix streams from
     * getLiveStreams. The listener is fetched once for logging and onUserJoined, and again through
     * getListener() for the later calls.
     */
    private void onJoinSuccess(@NonNull RCRTCRoom room, boolean roomIsLiveAudience) {
        List<RCRTCRemoteUser> remoteUsers = room.getRemoteUsers();
        IRCRTCIWListener roomWrapperListener = getListener();
        FinLog.d(TAG, "getRemoteUsers" + RCCollections.toString(remoteUsers) + " , Listener:" + roomWrapperListener);
        for (RCRTCRemoteUser remoteUser : remoteUsers) {
            roomWrapperListener.onUserJoined(remoteUser.getUserId());
            // Grouping one user's streams yields at most one entry, keyed by that user's id. An
            // entry whose stream type is not NORMAL is reported as a custom publish by tag;
            // otherwise it is reported as a normal publish with the combined media type.
            Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(remoteUser.getStreams());
            for (String key : streamTypeMap.keySet()) {
                RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                if (streamWrapper.getType() != RCRTCIWStreamType.NORMAL) {
                    getListener().onRemoteCustomStreamPublished(key, streamWrapper.getTag());
                } else {
                    getListener().onRemotePublished(key, streamWrapper.getMedia());
                }
            }
            // State is reported per stream, not per user. DEFAULT streams go to
            // onRemoteStateChanged with their own converted media type, and every other type goes
            // to onRemoteCustomStreamStateChanged with its tag. The boolean is true only when the
            // resource state is DISABLED.
            for (RCRTCInputStream inputStream : remoteUser.getStreams()) {
                if (inputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                    getListener().onRemoteStateChanged(
                            remoteUser.getUserId(),
                            RCRTCIWrapper.toMediaType(inputStream.getMediaType()),
                            inputStream.getResourceState() == RCRTCResourceState.DISABLED
                    );
                } else {
                    getListener().onRemoteCustomStreamStateChanged(
                            remoteUser.getUserId(),
                            inputStream.getTag(),
                            inputStream.getResourceState() == RCRTCResourceState.DISABLED
                    );
                }
            }
        }
        // Live-mix streams are grouped by user id the same way, but only the media type of each
        // group reaches the listener. Two users in the live list therefore produce two
        // onRemoteLiveMixPublished calls with no user id attached.
        if (roomIsLiveAudience) {
            Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(room.getLiveStreams());
            for (String key : streamTypeMap.keySet()) {
                RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                getListener().onRemoteLiveMixPublished(streamWrapper.getMedia());
            }
        }
    }

    /**
     * Publishes on the live path. AUDIO_VIDEO uses the call that publishes the default live
     * streams together, while AUDIO or VIDEO publishes only the matching default stream as a live
     * stream. Any other value returns PARAM_ERROR's code without sending a request.
     */
    private int onLivePublish(
            @NonNull RCRTCIWMediaType mediaType,
            @Nullable RCRTCLocalUser localUser) {
        FinLog.d(TAG, "[onLivePublish] --> type=" + mediaType + " , localUser=" + localUser);
        if (null == localUser) {
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        // One callback object serves all three switch branches. The mediaType parameter it
        // captures is the value the caller asked for, so onPublished echoes the request even when
        // only one default stream was sent.
        IRCRTCResultDataCallback<RCRTCLiveInfo> iwResultDataCallback =
                new IRCRTCResultDataCallback<RCRTCLiveInfo>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        getListener().onPublished(mediaType, errorCode.getValue(), errorCode.getReason());
                    }

                    @Override
                    public void onSuccess(RCRTCLiveInfo rcrtcLiveInfo) {
                        // Stored before the listener is notified, so a listener that reacts to
                        // onPublished by calling addLiveCdn or a mix setter already finds liveInfo
                        // set.
                        liveInfo = rcrtcLiveInfo;
                        getListener().onPublished(mediaType, RCRTCIWErrorCode.SUCCESS.getCode(), "");
                    }
                };
        switch (mediaType) {
            case AUDIO_VIDEO:
                localUser.publishDefaultLiveStreams(iwResultDataCallback);
                break;
            case AUDIO:
                localUser.publishLiveStream(localUser.getDefaultAudioStream(), iwResultDataCallback);
                break;
            case VIDEO:
                localUser.publishLiveStream(localUser.getDefaultVideoStream(), iwResultDataCallback);
                break;
            default:
                return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Publishes on the meeting path. RCRTCTool.getOStreamsByType picks the local output streams
     * for the requested media type, and a null result is returned as PARAM_ERROR's code before any
     * request. Unlike the live path, nothing is stored on success; only onPublished fires.
     */
    private int onMeetingPublish(
            @NonNull RCRTCIWMediaType mediaType,
            @Nullable RCRTCLocalUser localUser) {
        FinLog.d(TAG, "[onMeetingPublish] --> type=" + mediaType + " , localUser=" + localUser);
        if (null == localUser) {
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCOutputStream> outputStreams =
                RCRTCTool.getOStreamsByType(mediaType, localUser);
        if (null == outputStreams) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        localUser.publishStreams(outputStreams, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onPublished(mediaType, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onPublished(mediaType, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Shared subscribe step behind subscribeByUids. A null local user returns
     * LOCAL_USER_NOT_IN_RTC_ROOM's code, and a null or empty list returns PARAM_ERROR's code.
     * Otherwise all given streams go out in one subscribeStreams request.
     */
    private int onSubscribeStream(
            @Nullable List<RCRTCInputStream> inputStreamList,
            boolean subscribeSmallStream,
            @Nullable RCRTCLocalUser localUser) {
        if (null == localUser) {
            FinLog.e(TAG, "[onSubscribeStream] -->  RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        if (RCCollections.isNullOrEmpty(inputStreamList)) {
            FinLog.w(TAG, "[onSubscribeStream] -->  RCRTCInputStream List is Null");
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        // TINY or NORMAL is written onto each video stream before the subscribe request, so the
        // choice is already on the stream objects when they are sent. Every element whose media
        // type is VIDEO must be an RCRTCVideoInputStream for this cast.
        for (RCRTCInputStream inputStream : inputStreamList) {
            if (inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
                RCRTCVideoInputStream videoInputStream = (RCRTCVideoInputStream) inputStream;
                videoInputStream.setStreamType(
                        subscribeSmallStream ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
            }
        }
        localUser.subscribeStreams(
                inputStreamList,
                new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // The list is regrouped by user, so the listener gets one onSubscribed per
                        // user with the combined media type rather than one per stream. For
                        // example, audio and video of one user yield a single AUDIO_VIDEO
                        // callback, and a failure reports the same error code to every user in the
                        // batch.
                        Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(inputStreamList);
                        for (String key : streamTypeMap.keySet()) {
                            RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                            getListener().onSubscribed(
                                    key,
                                    streamWrapper.getMedia(),
                                    errorCode.getValue(),
                                    errorCode.getReason()
                            );
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(inputStreamList);
                        for (String key : streamTypeMap.keySet()) {
                            RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                            getListener().onSubscribed(
                                    key,
                                    streamWrapper.getMedia(),
                                    RCRTCIWErrorCode.SUCCESS.getCode(),
                                    ""
                            );
                        }
                    }
                }
        );
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Mirror of onSubscribeStream without the stream-type step. Here only a null list is rejected,
     * so an empty list is passed on to unsubscribeStreams. Its callback then regroups nothing, and
     * no onUnsubscribed call follows.
     */
    private int onUnSubscribeStream(
            @Nullable List<RCRTCInputStream> inputStreamList,
            @Nullable RCRTCLocalUser localUser) {
        if (null == localUser) {
            FinLog.e(TAG, "[onUnSubscribeStream] -->  RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        if (null == inputStreamList) {
            FinLog.w(TAG, "[onUnSubscribeStream] -->  RCRTCInputStream List is Null");
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        localUser.unsubscribeStreams(
                inputStreamList,
                new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // As in the subscribe path, results are reported once per user with the
                        // combined media type of that user's streams in this batch.
                        Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(inputStreamList);
                        for (String key : streamTypeMap.keySet()) {
                            RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                            getListener().onUnsubscribed(
                                    key,
                                    streamWrapper.getMedia(),
                                    errorCode.getValue(), errorCode.getReason()
                            );
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Map<String, RTCStreamWrapper> streamTypeMap = getMediaType(inputStreamList);
                        for (String key : streamTypeMap.keySet()) {
                            RTCStreamWrapper streamWrapper = streamTypeMap.get(key);
                            getListener().onUnsubscribed(
                                    key,
                                    streamWrapper.getMedia(),
                                    RCRTCIWErrorCode.SUCCESS.getCode(), ""
                            );
                        }
                    }
                }
        );
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Adds a push URL to the live stream held in liveInfo. Without a prior successful live publish
     * it returns ENGINE_DESTROYED's code. Only a null url is rejected here; an empty string is
     * passed on as given.
     */
    public int addLiveCdn(@NonNull String url) {
        FinLog.d(TAG, "[addCDN] --> url=" + url);
        if (null == url) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        // Read into a local once so the null check and the call below use one reference, even if
        // onReset clears the field in between.
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[addCDN] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        // The URL array delivered on success is not used; the listener receives the URL the caller
        // asked to add.
        wrapperRCRTCLiveInfo.addPublishStreamUrl(url, new IRCRTCResultDataCallback<String[]>() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveCdnAdded(url, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess(String[] strings) {
                getListener().onLiveCdnAdded(url, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Stores the setup, prepares the default camera stream, then asks the engine to join. The join
     * result arrives later through onRoomJoined, and on success it is followed by the replay in
     * onJoinSuccess.
     */
    public int joinRoom(@NonNull String roomId, @NonNull RCRTCIWRoomSetup setup) {
        FinLog.d(TAG, "[joinRoom] --> roomId=" + roomId + " , config=" + setup);
        if (null == roomId || null == setup) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[joinRoom] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        // Assigned before the asynchronous join so that publish can read the role once the room
        // exists. The value stays in place when the join fails and is cleared only by onReset.
        roomConfig = setup;
        RCRTCCameraOutputStream cameraOutputStream = engine.getDefaultVideoStream();
        engine.getDefaultAudioStream();
        // The tiny-stream flag is put on the camera stream before joining, so it is already set
        // when that stream is later published. If the engine has no camera stream, the step is
        // skipped.
        if (null != cameraOutputStream) {
            if (null != videoSetup) {
                cameraOutputStream.enableTinyStream(videoSetup.isEnableTinyStream());
            }
        }
        // The wrapper setup is converted by RCRTCIWrapper.toRoomConfig. The callback below uses
        // the setup argument captured here, not the roomConfig field, so a later change to the
        // field does not alter the replay decision.
        engine.joinRoom(
                roomId,
                RCRTCIWrapper.toRoomConfig(setup),
                new IRCRTCResultDataCallback<RCRTCRoom>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        getListener().onRoomJoined(errorCode.getValue(), errorCode.getReason());
                    }

                    @Override
                    public void onSuccess(RCRTCRoom rcrtcRoom) {
                        // The room events listener is registered before onRoomJoined and the
                        // replay, so events raised from here on also reach the wrapper. It
                        // receives the inherited rtcWrapper field and this instance.
                        rcrtcRoom.registerRoomListener(
                                new RTCRoomEventsListenerImp(rtcWrapper, RTCRoomWrapper.this)
                        );
                        getListener().onRoomJoined(RCRTCIWErrorCode.SUCCESS.getCode(), "");
                        // The replay runs after the success notice, so the listener learns of the
                        // join before hearing about users already in the room. The role decides
                        // whether live-mix streams are replayed too: only LIVE_AUDIENCE does.
                        onJoinSuccess(rcrtcRoom, setup.getRole() == RCRTCIWRole.LIVE_AUDIENCE);
                    }
                });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Leaves the current room through the engine. onReset runs only on success and before
     * onRoomLeft, so a listener reacting to the left event sees roomConfig and liveInfo already
     * cleared. After a failure both stay as they were.
     */
    public int leaveRoom() {
        FinLog.d(TAG, "[leaveRoom]");
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[leaveRoom] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        engine.leaveRoom(new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onRoomLeft(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                onReset();
                getListener().onRoomLeft(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Validates the input and resolves the current room, then delegates. A uid that is not in the
     * room reaches muteIStreamByUser as null and comes back as REMOTE_USER_NOT_IN_RTC_ROOM's code.
     */
    public int muteIStreamByUid(
            boolean mute,
            @NonNull String uid,
            @NonNull RCRTCIWMediaType mediaType) {
        FinLog.d(TAG, "[muteIStreamByUid] --> mute=" + mute + " , userId=" + uid + " , mediaType=" + mediaType);
        if (null == uid || null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[muteIStreamByUid] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        // A missing room is reported as LOCAL_USER_NOT_IN_RTC_ROOM's code, the same code used
        // throughout this class when the local side has no room.
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[muteIStreamByUid] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        return muteIStreamByUser(mute, mediaType, rcrtcRoom.getRemoteUser(uid));
    }

    /**
     * Mutes the custom stream named by tag, looking only for a VIDEO stream under that tag, so an
     * audio stream with the same tag is left alone. TextUtils.isEmpty treats both null and empty
     * strings as PARAM_ERROR.
     */
    public int muteRemoteCustomStream(@NonNull String uid, @NonNull String tag, boolean mute) {
        FinLog.d(TAG, "[muteRemoteCustomStream] --> mute=" + mute + " , userId=" + uid + " , tag=" + tag);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[muteRemoteCustomStream] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[muteRemoteCustomStream] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[muteRemoteCustomStream] Failed: RemoteUser is Null, mute:"
                    + mute + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        // Lookup is by tag plus media type; no stream of that kind returns STREAM_NOT_FIND's code,
        // which separates a missing stream from a missing user.
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag, RCRTCMediaType.VIDEO);
        if (null == remoteInputStream) {
            FinLog.w(TAG, "[muteRemoteCustomStream] Failed: InputStream is Null, mute:"
                    + mute + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        remoteInputStream.mute(mute);
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Clears the per-room state that publish and the CDN and mix methods depend on. leaveRoom's
     * success path calls it, and after it those methods return error codes until a new join and
     * live publish. layoutMode is not reset.
     */
    public void onReset() {
        roomConfig = null;
        liveInfo = null;
    }

    /**
     * Dispatches on the role stored by joinRoom: MEETING_MEMBER takes the meeting path and every
     * other role takes the live path.
     */
    public int publish(@NonNull RCRTCIWMediaType mediaType) {
        FinLog.d(TAG, "[publish] --> type=" + mediaType);
        if (null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[publish] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[publish] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        // A missing roomConfig, which is the state before joinRoom or after onReset, is reported
        // as LOCAL_USER_NOT_IN_RTC_ROOM's code, the same as a missing room or local user.
        RCRTCIWRoomSetup setup = roomConfig;
        if (null == setup) {
            FinLog.e(TAG, "[publish] --> RCRTCIWRoomSetup is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        if (setup.getRole() == RCRTCIWRole.MEETING_MEMBER) {
            return onMeetingPublish(mediaType, localUser);
        } else {
            return onLivePublish(mediaType, localUser);
        }
    }

    /**
     * Publishes a caller-built output stream. For FILE streams, success is reported by the send
     * listener's onStart rather than by the publish callback, and when sending completes the
     * stream is unpublished and onCustomStreamPublishFinished fires. For other types, success
     * comes from the publish callback, and a publish failure is reported for every type.
     */
    public int publishCustomStream(@NonNull RCRTCIWCustomStream stream) {
        FinLog.d(TAG, "[publishCustomStream] --> stream=" + stream);
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[publishCustomStream] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[publishCustomStream] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        // Tag and type are captured before the asynchronous calls. The callbacks below use these
        // locals, and the file-open failure path in particular has no stream object of its own.
        String tag = stream.getStream().getTag();
        RCRTCIWStreamType type = stream.getType();
        // The send listener is set before publishStream is called, so it is in place for the
        // stream's first send event. A FILE-typed custom stream must hold an
        // RCRTCFileVideoOutputStream for this cast.
        if (type == RCRTCIWStreamType.FILE) {
            ((RCRTCFileVideoOutputStream) stream.getStream())
                    .setOnSendListener(new IRCRTCOnStreamSendListener() {
                        @Override
                        public void onStart(RCRTCVideoOutputStream rcrtcVideoOutputStream) {
                            getListener().onCustomStreamPublished(
                                    rcrtcVideoOutputStream.getTag(),
                                    RCRTCIWErrorCode.SUCCESS.getCode(),
                                    ""
                            );
                        }

                        @Override
                        public void onComplete(RCRTCVideoOutputStream rcrtcVideoOutputStream) {
                            // When sending completes, the stream is unpublished through the
                            // captured local user. The finished event fires whether that unpublish
                            // succeeds or fails, and it names the stream by its own tag.
                            String fileTag = rcrtcVideoOutputStream.getTag();
                            localUser.unpublishStream(
                                    rcrtcVideoOutputStream,
                                    new IRCRTCResultCallback() {
                                        @Override
                                        public void onFailed(RTCErrorCode errorCode) {
                                            getListener().onCustomStreamPublishFinished(fileTag);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            getListener().onCustomStreamPublishFinished(fileTag);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onFailed() {
                            // A file open failure is reported as a publish result with
                            // CUSTOM_FILE_OPEN_ERROR's code, using the tag captured before
                            // publishing.
                            getListener().onCustomStreamPublished(
                                    tag,
                                    RCRTCIWErrorCode.CUSTOM_FILE_OPEN_ERROR.getCode(),
                                    "Open File Error."
                            );
                        }
                    });
        }
        // The engine publish request is sent for every type, FILE included; only how success is
        // reported differs.
        localUser.publishStream(stream.getStream(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        // FILE streams are skipped here because their success is reported by
                        // onStart instead.
                        if (type != RCRTCIWStreamType.FILE) {
                            getListener().onCustomStreamPublished(tag, RCRTCIWErrorCode.SUCCESS.getCode(), "");
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        getListener().onCustomStreamPublished(tag, errorCode.getValue(), errorCode.getReason());
                    }
                });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Counterpart of addLiveCdn, with the same liveInfo precondition and ENGINE_DESTROYED's code
     * when liveInfo is absent. The listener gets the URL that was requested, not the returned
     * array.
     */
    public int removeLiveCdn(@NonNull String url) {
        FinLog.d(TAG, "[removeCDN] --> url=" + url);
        if (null == url) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[removeCDN] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        wrapperRCRTCLiveInfo.removePublishStreamUrl(url, new IRCRTCResultDataCallback<String[]>() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveCdnRemoved(url, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess(String[] strings) {
                getListener().onLiveCdnRemoved(url, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Detaches both renderer kinds from the first video stream in the live-mix list and stops
     * there, so it works whichever of the two was attached. If the room has no live video stream,
     * nothing changes and SUCCESS is still returned.
     */
    public int removeLiveMixView() {
        FinLog.d(TAG, "[removeLiveMixView]");
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[removeLiveMixView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[removeLiveMixView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        // The list comes from the room at call time, so this reflects the live streams present
        // now, whether or not they were subscribed.
        List<RCRTCInputStream> inputStreams = rcrtcRoom.getLiveStreams();
        for (RCRTCInputStream stream : inputStreams) {
            if (stream instanceof RCRTCVideoInputStream) {
                RCRTCVideoInputStream rcrtcVideoInputStream = (RCRTCVideoInputStream) stream;
                rcrtcVideoInputStream.setVideoView(null);
                rcrtcVideoInputStream.setTextureView(null);
                break;
            }
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Clears both renderers on the user's custom VIDEO stream found by tag. Empty uid or tag
     * returns PARAM_ERROR's code.
     */
    public int removeRemoteCustomStreamView(@NonNull String uid, @NonNull String tag) {
        FinLog.d(TAG, "[removeRemoteCustomStreamView] --> userId=" + uid + " , tag=" + tag);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[removeRemoteCustomStreamView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[removeRemoteCustomStreamView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[removeRemoteCustomStreamView] Failed: RemoteUser is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag, RCRTCMediaType.VIDEO);
        // The instanceof test also rejects a null lookup result, which is reported as
        // STREAM_NOT_FIND's code.
        if (remoteInputStream instanceof RCRTCVideoInputStream) {
            RCRTCVideoInputStream videoInputStream = (RCRTCVideoInputStream) remoteInputStream;
            videoInputStream.setVideoView(null);
            videoInputStream.setTextureView(null);
        } else {
            FinLog.w(TAG, "[removeRemoteCustomStreamView] Failed: InputStream is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Clears the renderers of the user's first DEFAULT video stream only. Unlike the custom-stream
     * variant, SUCCESS is returned even when the user has no such stream.
     */
    public int removeRemoteView(@NonNull String uid) {
        FinLog.d(TAG, "[removeRemoteView] --> userId=" + uid);
        if (null == uid) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[removeRemoteView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[removeRemoteView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
            if (rcrtcInputStream instanceof RCRTCVideoInputStream) {
                if (rcrtcInputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                    RCRTCVideoInputStream rcrtcVideoInputStream = (RCRTCVideoInputStream) rcrtcInputStream;
                    rcrtcVideoInputStream.setVideoView(null);
                    rcrtcVideoInputStream.setTextureView(null);
                    break;
                }
            }
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Binds the view to the first video stream of the live mix. SUCCESS is returned whether or not
     * such a stream was found, so success does not show that a view was attached.
     */
    public int setLiveMixView(@NonNull IRCRTCIWView view) {
        FinLog.d(TAG, "[setLiveMixView] --> view=" + view);
        if (null == view) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCInputStream> inputStreams = rcrtcRoom.getLiveStreams();
        for (RCRTCInputStream stream : inputStreams) {
            if (stream instanceof RCRTCVideoInputStream) {
                // The view type decides the cast: a NORMAL view must be an RCRTCVideoView and a
                // FLUTTER view an RCRTCTextureView. Any other type leaves the stream unchanged,
                // and the loop still stops at this first video stream.
                if (view.getViewType() == RCRTCIWViewType.NORMAL) {
                    ((RCRTCVideoInputStream) stream).setVideoView((RCRTCVideoView) view);
                } else if (view.getViewType() == RCRTCIWViewType.FLUTTER) {
                    ((RCRTCVideoInputStream) stream).setTextureView(((RCRTCTextureView) view));
                }
                break;
            }
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Records the converted mode in layoutMode before sending, so later mix setters carry it even
     * if this request fails. The config sent holds only the layout mode.
     */
    public int setMixLayoutMode(@NonNull RCRTCIWLiveMixLayoutMode liveMixLayoutMode) {
        FinLog.d(TAG, "[setMixLayoutMode] --> mode=" + liveMixLayoutMode);
        if (null == liveMixLayoutMode) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixMode] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        layoutMode = RCRTCIWrapper.toMixLayoutMode(liveMixLayoutMode);
        config.setLayoutMode(layoutMode);
        // The result arrives asynchronously through onLiveMixLayoutModeSet; the field is not
        // rolled back on failure.
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixLayoutModeSet(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixLayoutModeSet(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Sends a fresh config holding the render mode, wrapped in a VideoExtend inside VideoConfig
     * and MediaConfig, together with the current layoutMode, so each mix request restates the
     * layout mode.
     */
    public int setMixRenderMode(@NonNull RCRTCIWLiveMixRenderMode liveMixRenderMode) {
        FinLog.d(TAG, "[setMixRenderMode] --> mode=" + liveMixRenderMode);
        if (null == liveMixRenderMode) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixMode] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        RCRTCMixConfig.MediaConfig.VideoConfig videoConfig = new RCRTCMixConfig.MediaConfig.VideoConfig();
        config.setLayoutMode(layoutMode);
        // RCRTCIWrapper.toVideoRenderMode converts the wrapper enum to the engine's render mode;
        // only this extend is set on the video config.
        videoConfig.setExtend(
                new RCRTCMixConfig.MediaConfig.VideoConfig.VideoExtend(
                        RCRTCIWrapper.toVideoRenderMode(liveMixRenderMode)
                ));
        mediaConfig.setVideoConfig(videoConfig);
        config.setMediaConfig(mediaConfig);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixRenderModeSet(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixRenderModeSet(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Passes bitrate through unchecked, so zero or negative values reach AudioConfig as given. A
     * fresh config combines it with the current layoutMode.
     */
    public int setMixedAudioBitrate(int bitrate) {
        FinLog.d(TAG, "[setMixedAudioBitrate] --> bitrate=" + bitrate);
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedAudioBitrate] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        config.setLayoutMode(layoutMode);
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        mediaConfig.setAudioConfig(new RCRTCMixConfig.MediaConfig.AudioConfig(bitrate));
        config.setMediaConfig(mediaConfig);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixAudioBitrateSet(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixAudioBitrateSet(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Chooses which users' audio goes into the mix and turns custom mode on. Each id is first
     * looked up as a remote user, whose audio stream under the fixed tag literal below is taken.
     * Only when no remote user has that id is it compared with the local user's id, which adds the
     * local default audio stream.
     */
    public int setMixedCustomAudios(@NonNull List<String> userIds) {
        FinLog.d(TAG, "[setMixedCustomAudios] --> userIds=" + RCCollections.toString(userIds));
        if (RCCollections.isNullOrEmpty(userIds)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setMixedCustomAudios] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[setMixedCustomAudios] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedCustomLayouts] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        config.setLayoutMode(layoutMode);
        // Custom mode is switched on, but layoutMode is only copied, not changed, so later setters
        // keep sending whatever mode was current.
        config.setCustomMode(true);
        List<RCRTCMixConfig.CustomLayoutList.CustomMixAudio> customMixAudios = new ArrayList<>();
        // Ids that match neither side, and remote users without that audio stream, are skipped
        // silently. For example, [local id, remote id with audio, unknown id] gives two entries.
        // If none match, an empty list is still sent and SUCCESS returned.
        for (String s : userIds) {
            RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(s);
            if (null != remoteUser) {
                RCRTCInputStream remoteStream = remoteUser
                        .getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
                if (null != remoteStream) {
                    RCRTCMixConfig.CustomLayoutList.CustomMixAudio customMixAudio =
                            new RCRTCMixConfig.CustomLayoutList.CustomMixAudio();
                    customMixAudio.setAudioStream(remoteStream);
                    customMixAudios.add(customMixAudio);
                }
            } else if (TextUtils.equals(localUser.getUserId(), s)) {
                // Reached only when the id is not a remote user, so a remote user sharing the
                // local id would be taken as remote.
                RCRTCMixConfig.CustomLayoutList.CustomMixAudio customMixAudio =
                        new RCRTCMixConfig.CustomLayoutList.CustomMixAudio();
                customMixAudio.setAudioStream(localUser.getDefaultAudioStream());
                customMixAudios.add(customMixAudio);
            }
        }
        config.setCustomMixAudio(customMixAudios);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixCustomAudiosSet(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixCustomAudiosSet(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Switches layoutMode to CUSTOM before sending, and it stays CUSTOM for later mix setters even
     * if this request fails. Each layout is resolved to a stream. Remote users are looked up by
     * tag and VIDEO type. For the local user, NORMAL layouts take the default video stream and
     * other types take the first local video output stream with the same tag.
     */
    public int setMixedCustomLayouts(@NonNull List<RCRTCIWCustomLayout> layouts) {
        FinLog.d(TAG, "[setMixedCustomLayouts] --> layouts=" + RCCollections.toString(layouts));
        if (RCCollections.isNullOrEmpty(layouts)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setMixedCustomLayouts] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setMixedCustomLayouts] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCLocalUser localUser = rcrtcRoom.getLocalUser();
        if (null == localUser) {
            FinLog.e(TAG, "[setMixedCustomLayouts] --> RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedCustomLayouts] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        layoutMode = RCRTCMixConfig.MixLayoutMode.CUSTOM;
        config.setLayoutMode(layoutMode);
        List<RCRTCMixConfig.CustomLayoutList.CustomLayout> customLayouts = new ArrayList<>();
        // Layouts that resolve to no stream, or that RCRTCIWrapper.toCustomLayout turns into null,
        // are dropped without error. A user id matching neither a remote user nor the local user
        // is dropped too, so the list sent can be shorter than the input, or empty.
        for (RCRTCIWCustomLayout layout : layouts) {
            RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(layout.getUserId());
            if (null != remoteUser) {
                // An empty or null tag falls back to the same fixed tag literal used in
                // setMixedCustomAudios, so a layout without a tag targets that remote stream.
                RCRTCInputStream remoteStream = remoteUser.getStream(
                        TextUtils.isEmpty(layout.getTag()) ?
                                "RongCloudRTC" : layout.getTag()
                        , RCRTCMediaType.VIDEO);
                if (null != remoteStream) {
                    RCRTCMixConfig.CustomLayoutList.CustomLayout customLayout =
                            RCRTCIWrapper.toCustomLayout(layout, remoteStream);
                    if (null != customLayout) {
                        customLayouts.add(customLayout);
                    }
                }
            } else {
                if (TextUtils.equals(localUser.getUserId(), layout.getUserId())) {
                    if (layout.getType() == RCRTCIWStreamType.NORMAL) {
                        RCRTCMixConfig.CustomLayoutList.CustomLayout customLayout =
                                RCRTCIWrapper.toCustomLayout(layout, localUser.getDefaultVideoStream());
                        if (null != customLayout) {
                            customLayouts.add(customLayout);
                        }
                    } else {
                        // A linear search where the first video stream with an equal tag wins, so
                        // duplicate tags resolve to the earliest stream in getStreams order. No
                        // match adds nothing for this layout.
                        RCRTCStream targetStream = null;
                        List<RCRTCOutputStream> outputStreams = localUser.getStreams();
                        for (RCRTCStream mediaStream : outputStreams) {
                            if (mediaStream.getMediaType() == RCRTCMediaType.VIDEO
                                    && TextUtils.equals(mediaStream.getTag(), layout.getTag())) {
                                targetStream = mediaStream;
                                break;
                            }
                        }
                        if (null != targetStream) {
                            RCRTCMixConfig.CustomLayoutList.CustomLayout customLayout =
                                    RCRTCIWrapper.toCustomLayout(layout, targetStream);
                            if (null != customLayout) {
                                customLayouts.add(customLayout);
                            }
                        }
                    }
                }
            }
        }
        // The resolved layouts replace whatever list the mix held before; the result arrives
        // through onLiveMixCustomLayoutsSet.
        config.setCustomLayouts(customLayouts);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixCustomLayoutsSet(errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixCustomLayoutsSet(RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Builds a VideoLayout carrying only the bitrate, lets RCRTCTool.createMixConfigByVideoLayout
     * place it for the normal or small mix stream according to small, and adds the current
     * layoutMode. The small flag is echoed to the listener so the two results can be told apart.
     */
    public int setMixedVideoBitrate(int bitrate, boolean small) {
        FinLog.d(TAG, "[setMixedVideoBitrate] --> bitrate=" + bitrate + " , tiny=" + small);
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedVideoBitrate] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout videoLayout =
                new RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout();
        videoLayout.setBitrate(bitrate);
        // The layout mode is set after the helper builds the config, so it overrides whatever
        // layout mode the helper put there.
        RCRTCMixConfig config = RCRTCTool.createMixConfigByVideoLayout(videoLayout, small);
        config.setLayoutMode(layoutMode);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixVideoBitrateSet(small, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixVideoBitrateSet(small, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Same pattern as setMixedVideoBitrate, with the frame rate taken from fps.getFps(). A null
     * fps returns PARAM_ERROR's code before liveInfo is checked.
     */
    public int setMixedVideoFps(@NonNull RCRTCIWVideoFps fps, boolean small) {
        FinLog.d(TAG, "[setMixedVideoFps] --> fps=" + fps + " , tiny=" + small);
        if (null == fps) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedVideoFps] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout videoLayout =
                new RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout();
        videoLayout.setFps(fps.getFps());
        RCRTCMixConfig config = RCRTCTool.createMixConfigByVideoLayout(videoLayout, small);
        config.setLayoutMode(layoutMode);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixVideoFpsSet(small, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixVideoFpsSet(small, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Same pattern as setMixedVideoBitrate, setting width and height together in one layout. The
     * values are not range-checked here, so zero or negative sizes are passed on as given.
     */
    public int setMixedVideoResolution(int width, int height, boolean small) {
        FinLog.d(TAG, "[setMixedVideoResolution] --> width=" + width + " , height=" + height + " , tiny=" + small);
        RCRTCLiveInfo wrapperRCRTCLiveInfo = liveInfo;
        if (null == wrapperRCRTCLiveInfo) {
            FinLog.e(TAG, "[setMixedVideoResolution] --> RCRTCLiveInfo is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout videoLayout =
                new RCRTCMixConfig.MediaConfig.VideoConfig.VideoLayout();
        videoLayout.setWidth(width);
        videoLayout.setHeight(height);
        RCRTCMixConfig config = RCRTCTool.createMixConfigByVideoLayout(videoLayout, small);
        config.setLayoutMode(layoutMode);
        wrapperRCRTCLiveInfo.setMixConfig(config, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixVideoResolutionSet(small, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixVideoResolutionSet(small, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Installs a hook on the room's mixed remote audio. The byte array the listener returns is
     * what this adapter returns to the room's onAudioFrame, so the listener decides the bytes
     * given back. A null listener removes the hook.
     */
    public int setRemoteAudioMixedListener(RCRTCIWOnWritableAudioFrameListener listener) {
        FinLog.d(TAG, "[setRemoteAudioMixedListener] --> listener=" + listener);
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteAudioMixedListener] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteAudioMixedListener] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        if (null != listener) {
            rcrtcRoom.setRemoteAudioDataListener(new IRCRTCAudioDataListener() {
                @Override
                public byte[] onAudioFrame(RCRTCAudioFrame rcrtcAudioFrame) {
                    // Each engine frame is converted by RCRTCIWrapper.toAudioFrame before the
                    // listener sees it.
                    return listener.onAudioFrame(RCRTCIWrapper.toAudioFrame(rcrtcAudioFrame));
                }
            });
        } else {
            rcrtcRoom.setRemoteAudioDataListener(null);
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Attaches a hook to the user's first DEFAULT audio stream and returns at once, so later
     * default audio streams are not visited. STREAM_NOT_FIND's code means the user has no default
     * audio stream, and a null listener clears the hook.
     */
    public int setRemoteAudioReceivedListener(
            @NonNull String userId,
            RCRTCIWOnReadableAudioFrameListener listener) {
        FinLog.d(TAG, "[setRemoteAudioReceivedListener] --> userId=" + userId + " , listener=" + listener);
        if (null == userId) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteAudioReceivedListener] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteAudioReceivedListener] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(userId);
        if (null == remoteUser) {
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
            if (rcrtcInputStream instanceof RCRTCAudioInputStream) {
                if (rcrtcInputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                    if (null != listener) {
                        ((RCRTCAudioInputStream) rcrtcInputStream).setAudioDataListener(new IRCRTCAudioDataListener() {
                            @Override
                            public byte[] onAudioFrame(RCRTCAudioFrame rcrtcAudioFrame) {
                                listener.onAudioFrame(RCRTCIWrapper.toAudioFrame(rcrtcAudioFrame));
                                // Returns the incoming frame's own bytes rather than anything from
                                // the listener, which differs from setRemoteAudioMixedListener
                                // where the listener's array is returned.
                                return rcrtcAudioFrame.getBytes();
                            }
                        });
                    } else {
                        ((RCRTCAudioInputStream) rcrtcInputStream).setAudioDataListener(null);
                    }
                    return RCRTCIWErrorCode.SUCCESS.getCode();
                }
            }
        }
        return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
    }

    /**
     * Binds a view to a user's custom VIDEO stream found by tag, choosing the setter by view type
     * as setLiveMixView does. Other view types change nothing but still return SUCCESS, while a
     * missing stream returns STREAM_NOT_FIND's code.
     */
    public int setRemoteCustomStreamView(
            @NonNull String uid,
            @NonNull String tag,
            @NonNull IRCRTCIWView view) {
        FinLog.d(TAG, "[setRemoteCustomStreamView] --> userId=" + uid + " , tag=" + tag + " , view=" + view);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag) || null == view) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteCustomStreamView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteCustomStreamView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[setRemoteCustomStreamView] Failed: RemoteUser is Null, "
                    + "userId=" + uid + " , tag=" + tag + " , view=" + view);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag, RCRTCMediaType.VIDEO);
        if (remoteInputStream instanceof RCRTCVideoInputStream) {
            RCRTCVideoInputStream videoInputStream = (RCRTCVideoInputStream) remoteInputStream;
            if (view.getViewType() == RCRTCIWViewType.NORMAL) {
                videoInputStream.setVideoView((RCRTCVideoView) view);
            } else if (view.getViewType() == RCRTCIWViewType.FLUTTER) {
                videoInputStream.setTextureView(((RCRTCTextureView) view));
            }
        } else {
            FinLog.w(TAG, "[setRemoteCustomStreamView] Failed: InputStream is Null, "
                    + "userId=" + uid + " , tag=" + tag + " , view=" + view);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Wraps the listener so each frame on the tagged custom VIDEO stream is converted by
     * RCRTCIWrapper.toVideoFrame before delivery. A null listener removes the frame listener, and
     * an empty uid or tag returns PARAM_ERROR's code.
     */
    public int setRemoteCustomVideoProcessedListener(
            @NonNull String uid,
            @NonNull String tag,
            RCRTCIWOnReadableVideoFrameListener listener) {
        FinLog.d(TAG, "[setRemoteCustomVideoProcessedListener] --> userId=" +
                uid + " , tag=" + tag + " , listener=" + listener);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteCustomVideoProcessedListener] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteCustomVideoProcessedListener] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[setRemoteCustomVideoProcessedListener] Failed: RemoteUser is Null, " +
                    "userId=" + uid + " , tag=" + tag + " , listener=" + listener);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag, RCRTCMediaType.VIDEO);
        if (remoteInputStream instanceof RCRTCVideoInputStream) {
            RCRTCVideoInputStream videoInputStream = (RCRTCVideoInputStream) remoteInputStream;
            if (null != listener) {
                videoInputStream.setVideoFrameListener(new IRCRTCVideoInputFrameListener() {
                    @Override
                    public void onFrame(RCRTCRemoteVideoFrame rcrtcRemoteVideoFrame) {
                        listener.onVideoFrame(RCRTCIWrapper.toVideoFrame(rcrtcRemoteVideoFrame));
                    }
                });
            } else {
                videoInputStream.setVideoFrameListener(null);
            }

        } else {
            FinLog.w(TAG, "[setRemoteCustomVideoProcessedListener] Failed: InputStream is Null, " +
                    "userId=" + uid + " , tag=" + tag + " , listener=" + listener);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Works like setRemoteAudioReceivedListener but for video. Only the first DEFAULT video stream
     * gets the listener, the method returns from inside the loop, and STREAM_NOT_FIND's code means
     * no default video stream was found.
     */
    public int setRemoteVideoProcessedListener(
            @NonNull String userId,
            RCRTCIWOnReadableVideoFrameListener listener) {
        FinLog.d(TAG, "[setRemoteVideoProcessedListener] --> userId=" + userId + " , listener=" + listener);
        if (null == userId) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteVideoProcessedListener] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteVideoProcessedListener] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(userId);
        if (null == remoteUser) {
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
            if (rcrtcInputStream instanceof RCRTCVideoInputStream) {
                if (rcrtcInputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                    if (null != listener) {
                        ((RCRTCVideoInputStream) rcrtcInputStream).setVideoFrameListener(new IRCRTCVideoInputFrameListener() {
                            @Override
                            public void onFrame(RCRTCRemoteVideoFrame rcrtcRemoteVideoFrame) {
                                listener.onVideoFrame(RCRTCIWrapper.toVideoFrame(rcrtcRemoteVideoFrame));
                            }
                        });
                    } else {
                        ((RCRTCVideoInputStream) rcrtcInputStream).setVideoFrameListener(null);
                    }
                    return RCRTCIWErrorCode.SUCCESS.getCode();
                }
            }
        }
        return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
    }

    /**
     * Binds the view to the user's first DEFAULT video stream. Unlike the listener setters, it
     * returns SUCCESS even when no such stream exists, so a success code does not prove the view
     * was attached.
     */
    public int setRemoteView(@NonNull String uid, @NonNull IRCRTCIWView view) {
        FinLog.d(TAG, "[setRemoteView] --> userId=" + uid + " , view=" + view);
        if (null == uid || null == view) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[setRemoteView] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCBaseRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[setRemoteView] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
            if (rcrtcInputStream instanceof RCRTCVideoInputStream) {
                if (rcrtcInputStream.getType() == RCRTCStream.RCRTCType.DEFAULT) {
                    RCRTCVideoInputStream rcrtcVideoInputStream = (RCRTCVideoInputStream) rcrtcInputStream;
                    if (view.getViewType() == RCRTCIWViewType.NORMAL) {
                        rcrtcVideoInputStream.setVideoView((RCRTCVideoView) view);
                    } else if (view.getViewType() == RCRTCIWViewType.FLUTTER) {
                        rcrtcVideoInputStream.setTextureView(((RCRTCTextureView) view));
                    }
                    break;
                }
            }
        }
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * RCRTCTool.getRemoteUserStreamByType gathers the given users' remote streams for the media
     * type, and a null or empty result becomes PARAM_ERROR's code inside onSubscribeStream.
     * subscribeSmallStream picks TINY or NORMAL for the video streams.
     */
    public int subscribeByUids(
            @NonNull List<String> uids,
            @NonNull RCRTCIWMediaType mediaType,
            boolean subscribeSmallStream) {
        FinLog.d(TAG, "[subscribeByUids] --> userIds=" + RCCollections.toString(uids) +
                " , type=" + mediaType + " , tiny=" + subscribeSmallStream);
        if (RCCollections.isNullOrEmpty(uids) || null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[subscribeByUids] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[subscribeByUids] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCLocalUser localUser = rcrtcRoom.getLocalUser();
        if (null == localUser) {
            FinLog.e(TAG, "[subscribeByUids] --> RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCInputStream> iStreamsByType =
                RCRTCTool.getRemoteUserStreamByType(rcrtcRoom, uids, mediaType);
        return onSubscribeStream(iStreamsByType, subscribeSmallStream, localUser);
    }

    /**
     * Subscribes to one custom stream, looked up by tag as a VIDEO stream only. The listener gets
     * back the uid and tag the caller passed.
     */
    public int subscribeCustomStream(@NonNull String uid, @NonNull String tag) {
        FinLog.d(TAG, "[subscribeCustomStream] --> userId=" + uid + " , tag=" + tag);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[subscribeCustomStream] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[subscribeCustomStream] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[subscribeCustomStream] Failed: RemoteUser is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag,
                RCRTCMediaType.VIDEO);
        if (null == remoteInputStream) {
            FinLog.w(TAG, "[subscribeCustomStream] Failed: InputStream is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        localUser.subscribeStream(remoteInputStream, new IRCRTCResultCallback() {

            @Override
            public void onSuccess() {
                getListener().onCustomStreamSubscribed(uid, tag, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onCustomStreamSubscribed(uid, tag, errorCode.getValue(), errorCode.getReason());
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Subscribes to the live-mix streams of the requested media type, filtered by
     * RCRTCTool.getIStreamsByType with its flag false, after setting each video one to TINY or
     * NORMAL. If no stream matches, STREAM_NOT_FIND's code is returned before any request.
     */
    public int subscribeLiveMix(
            @NonNull RCRTCIWMediaType mediaType,
            boolean subscribeSmallStream) {
        FinLog.d(TAG, "[subscribeLiveMix] --> type=" + mediaType + " , tiny=" + subscribeSmallStream);
        if (null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[subscribeLiveMix] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[subscribeLiveMix] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCInputStream> iStreamsByType =
                RCRTCTool.getIStreamsByType(mediaType, rcrtcRoom.getLiveStreams(), false);
        if (RCCollections.isNullOrEmpty(iStreamsByType)) {
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        for (RCRTCInputStream inputStream : iStreamsByType) {
            if (inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
                ((RCRTCVideoInputStream) inputStream).setStreamType(
                        subscribeSmallStream ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
            }
        }
        // One onLiveMixSubscribed call reports the whole batch with the requested media type,
        // unlike onSubscribeStream, which reports per user.
        localUser.subscribeStreams(iStreamsByType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixSubscribed(mediaType, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixSubscribed(mediaType, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Output streams are chosen by RCRTCTool.getOStreamsByType, and a null result returns
     * PARAM_ERROR's code. The role in roomConfig is not consulted, so the same unpublish request
     * serves meeting and live roles.
     */
    public int unpublish(@NonNull RCRTCIWMediaType mediaType) {
        FinLog.d(TAG, "[unpublish] --> type=" + mediaType);
        if (null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[unpublish] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[unpublish] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCOutputStream> list =
                RCRTCTool.getOStreamsByType(mediaType, localUser);
        if (null == list) {
            FinLog.e(TAG, "[unpublish] --> Not Find OutputStreams By Type:" + mediaType);
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        localUser.unpublishStreams(list, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onUnpublished(mediaType, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onUnpublished(mediaType, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Unpublishes a custom stream of any type, FILE included, and reports the result by the tag
     * read before the call. The FILE send listener installed by publishCustomStream is not touched
     * here.
     */
    public int unpublishCustomStream(@NonNull RCRTCIWCustomStream stream) {
        FinLog.d(TAG, "[publishCustomStream] --> stream=" + stream);
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[publishCustomStream] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[publishCustomStream] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        String tag = stream.getStream().getTag();
        localUser.unpublishStream(
                stream.getStream(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        getListener().onCustomStreamUnpublished(tag, errorCode.getValue(), errorCode.getReason());
                    }

                    @Override
                    public void onSuccess() {
                        getListener().onCustomStreamUnpublished(tag, RCRTCIWErrorCode.SUCCESS.getCode(), "");
                    }
                }
        );
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Resolves streams the same way as subscribeByUids and delegates to onUnSubscribeStream, where
     * only a null list is rejected.
     */
    public int unsubscribeByUids(@NonNull List<String> uids, @NonNull RCRTCIWMediaType mediaType) {
        FinLog.d(TAG, "[unsubscribeByUids] --> userIds=" + RCCollections.toString(uids) +
                " , type=" + mediaType);
        if (RCCollections.isNullOrEmpty(uids) || null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[unsubscribeByUids] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        if (null == rcrtcRoom) {
            FinLog.e(TAG, "[unsubscribeByUids] --> RCRTCRoom is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCLocalUser localUser = rcrtcRoom.getLocalUser();
        if (null == localUser) {
            FinLog.e(TAG, "[unsubscribeByUids] --> RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCInputStream> iStreamsByType =
                RCRTCTool.getRemoteUserStreamByType(rcrtcRoom, uids, mediaType);
        return onUnSubscribeStream(iStreamsByType, localUser);
    }

    /**
     * Counterpart of subscribeCustomStream, with the same tag-plus-VIDEO lookup and the same error
     * codes.
     */
    public int unsubscribeCustomStream(@NonNull String uid, @NonNull String tag) {
        FinLog.d(TAG, "[unsubscribeCustomStream] --> userId=" + uid + " , tag=" + tag);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tag)) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[unsubscribeCustomStream] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[unsubscribeCustomStream] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCRemoteUser remoteUser = rcrtcRoom.getRemoteUser(uid);
        if (null == remoteUser) {
            FinLog.w(TAG, "[unsubscribeCustomStream] Failed: RemoteUser is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.REMOTE_USER_NOT_IN_RTC_ROOM.getCode();
        }
        RCRTCInputStream remoteInputStream = remoteUser.getStream(tag,
                RCRTCMediaType.VIDEO);
        if (null == remoteInputStream) {
            FinLog.w(TAG, "[unsubscribeCustomStream] Failed: InputStream is Null, "
                    + "userId=" + uid + " , tag=" + tag);
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        localUser.unsubscribeStream(remoteInputStream, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                getListener()
                        .onCustomStreamUnsubscribed(uid, tag, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener()
                        .onCustomStreamUnsubscribed(uid, tag, errorCode.getValue(), errorCode.getReason());
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }

    /**
     * Counterpart of subscribeLiveMix without the stream-type step. It returns STREAM_NOT_FIND's
     * code when no live stream matches and reports the whole batch with one onLiveMixUnsubscribed
     * call.
     */
    public int unsubscribeLiveMix(@NonNull RCRTCIWMediaType mediaType) {
        FinLog.d(TAG, "[unsubscribeLiveMix] --> type=" + mediaType);
        if (null == mediaType) {
            return RCRTCIWErrorCode.PARAM_ERROR.getCode();
        }
        RCRTCEngine engine = getEngine();
        if (null == engine) {
            FinLog.e(TAG, "[unsubscribeLiveMix] --> RCRTCEngine is Null");
            return RCRTCIWErrorCode.ENGINE_DESTROYED.getCode();
        }
        RCRTCRoom rcrtcRoom = engine.getRoom();
        RCRTCLocalUser localUser = null == rcrtcRoom ? null : rcrtcRoom.getLocalUser();
        if (null == rcrtcRoom || null == localUser) {
            FinLog.e(TAG, "[unsubscribeLiveMix] --> RCRTCRoom or RCRTCLocalUser is Null");
            return RCRTCIWErrorCode.LOCAL_USER_NOT_IN_RTC_ROOM.getCode();
        }
        List<RCRTCInputStream> iStreamsByType =
                RCRTCTool.getIStreamsByType(mediaType, rcrtcRoom.getLiveStreams(), false);
        if (RCCollections.isNullOrEmpty(iStreamsByType)) {
            return RCRTCIWErrorCode.STREAM_NOT_FIND.getCode();
        }
        localUser.unsubscribeStreams(iStreamsByType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                getListener().onLiveMixUnsubscribed(mediaType, errorCode.getValue(), errorCode.getReason());
            }

            @Override
            public void onSuccess() {
                getListener().onLiveMixUnsubscribed(mediaType, RCRTCIWErrorCode.SUCCESS.getCode(), "");
            }
        });
        return RCRTCIWErrorCode.SUCCESS.getCode();
    }
}
