/*
 * Drives an audience-side live session as one state of the engine's state machine. handleMessage
 * switches on integer message codes. Most asynchronous operations (signal requests, CDN address
 * lookups, player preparation) report back by sending a new code that a later case of the same
 * switch consumes. Subscription state lives on the room's stream objects, while CDN playback goes
 * through the engine's player plugin, which enter loads and releaseRoom releases and drops. Tracks
 * that arrive before their user or stream is known are cached until a live URL subscription
 * creates the virtual live user. Subscribe, unsubscribe and tiny/normal switch work on ordinary
 * streams is wrapped as PubSubAction objects on a queue, and a reconnect flag stops overlapping
 * player reconnects.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCCDNInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.plugin.PluginUtils;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AudienceState extends AbstractBaseState {
    private static final String TAG = "AudienceState";
    private RCRoomImpl room;
    /**
     * Streams built by cacheTracks when a track arrives for an unknown user or stream.
     * subscribeLiveUrlSuccess moves every entry onto the virtual live user and empties the list,
     * and enter and exit also clear it.
     */
    private List<RCRTCInputStream> mCacheStreams = new ArrayList<>();
    //player reconnect state: 0 idle, 1 reconnecting
    private int playerReconnectState = 0;

    /**
     * Holds queued subscribe (type 3), unsubscribe (type 5) and stream-switch (type 6) actions;
     * the queue decides when each action's execute() runs. It is cleared on enter, exit and room
     * release, so requests queued for one room are not carried into the next.
     */
    private PubSubActionQueue actionQueue = new PubSubActionQueue();

    public AudienceState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Resets per-room state, binds the engine's current room and creates the KV helper for it. The
     * player plugin is loaded here, so the CDN paths that test mEngine.mPlayer for null depend on
     * this having run.
     */
    @Override
    public void enter() {
        super.enter();
        mCacheStreams.clear();
        actionQueue.clear();
        room = mEngine.mRoom;
        chatRoomKVTools = new HandleChatRoomKVTools(room, this);
        //创建播放器实例
        mEngine.mPlayer = PluginUtils.loadPlayerPlugin();
    }

    /**
     * Clears the cache and the action queue and releases the KV helper; the player itself is
     * released in releaseRoom, not here.
     */
    @Override
    public void exit() {
        super.exit();
        mCacheStreams.clear();
        actionQueue.clear();
        chatRoomKVTools.release();
    }

    private String getRoomId() {
        return mEngine.getRoomId();
    }

    /**
     * Returns true for codes handled here and false for any other code through the default case.
     * Many cases are the second half of an asynchronous call in this class. For example,
     * subscribeCDNStream sends 5047 or 5034, playerPrepare sends 5033 or 5034, and the 5033 case
     * completes the subscription.
     */
    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper wraper) {
        switch (msg.what) {
            // The listener is the wrapper's single data item; 2011 clears it by passing null.
            case 2010:
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) wraper.getData());
                break;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            // Data items are, in order, the owning user id (matched against user ids in
            // onAddTrack), the stream id, the media type and the track.
            case 2060:
                onAddTrack((String) wraper.getData(0), (String) wraper.getData(1),
                        (RCRTCMediaType) wraper.getData(2),
                        (MediaStreamTrack) wraper.getData(3));
                break;
            case 3301:
                room.getEventsListener().onFirstRemoteVideoFrame((String) wraper.getData(0),
                        (String) wraper.getData(1));
                break;
            //-----SDK-----
            case 9000:
                releaseRoom((IRCRTCResultCallback) wraper.getData());
                break;
            // Older deferred messages are dropped and this message is deferred before releasing.
            // releaseRoom gets no callback and ends by moving the engine to the disconnecting
            // state.
            case 10000:
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            //switch to the switching state
            case 5064:
                // The message keeps its data but is rewritten to code 5075 and deferred before the
                // transition, so the switching state receives it under the new code.
                msg.what = 5075;
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mSwitching);
                break;
            //-------SUBSCRIBE--------
            //subscribe live url
            case 5030:
                subscribeLiveUrl((String) wraper.getData(0),
                        (RCRTCAVStreamType) wraper.getData(1),
                        (RCRTCLiveCallback) wraper.getData(2));
                break;
            // Second half of subscribeLiveUrl: its success callback sends the resource list, the
            // requested stream type and the caller's callback under this code.
            case 5031:
                subscribeLiveUrlSuccess((List<MediaResourceInfo>) wraper.getData(0),
                        (RCRTCAVStreamType) wraper.getData(1),
                        (RCRTCLiveCallback) wraper.getData(2));
                break;
            //subscribe streams
            case 4000:
                // Entry point for a subscribe that may include the CDN stream; subscribeCDNStream
                // plays the CDN part and hands the rest to the queue.
                subscribeCDNStream((List<RCRTCInputStream>) wraper.getData(0), (IRCRTCResultCallback) wraper.getData(1));
                break;
            case 4001: {
                // Success of subscribeStreams. The player is started before the streams are marked
                // SUBSCRIBED and the caller is told. The streams carried here are the whole
                // subscribed list, because subscribeStreams uses the one-list overload of
                // onSubScribeStreams.
                IPlayer player = mEngine.mPlayer;
                if (player != null) {
                    player.start();
                }
                onSubscribeStreamSuccess((List<? extends RCRTCInputStream>) wraper.getData(0),
                        (IRCRTCResultDataCallback) wraper.getData(1));
                break;
            }
            case 4002: {
                // Failure of subscribeStreams releases the player without clearing mPlayer and
                // passes the server's error code to the caller.
                IPlayer player = mEngine.mPlayer;
                if (player != null) {
                    player.release();
                }
                ((IRCRTCResultDataCallback) wraper.getData(1)).onFailed((RTCErrorCode) wraper.getData(0));
                break;
            }
            //-------UNSUBSCRIBE--------
            //unsubscribe streams
            case 4040:
                unSubscribeStream((List<RCRTCInputStream>) wraper.getData(0), (IRCRTCResultCallback) wraper.getData(1));
                break;
            // Success of unsubscribeStreams: only the removed streams are carried here, and they
            // go back to INIT.
            case 4041:
                onUnsubscribeResourcesSuccess((List<? extends RCRTCInputStream>) wraper.getData(0),
                        (IRCRTCResultDataCallback) wraper.getData(1));
                break;
            // Failure of unsubscribeStreams leaves every subscribe state as it was and only
            // reports the error.
            case 4042:
                ((IRCRTCResultDataCallback) wraper.getData(1)).onFailed((RTCErrorCode) wraper.getData(0));
                break;
            //tiny video stream or normal video stream
            case 3090:
                // The tiny flag travels as the action's extra and the stream as a one-element
                // list, so this path gives switchStream a list of size one.
                actionQueue.offer(new PubSubAction(6,
                        Collections.singletonList((RCRTCInputStream) wraper.getData(1)),
                        wraper.getData(0),
                        (IRCRTCResultCallback) wraper.getData(2)) {
                    @Override
                    public void execute() {
                        switchStream((Boolean) getExtra(), getStreams(), getCallback());
                    }
                });
                break;
            case 3091:
                // Success of switchStream: the switched streams are marked SUBSCRIBED and the
                // callback gets null data.
                onSubscribeStreamSuccess((List<? extends RCRTCInputStream>) wraper.getData(0),
                        (IRCRTCResultDataCallback) wraper.getData(1));
                break;
            case 3092: {
                // Failure of switchStream carries the requested tiny flag so onSwitchStreamFailed
                // can set the opposite type on the streams.
                boolean isTiny = (boolean) wraper.getData(0);
                List<RCRTCStream> list = (List<RCRTCStream>) wraper.getData(1);
                RTCErrorCode errorCode = (RTCErrorCode) wraper.getData(2);
                IRCRTCResultDataCallback callback = (IRCRTCResultDataCallback) wraper.getData(3);
                onSwitchStreamFailed(isTiny, list, errorCode, callback);
                break;
            }
            //reconnect
            case 1012:
                // KV data for the current room is pulled before subscriptions and the CDN player
                // are re-established; 8000 only re-establishes them.
                pullKV(getRoomId());
                reconnect();
                break;
            case 8000:
                reconnect();
                break;
            // 8001 and 8002 are the success and failure codes reconnect gives onSubScribeStreams;
            // a failure raises an engine-wide RECONNECT_ERROR.
            case 8001:
                FinLog.d(TAG, "Live Reconnected onSuccess");
                break;
            case 8002:
                FinLog.e(TAG, "Live Reconnected Failed: "+ wraper.getData(0));
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            //player prepared
            case 5033: {
                // Sent when playerPrepare's player completes; data items are the stream list,
                // callback, width, height, fps and playback address. The CDN stream's resolution
                // and fps are filled in from these values only when it has no resolution yet. The
                // highest info and address are then recorded before subscribeCDNStreamSuccess
                // finishes the request.
                int width = (int) wraper.getData(2);
                int height = (int) wraper.getData(3);
                int fps = (int) wraper.getData(4);
                String rtmp = (String) wraper.getData(5);
                if (room.getCDNStream() != null && room.getCDNStream().getVideoResolution() == null) {
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setStreamConfig(
                            RCRTCParamsType.RCRTCVideoResolution.getVideoResolution(width, height),
                            RCRTCParamsType.RCRTCVideoFps.parseVideoFps(fps));
                }
                updateCDNStreamHighestInfo(width, height, fps, room, rtmp);
                subscribeCDNStreamSuccess((List<RCRTCInputStream>) wraper.getData(0), (IRCRTCResultCallback) wraper.getData(1));
                break;
            }
            //subscribe CDN stream failed
            case 5034: {
                // A failed address lookup or player preparation clears the desired width, height
                // and fps to zero, which getRTMP later reads as no preference.
                RTCErrorCode errorCode = (RTCErrorCode) wraper.getData(0);
                IRCRTCResultCallback callback = (IRCRTCResultCallback) wraper.getData(1);
                updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(), 0, 0, 0);
                onFailedCallback(errorCode, callback);
                break;
            }
            case 5047: {
                //get & update dimension info
                int width = (int) wraper.getData(0);
                int height = (int) wraper.getData(1);
                int fps = (int) wraper.getData(2);
                // Item 3 is the address, item 4 the full stream list and item 5 the CDN stream,
                // matching the order subscribeCDNStream sends them in.
                playerPrepare((String) wraper.getData(3), width, height, fps,
                        (RCRTCCDNInputStream) wraper.getData(5) ,
                        (List<RCRTCInputStream>) wraper.getData(4),
                        (IRCRTCResultCallback) wraper.getData(6));
                break;
            }
            // Releases the player without touching stream state or any callback.
            case 5046: {
                IPlayer player = mEngine.mPlayer;
                if (player != null) {
                    player.release();
                }
                break;
            }
            case 5049:
                // Failure while unmuting. Data items are the error code, the requested mute flag
                // and the callback. The stream's mute flag is set to the opposite of the requested
                // value before the error reaches the caller.
                if (room.getCDNStream() != null) {
                    boolean mute = (boolean) wraper.getData(1);
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setMute(!mute);
                }
                onFailedCallback((RTCErrorCode) wraper.getData(0), (IRCRTCFailedCallback) wraper.getData(2));
                break;
            case 5040:
                // Data items are the requested mute flag and the callback; playerMute runs the
                // checks and the unmute branches.
                playerMute((boolean) wraper.getData(0), (IRCRTCResultCallback) wraper.getData(1));
                break;
            case 5055: {
                // Address lookup succeeded while unmuting a pull-safe stream. The bundle holds the
                // address at index 0 and three integers used as width, height and fps. With a null
                // or empty bundle the address stays null, and playerRestore restores without a new
                // one.
                Object[] success = (Object[]) wraper.getData(0);
                String rtmp = null;
                if (success != null && success.length > 0) {
                    rtmp = (String) success[0];
                    updateCDNStreamHighestInfo((Integer) success[1], (Integer) success[2], (Integer) success[3], room, rtmp);
                }
                playerRestore(rtmp, (boolean) wraper.getData(1), (IRCRTCResultCallback) wraper.getData(2));
                break;
            }
            case 5050:
                // Restore completed: passing -1 for width, height and fps makes
                // updateCDNStreamHighestInfo record only the address.
                updateCDNStreamHighestInfo(-1, -1, -1, room, (String) wraper.getData(0));
                onSuccessCallback((IRCRTCResultCallback) wraper.getData(1));
                break;
            case 5058:
                // Data items are the width, height and fps that replay sends to the server
                // unchanged.
                replay((Integer) wraper.getData(0), (Integer) wraper.getData(1), (Integer) wraper.getData(2));
                break;
            case 5059:
                // Result of replay. Items 0 to 2 are the server's highest width, height and fps,
                // item 3 the address, and items 4 to 6 what replay asked for. The highest values
                // and address are recorded, the request becomes the desired resolution, and the
                // player switches address; with no player the message is dropped.
                if (mEngine.mPlayer != null) {
                    int highestFps = (int) wraper.getData(2);
                    String rtmp = (String) wraper.getData(3);
                    int width = (int) wraper.getData(4);
                    int height = (int) wraper.getData(5);
                    int fps = (int) wraper.getData(6);
                    //update play info
                    updateCDNStreamHighestInfo((Integer) wraper.getData(0), (Integer) wraper.getData(1), highestFps, room, rtmp);
                    //update require video resolution
                    updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl)room.getCDNStream(),  width, height, fps);
                    //play
                    mEngine.mPlayer.switchPlaybackAddress(rtmp, highestFps, new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            ReportUtil.libRes(ReportUtil.TAG.PLAYER_STATE, "replay", "onCompletion");
                        }

                        @Override
                        public void onError() {
                            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "replay", "player initialization completed");
                        }
                    });
                }
                break;
            case 5043: {
                // A CDN stream that exists but is not SUBSCRIBED makes the request succeed with no
                // change. With no CDN stream at all, notSubscribed is false, so changeCDNVideoSize
                // runs and fails with a parameter error.
                IRCRTCResultCallback callback = (IRCRTCResultCallback) wraper.getData(3);
                boolean notSubscribed = room.getCDNStream() != null && ((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() != RCRTCSubscribeState.SUBSCRIBED;
                if (notSubscribed) {
                    onSuccessCallback(callback);
                    ReportUtil.appRes(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "code|desc", 0, "CDN stream is not subscribed");
                } else {
                    changeCDNVideoSize((Integer) wraper.getData(0), (Integer) wraper.getData(1), (Integer) wraper.getData(2), callback);
                }
                break;
            }
            case 5044: {
                // Success of changeCDNVideoSize after the player switched: item 0 is the callback,
                // then the server's width, height, fps and address.
                int width = (int) wraper.getData(1);
                int height = (int) wraper.getData(2);
                int fps = (int) wraper.getData(3);
                String rtmp = (String) wraper.getData(4);
                updateCDNStreamHighestInfo(width, height, fps, room, rtmp);
                onSuccessCallback((IRCRTCResultCallback) wraper.getData(0));
                break;
            }
            case 5045:
                // Failure of changeCDNVideoSize. A subscribed CDN stream gets its current
                // resolution and fps back as the desired values; for example 640x360 at 15 fps
                // stores 640, 360 and 15. Otherwise the desired values are cleared to zero.
                if (room.getCDNStream() != null && ((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                    updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(),
                            room.getCDNStream().getVideoResolution().getWidth(), room.getCDNStream().getVideoResolution().getHeight(),
                            room.getCDNStream().getVideoFps().getFps());
                } else {
                    updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl)room.getCDNStream(),  0, 0, 0);
                }
                onFailedCallback((RTCErrorCode) wraper.getData(0), (IRCRTCResultCallback) wraper.getData(1));
                break;
            //immediately try to connect
            case 5057:
                playerReconnect((RCRTCCDNInputStreamImpl) room.getCDNStream());
                break;
            //reconnect
            case 5053:
                playerReconnect((RCRTCCDNInputStreamImpl) wraper.getData());
                break;
            case 5054:
                // Bundle from getRTMP in the pull-safe branch of playerReconnect.
                playerReconnectSuccess((Object[])wraper.getData());
                break;
            case 5056: {
                int code = (int) wraper.getData();
                //always
                playerReconnectState = 0;
                // Sent by playerReconnect when the address lookup fails, carrying the error's
                // integer value. Only the value 60000 clears the CDN stream; any other value just
                // ends the reconnect.
                if (code == 60000) {
                    //stop playing
                    RCRTCCDNInputStreamImpl cdnInputStream = (RCRTCCDNInputStreamImpl) room.getCDNStream();
                    boolean notEmpty = cdnInputStream != null;
                    ReportUtil.libStatus(ReportUtil.TAG.PLAYER_RECONNECT, "CDNNotEmpty", notEmpty);
                    if (notEmpty) {
                        //clear cdn info
                        if (room.getVirtualLiveUser() != null) {
                            ((RCRemoteUserImpl) room.getVirtualLiveUser()).removeCDNStream();
                        }
                        //notify listener
                        if (room.getEventsListener() != null) {
                            // The listener gets a new stream object built from the old one's
                            // server, room and highest values, not the instance the room held.
                            room.getEventsListener().onUnpublishCDNStream(
                                    new RCRTCCDNInputStreamImpl(cdnInputStream.getCDNServer(), room.getRoomType(), room.getRoomId(),
                                            cdnInputStream.getHighestResolution(), cdnInputStream.getHighestFPS(), cdnInputStream.isPull_safe(),
                                            cdnInputStream.getOriginalMaximumWidth(), cdnInputStream.getOriginalMaximumHeight()));
                        }
                    }
                }
                break;
            }
            case 5039: {
                // The player's integer code is mapped through RTCErrorCode.valueOf and raised as
                // an engine error.
                int code = (int) wraper.getData();
                ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "code", code);
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.valueOf(code));
                break;
            }
            //first video frame (5041) or first audio frame (5048)
            case 5041:
            case 5048:
                if (room.getCDNStream() != null) {
                    room.getEventsListener().onReportFirstFrame(room.getCDNStream(), msg.what == 5041 ? RCRTCMediaType.VIDEO : RCRTCMediaType.AUDIO);
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "roomId|desc", room.getRoomId(), "CDN video stream first frame notification failed."
                            + "CDNStream is empty.");
                }
                break;
            case 5042: {
                int videoWidth = (int)wraper.getData(0);
                int videoHeight = (int)wraper.getData(1);
                int sar_num = (int)wraper.getData(2);
                int sar_den = (int)wraper.getData(3);
                // Data items are the video width, the height and the sample aspect ratio's
                // numerator and denominator, applied to the CDN stream's view when one exists.
                if (room.getCDNStream() != null && room.getCDNStream().getVideoView() != null) {
                    room.getCDNStream().getVideoView().setVideoSize(videoWidth, videoHeight);
                    room.getCDNStream().getVideoView().setVideoSampleAspectRatio(sar_num, sar_den);
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc", "CDNStream or surfaceView is empty");
                }
                break;
            }
            case 5052:
                // Forwards a first-frame report for the stream in item 0 with the media type in
                // item 1.
                room.getEventsListener().onReportFirstFrame((RCRTCInputStream) wraper.getData(0), (RCRTCMediaType) wraper.getData(1));
                break;
            case 2086: {
                // KV pulls start only for the room this engine is in; a different id is only
                // reported.
                String roomId = (String) wraper.getData();
                if (roomId.equals(getRoomId())) {
                    pullKV(roomId);
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|desc", getRoomId(), "Current user is not in room :: " + roomId);
                }
                break;
            }
            case 2087:
                // Delivers KV data fetched by pullKV. The helper is set in enter and not nulled in
                // this class, so the else branch covers a message that arrives before enter.
                if (chatRoomKVTools != null) {
                    chatRoomKVTools.handleChatRoomKVUpdate((String) wraper.getData(0), (Map<String, String>) wraper.getData(1));
                } else {
                    ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|desc", "", "HandleChatRoomKVTools is empty");
                }
                break;
            default:
                // Codes without a case are left to the caller of handleMessage.
                return false;
        }
        return true;
    }

    /**
     * The virtual live user is chosen when its id equals the tag; otherwise a remote user is
     * looked up by that id. A missing user or stream caches the track instead of dropping it, and
     * only video tracks raise onVideoTrackAdd.
     */
    private void onAddTrack(String tag, String streamId, RCRTCMediaType mediaType, MediaStreamTrack track) {
        RCRTCRemoteUser remoteUser;
        if (room.getVirtualLiveUser() != null && TextUtils.equals(room.getVirtualLiveUser().getUserId(), tag)) {
            remoteUser = room.getVirtualLiveUser();
        } else {
            remoteUser = room.getRemoteUser(tag);
        }
        if (remoteUser == null) {
            cacheTracks(tag, streamId, mediaType, track);
            FinLog.e(TAG, "addTrack Failed: not find remoteUser, userId=" + tag);
            return;
        }
        IStreamResource inputStream = remoteUser.getStream(streamId, mediaType);
        if(inputStream == null) {
            cacheTracks(tag, streamId, mediaType, track);
            FinLog.e(TAG, "addTrack Failed: not find InputStream, tag=" + streamId +", mediaType=" + mediaType);
            return;
        }

        FinLog.d(TAG, "addTrack : " + inputStream.getUri());
        inputStream.setTrack(track);
        if(mediaType == RCRTCMediaType.VIDEO){
            room.getEventsListener().onVideoTrackAdd(tag, streamId);
        }
    }

    /**
     * Wraps the track in a new input stream keyed by the user and stream ids; any media type other
     * than AUDIO is built as video. The raw List cast is what lets an IStreamResource go into the
     * list of input streams.
     */
    private void cacheTracks(String tag, String streamId, RCRTCMediaType mediaType, MediaStreamTrack track) {
        String uri = RCStreamImpl.makeStreamId(tag, streamId);

        IStreamResource cacheStream;
        boolean isAudio = mediaType == RCRTCMediaType.AUDIO;
        if (isAudio) {
            cacheStream = new RCRTCAudioInputStreamImpl(tag, streamId, uri);
        } else {
            cacheStream = new RCVideoInputStreamImpl(tag, streamId, uri);
        }
        cacheStream.setTrack(track);
        ((List) mCacheStreams).add(cacheStream);
    }

    /**
     * 发送通道请求结果回调
     *
     * @param finalStream
     */
    private void onVideoStreamReceived(RCRTCLiveCallback eventListener,
                                       RCRTCSubscribeState subscribeState,
                                       RCRTCInputStream finalStream,
                                       RCRTCAVStreamType streamType) {
        // Marks a video stream SUBSCRIBED and sets its tiny or normal type from the requested
        // simulcast value. Non-video streams return at once, so callers can pass any stream.
        if (finalStream.getMediaType() != RCRTCMediaType.VIDEO) {
            return;
        }
        ((RCInputStreamImpl) finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        ((RCRTCVideoInputStream) finalStream).setStreamType(RCRTCStreamType.valueOf(streamType.getSimulcast()));
        // subscribeState is the state from before subscribeLiveUrlSuccess reset it to INIT. A
        // stream that was already subscribed is updated but not reported to the listener again.
        if (eventListener != null && subscribeState != RCRTCSubscribeState.SUBSCRIBED) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    eventListener.onVideoStreamReceived((RCRTCVideoInputStream) finalStream);
                }
            });
        }
    }

    /**
     * Audio counterpart of onVideoStreamReceived, with no stream type to set; the listener is
     * called through postCallback only for streams that were not subscribed before.
     */
    private void onAudioStreamReceived(RCRTCLiveCallback eventListener, RCRTCSubscribeState subscribeState, RCRTCInputStream finalStream) {
        if (finalStream.getMediaType() != RCRTCMediaType.AUDIO) {
            return;
        }
        ((RCInputStreamImpl) finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        if (eventListener != null && subscribeState != RCRTCSubscribeState.SUBSCRIBED) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioStreamReceived((RCRTCAudioInputStream)finalStream);
                }
            });
        }
    }

    /**
     * release room && disconnect with server
     */
    public void releaseRoom(IRCRTCResultCallback callBack) {
        // Teardown runs in a fixed order: queued actions, stats, the default local streams and the
        // local user are reset first. The values the quit requests need are read before
        // room.release(). The viewer quit request is sent in every case, and the caller's callback
        // gets success whether it succeeds or fails.
        ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM, "roomId", getRoomId());
        actionQueue.clear();
        RongRtcStatMagr.instance.release();
        mEngine.version2UserIDs.clear();
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        ((RCLocalUserImpl) room.getLocalUser()).release();
        // The room type and both session ids are read before room.release() because quitLive needs
        // them afterwards.
        RCRTCRoomType roomType = room.getRoomType();
        final String sessionId = room.getSessionId();
        String clientSessionId = room.getClientSessionId();
        room.release();
        final String roomId = room.getRoomId();
        // Quit-live is sent only when a session id exists; otherwise it is logged and skipped.
        if (!TextUtils.isEmpty(sessionId)) {
            SignalManager.getInstance().quitLive(null, roomType.getRoomType(), sessionId, clientSessionId, null);
        } else {
            FinLog.w(TAG, "releaseRoom: sessionId is null ");
        }

        SignalManager.getInstance().viewerQuitRoom(roomId,
                new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
                        onSuccessCallback(callBack);
                    }

                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                        onSuccessCallback(callBack);
                    }
                });

        // Both room references are cleared, and the player is released and set to null so the next
        // enter loads a new one.
        mEngine.mRoom = null;
        room = null;
        IPlayer player = mEngine.mPlayer;
        if (player != null) {
            player.release();
            mEngine.mPlayer = null;
        }
        transitionTo(mEngine.mDisConnectingState);
        FinLog.i(TAG, "releaseAll end");
    }

    /**
     * 重新订阅已订阅的流
     */
    public void resubscribeStreams() {
        FinLog.d(TAG, "resubscribeStreams");
        // Sends the full subscribed list again with no callback; the codes 4003 and 4004 have no
        // case in handleMessage, so their messages return false.
        onSubScribeStreams(room.getAllSubscribedStreams(), null, 4003,
                4004, null,
                getAVStreamType());
    }

    /**
     * resubscribe all subscribed streams and reconnect the CDN player
     */
    private void reconnect() {
        FinLog.d(TAG, "reConnect");
        // Resubscribes with codes 8001 and 8002, then tries a player reconnect. playerReconnect
        // skips it when the CDN stream is missing, not subscribed, muted or already reconnecting.
        onSubScribeStreams(room.getAllSubscribedStreams(), null, 8001, 8002, null, getAVStreamType());
        playerReconnect((RCRTCCDNInputStreamImpl) room.getCDNStream());
    }

    /**
     * subscribe url
     *
     * @param liveUrl
     * @param avStreamType
     * @param callBack
     */
    public void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVEURL, "roomId|liveUrl|liveType|simulcast",
                getRoomId(), liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());
        // An empty or null URL fails with a parameter error before any request is sent.
        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL, 2,
                    "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl is null !");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        mEngine.mRTCCore.subscribeLiveUrl(liveUrl, avStreamType, getRoomId(), room.getAllSubscribedStreams(),
                room.getSessionId(), room.getClientSessionId(),
                new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL, "code|desc", errorCode.getValue(), errorCode.getReason());
                        onFailedCallback(errorCode, callBack);
                    }

                    @Override
                    public void onSuccess(final List<MediaResourceInfo> mediaResourceInfos) {
                        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVEURL, "code", 0);
                        // The caller's success is posted first; the stream bookkeeping follows
                        // through code 5031 in handleMessage.
                        postCallback(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess();
                            }
                        });
                        sendMessage(5031, mediaResourceInfos, avStreamType, callBack);
                    }
                });
    }

    public void subscribeLiveUrlSuccess(List<MediaResourceInfo> mediaResourceInfos, RCRTCAVStreamType type, RCRTCLiveCallback callback) {
        FinLog.d(TAG, "subscribeLiveUrlSuccess: MediaResourceInfo Size is " + mediaResourceInfos.size());

        // The virtual live user is built from the first resource info only when the room has none,
        // so in that case the list must not be empty.
        RCRemoteUserImpl virtualLiveUser = (RCRemoteUserImpl) room.getVirtualLiveUser();
        if (virtualLiveUser == null) {
            virtualLiveUser = (RCRemoteUserImpl) HandleChatRoomKVTools.createUserByMediaInfo(mediaResourceInfos.get(0));
            room.setVirtualLiveUser(virtualLiveUser);
        }

        // Tracks cached by onAddTrack before this user existed are attached now.
        for (RCRTCInputStream cacheStream : mCacheStreams) {
            virtualLiveUser.addStream(cacheStream);
        }
        mCacheStreams.clear();

        for (MediaResourceInfo mediaInfo : mediaResourceInfos) {
            RCRTCInputStream inputStream = virtualLiveUser.getStream(mediaInfo.getTag(), mediaInfo.getType());
            if (inputStream == null) {
                if (mediaInfo.getType() == RCRTCMediaType.AUDIO) {
                    inputStream = new RCRTCAudioInputStreamImpl(virtualLiveUser.getUserId(), mediaInfo);
                } else {
                    inputStream = new RCVideoInputStreamImpl(virtualLiveUser.getUserId(), mediaInfo);
                }
                virtualLiveUser.addStream(inputStream);
            }

            // The previous state is captured before the reset to INIT. The received handlers mark
            // the stream SUBSCRIBED again and use the captured value to decide whether to notify.
            RCRTCSubscribeState subscribeState = ((RCInputStreamImpl) inputStream).getSubscribeState();
            ((RCInputStreamImpl) inputStream).setSubscribeState(RCRTCSubscribeState.INIT);

            // 0: audio only, 1: video only, 2: audio and video
            switch (type.getMediaType()) {
                case 2:
                    if (inputStream.getMediaType() == RCRTCMediaType.VIDEO) {
                        onVideoStreamReceived(callback, subscribeState, inputStream, type);
                    } else {
                        onAudioStreamReceived(callback, subscribeState, inputStream);
                    }
                    break;
                // A video stream passed to onAudioStreamReceived returns at once and stays INIT;
                // case 1 leaves audio streams INIT the same way.
                case 0:
                    onAudioStreamReceived(callback, subscribeState, inputStream);
                    break;
                case 1:
                    onVideoStreamReceived(callback, subscribeState, inputStream, type);
                    break;
            }
        }
    }


    /**
     * subscribe resources
     *
     * @param streams
     */
    public void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        // Checks that every requested stream exists among the remote users' streams and the room's
        // live streams. It then replaces subscribed entries with the same stream id and media type
        // and sends the whole resulting list. Codes 4001 and 4002 bring the outcome back to
        // handleMessage.
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams", room.getRoomId(), ReportUtil.resourceToString(streams));
        //判断资源是否存在
        List<RCRTCStream> existResources = new ArrayList<>();
        for (RCRTCRemoteUser remoteUser : room.getRemoteUsers()) {
            existResources.addAll(remoteUser.getStreams());
        }
        List<RCRTCInputStream> liveStreams = room.getLiveStreams();
        if (liveStreams != null) {
            existResources.addAll(liveStreams);
        }
        //不存在的资源
        boolean notExist = RongRTCUtils.resourceNotExist(existResources, streams);
        // resourceNotExist is true when any requested stream is missing; the whole request then
        // fails and the subscribed list is not touched.
        if (notExist) { //是否存在不存在的资源
            ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, RTCErrorCode.RongRTCCodeSubscribeNotExistResources, "roomId", room.getRoomId());
            callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
        } else {
            List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
            for (RCRTCInputStream inputStream : streams) {
                //替换现有的
                for (Iterator<IStreamResource> iterator = subscribedStreams.iterator(); iterator.hasNext(); ) {
                    IStreamResource existStream = iterator.next();
                    RCRTCMediaType mediaType = inputStream.getMediaType();
                    // An old entry matching a requested stream on both stream id and media type is
                    // removed, so the new object replaces it instead of appearing twice.
                    if (TextUtils.equals(existStream.getStreamId(), inputStream.getStreamId()) &&
                            mediaType == existStream.getMediaType()) {
                        FinLog.d(TAG, "subscribedStreams.Delete duplicate.Uri : " + existStream.getUri() + " , new :" + inputStream.getUri());
                        iterator.remove();
                    }
                }
            }
            subscribedStreams.addAll(streams);
            // The one-list overload is used, so on success every subscribed stream is marked
            // SUBSCRIBED, not only the requested ones.
            onSubScribeStreams(subscribedStreams, callback, 4001,
                    4002, ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                    getAVStreamType());
        }
    }

    private RCRTCAVStreamType getAVStreamType() {
        // LIVE_AUDIO rooms subscribe audio only; every other room type subscribes audio and video.
        return  room.getRoomType() == RCRTCRoomType.LIVE_AUDIO ? RCRTCAVStreamType.AUDIO
                : RCRTCAVStreamType.AUDIO_VIDEO;
    }

    /**
     * Switch to high- and low-definition streams
     *
     * @param isTinyStream
     */
    public void switchStream(boolean isTinyStream, final List<RCRTCInputStream> switchStreams, final IRCRTCResultDataCallback callback) {
        // Sets the requested tiny or normal type on each stream before the request, then
        // resubscribes the whole list. Every stream is cast to the video implementation, so only
        // video streams may be passed.
        ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), isTinyStream);
        //切换状态
        for (RCRTCStream stream : switchStreams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(isTinyStream ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        //重新订阅资源
        List<IStreamResource> subscribeStreams = room.getAllSubscribedStreams();
        // contains uses the list's equality check, so a stream already in the subscribed list is
        // not added again.
        for (RCRTCInputStream inputStream : switchStreams) {
            if (!subscribeStreams.contains(inputStream)) {
                subscribeStreams.add(inputStream);
            }
        }
        // The whole subscribed list goes to the server with the new types; the result returns as
        // 3091 or 3092.
        mEngine.mRTCCore.subscribeLiveStream(subscribeStreams, room.getSessionId(),
                room.getClientSessionId(), getAVStreamType(), new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", 0);
                sendMessage(3091, switchStreams, callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code|desc", errorCode.getValue(), errorCode.getReason());
                sendMessage(3092, isTinyStream, switchStreams, errorCode, callback);
            }
        });
    }

    private void onSwitchStreamFailed(boolean isTinyStream, List<RCRTCStream> list, RTCErrorCode errorCode, IRCRTCResultDataCallback callback) {
        // Sets each stream to the type opposite the requested one (a tiny request leaves NORMAL)
        // and then reports the error.
        for (RCRTCStream stream : list) {
            ((RCVideoInputStreamImpl) stream).setStreamType(!isTinyStream ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        callback.onFailed(errorCode);
    }

    private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> streams,
                                               IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream removeResource : streams) {
            ((RCInputStreamImpl) removeResource).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        callback.onSuccess(null);
    }

    private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream successStream : streams) {
            ((RCInputStreamImpl) successStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        callback.onSuccess(null);
    }

    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.UNSUBSCRIBEAVSTREAM;
        ReportUtil.libTask(tag, "roomId|streams", getRoomId(), ReportUtil.resourceToString(streams));
        // The server is sent the subscribed list without the given streams, so the remaining list
        // is what stays subscribed. The removed streams travel to the 4041 case.
        List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
        subscribedStreams.removeAll(streams);
        onSubScribeStreams(subscribedStreams, streams, callback, 4041,
                4042, tag, getAVStreamType());
    }

    private void onSubScribeStreams(List<? extends IStreamResource> subscribedStreams, IRCRTCResultDataCallback callback,
                                    int onSuccess, int onFaild,
                                    ReportUtil.TAG reportTag, RCRTCAVStreamType type) {
        // The same list serves as the request and as the streams handed to the result message.
        onSubScribeStreams(subscribedStreams, subscribedStreams, callback, onSuccess, onFaild, reportTag, type);
    }

    private void onSubScribeStreams(List<? extends IStreamResource> subscribedStreams, List<? extends IStreamResource> updateStreams, IRCRTCResultDataCallback callback,
                                    int onSuccess, int onFaild,
                                    ReportUtil.TAG reportTag, RCRTCAVStreamType type) {
        // Success sends the update streams and callback, and failure the error code and callback,
        // under the given codes. A null report tag skips reporting, as in reconnect and
        // resubscribeStreams.
        mEngine.mRTCCore.subscribeLiveStream(subscribedStreams,
                room.getSessionId(), room.getClientSessionId(), type, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (reportTag != null) {
                            ReportUtil.libRes(reportTag, getRoomId());
                        }
                        sendMessage(onSuccess, updateStreams, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (reportTag != null) {
                            ReportUtil.libErrorW(reportTag, errorCode, "roomId", getRoomId());
                        }
                        sendMessage(onFaild, errorCode, callback);
                    }
                });
    }

    /**
     * subscribe default CDN url
     *
     * @param streams
     * @param callBack
     */
    private void subscribeCDNStream(final List<RCRTCInputStream> streams, final IRCRTCResultCallback callBack) {
        // Only the first CDN stream found is played. With one, the address is fetched by getRTMP,
        // code 5047 prepares the player through playerPrepare, and 5033 then completes the request
        // or 5034 fails it.
        RCRTCCDNInputStream finalInputStream = null;
        //find the CDN stream
        boolean containCDNStream = false;
        for (RCRTCInputStream stream : streams) {
            if (stream instanceof RCRTCCDNInputStream) {
                containCDNStream = true;
                finalInputStream = (RCRTCCDNInputStream) stream;
                break;
            }
        }
        //不需要订阅CDN流
        if (!containCDNStream) {
            // A list with no CDN stream takes the success path directly, which queues
            // subscribeStreams for its ordinary streams.
            ReportUtil.appStatus(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "desc", "No need to subscribe to CDN stream");
            subscribeCDNStreamSuccess(streams, callBack);
            return;
        }
        if (finalInputStream == null) { //Subscription status exception
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", getRoomId(), RTCErrorCode.RongRTCCodeParameterError,
                    "The subscribed CDN stream is empty");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }

        // With no player plugin, the desired values are cleared and the request fails before any
        // address is fetched.
        if (mEngine.mPlayer == null) {
            updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(),  0, 0, 0);
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(),
                    RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason());
            onFailedCallback(RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callBack);
            return;
        }

        final RCRTCCDNInputStream finalInputStream1 = finalInputStream;
        // The bundle holds the address at index 0 and three integers at indexes 1 to 3; they
        // become items 0 to 2 of code 5047 in the order read here.
        getRTMP((RCRTCCDNInputStreamImpl)finalInputStream, new IRCRTCResultDataCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] bundle) {
                int height = (int) bundle[1];
                int width = (int) bundle[2];
                int fps = (int) bundle[3];
                String rtmp = (String) bundle[0];
                sendMessage(5047, height, width, fps, rtmp, streams, finalInputStream1, callBack);
            }

            @Override
            public void onFailed(RTCErrorCode rtcErrorCode) {
                sendMessage(5034, rtcErrorCode, callBack);
            }
        });
    }

    /**
     * get cdn rtmp address
     *
     * @param callBack
     */
    private void getRTMP(RCRTCCDNInputStreamImpl streamImpl , final IRCRTCResultDataCallback<Object[]> callBack) {
        // get rtmp address
        int height = 0, width = 0, fps = 0;
        // Desired width and height are used only when both are above zero, fps only when a desired
        // fps is set, and the original maximum only when both of its sides are non-zero; anything
        // else stays 0. For example, a desired 640x0 with no fps gives conversion inputs of 0 and
        // 0, and fps 0.
        String CDNServer = streamImpl.getCDNServer();
        if (streamImpl.getDesiredWidth() > 0 && streamImpl.getDesiredHeight() > 0) {
            width = streamImpl.getDesiredWidth();
            height = streamImpl.getDesiredHeight();
        }
        if ((streamImpl).getDesiredFPS() != null) {
            fps = (streamImpl).getDesiredFPS().getFps();
        }
        int maximumHeight = 0;
        int maximumWidth = 0;
        if (streamImpl.getOriginalMaximumWidth() != 0 && streamImpl.getOriginalMaximumHeight() != 0) {
            maximumHeight = streamImpl.getOriginalMaximumHeight();
            maximumWidth = streamImpl.getOriginalMaximumWidth();
        }
        // The two values from videoResolutionConversion go to getCDNUri in the order returned, and
        // the server's answer goes straight to the callback.
        int[] h_w = RongRTCUtils.videoResolutionConversion(width, height, maximumWidth, maximumHeight);
        SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(), room.getSessionId(), h_w[0], h_w[1], fps, callBack);
    }

    /**
     * prepare the player with the CDN address
     * @param rtmp
     * @param width
     * @param height
     * @param fps
     * @param list
     * @param callBack
     */
    private void playerPrepare(String rtmp, int width, int height, int fps,
                               RCRTCCDNInputStream inputStream,
                               final List<RCRTCInputStream> list,
                               final IRCRTCResultCallback callBack) {
        // Prepares playback of the address on the CDN stream's video view. Completion sends 5033
        // with the list, callback, dimensions and address; a player error or a missing player
        // sends 5034.
        if (mEngine.mPlayer != null) {
            // The stream's own configured fps wins over the fps passed in.
            mEngine.mPlayer.prepare(rtmp, inputStream.getVideoView(),
                    inputStream.getVideoFps() == null ? fps : inputStream.getVideoFps().getFps(),
                    0, new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            sendMessage(5033, list, callBack, width, height, fps, rtmp);
                        }

                        @Override
                        public void onError() {
                            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", getRoomId(), RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getValue(), RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getReason());
                            sendMessage(5034, RTCErrorCode.PLAYER_MODULE_INIT_ERROR, callBack);
                        }
                    });
        } else {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason());
            sendMessage(5034, RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callBack);
        }
    }

    /**
     * subscribe success
     *
     * @param streams
     * @param callback
     */
    private void subscribeCDNStreamSuccess(List<RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        // Marks streams SUBSCRIBED from the start of the list, stopping at the first one that is
        // not a CDN stream. If every entry is a CDN stream, including an empty list, the player is
        // started and the caller succeeds. Otherwise the whole list is queued for
        // subscribeStreams; for example, with a CDN stream followed by an audio stream, the CDN
        // stream is marked and both are queued.
        boolean onlySubscribeCDNStream = true;
        for (int i = 0; i < streams.size(); i++) {
            if (!(streams.get(i) instanceof RCRTCCDNInputStream)) {
                onlySubscribeCDNStream = false;
                break;
            }
            ((RCInputStreamImpl) streams.get(i)).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
            // The room's own CDN stream object is marked too, so it matches even when the request
            // holds another instance.
            if (room.getCDNStream() != null) {
                ((RCInputStreamImpl) room.getCDNStream()).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
            }
        }
        if (onlySubscribeCDNStream) {
            //only subscribe CDN stream,need start play
            ReportUtil.libStatus(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "desc", "Only subscribe to CDN stream successfully");
            IPlayer player = mEngine.mPlayer;
            if (player != null) {
                player.start();
            }
            onSuccessCallback(callback);
        } else {
            //subscribe other streams
            actionQueue.offer(new PubSubAction(3,streams, callback) {
                @Override
                public void execute() {
                    subscribeStreams(getStreams(), getCallback());
                }
            });
        }
    }

    /**
     * unsubscribe CDN stream
     *
     * @param streams
     * @param callBack
     */
    private void unSubscribeStream(final List<RCRTCInputStream> streams, final IRCRTCResultCallback callBack) {
        // If the list holds a CDN stream, the first such stream and the room's CDN stream are
        // reset (empty address, INIT, no config) and the player is released. A list of just that
        // one CDN stream succeeds at once. Any other list, including an empty one, is queued for
        // unsubscribeStreams.
        boolean cdnStreamContained = false;
        for (RCRTCInputStream stream : streams) {
            if (stream instanceof RCRTCCDNInputStream) {
                cdnStreamContained = true;
                break;
            }
        }
        if (cdnStreamContained) {
            for (RCRTCInputStream stream : streams) {
                if (stream instanceof RCRTCCDNInputStream) {
                    ((RCRTCCDNInputStreamImpl) stream).setCurrentPlaybackAddress("");
                    ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
                    ((RCRTCCDNInputStreamImpl) stream).setStreamConfig(null, null);
                    if (room.getCDNStream() != null) {
                        ((RCInputStreamImpl) room.getCDNStream()).setSubscribeState(RCRTCSubscribeState.INIT);
                        ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setCurrentPlaybackAddress("");
                        ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setStreamConfig(null, null);
                    }
                    break;
                }
            }
            IPlayer player = mEngine.mPlayer;
            if (player != null) {
                player.release();
            }
        }
        //only unsubscribe CDN stream
        if (cdnStreamContained && streams.size() == 1) {
            ReportUtil.libRes(ReportUtil.TAG.UNSUB_CDN_STREAM, "desc", "Only unsubscribe the CDN stream successfully");
            onSuccessCallback(callBack);
        } else {
            // The CDN stream, if present, is passed on with the rest of the list.
            actionQueue.offer(new PubSubAction(5,streams, callBack) {
                @Override
                public void execute() {
                    unsubscribeStreams(getStreams(), getCallback());
                }
            });
        }
    }

    private void playerMute(boolean mute, IRCRTCResultCallback callBack) {
        // Fails with a parameter error when there is no CDN stream. When the stream is not
        // subscribed or no player exists, the stream's mute flag is set to the opposite of the
        // requested value before failing.
        if (room.getCDNStream() == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is empty");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        boolean subscribed = ((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
        RCRTCCDNInputStreamImpl cdnInputStream = (RCRTCCDNInputStreamImpl) room.getCDNStream();
        ReportUtil.libTask(ReportUtil.TAG.PLAYER_MUTE, "mute|CDNSubscribeState",
                mute, subscribed);
        //CDN stream not subscribed
        if (!subscribed) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is not subscribed");
            cdnInputStream.setMute(!mute);
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        if (mEngine.mPlayer == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code", RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue());
            cdnInputStream.setMute(!mute);
            onFailedCallback(RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callBack);
        } else {
            // isPull_safe decides whether unmuting fetches a fresh address first or restores the
            // player on its current one.
            boolean isInsurance = cdnInputStream.isPull_safe();
            if (mute) {  //静音直接pause
                mEngine.mPlayer.pause();
                onSuccessCallback(callBack);
            } else {
                if (isInsurance) { //保险地址
                    // The raw bundle goes to 5055, which records it and restores; a failure goes
                    // to 5049, which sets the mute flag to the opposite value and fails.
                    getRTMP(cdnInputStream, new IRCRTCResultDataCallback<Object[]>() {
                        @Override
                        public void onSuccess(Object[] bundle) {
                            sendMessage(5055, bundle, mute, callBack);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            sendMessage(5049, errorCode, mute, callBack);
                        }
                    });
                } else {
                    playerRestore(null, mute, callBack);
                }
            }
        }
    }

    private void playerRestore(String rtmp, boolean mute, IRCRTCResultCallback callBack) {
        // The address is null on the non-pull-safe unmute path or when the bundle is empty.
        // Completion sends 5050 to record the address and succeed; an error sends 5049.
        mEngine.mPlayer.restore(rtmp, new IPlayerPrepareListener() {
            @Override
            public void onCompletion() {
                sendMessage(5050, rtmp, callBack);
            }

            @Override
            public void onError() {
                sendMessage(5049, RTCErrorCode.PLAYER_MODULE_INIT_ERROR, mute, callBack);
            }
        });
    }
    
    /**
     * reconnect the CDN player, fetching a new address first when pull_safe is set
     * @param streamImpl
     */
    private void playerReconnect(RCRTCCDNInputStreamImpl streamImpl) {
        // The checks run in order: already reconnecting, no stream, not SUBSCRIBED, muted. Each
        // only reports and returns, with no callback.
        if (playerReconnectState == 1) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc", "player is reconnecting.");
            return;
        }
        if (streamImpl == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc", "RCRTCCDNInputStream is empty.");
            return;
        }
        if (streamImpl.getSubscribeState() != RCRTCSubscribeState.SUBSCRIBED) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is not subscribed");
            return;
        }
        if (streamImpl.isMute()) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc", "isMute");
            return;
        }
        // Set before the address request so a second call while waiting returns early;
        // playerReconnectSuccess and the 5056 case both reset it to 0.
        playerReconnectState = 1;
        boolean isPull_safe = streamImpl.isPull_safe();
        ReportUtil.libTask(ReportUtil.TAG.PLAYER_RECONNECT, "CDNServer|Pull_safe", streamImpl.getCDNServer(), isPull_safe);
        if (isPull_safe) {
            getRTMP(streamImpl, new IRCRTCResultDataCallback<Object[]>() {
                @Override
                public void onSuccess(Object[] bundle) {
                    sendMessage(5054, bundle);
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "code", errorCode.getValue());
                    sendMessage(5056, errorCode.getValue());
                }
            });
        } else {
            // Without pull-safe addressing, the player is restored in place with a null address
            // right away.
            playerReconnectSuccess(null);
        }
    }

    private void playerReconnectSuccess(Object[] bundle) {
        // A bundle, when present, supplies a new address and highest values before the player is
        // restored.
        String rtmp = null;
        if (bundle != null && bundle.length > 0) {
            rtmp = (String) bundle[0];
            updateCDNStreamHighestInfo((Integer) bundle[1], (Integer) bundle[2], (Integer) bundle[3], room, rtmp);
        }
        ReportUtil.libRes(ReportUtil.TAG.PLAYER_RECONNECT, "rtmp|mPlayer", rtmp, mEngine.mPlayer != null);
        IPlayer player = mEngine.mPlayer;
        if (player != null) {
            player.restore(rtmp, new IPlayerPrepareListener() {
                @Override
                public void onCompletion() {
                    ReportUtil.libRes(ReportUtil.TAG.PLAYER_RECONNECT, "desc", "player initialization completed");
                }

                @Override
                public void onError() {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc", "player initialization failed");
                }
            });
        }
        // The flag is cleared once restore has been requested, not in the restore listener, so a
        // new reconnect may start before the player reports back.
        playerReconnectState = 0;
    }

    private void replay(int width, int height, int fps) {
        // A missing CDN stream yields an empty server, which stops the replay with only a report.
        String CDNServer = room.getCDNStream() != null ? ((RCRTCCDNInputStreamImpl) room.getCDNStream()).getCDNServer() : "";
        if (TextUtils.isEmpty(CDNServer)) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "replay", "CDNServer is empty");
            return;
        }
        // Unlike getRTMP, the requested dimensions go to the server without conversion; a failure
        // is only reported.
        SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(), room.getSessionId(),
                width, height, fps, new IRCRTCResultDataCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] bundle) {
                String rtmp = (String) bundle[0];
                int highestWidth = (int) bundle[1];
                int highestHeight = (int) bundle[2];
                int highestFps = (int) bundle[3];
                sendMessage(5059, highestWidth, highestHeight, highestFps, rtmp, width, height, fps);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "replay|code", "CDNServer is empty", errorCode.getValue());
            }
        });
    }

    /**
     * update most suitable info
     * @param width
     * @param height
     * @param fps
     * @param room
     * @param rtmp
     */
    private void updateCDNStreamHighestInfo(int width, int height, int fps, RCRoomImpl room, String rtmp) {
        // A value of -1 skips a field, and an empty address keeps the current one; the width alone
        // decides whether the dimensions are applied.
        if (room.getCDNStream() != null) {
            if (width != -1) {
                ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setOriginalMaximum(width, height);
                // The resolution is stored short side first in either orientation: 1280x720 and
                // 720x1280 both give parseVideoResolution(720, 1280).
                int longSide = width > height ? width : height;
                int shortSide = width > height ? height : width;
                ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setHighestResolution(RCRTCParamsType.RCRTCVideoResolution.parseVideoResolution(shortSide, longSide));
            }
            if (fps != -1) {
                ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setHighestFPS(RCRTCParamsType.RCRTCVideoFps.parseVideoFps(fps));
            }
            if (!TextUtils.isEmpty(rtmp)) {
                ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setCurrentPlaybackAddress(rtmp);
            }
        }
    }

    /**
     * update expect width,height,fps info
     * @param inputStream
     * @param width
     * @param height
     * @param fps
     */
    private void updateCDNStreamDesiredVideoResolution(RCRTCCDNInputStreamImpl inputStream, int width, int height, int fps) {
        // An fps of 0 stores no fps, so 0, 0, 0 leaves no desired values, which getRTMP turns into
        // zeros in the request.
        if (inputStream != null) {
            inputStream.setDesiredVideoResolution(width, height, fps != 0 ? RCRTCParamsType.RCRTCVideoFps.parseVideoFps(fps) : null);
        }
    }

    private void changeCDNVideoSize(int width, int height, int fps, IRCRTCResultCallback callback) {
        // do/while(false) makes a breakable block. Each break falls through to a single
        // parameter-error failure, while a started request returns early and reports through 5044
        // or 5045.
        do {
            if (mEngine.getRoom() == null ) {
                ReportUtil.appError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "roomId|code|desc", getRoomId(), RTCErrorCode.RongRTCCodeParameterError,"room or cdnStream is empty");
                break;
            }
            RCRTCCDNInputStreamImpl cdnInputStream = (RCRTCCDNInputStreamImpl) mEngine.getRoom().getCDNStream();
            if (cdnInputStream == null ) {
                ReportUtil.appError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "roomId|code|desc", getRoomId(), RTCErrorCode.RongRTCCodeParameterError,"room or cdnStream is empty");
                break;
            }
            String CDNServer = cdnInputStream.getCDNServer();
            String sessionId = room.getSessionId();
            int currentHeight = 0, currentWidth = 0;
            // The original maximum is used only when both sides are known; otherwise zeros go into
            // the conversion.
            if (cdnInputStream.getOriginalMaximumWidth() != 0 && cdnInputStream.getOriginalMaximumHeight() != 0) {
                currentWidth = cdnInputStream.getOriginalMaximumWidth();
                currentHeight = cdnInputStream.getOriginalMaximumHeight();
            }
            int[] h_w = RongRTCUtils.videoResolutionConversion(width, height, currentWidth, currentHeight);
            SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(), sessionId,
                    h_w[0], h_w[1], fps, new IRCRTCResultDataCallback<Object[]>() {
                        @Override
                        public void onSuccess(Object[] bundle) {
                            String rtmp = (String) bundle[0];
                            int width = (int) bundle[1];
                            int height = (int) bundle[2];
                            int newFps = (int) bundle[3];
                            //play new URL
                            IPlayer player = mEngine.mPlayer;
                            if (player != null) {
                                // The player switches using the fps the caller asked for, while
                                // 5044 records the fps the server returned.
                                player.switchPlaybackAddress(rtmp, fps, new IPlayerPrepareListener() {
                                    @Override
                                    public void onCompletion() {
                                        sendMessage(5044, callback, width, height, newFps, rtmp);
                                    }

                                    @Override
                                    public void onError() {
                                        ReportUtil.libError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "roomId|code|desc",
                                                getRoomId(), RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getValue(),
                                                RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getReason());
                                        sendMessage(5045, RTCErrorCode.PLAYER_MODULE_INIT_ERROR, callback);
                                    }
                                });
                            } else {
                                ReportUtil.libError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "roomId|code|desc",
                                        getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(),
                                        RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason());
                                sendMessage(5045, RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callback);
                            }
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            sendMessage(5045, errorCode, callback);
                        }
                    });
            return;
        } while (false);
        // With a null callback the failure is only reported.
        if (callback != null) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
        }
    }

    /**
     * Created in enter for the current room, released in exit, and used by the 2087 case.
     */
    private HandleChatRoomKVTools chatRoomKVTools;
    private void pullKV(final String roomId) {
        // Fetches the room's KV map and sends it back as code 2087, so the update runs inside
        // handleMessage.
        SignalManager.getInstance().pullKV(roomId, new IRCRTCResultDataCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
                sendMessage(2087, roomId, stringStringMap);
            }

            // A failed pull is ignored, with no report and no retry.
            @Override
            public void onFailed(RTCErrorCode rtcErrorCode) {

            }
        });
    }
}
