/*
 * Runs the engine's in-room state. handleMessage dispatches each message code in one of three
 * ways: to the PubSubActionQueue, to SignalManager, or to a result handler that updates stream and
 * room objects and answers the caller. Long operations start an asynchronous call on
 * mEngine.mRTCCore or SignalManager, and that call's callback posts a follow-up code through
 * sendMessage, so most state changes happen inside handleMessage. mRoom and mLocalUser are taken
 * from the engine in enter and set to null in releaseRoom, so the handlers expect enter to have
 * run since the last release. releaseRoom and switchToAudienceSuccess tear state down and move the
 * engine to another state.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.RCUserImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.earmonitor.EarMonitorManager;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleRTCMsgTools;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.MediaCommonParams;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Uses mEngine and mMultiRoomManager, which are not declared here and so come from
 * AbstractBaseState. The multi-room manager holds the joined other rooms, the PK attributes and
 * the invite records that many handlers below read, fill and clear.
 */
public class InRoomState extends AbstractBaseState {
    /**
     * Local user of the current room, cached by enter and set to null by releaseRoom. Handlers
     * that dereference it expect enter to have run since the last release.
     */
    private RCLocalUserImpl mLocalUser;
    /**
     * Same object as mEngine.mRoom. releaseRoom clears both in a single statement, and enter reads
     * it back from the engine.
     */
    private RCRoomImpl mRoom;
    /**
     * Live info from the latest successful publish. setAudioQualityMixConfig returns early while
     * it is null, so the mix bitrate can only be pushed once onPublishStreamsSuccess has stored
     * one. Cleared by releaseRoom and switchToAudienceSuccess.
     */
    private RCRTCLiveInfo mLiveInfo;
    /**
     * Action queue that many handlers feed with an action code, a stream list and a callback
     * instead of starting the work directly. It is built with this state as its owner.
     */
    private PubSubActionQueue mActionQueue;
    private static final String TAG = "InRoomState";
    /**
     * Parser for incoming RTC IM messages handled under code 7000. Each enter call rebuilds it
     * with this state as its argument.
     */
    private HandleRTCMsgTools mReceivedMsgTools;


    /**
     * Live info starts empty and the queue is built only here, so later entries into the state
     * reuse the same queue object and only clear it.
     */
    public InRoomState(RTCEngineImpl engine) {
        super(engine);
        mLiveInfo = null;
        mActionQueue = new PubSubActionQueue(this);
    }

    @Override
    public void enter() {
        // Takes the room from the engine first and then that room's local user. mEngine.mRoom must
        // therefore be set before the engine enters this state, or getLocalUser is called on null.
        mLocalUser = (RCLocalUserImpl) (mRoom = mEngine.mRoom).getLocalUser();
        // Drops any actions left from an earlier stay in this state before new work can be queued.
        mActionQueue.clear();
        mReceivedMsgTools = new HandleRTCMsgTools(this);
        // The superclass entry hook runs last, after the room, the user and the message parser are
        // in place.
        super.enter();

    }


    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper msgWraper) {
        // Every listed case returns true after it runs. Only codes with no case reach default and
        // return false.
        switch (msg.what) {
            // Case 2010 installs the listener carried by the message on the RTC core. Case 2011
            // removes it by passing null.
            case 2010: {
                IRCRTCStatusReportListener listener = (IRCRTCStatusReportListener) msgWraper.getData();
                mEngine.mRTCCore.setRTCStatusReportListener(listener);
                break;
            }
            case 2011: {
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            }
            case 3100: {
                // Index 0 is the output stream whose resource changed and index 1 is its closed
                // flag. A null flag would throw a NullPointerException when unboxed to boolean.
                RCOutputStreamImpl stream = (RCOutputStreamImpl) msgWraper.getData(0);
                boolean closed = (Boolean) msgWraper.getData(1);
                sendModifyResourceSignal(stream, closed);
                break;
            }
            case 8000: {
                // Code 8000 reconnects without a rejoin. The rejoin path in 8102 ends in
                // reconnect(true), after the user list has been reconciled.
                reconnect(false);
                break;
            }
            case 8001: {
                // Posted by reconnect on success. onStartReconnectSuccess uses only the media
                // resource list in pair.first; the live info in pair.second is not kept.
                Pair<List<MediaResourceInfo>, RCRTCLiveInfo> mediaResourceInfo =
                        (Pair<List<MediaResourceInfo>, RCRTCLiveInfo>) msgWraper.getData();
                onStartReconnectSuccess(mediaResourceInfo);
                break;
            }
            case 8002: {
                // A reconnect failure becomes an engine-level RECONNECT_ERROR. reconnect is
                // started without a caller callback, so there is no caller to answer.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            }
            case 8101: {
                // 加入房间
                mRoom.getPingManager().reJoinRoom(mRoom.getRoomType());
                break;
            }
            case 8102: {
                // Index 1 is an Object array. Its third element, when present and non-null, is a
                // key/value map, and only its cdn_uris entry is used: that entry replaces the
                // room's CDN info with the parsed value. Index 0 holds the RTCUser list for the
                // rejoined room.
                Object[] data = (Object[]) msgWraper.getData(1);
                HashMap<String, String> keyValue = null;
                if (data.length >= 3 && data[2] != null) {
                    keyValue = (HashMap<String, String>) data[2];
                }

                if (null != keyValue && keyValue.size() > 0) {
                    for (Map.Entry<String, String> entry : keyValue.entrySet()) {
                        if (TextUtils.equals(entry.getKey(), "cdn_uris")) {
                            mRoom.setCDNResourceInfo(parseCDNResourceInfo(entry.getValue()));
                        }
                    }
                }
                List<RTCUser> remoteUsers = (List<RTCUser>) msgWraper.getData(0);
                onReJoinRoomSuccess(remoteUsers);
                break;
            }
            case 9000: {
                // Release requested by a caller. The callback goes to releaseRoom, which answers
                // it from the result of the leave-room signal.
                IRCRTCResultCallback callBack = (IRCRTCResultCallback) msgWraper.getData();
                releaseRoom(callBack);
                break;
            }
            case 3050: {
                // Queues action 7 with no streams and no callback, so nothing reports its outcome
                // from here.
                mActionQueue.offer(7, null, null);
                break;
            }
            case 3051: {
                // exchangeVideoSize posts (null, callback) on success and (errorCode, callback) on
                // failure. A null at index 0 fails the instanceof test, so the success branch runs
                // with a null payload.
                if (msgWraper.getData(0) instanceof RTCErrorCode) {
                    ((IRCRTCResultDataCallback) msgWraper.getData(1)).onFailed((RTCErrorCode) msgWraper.getData(0));
                } else {
                    ((IRCRTCResultDataCallback) msgWraper.getData(1)).onSuccess(null);
                }
                break;
            }
            case 10000: {
                // Unloads both beauty plugins, then empties the deferred queue and defers this
                // message. Because clearDeferredMessage runs before deferMessage, the clear does
                // not discard this message. releaseRoom then moves the engine to the disconnecting
                // state.
                mEngine.unInitFaceBeautyPlugin();
                mEngine.unInitVoiceBeautyPlugin();
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            }
            case 9001: {
                // Reports an IM_DISCONNECTED kick for the current room before tearing it down. The
                // engine event listener is optional and is skipped when absent.
                if (RTCEngineImpl.getInstance().getEngineEventListener() != null) {
                    RTCEngineImpl.getInstance().getEngineEventListener().onKicked(getRoomId(),
                            RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED);
                }
                releaseRoom(null);
                break;
            }
            case 3302: {
                // Code 3302 is accepted with no action, so it returns true instead of reaching
                // default.
                break;
            }
            case 3000: {
                // Codes 3000 and 3010 both queue action 1 with the stream list. They differ only
                // in the callback type carried at index 1.
                List streams = (List) msgWraper.getData(0);
                IRCRTCFailedCallback callBack = (IRCRTCFailedCallback) msgWraper.getData(1);
                mActionQueue.offer(1, streams, callBack);
                break;
            }
            case 3010: {
                List streams = (List) msgWraper.getData(0);
                IRCRTCResultDataCallback callBack = (IRCRTCResultDataCallback) msgWraper.getData(1);
                mActionQueue.offer(1, streams, callBack);
                break;
            }
            case 3001: {
                // Posted by publishStreams on success. Index 0 is the published list, including
                // any tiny stream publishStreams appended; index 1 holds the media infos and index
                // 2 the live info returned by the core.
                List<RCRTCOutputStream> streams = (List<RCRTCOutputStream>) msgWraper.getData(0);
                List<MediaResourceInfo> mediaInfos = (List<MediaResourceInfo>) msgWraper.getData(1);
                RCRTCLiveInfo liveInfo = (RCRTCLiveInfo) msgWraper.getData(2);
                IRCRTCResultDataCallback callBack
                        = (IRCRTCResultDataCallback) msgWraper.getData(3);
                onPublishStreamsSuccess(streams, mediaInfos, liveInfo, callBack);
                break;
            }
            case 3002: {
                // Publish failures arrive as (errorCode, streams, callback). onPubSubFailed finds
                // the error and the callback by type, so the stream list between them is ignored.
                onPubSubFailed(msg, msgWraper);
                break;
            }
            case 3080:
            // Codes 3080 and 3083 queue the same action 2 with a stream list and a result
            // callback.
            case 3083: {
                List streams = (List) msgWraper.getData(0);
                IRCRTCResultCallback callBack = (IRCRTCResultCallback) msgWraper.getData(1);
                mActionQueue.offer(2, streams, callBack);
                break;
            }
            case 3081: {
                // Posted by unpublishedStreams with the list it actually sent for removal. That
                // list may include the tiny stream it appended.
                List<RCRTCOutputStream> streams = (List<RCRTCOutputStream>) msgWraper.getData(0);
                List<MediaResourceInfo> mediaInfos = (List<MediaResourceInfo>) msgWraper.getData(1);
                IRCRTCResultDataCallback callBack = (IRCRTCResultDataCallback) msgWraper.getData(2);
                onUnpublishedStreamsSuccess(streams, mediaInfos, callBack);
                break;
            }
            case 3082: {
                // Unpublish failures arrive as (errorCode, callback) and take the same
                // type-scanning failure path.
                onPubSubFailed(msg, msgWraper);
                break;
            }
            case 3090: {
                // Action 6 takes the single input stream at index 1, wrapped as a one-element
                // list. Index 0 is passed through as an extra argument and index 2 is the
                // callback.
                mActionQueue.offer(6,
                        Collections.singletonList((RCRTCInputStream) msgWraper.getData(1)),
                        msgWraper.getData(0),
                        (IRCRTCResultCallback) msgWraper.getData(2));
                break;
            }
            case 3091:
            case 4001: {
                // Both the switchStream success (3091) and the subscribe success (4001) end here.
                // Every stream in the list must be an RCInputStreamImpl, because
                // onSubscribeStreamSuccess casts each one.
                List<? extends RCRTCInputStream> needSubScribeStreams =
                        (List<? extends RCRTCInputStream>) msgWraper.getData(0);
                IRCRTCResultDataCallback callBack = (IRCRTCResultDataCallback) msgWraper.getData(1);
                onSubscribeStreamSuccess(needSubScribeStreams, callBack);
                break;
            }
            case 3092: {
                // On a failed tiny/normal switch, the stream types that switchStream set before
                // its request are flipped back before the caller hears of the failure. The payload
                // is (tiny, streams, errorCode, callback).
                onSwitchStreamFailed((Boolean) msgWraper.getData(0), (List<RCRTCStream>) msgWraper.getData(1));
                onPubSubFailed(msg, msgWraper);
                break;
            }
            case 4000: {
                // Code 4000 queues action 3 and code 4040 queues action 5, each with a stream list
                // and a result callback.
                List streams = (List) msgWraper.getData(0);
                IRCRTCResultCallback callBack = (IRCRTCResultCallback) msgWraper.getData(1);
                mActionQueue.offer(3, streams, callBack);
                break;
            }
            case 4002: {
                onPubSubFailed(msg, msgWraper);
                break;
            }
            case 4040: {
                List streams = (List) msgWraper.getData(0);
                IRCRTCResultCallback callBack = (IRCRTCResultCallback) msgWraper.getData(1);
                mActionQueue.offer(5, streams, callBack);
                break;
            }
            case 4041: {
                // Posted by unsubscribeStreams with the streams that were removed from the
                // subscription set; they return to the INIT subscribe state.
                List<? extends RCRTCInputStream> streams = (List<? extends RCRTCInputStream>) msgWraper.getData(0);
                IRCRTCResultDataCallback callBack = (IRCRTCResultDataCallback) msgWraper.getData(1);
                onUnsubscribeResourcesSuccess(streams, callBack);
                break;
            }
            case 4042: {
                onPubSubFailed(msg, msgWraper);
                break;
            }
            case 7000: {
                // Incoming RTC IM messages go to the parser created in enter.
                mReceivedMsgTools.handleRTCMessage((io.rong.imlib.model.Message) msgWraper.getData());
                break;
            }
            case 2061: {
                // A null quality is ignored. Otherwise its bitrate becomes the local audio bitrate
                // setting, and action 10 is queued with no streams and no callback.
                RCRTCParamsType.AudioQuality audioQuality = (RCRTCParamsType.AudioQuality) msgWraper.getData();
                if (null != audioQuality) {
                    mEngine.mConfig.audioBitrate.setLocalValue(audioQuality.getBitrate());
                    mActionQueue.offer(10, null, null);
                }
                break;
            }
            case 2062: {
                MediaConstraints mediaConstraints = (MediaConstraints) msgWraper.getData();
                if (null != mediaConstraints) {
                    // Audio constraints go straight to the RTC core without the action queue; a
                    // null value is ignored.
                    mEngine.mRTCCore.updateAudioConstraints(mediaConstraints);
                }
                break;
            }
            case 2063: {
                ((IRCRTCResultDataCallback) msgWraper.getData()).onSuccess(null);
                break;
            }
            case 2064: {
                ((IRCRTCResultDataCallback) msgWraper.getData()).onFailed(null);
                break;
            }
            case 2065: {
                // Pushes the bitrate to the mix server without changing the local bitrate setting.
                // A null payload would throw when unboxed to int.
                int bitrate = (Integer) msgWraper.getData();
                setAudioQualityMixConfig(bitrate);
                break;
            }
            case 6000: {
                EarMonitorManager earMonitorMGR = (EarMonitorManager) msgWraper.getData(0);
                Boolean enable = (Boolean) msgWraper.getData(1);
                if (earMonitorMGR != null && enable != null) {
                    // Samples the record audio source before and after toggling ear monitoring.
                    // The default audio input is reset only when the toggle changed that source,
                    // so a toggle that leaves the source unchanged keeps the current input.
                    int before = mEngine.getRecordAudioSource();
                    earMonitorMGR.enable(enable);
                    int after = mEngine.getRecordAudioSource();
                    if (before != after) {
                        ReportUtil.libTask(ReportUtil.TAG.RESETAUDIOINPUT,
                                "reason", "EVENT_SWITCH_ECHO");
                        mEngine.mDefaultAudioStream.resetAudioInput();
                    }
                }
                break;
            }
            case 5067: {
                // Unlike most cases, this one reads msg.obj directly, as a Pair of an output
                // stream list and a switch-role callback.
                Pair pair = (Pair) msg.obj;
                switchToBroadcasterPublish(pair);
                break;
            }
            case 5052: {
                mRoom.getEventsListener().onReportFirstFrame((RCRTCInputStream) msgWraper.getData(0),
                        (RCRTCMediaType) msgWraper.getData(1));
                break;
            }
            case 5060: {
                // Rewrites the message to code 5074, defers it, and then moves the engine to the
                // switching state, so the deferred payload now carries the new code.
                msg.what = 5074;
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mSwitching);
                break;
            }
            case 3301: {
                mRoom.getEventsListener().onFirstRemoteVideoFrame(
                        (String) msgWraper.getData(0), (String) msgWraper.getData(1));
                break;
            }
            case 3303: {
                // Takes the target room id from index 5 rather than from mRoom; the other indices
                // follow the parameter order of setAttributeValue.
                SignalManager.getInstance().setAttributeValue(
                        (String) msgWraper.getData(5),
                        (RCAttributeType) msgWraper.getData(0),
                        (String) msgWraper.getData(1),
                        (String) msgWraper.getData(2),
                        (MessageContent) msgWraper.getData(3),
                        (IRCRTCResultCallback) msgWraper.getData(4));
                break;
            }
            case 3306: {
                // IM signals (3306) and inner data puts (3307) use the current room id from mRoom.
                // By contrast, 3303, 3304 and 3305 carry their own room id in the payload.
                SignalManager.getInstance().sendIMSignal(mRoom.getRoomId(),
                        (MessageContent) msgWraper.getData(0),
                        (IRongCoreCallback.ISendMessageCallback) msgWraper.getData(1));
                break;
            }
            case 3307: {
                SignalManager.getInstance().rtcPutInnerData(mRoom.getRoomId(),
                        (RCAttributeType) msgWraper.getData(0),
                        (String) msgWraper.getData(1),
                        (String) msgWraper.getData(2),
                        (MessageContent) msgWraper.getData(3),
                        (IRCRTCResultCallback) msgWraper.getData(4));
                break;
            }
            case 3305: {
                // The room id is at index 3. This case requests OUTER_DATA, whereas
                // reconnectSuccessGetRoomAttributes reads INNER_DATA.
                SignalManager.getInstance().getAttributes(
                        (String) msgWraper.getData(3),
                        (RCAttributeType) msgWraper.getData(0),
                        (List) msgWraper.getData(1),
                        APIType.OUTER_DATA,
                        (IRCRTCResultDataCallback) msgWraper.getData(2));
                break;
            }
            case 3304: {
                // For attribute deletion the room id is at index 4, and the message content sits
                // at index 2.
                SignalManager.getInstance().deleteAttributes(
                        (String) msgWraper.getData(4),
                        (RCAttributeType) msgWraper.getData(0),
                        (List) msgWraper.getData(1),
                        (MessageContent) msgWraper.getData(2),
                        (IRCRTCResultCallback) msgWraper.getData(3));
                break;
            }
            case 1011: {
                // The kick reason starts as IM_LOGOUT and keeps that value only for the SIGN_OUT
                // status; any other connection status is reported as OTHER_CLIENT_LOGIN. Both
                // paths end in releaseRoom.
                RCRTCParamsType.RCRTCKickedReason reason =
                        RCRTCParamsType.RCRTCKickedReason.IM_LOGOUT;
                if (msgWraper.getData() == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT) {
                    ReportUtil.libStatus(ReportUtil.TAG.IMLOGOUT, "roomId", getRoomId());
                } else {
                    reason = RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                    ReportUtil.libStatus(ReportUtil.TAG.KICKEDBYOTHERCLIENT, "roomId", getRoomId());
                }
                if (RTCEngineImpl.getInstance().getEngineEventListener() != null) {
                    RTCEngineImpl.getInstance().getEngineEventListener().onKicked(getRoomId(), reason);
                }
                releaseRoom(null);
                break;
            }
            case 5035: {
                // The config URL is at index 0, the pull URL at 1, the enable flag at 2 and the
                // callback at 3. The room id and session id come from mRoom.
                enableInnerCDN((String) msgWraper.getData(0),
                        mRoom.getRoomId(), mRoom.getSessionId(),
                        (String) msgWraper.getData(1),
                        (Boolean) msgWraper.getData(2),
                        (IRCRTCResultCallback) msgWraper.getData(3));
                break;
            }
            case 5037: {
                // The two failure codes carry their arguments in opposite orders. 5037, posted by
                // CDNServerBroadcast, is (callback, errorCode); 5036, posted by enableInnerCDN, is
                // (errorCode, callback).
                onFailedCallback((RTCErrorCode) msgWraper.getData(1), (IRCRTCResultCallback) msgWraper.getData(0));
                break;
            }
            case 5036: {
                onFailedCallback((RTCErrorCode) msgWraper.getData(0), (IRCRTCFailedCallback) msgWraper.getData(1));
                break;
            }
            case 5051: {
                enableInnerCDNSuccess((String) msgWraper.getData(0),
                        (Boolean) msgWraper.getData(1),
                        (IRCRTCResultCallback) msgWraper.getData(2));
                break;
            }
            case 5020: {
                // The inner-CDN flag comes from the room's current CDN info and stays false when
                // the room has none; setMCUConfig later hands it to CDNServerBroadcast.
                boolean enableInnerCDN = false;
                if (mRoom.getCDNResourceInfo() != null) {
                    enableInnerCDN = mRoom.getCDNResourceInfo().isEnableInnerCDN();
                }
                setMCUConfig((String) msgWraper.getData(0),
                        mRoom.getRoomId(), mRoom.getSessionId(),
                        (String) msgWraper.getData(1),
                        enableInnerCDN,
                        (IRCRTCResultCallback) msgWraper.getData(2));
                break;
            }
            case 5038: {
                // Posted by CDNServerBroadcast after a successful broadcast. The pull URL at index
                // 0 already carries the enableInnerCDN field, and the room's CDN info is refreshed
                // from it before the callback succeeds.
                mRoom.updateCDNResourceInfo(getRoomId(), (String) msgWraper.getData(0));
                onSuccessCallback((IRCRTCResultCallback) msgWraper.getData(1));
                break;
            }
            case 5068: {
                // Codes 5068 and 5069 are the replies of switchToBroadcasterPublish. A failed
                // publish reports a kick to the switch-role callback and then releases the whole
                // room.
                onSuccessCallback((RCRTCLiveInfo) msgWraper.getData(0),
                        (IRCRTCSwitchRoleDataCallback) msgWraper.getData(1));
                break;
            }
            case 5069: {
                IRCRTCSwitchRoleDataCallback callBack = (IRCRTCSwitchRoleDataCallback) msgWraper.getData();
                onKickedCallback(callBack);
                releaseRoom(null);
                break;
            }
            case 2070: {
                // Starts a join of another room; the SignalManager result returns as 2071.
                String otherRoomId = (String) msgWraper.getData(0);
                IRCRTCResultDataCallback<RCRTCOtherRoom> callback =
                        (IRCRTCResultDataCallback<RCRTCOtherRoom>) msgWraper.getData(1);
                joinOtherRoom(otherRoomId, callback);
                break;
            }
            case 2071: {
                // Index 3 is the extra Object array from the join callback. Without it, the join
                // is reported as a parameter error and no other room is created.
                Object[] data = (Object[]) msgWraper.getData(3);
                IRCRTCResultDataCallback<RCRTCOtherRoom> callBack =
                        (IRCRTCResultDataCallback<RCRTCOtherRoom>) msgWraper.getData(4);
                if (data == null) {
                    onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
                } else {
                    String otherRoomId = (String) msgWraper.getData(0);
                    RCRTCRoomType roomType = (RCRTCRoomType) msgWraper.getData(1);
                    List<RTCUser> rtcUsers = (List<RTCUser>) msgWraper.getData(2);
                    onJoinOtherRoomSuccess(otherRoomId, roomType, rtcUsers, data, callBack);
                }
                break;
            }
            case 2072: {
                // isNotify decides two things: whether the room id is dropped from mRoom at once,
                // and whether a finish signal follows the leave (see leaveOtherRoom and
                // sendleaveOtherRoomMessage).
                String roomId = (String) msgWraper.getData(0);
                boolean isNotify = (Boolean) msgWraper.getData(1);
                IRCRTCResultCallback callBack = (IRCRTCResultCallback) msgWraper.getData(2);
                leaveOtherRoom(roomId, isNotify, callBack);
                break;
            }
            case 2079: {
                // Second step of leaving another room. leaveOtherRoom posts it once the
                // unsubscribe or the SDP exchange has finished, whether that step succeeded or
                // failed.
                RCOtherRoomImpl room = (RCOtherRoomImpl) msgWraper.getData(0);
                boolean isNotify = (Boolean) msgWraper.getData(1);
                IRCRTCResultCallback callback = (IRCRTCResultCallback) msgWraper.getData(2);
                sendleaveOtherRoomMessage(room, isNotify, callback);
                break;
            }
            case 2073: {
                sendRequestJoinOtherRoomMessage(msgWraper);
                break;
            }
            case 2074: {
                sendCancelRequestJoinOtherRoomMessage(msgWraper);
                break;
            }
            case 2075: {
                responseJoinOtherRoom(msgWraper);
                break;
            }
            case 2076: {
                // Replies posted by joinOtherExchangeRemoteSDP. 2076 succeeds with a null payload;
                // 2077 carries (callback, errorCode).
                IRCRTCResultDataCallback callback = (IRCRTCResultDataCallback) msgWraper.getData();
                callback.onSuccess(null);
                break;
            }
            case 2077: {
                IRCRTCResultDataCallback callback = (IRCRTCResultDataCallback) msgWraper.getData(0);
                RTCErrorCode rtcErrorCode = (RTCErrorCode) msgWraper.getData(1);
                callback.onFailed(rtcErrorCode);
                break;
            }
            case 2060: {
                // A remote media track is ready for user uid and stream tag; addTrack attaches it
                // to the matching remote stream.
                String uid = (String) msgWraper.getData(0);
                String tag = (String) msgWraper.getData(1);
                RCRTCMediaType mediaType = (RCRTCMediaType) msgWraper.getData(2);
                MediaStreamTrack track = (MediaStreamTrack) msgWraper.getData(3);
                addTrack(uid, tag, mediaType, track);
                break;
            }
            case 2078: {
                // Handles a ping error for another room. The room is removed from the manager and
                // released, its id is dropped from mRoom, and a kick is reported with the current
                // room's id and the reason IM_DISCONNECTED.
                String roomId = (String) msgWraper.getData(0);
                int errorCode = (Integer) msgWraper.getData(1);
                FinLog.e(TAG, "otherRoomId :" + roomId + " pingErrorCode :" + errorCode);
                RCOtherRoomImpl otherRoom = (RCOtherRoomImpl) getMultiRoomManager().getBaseRoomElemet().remove(roomId);

                if (null != otherRoom) {
                    otherRoom.release();
                }


                if (mRoom != null) {
                    mRoom.removeOtherRoomId(roomId);
                    if (RTCEngineImpl.getInstance().getEngineEventListener() != null) {
                        RTCEngineImpl.getInstance().getEngineEventListener().onKicked(
                                getRoomId(), RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED);
                    }
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Marks each stream in the list SUBSCRIBED, then succeeds with a null payload. For 4001 the
     * list is the whole subscription set that was sent to the core, so streams that were already
     * subscribed are marked again. For 3091 it holds only the switched streams.
     */
    private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> userStreams,
                                          IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream userStream : userStreams) {
            ((RCInputStreamImpl) userStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        callback.onSuccess(null);
    }

    /**
     * Builds an RCOtherRoomImpl from a successful join. Remote users leave out the local user and
     * any user whose extra gives a non-empty RongRTCUtils.getUserProfile result. Then the room is
     * registered, the caller is answered, and action 8 is queued last.
     */
    private void onJoinOtherRoomSuccess(String otherRoomId, RCRTCRoomType roomType, List<RTCUser> roomUsers, Object[] data,
                                        IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        // This local user object serves only to read the user id for the self check in the loop
        // below.
        RCUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);

        mRoom.addOtherRoomId(otherRoomId);

        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();

        String sessionId = null;
        // data[1], when present, is the session id. A one-element array leaves it null, and the
        // null is passed on to RCOtherRoomImpl as it is.
        if (data.length >= 2) {
            sessionId = (String) data[1];
        }

        if (data.length >= 3 && data[2] != null) {
            HashMap<String, String> pkInfoValue = (HashMap<String, String>) data[2];
            if (null != pkInfoValue && pkInfoValue.size() > 0) {
                for (Map.Entry<String, String> stringStringEntry : pkInfoValue.entrySet()) {
                    PKInfo item = new PKInfo(stringStringEntry.getKey(), stringStringEntry.getValue());
                    // Each key/value pair becomes a PKInfo. With current room R, an entry whose
                    // invitee room or inviter room is R is stored; an entry between two other
                    // rooms is only logged.
                    if (TextUtils.equals(item.getInviteeRoomId(), getRoomId())
                            || TextUtils.equals(item.getInviterRoomId(), getRoomId())) {
                        mMultiRoomManager.getRoomAttributesElement().put(item);
                    } else {
                        FinLog.w(TAG, "Not part of the PK list. key :" + stringStringEntry.getKey());
                    }
                }
            }
        } else {
            FinLog.w(TAG, "KV not found.");
        }


        if (!RongRTCUtils.isEmpty(roomUsers)) {
            FinLog.d(TAG, "RTCUser size : " + roomUsers.size());
            String extra = null;
            for (RTCUser user : roomUsers) {

                String remoteUserId = user.getUid();
                FinLog.d(TAG, "uid = " + remoteUserId);
                // The user list may contain the local user, who is skipped so that it does not
                // appear as a remote user of the other room.
                if (localUser.getUserId().equals(remoteUserId)) {
                    continue;
                }
                String uris = null;
                Map userData = user.getData();
                if (null != userData) {
                    uris = (String) userData.get("uris");
                    extra = (String) userData.get("extra");
                    // Users whose extra yields a profile are left out of the remote user map. A
                    // user with no data map is kept and parsed with null uris.
                    if (!TextUtils.isEmpty(RongRTCUtils.getUserProfile(extra))) {
                        continue;
                    }
                }

                FinLog.d(TAG, "joinOtherRoom . uris = " + uris + " , extra :" + extra);
                RCRTCRemoteUser remoteUser = RCRemoteUserImpl.parseRemoteUsers(remoteUserId, uris);
                remoteUsers.put(remoteUserId, remoteUser);

            }
        }


        FinLog.d(TAG, "JoinOtherRoomSuccess->roomId : " + otherRoomId + " , sessionId :" + sessionId);

        RCOtherRoomImpl otherRoom = new RCOtherRoomImpl(otherRoomId,
                roomType,
                remoteUsers,
                sessionId,
                mEngine.mCallbackHandler);
        // The room is registered before onSuccessCallback runs and before action 8 is queued, so
        // both run with the room already findable by id in the base room element.
        mMultiRoomManager.getBaseRoomElemet().put(otherRoomId, otherRoom);
        ReportUtil.appRes(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId", otherRoomId);
        onSuccessCallback(otherRoom, callBack);

        mActionQueue.offer(8, null, null);

    }

    /**
     * Joins another room through SignalManager, sending the current room id as JSON under the key
     * extra; if building that JSON fails, extra stays an empty string. Errors are mapped with
     * RTCErrorCode.valueOf and reported directly. Success is posted as 2071 with the user list and
     * the extra Object array, so the room is built inside handleMessage.
     */
    private void joinOtherRoom(String otherRoomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callback) {
        JSONObject json = new JSONObject();
        String extra = "";
        try {
            json.putOpt("roomId", mRoom.getRoomId());
            extra = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SignalManager.getInstance().joinOtherRoom(otherRoomId, mRoom.getRoomType(),
                "extra", extra, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode e) {
                        ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code",
                                otherRoomId, e.getValue());
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(e.getValue());
                        onFailedCallback(errorCode, callback);
                    }

                    @Override
                    public void onSuccess(List<RTCUser> list, Object[] extra) {
                        sendMessage(2071,
                                otherRoomId,
                                mRoom.getRoomType(),
                                list,
                                extra,
                                callback);
                    }
                });
    }

    /**
     * Reconciles the local view of remote users with the list from the rejoin, then runs a media
     * reconnect with isRejoin set to true.
     */
    private void onReJoinRoomSuccess(List<RTCUser> remoteUsers) {
        mRoom.getPingManager().diffUsers(mRoom, remoteUsers);
        reconnect(true);
    }

    /**
     * Attaches a received media track to the remote stream it belongs to. The room is found by
     * remote user id across the main room and the other rooms. A missing room is logged; a missing
     * remote user or stream returns silently. Only video tracks raise an event, on the main room's
     * events listener or the other room's listener, depending on the room type found.
     */
    private void addTrack(String uid,
                          String tag,
                          RCRTCMediaType mediaType,
                          MediaStreamTrack track) {
        // This block only logs the local user id and does not affect the lookup.
        if (mLocalUser != null) {
            String localUserId = mLocalUser.getUserId();
            if (!TextUtils.isEmpty(localUserId)) {
                FinLog.d("BaseRoomElemet", "getRoomByUserId . localUserId :" + localUserId);
            }
        }

        RCRTCBaseRoom room = mMultiRoomManager.getBaseRoomElemet().
                getRoomByUserId(uid);

        if (room == null) {
            FinLog.e(TAG, "addTrack.Room is empty." +
                    "uid :" + uid + " , tag :"
                    + tag + " , mediaType :"
                    + mediaType.getValue());
            return;
        }

        FinLog.e(TAG, "addTrack.roomId : +" + room.getRoomId());
        RCRTCRemoteUser remoteUser = room.getRemoteUser(uid);

        if (null == remoteUser) {
            return;
        }

        // Streams are matched by tag and media type, so an audio track and a video track with the
        // same tag go to different streams.
        IStreamResource stream = remoteUser.getStream(tag, mediaType);
        if (null == stream) {
            return;
        }
        FinLog.d("subscribedStreams", "addTrack : " + stream.getUri());
        stream.setTrack(track);
        if (mediaType == RCRTCMediaType.VIDEO) {
            if (room instanceof RCRTCRoom) {
                ((RCRoomImpl) room).getEventsListener().onVideoTrackAdd(uid, tag);
            } else if(room instanceof RCRTCOtherRoom){
                ((RCOtherRoomImpl) room).getRCRoomListener().onVideoTrackAdd((RCRTCOtherRoom) room, uid, tag);
            }
        }
    }

    /**
     * Leaves another room in two steps. The room is removed from the multi-room manager first, and
     * when isNotify is true its id is also removed from mRoom. An unknown id fails with a
     * parameter error. Subscribed streams are unsubscribed through action 9; if there are none,
     * the remote SDP is exchanged again. Success or failure, 2079 then sends the leave signal, so
     * a media failure does not stop the leave.
     */
    private void leaveOtherRoom(String roomId, boolean isNotify, IRCRTCResultCallback callback) {

        final boolean isNotifyFinished = isNotify;
        if (isNotifyFinished) {
            mRoom.removeOtherRoomId(roomId);
        }

        RCRTCOtherRoom otherRoom = ((RCRTCOtherRoom) mMultiRoomManager.
                getBaseRoomElemet().remove(roomId));
        if (null == otherRoom) {
            ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM,
                    "otherRoomId|notifyFinished|code",
                    roomId, isNotify, RTCErrorCode.RongRTCCodeParameterError.getValue());
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError,
                    callback);
            return;
        }


        // Only streams in the SUBSCRIBED state are collected. A room with no remote users or no
        // streams yields an empty list and takes the SDP branch.
        List<RCRTCInputStream> unSubscribeStreams = new ArrayList<>();
        if (otherRoom.getRemoteUsers() != null && otherRoom.getRemoteUsers().size() > 0) {
            for (RCRTCRemoteUser remoteUser : otherRoom.getRemoteUsers()) {
                if (remoteUser.getStreams() != null && remoteUser.getStreams().size() > 0) {
                    for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
                        if (((RCInputStreamImpl) rcrtcInputStream).getSubscribeState() ==
                                RCRTCSubscribeState.SUBSCRIBED) {
                            unSubscribeStreams.add(rcrtcInputStream);
                        }
                    }

                }
            }
        }

        if (unSubscribeStreams.size() > 0) {
            mActionQueue.offer(9, unSubscribeStreams,
                    new IRCRTCResultCallback() {
                        @Override
                        public void onSuccess() {
                            FinLog.d(TAG, "leaveOtherRoom->unSubscribe . onSuccess . roomId :" + roomId + " , notifyFinished :" + isNotifyFinished);
                            sendMessage(2079, (RCOtherRoomImpl) otherRoom, isNotifyFinished, callback);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            FinLog.d(TAG, "leaveOtherRoom->unSubscribe . onFailed . roomId :" + roomId + " , errorCode :" + errorCode.getValue() + " , notifyFinished :" + isNotifyFinished);
                            sendMessage(2079, (RCOtherRoomImpl) otherRoom, isNotifyFinished, callback);
                        }
                    }, Boolean.TRUE, true);

        } else {
            FinLog.d(TAG, "leaveOtherRoom");
            MediaCommonParams<IRCRTCResultDataCallback<ExchangeSDPDataResult>> params =
                    new MediaCommonParams<>(mRoom.getRoomId(),
                            mRoom.getClientSessionId(), mRoom.getRoomType(),
                            mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                            mLocalUser.getRole(), new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                        @Override
                        public void onSuccess(ExchangeSDPDataResult message) {
                            FinLog.d(TAG, "leaveOtherRoom->exchangeRemoteSDP->onSuccess");
                            sendMessage(2079, (RCOtherRoomImpl) otherRoom,
                                    isNotifyFinished, callback);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            FinLog.e(TAG, "leaveOtherRoom->exchangeRemoteSDP->onFailed :" + errorCode.getValue());
                            sendMessage(2079, (RCOtherRoomImpl) otherRoom,
                                    isNotifyFinished, callback);
                        }
                    }
                    );

            // getAllSubscribedStreams is evaluated here, after the room was removed from the base
            // room element above.
            mEngine.mRTCCore.exchangeRemoteSDP(false,
                    mLocalUser.getStreamsForInternal(),
                    getAllSubscribedStreams(), params);
        }

    }

    /**
     * Releases the other room object before sending the leave signal, so the release happens
     * whatever the signal's outcome. With isNotify, both outcomes continue to
     * sendFinishOtherRoomMessage and the caller gets that call's result; without it, the caller
     * gets the leave result directly.
     */
    private void sendleaveOtherRoomMessage(RCOtherRoomImpl room,
                                           boolean isNotify, IRCRTCResultCallback callBack) {
        String roomId = room.getRoomId();

        room.release();

        SignalManager.getInstance().sendleaveOtherRoomMessage(roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished",
                        roomId, isNotify);
                if (isNotify) {
                    sendFinishOtherRoomMessage(roomId, callBack);
                } else {
                    onSuccessCallback(callBack);
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished|code",
                        roomId, isNotify, errorCode.getValue());
                if (isNotify) {
                    sendFinishOtherRoomMessage(roomId, callBack);
                } else {
                    onFailedCallback(errorCode, callBack);
                }
            }
        });

    }

    /**
     * The room id as the engine reports it, not as read from mRoom.
     */
    private String getRoomId() {
        return mEngine.getRoomId();
    }

    /**
     * Announces an open or close change of one published stream. The full uris value lists every
     * local resource that has a non-empty URI, and the changed stream also goes into the modify
     * list. If that stream has no URI or is not a local stream, nothing is sent. Both values go
     * out in one rtcSetUserResource call, and its result is only reported.
     */
    private void sendModifyResourceSignal(RCOutputStreamImpl stream, boolean closed) {
        ReportUtil.appTask(ReportUtil.TAG.MODIFYRESOURCE, "media|isOpen",
                stream.getMediaType().getDescription(), !closed);
        List<MediaResourceInfo> modifyResourceList = new ArrayList<>();
        JSONArray allResources = new JSONArray();
        for (IStreamResource resource : mLocalUser.getStreamsForInternal()) {
            if (TextUtils.isEmpty(resource.getUri())) {
                continue;
            }
            MediaResourceInfo info = new MediaResourceInfo(resource);
            // This is an identity comparison, so the message must carry the same object the local
            // user holds, not an equal copy.
            if (stream == resource) {
                modifyResourceList.add(info);
            }
            allResources.put(info.getJsonObject());
        }
        if (modifyResourceList.isEmpty()) {
            FinLog.e(TAG, "sendModifyResourceSignal: modifyResourceList is Null");
            return;
        }
        String uris = allResources.toString();
        FinLog.i(TAG, "setRTCUserData publish " + uris);
        RTCStatusDate[] userData = {ResourceTools.getStatusDate("uris", uris)};
        RTCStatusDate[] modifyData = {ResourceTools.getStatusDate("RCRTC:ModifyResource",
                ResourceTools.getURIS(modifyResourceList, true, ""))};
        SignalManager.getInstance().rtcSetUserResource(mRoom.getRoomId(), userData,
                "RCRTC:TotalContentResources", modifyData,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.MODIFYRESOURCE, "code", 0);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc",
                                errorCode.getValue(), errorCode.getReason());
                    }
                });
    }

    /**
     * Sends a join invitation for another room. The InviteInfo text, with extra appended through
     * toString(extra), is the message body; a null extra becomes an empty string. A timeout record
     * keyed by the invitee user id, with the invite session and start time, is stored first.
     */
    private void sendRequestJoinOtherRoomMessage(MsgObjectWraper wraper) {
        String inviteeRoomId = (String) wraper.getData(0);
        String inviteeUserId = (String) wraper.getData(1);
        int roomType = (Integer) wraper.getData(2);
        boolean isVoIPCall = (Boolean) wraper.getData(3);
        String inviteSessionId = (String) wraper.getData(4);
        Object extrasObject = wraper.getData(5);
        String extra = extrasObject == null ? "" : String.valueOf(extrasObject);
        String inviterRoomId = mRoom.getRoomId();
        IRCRTCResultCallback callback = (IRCRTCResultCallback) wraper.getData(6);
        String inviterUserId = mRoom.getLocalUser().getUserId();

        InviteInfo info = new InviteInfo(inviteeRoomId, inviteeUserId, roomType, inviteSessionId, inviterRoomId,
                inviterUserId, isVoIPCall);
        String msgContent = info.toString(extra);

        long startTime = System.currentTimeMillis();
        ReportUtil.appTask(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "startInviteTime"),
                inviteeRoomId, inviteeUserId, startTime);
        InviteMessageElement.InviteTimeoutStatistics inviteTimeoutStatistics =
                new InviteMessageElement.InviteTimeoutStatistics(inviteSessionId,
                        startTime);
        // Stored before the request is sent. sendCancelRequestJoinOtherRoomMessage removes it
        // under the same invitee user id.
        mMultiRoomManager.getInviteMessageElement().put(inviteeUserId, inviteTimeoutStatistics);
        String rkey = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "inviteSessionId", "code");
        SignalManager.getInstance().requestJoinOtherRoom(inviteeRoomId,
                inviteeUserId, inviterRoomId, roomType, inviteSessionId, msgContent,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.REQUESTJOINOTHERROOM, rkey,
                                inviteeRoomId, inviteeUserId, inviteSessionId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM, rkey,
                                inviteeRoomId, inviteeUserId, inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    /**
     * Cancels a pending invitation. Wrapper indices: 0 room id, 1 invitee user, 2 invite session,
     * 3 extra (null becomes an empty string), 4 callback. The invitee's timeout record is removed
     * only when the cancel signal succeeds.
     */
    private void sendCancelRequestJoinOtherRoomMessage(MsgObjectWraper wraper) {
        String roomId = (String) wraper.getData(0);
        IRCRTCResultCallback callback = (IRCRTCResultCallback) wraper.getData(4);
        String inviteeUserId = (String) wraper.getData(1);
        String inviteSessionId = (String) wraper.getData(2);
        Object extrasObject = wraper.getData(3);
        String extra = extrasObject == null ? "" : String.valueOf(extrasObject);
        SignalManager.getInstance().cancelRequestJoinOtherRoom(roomId, inviteeUserId,
                mRoom.getRoomId(), mRoom.getLocalUser().getUserId(), inviteSessionId, extra, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        getMultiRoomManager().getInviteMessageElement().remove(inviteeUserId);
                        ReportUtil.appRes(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                                "inviteSessionId",
                                inviteSessionId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                                "inviteSessionId|code",
                                inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, callback);
                    }
                });

    }

    /**
     * Answers an invitation. Index 0 is passed as inviteeRoomId, 1 inviterUserId, 2 agree, 3 the
     * VoIP flag, 4 the invite session, 5 the received InviteInfo, 6 extra and 7 the callback. The
     * current room id fills the inviterRoomId position, and the room key is built from both ids.
     * On success, the stored invite notification for that user and session is removed.
     */
    private void responseJoinOtherRoom(MsgObjectWraper wraper) {
        String inviterUserId = (String) wraper.getData(1);
        String inviteeRoomId = (String) wraper.getData(0);
        boolean agree = (Boolean) wraper.getData(2);
        boolean isVoIPCall = (Boolean) wraper.getData(3);
        Object extrasObject = wraper.getData(6);
        String extra = extrasObject == null ? "" : String.valueOf(extrasObject);
        String inviteSessionId = (String) wraper.getData(4);
        IRCRTCResultCallback callback = (IRCRTCResultCallback) wraper.getData(7);
        InviteInfo info = (InviteInfo) wraper.getData(5);

        String inviterRoomId = mRoom.getRoomId();
        final String key = RongRTCUtils.createRoomKey(inviteeRoomId, inviterRoomId);
        SignalManager.getInstance().responseJoinOtherRoom(inviteeRoomId,
                inviterUserId,
                agree, extra,
                isVoIPCall,
                inviterRoomId, info, key, inviteSessionId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                                "inviteSessionId",
                                inviteSessionId);
                        mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId,
                                inviteSessionId);

                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                                "inviteSessionId|code",
                                inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    /**
     * Sends a full subscription set to the RTC core together with the local published streams. The
     * given list is the whole desired set, not a change. A null tag skips the result report. The
     * outcome returns as 4001 with the same list, which marks each stream SUBSCRIBED, or as 4002
     * with the error.
     */
    private void onSubScribeStreams(List<? extends IStreamResource> streams,
                                    IRCRTCResultDataCallback callback,
                                    final ReportUtil.TAG tag) {
        mEngine.mRTCCore.subscribeStreams(mLocalUser.getStreamsForInternal(),
                streams, new MediaCommonParams<>(mRoom.getRoomId(), mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (tag != null) {
                            ReportUtil.libRes(tag, getRoomId());
                        }
                        sendMessage(4001, streams, callback);

                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (tag != null) {
                            ReportUtil.libErrorW(tag, errorCode,
                                    "roomId", getRoomId());
                        }
                        sendMessage(4002, errorCode, callback);
                    }
                }));
    }


    /**
     * Combines the main room's subscribed streams with those of every other room. The other rooms'
     * streams are appended to the list returned by mRoom.getAllSubscribedStreams(), and callers go
     * on to add or remove entries in the result.
     */
    private List<IStreamResource>  getAllSubscribedStreams() {
        List<IStreamResource> needSubscribeStreams = mRoom.getAllSubscribedStreams();

        needSubscribeStreams.addAll(getMultiRoomManager().getBaseRoomElemet().getOtherRoomSubscribedStreams() );

        return needSubscribeStreams;
    }

    /**
     * Returns a new list holding the local streams, so callers can change it without changing the
     * local user's own list.
     */
    private List<IStreamResource> getAllPubStreams() {
        List<IStreamResource> unPublishStreams = new ArrayList<>();
        unPublishStreams.addAll(mLocalUser.getStreamsForInternal());
        return unPublishStreams;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Tears down the whole session. Each other room is released and sent a leave signal whose
     * result is only logged. The queue, statistics, custom rate and FPS flags and version2UserIDs
     * are reset, along with the default audio, video and screen-share streams. The local user and
     * room are released, and the leave-room signal answers callBack. The fields are cleared right
     * after that signal is sent, without waiting, and the engine moves to the disconnecting state.
     */
    public void releaseRoom(final IRCRTCResultCallback callBack) {
        List<String> roomIds = getMultiRoomManager().getBaseRoomElemet().leaveAllOtherRoom();
        if (roomIds != null && roomIds.size() > 0) {
            for (String roomId : roomIds) {
                getMultiRoomManager().getBaseRoomElemet().otherRoomRelease(roomId);

                final String otherRoomId = roomId;
                SignalManager.getInstance().sendleaveOtherRoomMessage(otherRoomId,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                FinLog.d(TAG, "releaseRoom->leaveOtherRoom Success :" + otherRoomId);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.d(TAG, "releaseRoom->leaveOtherRoom Failed :" + otherRoomId + " errorCode :" + errorCode.getValue());
                            }
                        });
            }
        }

        ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM,
                "roomId",
                getRoomId());
        mActionQueue.clear();
        RongRtcStatMagr.instance.release();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();

        mEngine.screenShareOutputStream.resetStream();

        mLocalUser.release();
        mRoom.release();

        // Read after mRoom.release() and kept in a final local, so the leave signal and its
        // callback still have the id after mRoom is set to null below.
        final String roomId = mRoom.getRoomId();

        SignalManager.getInstance().leaveRoom(roomId,
                mRoom.getRoomType(),
                mRoom.getClientSessionId(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM,
                                roomId);
                        onSuccessCallback(callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM,
                                errorCode, "roomId",
                                roomId);
                        onFailedCallback(errorCode, callBack);
                    }
                });

        mLocalUser = null;
        // From here on, handlers that use mRoom or mLocalUser need enter to run again with a new
        // engine room.
        mEngine.mRoom = mRoom = null;

        FinLog.i(TAG, "releaseAll end");

        mMultiRoomManager.release();
        mLiveInfo = null;
        transitionTo(mEngine.mDisConnectingState);

    }

    /**
     * 切换为观众并且重置状态
     */
    public void switchToAudienceSuccess() {
        // Resets the session for the audience role without leaving the room. The queue, flags and
        // statistics are reset, and statistics restart for this room as AUDIENCE. The default
        // streams get their audience reset, the local user is released and the room performs its
        // audience release. mRoom stays set, no leave signal is sent, and the engine moves to the
        // idle state.
        mActionQueue.clear();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        RongRtcStatMagr.instance.release();
        RongRtcStatMagr.instance.start(mRoom.getRoomId(), RCRTCLiveRole.AUDIENCE);

        mEngine.mDefaultAudioStream.switchToAudienceResetStream();
        mEngine.mDefaultVideoStream.switchToAudienceResetStream();
        mLocalUser.release();

        mRoom.switchToAudienceRelease();

        mMultiRoomManager.release();

        mLiveInfo = null;
        mEngine.transitionTo(mEngine.mIdleState);
    }

    /**
     * @param streams    发布成功的资源
     * @param mediaInfos 所有的资源信息，包括已经发布成功的和未发布成功的
     * @param liveInfo   混流信息
     * @param callBack   回调
     */
    private void onPublishStreamsSuccess(List<RCRTCOutputStream> streams,
                                 List<MediaResourceInfo> mediaInfos,
                                 RCRTCLiveInfo liveInfo, IRCRTCResultDataCallback callBack) {
        // mLiveInfo is assigned before the mix update below, because setAudioQualityMixConfig does
        // nothing while it is null.
        mLocalUser.addPublishedStream(streams);
        mLiveInfo = liveInfo;

        if (liveInfo != null && mEngine.getDefaultAudioStream() != null) {
            int bitrate = mEngine.getDefaultAudioStream().getAudioQuality().getBitrate();
            // The mix bitrate is pushed only when the publish returned live info and the default
            // audio bitrate differs from the SPEECH bitrate.
            if (bitrate != RCRTCParamsType.AudioQuality.SPEECH.getBitrate()) {
                setAudioQualityMixConfig(bitrate);
            }
        }

        List<RCRTCOutputStream> allStreams = mLocalUser.getStreamsForInternal();

        // Each local stream takes the first media info with the same media type and tag. For
        // example, with stream A published earlier and stream B in this batch, both get updated
        // info but only B is started. A stream with no matching info keeps its old info.
        for (RCRTCOutputStream stream : allStreams) {
            for (MediaResourceInfo item : mediaInfos) {
                if (item.getType() == stream.getMediaType()
                        && item.getTag().equals(stream.getTag())) {
                    RCOutputStreamImpl outputStream = (RCOutputStreamImpl) stream;
                    outputStream.updateMediaInfo(item);
                    if (streams.contains(stream)) {
                        outputStream.start();
                    }
                    break;
                }
            }
        }

        // The live info, which may be null, is the success payload.
        callBack.onSuccess(liveInfo);
    }

    /**
     * @param streams    取消发布成功的资源
     * @param mediaInfos 所有的资源信息，包括已经发布成功的和未发布成功的
     * @param callBack   回调
     */
    private void onUnpublishedStreamsSuccess(List<RCRTCOutputStream> streams,
                                     List<MediaResourceInfo> mediaInfos,
                                     IRCRTCResultDataCallback callBack) {
        // Each unpublished stream is stopped and removed from the local user's published list. The
        // engine's default audio and video streams only lose their URI and stay as objects. Other
        // streams are released, and a released tiny stream is also detached from the default video
        // stream. At the end, the local user's media infos are replaced by the returned list.
        for (RCRTCOutputStream unpublishedStream : streams) {
            RCOutputStreamImpl successStream = (RCOutputStreamImpl) unpublishedStream;
            successStream.stop();

            if (unpublishedStream == mEngine.getDefaultAudioStream() ||
                    unpublishedStream == mEngine.getDefaultVideoStream()) {
                successStream.setUri(null);
            } else {
                ((RCStreamImpl) unpublishedStream).release();
                if (unpublishedStream instanceof RCTinyVideoOutStream) {
                    mEngine.mDefaultVideoStream.setTinyVideoOutStream(null);
                }
            }
            mLocalUser.removePublishedStream(unpublishedStream);
        }

        mLocalUser.updateMediaInfos(mediaInfos);
        callBack.onSuccess(null);
    }

    /**
     * Returns each stream to the INIT state, so leaveOtherRoom and kickFromOtherRooms, which
     * collect only SUBSCRIBED streams, no longer pick it up.
     */
    private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        callback.onSuccess(null);
    }

    /**
     * Only the media resource list of the reconnect result is applied to the local user.
     */
    private void onStartReconnectSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> mediaResourceInfoLiveInfo) {
        mLocalUser.updateMediaInfos(mediaResourceInfoLiveInfo.first);
    }

    /**
     * Rebuilds the media connection from the local published streams and the subscribed streams of
     * every room. On success, the room's cdn_uris inner attribute is fetched and 8001 is posted;
     * on failure, 8002 raises an engine error. isRejoin is false for 8000 and true after a room
     * rejoin.
     */
    private void reconnect(boolean isRejoin) {
        FinLog.d(TAG, "reconnect");
        MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params =
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(), mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
                    @Override
                    public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> message) {
                        reconnectSuccessGetRoomAttributes();

                        sendMessage(8001, message);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "reconnectConnection Failed: " + errorCode);
                        sendMessage(8002);
                    }
                });
        mEngine.mRTCCore.reconnectConnection(isRejoin,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                params);
    }


    /**
     * Reads the room's cdn_uris inner attribute back after a reconnect. CDNServerBroadcast writes
     * that value as a JSON array. When the array's first object has enableInnerCDN set to true,
     * that object is broadcast again with a null callback. An empty map, a missing flag or a false
     * flag does nothing, and a failed read is ignored.
     */
    private void reconnectSuccessGetRoomAttributes() {
        List<String> keys = new ArrayList<>();
        keys.add("cdn_uris");
        SignalManager.getInstance().getAttributes(mRoom.getRoomId(),
                RCAttributeType.ROOM, keys, APIType.INNER_DATA,
                new IRCRTCResultDataCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> stringStringMap) {
                        if (stringStringMap.size() > 0) {
                            String cdnUrisStr = stringStringMap.get("cdn_uris");

                            try {
                                JSONArray jsonArray = new JSONArray(cdnUrisStr);
                                // Example: an array whose first object has enableInnerCDN true
                                // leads to a re-broadcast. An empty array does not, because
                                // optJSONObject(0) returns null and the flag stays false.
                                JSONObject jsonObject = jsonArray.optJSONObject(0);
                                boolean enableInnerCDN = false;

                                if (jsonObject != null && jsonObject.has("enableInnerCDN")) {
                                    enableInnerCDN = jsonObject.optBoolean("enableInnerCDN");

                                }

                                if (enableInnerCDN) {
                                    CDNServerBroadcast(mRoom.getRoomId(),
                                            jsonObject.toString(), true, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {

                    }
                });
    }

    /**
     * Unsubscribes every SUBSCRIBED stream of the given other room. The room is looked up, not
     * removed. A missing room is reported and leaves the list empty, yet unsubscribeStreams still
     * runs with needExchange true. The room id goes through to getAutoMixJSONInfo, and the outcome
     * is only logged together with the stream count.
     */
    public void kickFromOtherRooms(String roomId) {
        RCRTCBaseRoom otherRoom = (RCRTCOtherRoom)
                mMultiRoomManager.getBaseRoomElemet().get(roomId);

        List<RCRTCInputStream> unSubscribeStreams = new ArrayList<>();
        if (otherRoom != null) {
            if (otherRoom.getRemoteUsers() != null && otherRoom.getRemoteUsers().size() > 0) {
                for (RCRTCRemoteUser remoteUser : otherRoom.getRemoteUsers()) {
                    if (remoteUser.getStreams() != null && remoteUser.getStreams().size() > 0) {
                        for (RCRTCInputStream rcrtcInputStream : remoteUser.getStreams()) {
                            if (((RCInputStreamImpl) rcrtcInputStream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                                unSubscribeStreams.add(rcrtcInputStream);
                            }
                        }

                    }
                }
            }
        } else {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "otherRoomId|desc",
                    roomId, "RCRTCOtherRoom is empty.");
        }

        // 为了打印log记下来数量
        final int subscribedStreamSize = unSubscribeStreams.size();
        ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "otherRoomId|SubscribedStreamSize",
                roomId, subscribedStreamSize);

        unsubscribeStreams(unSubscribeStreams, true, roomId, new IRCRTCResultDataCallback() {

            @Override
            public void onSuccess(Object message) {
                FinLog.d(TAG, "kickFromOtherRooms->unsubscribeStreams->onSuccess.SubscribedStreamSize:" + subscribedStreamSize);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.d(TAG, "kickFromOtherRooms->unsubscribeStreams->onFailed :" + errorCode.getValue() + " , SubscribedStreamSize:" + subscribedStreamSize);
            }
        });
    }

    /**
     * Sends the finish signal for another room. It fails with a parameter error when the current
     * room, its id, its local user or that user's id is missing. The PK record is looked up by the
     * other room's id, but removed afterwards by its multi-room key. The removal happens right
     * after the request is sent, without waiting for the result.
     */
    private void sendFinishOtherRoomMessage(String otherRoomId, final IRCRTCResultCallback callBack) {

        if (null == mRoom || TextUtils.isEmpty(mRoom.getRoomId())
                || mRoom.getLocalUser() == null
                || TextUtils.isEmpty(mRoom.getLocalUser().getUserId())
                ) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            FinLog.e(TAG, "sendFinishOtherRoomMessage. Parameter is empty.");
            return;
        }

        String inviterRoomId = mRoom.getRoomId();
        String multiRoomKey = "";
        String inviteSessionId = "";
        String[] multiRoomKeyArray = new String[0];
        PKInfo pkInfo = mMultiRoomManager.
                getRoomAttributesElement().
                get(otherRoomId);
        // multiRoomKey and inviteSessionId stay empty, and the array holds no key, unless PK info
        // exists with a non-empty invite session id.
        if (null != pkInfo) {
            if (!TextUtils.isEmpty(pkInfo.getInviteSessionId())) {
                multiRoomKey = pkInfo.getMultiRoomKey();
                multiRoomKeyArray = new String[]{multiRoomKey};
                inviteSessionId = pkInfo.getInviteSessionId();
            }
        }

        ReportUtil.libTask(ReportUtil.TAG.FINISHOTHERROOM,
                "otherRoomId|multiRoomKey|inviteSessionId",
                otherRoomId, multiRoomKey, inviteSessionId);

        SignalManager.getInstance().finishOtherRoom(otherRoomId, "",
                inviterRoomId, inviteSessionId, mRoom.getLocalUser().getUserId(),
                multiRoomKeyArray,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.FINISHOTHERROOM,
                                "otherRoomId", otherRoomId);
                        onSuccessCallback(callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.FINISHOTHERROOM,
                                "otherRoomId|code",
                                otherRoomId, errorCode.getValue());
                        onFailedCallback(errorCode, callBack);
                    }
                });

        mMultiRoomManager.getRoomAttributesElement().remove(multiRoomKey);
    }


    /**
     * Publishes new local streams. The core receives the local streams plus the new ones as the
     * full set, the new ones separately, and all subscribed streams. The outcome returns as 3001
     * with the same list, tiny stream included, or as 3002.
     */
    public void publishStreams(List streams,
                        IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId",
                getRoomId());
        List<RCRTCOutputStream> allStreams = mLocalUser.getStreamsForInternal();
        // With tiny streams enabled and the default video stream in the list, a tiny stream is
        // created only if none exists yet. It is attached to the default video stream and appended
        // to the caller's list, so that list must be modifiable.
        if (mEngine.mEnableTinyStream && streams.contains(mEngine.getDefaultVideoStream())
                && mEngine.mDefaultVideoStream.getTinyVideoOutStream() == null) {
            RCTinyVideoOutStream tinyStream = new RCTinyVideoOutStream(mEngine.mUserId);
            mEngine.mDefaultVideoStream.setTinyVideoOutStream(tinyStream);
            streams.add(tinyStream);
        }

        // allStreams is the list from getStreamsForInternal with the new streams appended; it goes
        // to the core as the complete published set.
        allStreams.addAll(streams);
        mEngine.mRTCCore.publishStream(allStreams, streams, getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(), mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
            @Override
            public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> message) {
                ReportUtil.libRes(ReportUtil.TAG.PUBLISHAVSTREAM, getRoomId());
                sendMessage(3001,
                        streams,
                        message.first,
                        message.second,
                        callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libErrorW(ReportUtil.TAG.PUBLISHAVSTREAM, errorCode,
                        "roomId", getRoomId());
                sendMessage(3002, errorCode, streams, callBack);
            }
        }));
    }

    /**
     * Unpublishes streams. The core receives three lists: the remaining local streams, all
     * subscribed streams, and the removed ones. The outcome returns as 3081 with the final list or
     * as 3082.
     */
    public void unpublishedStreams(List<RCRTCOutputStream> streams, IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId",
                getRoomId());
        for (RCRTCOutputStream outputStream : streams) {
            // When the default video stream is in the list and has a tiny stream, the tiny stream
            // is appended too, so the caller's list must be modifiable.
            if (outputStream == mEngine.getDefaultVideoStream()
                    && mEngine.mDefaultVideoStream.getTinyVideoOutStream() != null) {
                // 将tinyStream加入到streams中
                streams.add(mEngine.mDefaultVideoStream.getTinyVideoOutStream());
                // The loop stops right after appending, because continuing a for-each over a list
                // that was just added to throws ConcurrentModificationException for standard lists
                // such as ArrayList.
                break;
            }
        }
        List<RCRTCOutputStream> currentStreams = mLocalUser.getStreamsForInternal();
        // Example: local streams [audio, video, tiny] minus [video, tiny] leave [audio] as the set
        // the core keeps published.
        currentStreams.removeAll(streams);
        mEngine.mRTCCore.unpublishedStreams(currentStreams,
                getAllSubscribedStreams(),
                streams,
                new MediaCommonParams<>(mRoom.getRoomId(), mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
            @Override
            public void onSuccess(List<MediaResourceInfo> message) {
                ReportUtil.libRes(ReportUtil.TAG.UNPUBLISHAVSTREAM, getRoomId());
                sendMessage(3081, streams, message, callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.UNPUBLISHAVSTREAM, errorCode,
                        "roomId", new Object[]{getRoomId()});
                sendMessage(3082, errorCode, callBack);
            }
        }));
    }

    /**
     * Subscribes to remote streams of the main room or of joined other rooms. If any requested
     * stream is not among those rooms' streams, the call fails with
     * RongRTCCodeSubscribeNotExistResources and nothing is sent. Otherwise the current
     * subscription set is merged with the request and sent as a whole.
     */
    public void subscribeStreams(List<? extends RCRTCInputStream> inputStreams,
                          IRCRTCResultDataCallback callback) {

        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                "roomId|streams",
                mRoom.getRoomId(),
                ReportUtil.resourceToString(inputStreams)
        );
        List<RCRTCInputStream> remoteStreams = new ArrayList<>();
        for (RCRTCRemoteUser user : mRoom.getRemoteUsers()) {
            remoteStreams.addAll(user.getStreams());
        }

        remoteStreams.addAll(getMultiRoomManager().
                getBaseRoomElemet().
                getOtherRoomInputStreams());

        if (RongRTCUtils.resourceNotExist(remoteStreams, inputStreams)) {
            ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                    RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
                    "roomId", mRoom.getRoomId());
            callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            return;
        }

        List<IStreamResource> needSubscribeStreams = getAllSubscribedStreams();

        // 删除重复
        for (RCRTCInputStream newStream : inputStreams) {
            // An old entry with the same stream id and media type as a requested stream is
            // dropped, so the requested object replaces it. Example: subscribed [u1 audio, u1
            // video] plus a request for [u1 video] gives [u1 audio, u1 video], where the video
            // entry is now the requested object.
            Iterator<IStreamResource> oldStreamIterator = needSubscribeStreams.iterator();
            while (oldStreamIterator.hasNext()) {
                IStreamResource oldStream = oldStreamIterator.next();
                RCRTCMediaType newStreamMediaType = newStream.getMediaType();
                if (TextUtils.equals(oldStream.getStreamId(),
                        newStream.getStreamId())
                        && newStreamMediaType ==
                        oldStream.getMediaType()) {
                    FinLog.d("InRoomState", "subscribedStreams.Delete duplicate.Uri : "
                            + oldStream.getUri() + " , new :" + newStream.getUri());
                    oldStreamIterator.remove();
                }
            }
        }

        needSubscribeStreams.addAll(inputStreams);
        onSubScribeStreams(needSubscribeStreams, callback,
                ReportUtil.TAG.ENGINESUBSCRIBESTREAMS);
    }

    /**
     * Unsubscribes streams by sending the subscribed set minus those streams. needExchange goes to
     * the core. otherRoomId goes to getAutoMixJSONInfo, where the other calls pass an empty
     * string. The outcome returns as 4041 with the removed streams or as 4042.
     */
    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, boolean needExchange,
                            String otherRoomId,
                            IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams|notifyFinished",
                getRoomId(), ReportUtil.resourceToString(streams), needExchange);

        List<RCRTCInputStream> remoteStreams = new ArrayList<>();
        for (RCRTCRemoteUser user : mRoom.getRemoteUsers()) {
            remoteStreams.addAll(user.getStreams());
        }
        List<IStreamResource> needSubscribeStreams = getAllSubscribedStreams();
        // removeAll compares with equals, so the given streams must match entries in the
        // subscribed set to be dropped from it.
        needSubscribeStreams.removeAll(streams);
        mEngine.mRTCCore.unsubscribeStreams(mLocalUser.getStreamsForInternal(),
                needSubscribeStreams,
                streams,
                needExchange,
                new MediaCommonParams<>(mRoom.getRoomId(), mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(otherRoomId),
                        mLocalUser.getRole(), new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getRoomId());
                        sendMessage(4041, streams,
                                callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libErrorW(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, errorCode,
                                getRoomId());
                        sendMessage(4042, errorCode, callback);
                    }
                }));
    }

    /**
     * Sends the current subscription set again unchanged. On success, each stream in it is marked
     * SUBSCRIBED through 4001.
     */
    public void resubscribeStreams(IRCRTCResultDataCallback callback) {
        ReportUtil.TAG tag = ReportUtil.TAG.RESUBSCRIBESTREAMS;
        ReportUtil.libTask(tag, "roomId",
                getRoomId());
        // 重订阅所有资源
        onSubScribeStreams(getAllSubscribedStreams(), callback, tag);
    }

    /**
     * Switches remote video streams between tiny and normal; each must be an
     * RCVideoInputStreamImpl. The new type is set before the request is sent, and any stream
     * missing from the subscription set is added. Success posts 3091, which marks only these
     * streams SUBSCRIBED. Failure posts 3092, which flips each type back and fails the callback.
     */
    public void switchStream(boolean tiny, List<RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), tiny);
        for (RCRTCStream stream : streams) {
            RCVideoInputStreamImpl videoInputStream = (RCVideoInputStreamImpl) stream;
            videoInputStream.setStreamType(tiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        List<IStreamResource> needSubscribeStreams = getAllSubscribedStreams();
        for (RCRTCInputStream stream : streams) {
            if (!needSubscribeStreams.contains(stream)) {
                // contains compares with equals, so a switched stream that is already subscribed
                // keeps a single entry, now carrying its new type.
                needSubscribeStreams.add(stream);
            }
        }
        mEngine.mRTCCore.subscribeStreams(mLocalUser.getStreamsForInternal(),
                needSubscribeStreams,
                new MediaCommonParams<>(mRoom.getRoomId(), mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", 0);
                        sendMessage(3091, streams, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code|desc",
                                errorCode.getValue(), errorCode.getReason());
                        sendMessage(3092, tiny, streams, errorCode, callback);
                    }
                }));
    }

    /**
     * Finds the error code and the failure callback by type anywhere in the payload array, so
     * callers may post them in any order beside other data. If several values match, the last one
     * wins. If either is missing, the failure is only logged and no callback runs.
     */
    private void onPubSubFailed(Message msg, MsgObjectWraper wraper) {
        Object[] objs = (Object[]) wraper.getData();
        IRCRTCFailedCallback callback = null;
        RTCErrorCode errorCode = null;
        for (Object obj : objs) {
            if (obj instanceof RTCErrorCode) {
                errorCode = (RTCErrorCode) obj;
            } else if (obj instanceof IRCRTCFailedCallback) {
                callback = (IRCRTCFailedCallback) obj;
            }
        }

        if (callback != null && errorCode != null) {
            callback.onFailed(errorCode);
        } else {
            FinLog.e(TAG, "onPubSubFailed: msg.what=" + msg.what + " , callback=" + (callback == null ? "null" : callback.toString()) + " , errorCode=" + ((errorCode == null ? "null" : errorCode.getValue())));
        }

    }


    /**
     * Renegotiates video sizes using a copy of the local published streams and all subscribed
     * streams. Both outcomes are posted as 3051, whose handler picks success or failure by whether
     * index 0 is an error code.
     */
    public void exchangeVideoSize(final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                "roomId",
                getRoomId());

        MediaCommonParams<IRCRTCResultCallback> params =
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(), mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                                "code",
                                0);
                        sendMessage(3051,
                                null, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                                "code|desc",
                                errorCode.getValue(), errorCode.getReason());
                        sendMessage(3051, errorCode, callback);
                    }
                }
                );

        mEngine.mRTCCore.exchangeVideoSize(getAllPubStreams(), getAllSubscribedStreams(),
                params);


    }

    /**
     * Exchanges the remote SDP again after joining another room, but only while
     * mActionQueue.hasPubAction() is false. Otherwise it fails at once with a parameter error
     * through 2077. Success posts 2076.
     */
    public void joinOtherExchangeRemoteSDP(IRCRTCResultDataCallback callback) {
        FinLog.d(TAG, "joinOtherExchangeRemoteSDP->start");
        if (!mActionQueue.hasPubAction()) {
            mEngine.mRTCCore.exchangeRemoteSDP(false,
                    mLocalUser.getStreamsForInternal(),
                    getAllSubscribedStreams(),
                    new MediaCommonParams<>(mRoom.getRoomId(),
                            mRoom.getClientSessionId(),
                            mRoom.getRoomType(),
                            mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                            mLocalUser.getRole(), new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                        @Override
                        public void onSuccess(ExchangeSDPDataResult message) {
                            FinLog.d(TAG, "joinOtherExchangeRemoteSDP->onSuccess");
                            sendMessage(2076, callback);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed :" + errorCode.getValue());
                            sendMessage(2077, callback, errorCode);
                        }
                    }
                    ));
        } else {
            FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed hasPubAction :" + mActionQueue.hasPubAction());
            sendMessage(2077, callback, RTCErrorCode.RongRTCCodeParameterError);
        }
    }

    /**
     * Exchanges the remote SDP again with the current published and subscribed streams and replies
     * through 2063 or 2064. The error code is logged but not passed on.
     */
    public void reExchangeSDP(IRCRTCResultDataCallback callback) {
        mEngine.mRTCCore.exchangeRemoteSDP(false,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult message) {
                        FinLog.i(TAG, "reExchangeSDP.onSuccess");
                        sendMessage(2063, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.i(TAG, "reExchangeSDP.onFailed :" + errorCode.getValue());
                        sendMessage(2064, callback);
                    }
                }
                ));
    }

    /**
     * Exchanges the remote SDP again with the current streams. No caller is answered, and both
     * outcomes are only logged.
     */
    public void userLeft() {
        mEngine.mRTCCore.exchangeRemoteSDP(false,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(), new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult message) {
                        FinLog.i(TAG, "exchangeRemoteSDP.onSuccess");
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.i(TAG, "exchangeRemoteSDP.onFailed :" + errorCode.getValue());

                    }
                }
                ));
    }

    /**
     * Publishes streams when switching to broadcaster. A null pair raises an engine-level
     * parameter error and releases the room. A null or empty list succeeds at once with null live
     * info. The publish runs as queued action 1; success answers with the live info through 5068,
     * and failure reports a kick and releases the room through 5069.
     */
    private void switchToBroadcasterPublish(Pair pair) {
        ReportUtil.TAG tag = ReportUtil.TAG.SWITCH_TO_BROADCASTER;
        ReportUtil.libStatus(tag,
                "desc|roomId|roomType|",
                "switchToBroadcasterPublish",
                mRoom.getRoomId(),
                mRoom.getRoomType().getRoomType());
        if (pair == null) {
            ReportUtil.libError(tag,
                    "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    "pair is empty");
            RTCEngineImpl.getInstance().engineError(RTCErrorCode.RongRTCCodeParameterError);
            releaseRoom(null);
            return;
        }

        List<RCRTCOutputStream> streams = (List<RCRTCOutputStream>) pair.first;
        final IRCRTCSwitchRoleDataCallback callback = (IRCRTCSwitchRoleDataCallback) pair.second;

        if (streams == null || streams.size() == 0) {
            onSuccessCallback(null, callback);
            return;
        }

        List<RCRTCOutputStream> outputStreams = new ArrayList<>();
        // Example: in a LIVE_AUDIO room, [audio, video] becomes [audio], with null entries
        // dropped. Other room types keep the given list, and only LIVE_AUDIO_VIDEO applies the
        // tiny-stream rule from publishStreams.
        boolean isAudioOnly = mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO;
        if (isAudioOnly) {
            for (RCRTCOutputStream stream : streams) {
                if (stream != null && stream.getMediaType() == RCRTCMediaType.AUDIO) {
                    outputStreams.add(stream);
                }
            }
        } else {
            if (mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO_VIDEO &&
                    mEngine.mEnableTinyStream && streams.contains(mEngine.getDefaultVideoStream())
                    && mEngine.mDefaultVideoStream.getTinyVideoOutStream() == null) {
                RCTinyVideoOutStream tinyStream = new RCTinyVideoOutStream(mEngine.mUserId);
                mEngine.mDefaultVideoStream.setTinyVideoOutStream(tinyStream);
                streams.add(tinyStream);
            }
        }

        mActionQueue.offer(1, isAudioOnly ? outputStreams : streams,
                new IRCRTCResultDataCallback<RCRTCLiveInfo>() {
                    @Override
                    public void onSuccess(RCRTCLiveInfo message) {
                        sendMessage(5068,
                                message, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER,
                                "code|desc",
                                errorCode.getValue(), "publishStream failed");
                        sendMessage(5069,
                                callback);
                    }
                });
    }


    /**
     * Flips each stream type back on the assumption that it was set from the opposite value. A
     * failed switch to tiny restores NORMAL, and a failed switch to normal restores TINY.
     */
    private void onSwitchStreamFailed(boolean isTiny, List<RCRTCStream> streams) {
        for (RCRTCStream stream : streams) {
            RCVideoInputStreamImpl videoInputStream = (RCVideoInputStreamImpl) stream;
            videoInputStream.setStreamType(isTiny ? RCRTCStreamType.NORMAL : RCRTCStreamType.TINY);
        }
    }

    /**
     * Exposes the action queue, which is the same object for the whole life of this state.
     */
    public PubSubActionQueue getPubSubQueue() {
        return mActionQueue;
    }

    /**
     * Pushes an audio bitrate into the mix config of the live stream, and sends nothing without
     * live info. The config is an RCRTCMixConfig with only the audio bitrate set, serialized by
     * Gson. It is posted to the config URL from mLiveInfo, which must be an RCRTCLiveInfoImpl, and
     * the result is only reported.
     */
    private void setAudioQualityMixConfig(int bitrate) {
        ReportUtil.TAG tag = ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG;

        ReportUtil.libTask(tag, "bitrate", bitrate);

        if (null == mLiveInfo) {
            ReportUtil.libError(tag, "error", "liveInfo is null");
            return;
        }

        RCRTCMixConfig rcrtcMixConfig = new RCRTCMixConfig();
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        RCRTCMixConfig.MediaConfig.AudioConfig audioConfig = new RCRTCMixConfig.MediaConfig.AudioConfig();
        audioConfig.setBitrate(bitrate);
        mediaConfig.setAudioConfig(audioConfig);
        rcrtcMixConfig.setMediaConfig(mediaConfig);

        Gson gson = new Gson();
        String jsonStr = gson.toJson(rcrtcMixConfig);

        String configUrl = ((RCRTCLiveInfoImpl) mLiveInfo).getConfigUrl();

        ReportUtil.libStatus(tag, "config", jsonStr);

        SignalManager.getInstance().setMCUConfig(configUrl, mRoom.getRoomId(),
                mRoom.getSessionId(), jsonStr, new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        ReportUtil.libRes(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG,
                                "code", 0);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG,
                                "code", errorCode.getValue());
                    }
                });
    }


    /**
     * Posts a caller's MCU config and inspects the response. A non-empty pull_url whose JSON has
     * broadcast equal to 0 hands the callback to CDNServerBroadcast. Any other response succeeds
     * directly. A response that cannot be parsed as JSON fails with JsonParseError.
     */
    private void setMCUConfig(String configUrl, final String roomId,
                      String sessionId, String mcuConfig,
                      final boolean enableInnerCDN,
                      final IRCRTCResultCallback callBack) {
        SignalManager.getInstance().setMCUConfig(configUrl, roomId,
                sessionId, mcuConfig, new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("pull_url")) {
                                String pullUrlStr = jsonObject.optString("pull_url");
                                if (!TextUtils.isEmpty(pullUrlStr)) {
                                    JSONObject pullUrlJSONObject = new JSONObject(pullUrlStr);
                                    // broadcast starts at -1, so a pull_url without the key is not
                                    // treated as 0. Example: {"broadcast":0} triggers a broadcast,
                                    // while {"broadcast":1} or no key succeeds at once.
                                    int broadcast = -1;
                                    if (pullUrlJSONObject.has("broadcast")) {
                                        broadcast = pullUrlJSONObject.optInt("broadcast");
                                    }

                                    if (broadcast == 0) {
                                        CDNServerBroadcast(roomId, pullUrlStr, enableInnerCDN, callBack);
                                    } else {
                                        callBack.onSuccess();
                                    }
                                } else {
                                    callBack.onSuccess();
                                }
                            } else {
                                callBack.onSuccess();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG,
                                    "code|desc",
                                    RTCErrorCode.JsonParseError,
                                    e.getMessage());
                            callBack.onFailed(RTCErrorCode.JsonParseError);
                        }

                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        callBack.onFailed(errorCode);
                    }
                });
    }

    /**
     * Forwards an inner-CDN change to SignalManager and posts the outcome back: 5051 with the
     * returned pull URL and the flag, or 5036 with the error.
     */
    private void enableInnerCDN(String configUrl, String roomId, String sessionId, String url,
                        final boolean isEnable,
                        final IRCRTCResultCallback callBack) {
        SignalManager.getInstance().enableInnerCDN(configUrl, roomId, sessionId,
                url, new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String pullUrl) {
                        sendMessage(5051,
                                pullUrl, isEnable, callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        sendMessage(5036,
                                errorCode, callBack);
                    }
                });
    }

    /**
     * Parses the returned pull URL into CDNResourceInfo. A broadcast value of 0 routes it through
     * CDNServerBroadcast, whose 5038 reply later updates the room's CDN info. Any other value
     * stores the info with the flag at once and succeeds.
     */
    private void enableInnerCDNSuccess(String pullUrl, boolean isEnable, IRCRTCResultCallback callBack) {
        CDNResourceInfo info = new CDNResourceInfo(pullUrl);
        int broadcast = info.getBroadcast();

        String roomId = mRoom.getRoomId();
        if (broadcast == 0) {
            CDNServerBroadcast(roomId, pullUrl, isEnable, callBack);
        } else {
            info.setEnableInnerCDN(isEnable);
            mRoom.setCDNResourceInfo(info);
            ReportUtil.libRes(ReportUtil.TAG.ENABLE_INNER_CDN,
                    "roomId|url|broadcast", roomId,
                    pullUrl, broadcast);
            onSuccessCallback(callBack);
        }
    }

    /**
     * Writes the pull URL, with an added enableInnerCDN field, as a one-element JSON array under
     * cdn_uris. The array is diffused as a key/value, and that result answers the caller through
     * 5038 or 5037. It is also written as the room's inner cdn_uris attribute, whose failure is
     * only reported. If the pull URL is not valid JSON, cdn_uris is sent empty and the original
     * URL reaches 5038.
     */
    private void CDNServerBroadcast(final String roomId,
                                    String pullUrl,
                                    final boolean enableInnerCDN,
                                    final IRCRTCResultCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.BROADCAST_CDN_SERVER,
                "roomId|pullUrl|enableInnerCDN", getRoomId(),
                pullUrl, enableInnerCDN);
        String tmpPullUrl = pullUrl;
        String cdnUris;

        try {
            JSONObject pullUrlJSONObject = new JSONObject(pullUrl);
            // Example: a pull URL object P gains enableInnerCDN, and cdn_uris becomes the array
            // [P]. After a reconnect, reconnectSuccessGetRoomAttributes reads P back from index 0.
            pullUrlJSONObject.putOpt("enableInnerCDN", enableInnerCDN);
            tmpPullUrl = pullUrlJSONObject.toString();
            JSONArray array = new JSONArray();
            array.put(pullUrlJSONObject);
            cdnUris = array.toString();
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE,
                    "CDNServerBroadcast", "JSONException : " + e);
            cdnUris = "";
        }

        RTCStatusDate[] contents = new RTCStatusDate[]{ResourceTools
                .getStatusDate("cdn_uris", cdnUris)};
        final String finalTmpPullUrl = tmpPullUrl;

        SignalManager.getInstance().diffusionKV(roomId, contents,
                "RCRTC:TotalContentResources",
                new RTCStatusDate[0], new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.BROADCAST_CDN_SERVER,
                                "roomId", roomId);
                        sendMessage(5038,
                                finalTmpPullUrl, callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.BROADCAST_CDN_SERVER,
                                "roomId|code",
                                getRoomId(), errorCode);
                        sendMessage(5037,
                                callBack, errorCode);
                    }
                });

        // Started without waiting for the diffusion above, and it does not affect the caller's
        // callback. This stored value is what reconnectSuccessGetRoomAttributes reads back.
        SignalManager.getInstance().rtcPutInnerData(roomId,
                RCAttributeType.ROOM, "cdn_uris", cdnUris,
                null,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.BROADCAST_CDN_SERVER,
                                "code|desc",
                                errorCode.getValue(),
                                "Failed to set room properties (cdn_uris)");
                    }
                });
    }

}
