/*
 * Handles engine messages while the engine is set up but not in a room: it stores credentials,
 * starts joins and finishes them. A join goes out through SignalManager, and its asynchronous
 * reply is posted back to the engine as 2001 (member join), 2003 (viewer join) or 2002 (failure).
 * The room is therefore built in handleMessage, not in the signal callback. A successful join
 * builds an RCRoomImpl, stores it in the engine, opens the peer connection and starts statistics.
 * It then moves to InRoomState or AudienceState before reporting success. Messages 5000 and 10000
 * are deferred and handled again after moving to ObserverState or DisConnectingState.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.module.HardwareTestManager;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 状态：引擎已初始化，未加入房间
 */
public class IdleState extends AbstractBaseState {
    private static final String TAG = "IdleState";

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        switch (msg.what) {
            // Stores the user id and token on the engine; later joins read mEngine.mUserId for the
            // room and the peer connection.
            case 1010:
                mEngine.mUserId = (String) objectWraper.getData(0);
                mEngine.mToken = (String) objectWraper.getData(1);
                break;
            // Payloads are Object[] argument lists, and getData(i) yields null for a missing
            // index, so a short list passes nulls on.
            case 2000:
                joinRoom((String) objectWraper.getData(0), (RCRTCRoomConfig) objectWraper.getData(1),
                        (IRCRTCResultDataCallback<RCRTCRoom>) objectWraper.getData(2));
                break;
            case 2001:
                joinRoomSuccess((String) objectWraper.getData(0), (RCRTCRoomConfig) objectWraper.getData(1),
                        (List<RTCUser>) objectWraper.getData(2), (Object[]) objectWraper.getData(3),
                        (IRCRTCResultDataCallback<RCRTCRoom>) objectWraper.getData(4));
                break;
            case 2003:
                audienceJoinSuccess((String) objectWraper.getData(0), (RCRTCRoomConfig) objectWraper.getData(1),
                        (Object[]) objectWraper.getData(2), (IRCRTCResultDataCallback<RCRTCRoom>) objectWraper.getData(3));
                break;
            case 2002:
                onFailedCallback((RTCErrorCode) objectWraper.getData(0), (IRCRTCFailedCallback) objectWraper.getData(1));
                break;
            // The status listener is set or cleared only once the engine has an RTC core;
            // otherwise the request is dropped but still counts as handled.
            case 2010:
                if (mEngine.mRTCCore != null) {
                    mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) objectWraper.getData());
                }
                break;
            case 2011:
                if (mEngine.mRTCCore != null) {
                    mEngine.mRTCCore.setRTCStatusReportListener(null);
                }
                break;
            case 2101:
                ((HardwareTestManager) objectWraper.getData(0)).startEchoTest((Integer) objectWraper.getData(1));
                break;
            case 2102:
                ((HardwareTestManager) objectWraper.getData(0)).stopEchoTest();
                break;
            // The message is deferred first and the state changes after, so ObserverState receives
            // the same 5000 and starts the live-URL subscription.
            case 5000:
                mEngine.deferMessage(msg);
                transitionTo(mEngine.mObserverState);
                break;
            // Same pattern: DisConnectingState handles the deferred 10000.
            case 10000:
                mEngine.deferMessage(msg);
                transitionTo(mEngine.mDisConnectingState);
                break;
            // Returning false leaves the message unhandled by this state.
            default:
                return false;
        }
        return true;
    }

    /**
     * Joins the room on the IM signal server; the reply comes back to this state as 2001 (users,
     * token, session id, room data) or 2002 (error code).
     */
    private void joinRoom(final String roomId, final RCRTCRoomConfig config,
                          final IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // Viewers join through viewerJoinRoom and get no user list, hence the separate 2003 reply.
        if (config.getLiveRole() == RCRTCLiveRole.AUDIENCE) {
            SignalManager.getInstance().viewerJoinRoom(roomId, config.getRoomType(),
                    new IRCRTCResultDataCallback<Object[]>() {
                        @Override
                        public void onSuccess(Object[] values) {
                            mEngine.sendMessage(2003, roomId, config, values, callback);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            mEngine.sendMessage(2002, errorCode, callback);
                        }
                    });
            // This return keeps a viewer from also running the member join below.
            return;
        }
        SignalManager.getInstance().joinRoom(roomId, config.getRoomType(), false,
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                    @Override
                    public void onSuccess(List<RTCUser> users, Object[] values) {
                        mEngine.sendMessage(2001, roomId, config, users, values, callback);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                        // The core error's numeric value is mapped onto RTCErrorCode.
                        mEngine.sendMessage(2002, RTCErrorCode.valueOf(errorCode.getValue()), callback);
                    }
                });
    }

    /**
     * Builds the room from the reply ([token, sessionId, room data], as SwitchingState reads it),
     * opens the peer connection and enters the room.
     */
    private void joinRoomSuccess(String roomId, RCRTCRoomConfig config, List<RTCUser> users, Object[] extra,
                                 IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // Each element is read only if present: an extra of length 2 yields the token and session
        // id, with kv left null.
        String rtcToken = extra.length >= 1 ? (String) extra[0] : null;
        String sessionId = extra.length >= 2 ? (String) extra[1] : null;
        HashMap<String, String> kv = extra.length >= 3 ? (HashMap<String, String>) extra[2] : null;
        // infos[0] becomes the room's remote-user map and infos[1] a list handed to refreshData.
        // infos[2] is the list passed to sendUnpublishedCmd.
        Object[] infos = RongRTCUtils.parseRTCUser(users, mEngine.mUserId);
        RongRTCUtils.sendUnpublishedCmd((List) infos[2], roomId);
        // The ping manager is shared by the room and the MultiRoomManager and follows the
        // configured auto-reconnect flag.
        RTCPingManager pingManager = new RTCPingManager(roomId, mEngine.mContext, mEngine.mConfig.isAutoReconnect());
        // Each joined room gets a fresh id from UUID22.getUUID22().
        RCRoomImpl room = new RCRoomImpl(roomId, config, mEngine.mUserId, UUID22.getUUID22());
        room.refreshData(roomId, config, (Map<String, RCRTCRemoteUser>) infos[0], sessionId, rtcToken, pingManager,
                (List) infos[1]);
        MultiRoomManager manager = new MultiRoomManager(room, pingManager);
        RongRTCUtils.parseRoomKV(room, manager, kv);
        // The room and manager are stored before the transition, so they are in place when
        // InRoomState takes over.
        mEngine.mRoom = room;
        mEngine.mInRoomState.setMultiRoomManager(manager);
        mEngine.mRTCCore.initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
                new RTCConnectionEvents());
        RongRtcStatMagr.instance.start(roomId, config.getLiveRole());
        SignalManager.getInstance().setRtcToken(rtcToken);
        FinLog.d(TAG, "joinRoomSuccess roomId : " + roomId + " , sessionId : " + sessionId);
        // The state changes before the success callback, so the engine is already in InRoomState
        // when the caller learns of the join.
        transitionTo(mEngine.mInRoomState);
        onSuccessCallback(room, callback);
    }

    /**
     * A viewer's room is built from the room's key-values ([token, kv] from the viewer join): the
     * anchors with their streams, the mixed live streams, the session id and the CDN stream.
     */
    private void audienceJoinSuccess(String roomId, RCRTCRoomConfig config, Object[] values,
                                     IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // values must hold the token at 0 and a non-null key-value map at 1; neither is checked
        // here.
        String token = (String) values[0];
        Map<String, String> kv = (Map<String, String>) values[1];
        Map<String, RCRTCRemoteUser> anchors = new LinkedHashMap<>();
        RCRTCRemoteUser liveUser = null;
        try {
            // A missing or empty RC_ANCHOR_LIST is read as "[]", giving a room without anchors.
            // Each listed id becomes an RCRemoteUserImpl keyed by that id, kept in list order by
            // the LinkedHashMap.
            JSONArray anchorList = new JSONArray(TextUtils.isEmpty(kv.get("RC_ANCHOR_LIST")) ? "[]" : kv.get("RC_ANCHOR_LIST"));
            for (int i = 0; i < anchorList.length(); i++) {
                anchors.put(anchorList.getString(i), new RCRemoteUserImpl(anchorList.getString(i), ""));
            }
            for (Map.Entry<String, String> entry : kv.entrySet()) {
                // Resource keys are "RC_RES_" plus a user id, and substring(7) drops that
                // seven-character prefix. For example, "RC_RES_u1" maps to anchor "u1"; keys of
                // users not in the list find no anchor and are skipped.
                RCRTCRemoteUser anchor = entry.getKey().startsWith("RC_RES_")
                        ? anchors.get(entry.getKey().substring(7)) : null;
                if (anchor != null && !TextUtils.isEmpty(entry.getValue())) {
                    HandleChatRoomKVTools.updateRemoteUserRes((RCRemoteUserImpl) anchor, entry.getValue(), null);
                    // Only the first non-empty resource entry in the map's iteration order
                    // supplies the live user.
                    if (liveUser == null) {
                        liveUser = HandleChatRoomKVTools.updateLiveStreams(null, entry.getValue(), roomId,
                                config.getRoomType(), null).first;
                    }
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "audienceJoinSuccess: " + e);
        }
        RCRoomImpl room = new RCRoomImpl(roomId, config, mEngine.mUserId, UUID22.getUUID22());
        // A missing session id is stored as an empty string, and viewers get no ping manager and
        // no user list, unlike the member path.
        String sessionId = kv.get("RC_RTC_SESSIONID");
        room.refreshData(roomId, config, anchors, sessionId == null ? "" : sessionId, token, null, null);
        // The CDN stream is applied only when the RC_CDN key exists, after the room is built, and
        // liveUser may still be null here.
        if (kv.containsKey("RC_CDN")) {
            HandleChatRoomKVTools.updateCDNStream(room, liveUser, kv.get("RC_CDN"), roomId, config.getRoomType(), null);
        }
        // liveUser stays null when no listed anchor had a non-empty resource entry.
        room.setVirtualLiveUser(liveUser);
        mEngine.mRoom = room;
        mEngine.mRTCCore.initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
                new RTCConnectionEvents());
        RongRtcStatMagr.instance.start(roomId, RCRTCLiveRole.AUDIENCE);
        SignalManager.getInstance().setRtcToken(token);
        // Viewers move to AudienceState instead of InRoomState, again before the success callback.
        transitionTo(mEngine.mAudienceState);
        onSuccessCallback(room, callback);
    }
}
