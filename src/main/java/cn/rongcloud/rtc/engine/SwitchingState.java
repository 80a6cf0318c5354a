/*
 * Drives the engine while the local user changes live role: each role switch runs as a chain of
 * message codes, and each asynchronous signalling result is turned back into the next code for
 * handleMessage. The audience path quits the media server (5074, 5072), switches role and pulls
 * the room KV, then rebuilds the room from the KV (5061) and moves to the audience state. The
 * broadcaster path quits the live session (5075, 5073), switches role, then rebuilds the room from
 * the returned users (5065) and moves to the in-room state. Failures either return the user to the
 * previous state with an error (5070, 5071) or report a kick and tear the room down through
 * releaseRoom (5062, 5066). The cached room and local user are read by most steps, so enter() must
 * have run before any code here is handled.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SwitchingState extends AbstractBaseState {

    private static final String TAG = SwitchingState.class.getName();

    /**
     * Built from the room type carried by message 5061 or 5065. switchToBroadcasterSuccess reads
     * this field rather than a parameter, so case 5065 must assign it before the call.
     */
    private RCRTCRoomConfig mRoomConfig;

    /**
     * Copied from the engine in enter() and set to null by releaseRoom; every other handler
     * dereferences them without a check.
     */
    private RCRoomImpl mRoom;
    private RCLocalUserImpl mLocalUser;

    public SwitchingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        // Runs on each entry into this state, so the cached room is refreshed even if an earlier
        // releaseRoom cleared it.
        super.enter();
        mRoom = mEngine.mRoom;
        mLocalUser = (RCLocalUserImpl) mRoom.getLocalUser();
    }

    /**
     * Reads the id through the engine, so log calls that use it do not depend on the cached mRoom
     * field.
     */
    private String getRoomId() {
        return mEngine.getRoomId();
    }

    /**
     * Returns true for every code listed below and false for any other, telling the caller that
     * this state did not consume the message.
     */
    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper wraper) {
        boolean result = true;
        switch (msg.what) {
            // 切换到观众：角色切换与拉取 KV 成功
            case 5061:
                // The getData indexes follow the argument order of sendMessage(5061, {token, kv},
                // roomId, roomType, callback) in switchToAudience: 0 is the token/KV pair, 1 the
                // room id, 2 the room type, 3 the callback.
                mRoomConfig =
                        RCRTCRoomConfig.Builder.create()
                                .setRoomType((RCRTCRoomType) wraper.getData(2))
                                .setLiveRole(RCRTCLiveRole.AUDIENCE)
                                .build();
                switchToAudienceSuccess(
                        (Object[]) wraper.getData(0),
                        (String) wraper.getData(1),
                        mRoomConfig,
                        (IRCRTCSwitchRoleCallback) wraper.getData(3));
                break;
            // 切换到主播：角色切换成功
            case 5065:
                // Indexes match sendMessage(5065, {users, values}, roomId, roomType,
                // outputStreams, callback) in switchRole, so 0 holds the pair, 1 the room id, 2
                // the room type, 3 the streams and 4 the callback.
                mRoomConfig =
                        RCRTCRoomConfig.Builder.create()
                                .setRoomType((RCRTCRoomType) wraper.getData(2))
                                .setLiveRole(RCRTCLiveRole.BROADCASTER)
                                .build();
                switchToBroadcasterSuccess(
                        (String) wraper.getData(1),
                        (Object[]) wraper.getData(0),
                        (List<? extends RCRTCOutputStream>) wraper.getData(3),
                        (IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) wraper.getData(4));
                break;
            // quitLive failed with a code other than 45001, so the role was never changed on the
            // server; the user goes back to the audience state.
            case 5070:
            {
                onFailedCallback(
                        (RTCErrorCode) wraper.getData(0),
                        (IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) wraper.getData(1));
                mEngine.transitionTo(mEngine.mAudienceState);
                break;
            }
            // Full leave requested while switching; the caller's callback gets the server's
            // leaveRoom result.
            case 9000:
                releaseRoom(true, (IRCRTCResultCallback) wraper.getData());
                break;
            // quitMediaServer failed with a code other than 45001; the user is still a
            // broadcaster, so control returns to the in-room state before the error is reported.
            case 5071:
            {
                mEngine.transitionTo(mEngine.mInRoomState);
                onFailedCallback((RTCErrorCode) wraper.getData(0), (IRCRTCFailedCallback) wraper.getData(1));
                break;
            }
            // First step of the audience switch.
            case 5074:
                switchToAudienceQuitMediaServer((IRCRTCSwitchRoleCallback) wraper.getData());
                break;
            // The audience switch failed after the media server was quit and the peer connection
            // freed. Only the local signal room is left (needLeaveRoom false), and no callback is
            // passed to releaseRoom.
            case 5062:
                onKickedCallback((IRCRTCSwitchRoleCallback) wraper.getData());
                releaseRoom(false, null);
                break;
            // Second step of the audience switch, reached after the media server quit succeeded or
            // returned 45001.
            case 5072:
                switchToAudience((IRCRTCSwitchRoleCallback) wraper.getData());
                break;
            // Second step of the broadcaster switch, reached after quitLive succeeded or returned
            // 45001.
            case 5073:
                switchRole(
                        (List<? extends RCRTCOutputStream>) wraper.getData(0),
                        (IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) wraper.getData(1));
                break;
            // First step of the broadcaster switch.
            case 5075:
                switchToBroadcaster(
                        (List<? extends RCRTCOutputStream>) wraper.getData(0),
                        (IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) wraper.getData(1));
                break;
            // The broadcaster switch failed after the peer connection was freed; this is handled
            // the same way as 5062.
            case 5066:
            {
                onKickedCallback((IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) wraper.getData(0));
                releaseRoom(false, null);
                break;
            }
            // A connection status change ends the session. SIGN_OUT is reported as an IM logout,
            // and every other status is reported as a login from another client. The listener is
            // told before releaseRoom clears the room, so getRoomId still returns the id.
            case 1011: {
                IRongCoreListener.ConnectionStatusListener.ConnectionStatus status = (IRongCoreListener.ConnectionStatusListener.ConnectionStatus) wraper.getData();
                RCRTCParamsType.RCRTCKickedReason reason = RCRTCParamsType.RCRTCKickedReason.IM_LOGOUT;
                if (IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT == status) {
                    ReportUtil.libStatus(ReportUtil.TAG.IMLOGOUT, "roomId", getRoomId());
                } else {
                    reason = RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                    ReportUtil.libStatus(ReportUtil.TAG.KICKEDBYOTHERCLIENT, "roomId", getRoomId());
                }
                if (RTCEngineImpl.getInstance().getEngineEventListener() != null) {
                    RTCEngineImpl.getInstance().getEngineEventListener().onKicked(getRoomId(), reason);
                }
                releaseRoom(true, null);
            }
            break;
            // Plugins are shut down and the deferred queue is emptied before this message defers
            // itself, so it is the only message still pending when releaseRoom moves the engine to
            // the disconnecting state.
            case 10000:
                mEngine.unInitFaceBeautyPlugin();
                mEngine.unInitVoiceBeautyPlugin();
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(true, null);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Tears down the current room and moves the engine to the disconnecting state. Any other
     * joined rooms are left first. Global rate and FPS flags, stats and the default streams are
     * then reset, the local user and room are released, and finally the server or signalling layer
     * is told. callBack is used only when needLeaveRoom is true.
     */
    public void releaseRoom(boolean needLeaveRoom, IRCRTCResultCallback callBack) {

        List<String> otherRoom = null;
        // Each room returned by leaveAllOtherRoom is released locally and sent a leave message.
        // The leave result is only logged, so a failure does not stop the main room from being
        // released.
        if (getMultiRoomManager() != null && getMultiRoomManager().getBaseRoomElemet() != null) {
            otherRoom = getMultiRoomManager().getBaseRoomElemet().leaveAllOtherRoom();
        }
        if (otherRoom != null && otherRoom.size() > 0) {
            for (final String otherRoomId : otherRoom) {
                //释放其他房间
                getMultiRoomManager().getBaseRoomElemet().otherRoomRelease(otherRoomId);
                //离开房间 信令
                SignalManager.getInstance()
                        .sendleaveOtherRoomMessage(
                                otherRoomId,
                                new IRCRTCResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        FinLog.d(
                                                TAG,
                                                "releaseRoom->leaveOtherRoom Success :"
                                                        + otherRoomId);
                                    }

                                    @Override
                                    public void onFailed(RTCErrorCode errorCode) {
                                        FinLog.d(
                                                TAG,
                                                "releaseRoom->leaveOtherRoom Failed :"
                                                        + otherRoomId
                                                        + " errorCode :"
                                                        + errorCode.getValue());
                                    }
                                });
            }
        }

        ReportUtil.libTask(
                ReportUtil.TAG.RELEASEROOM,
                "roomId|needLeaveRoom",
                getRoomId(),
                needLeaveRoom);
        // These are process-wide settings; clearing them here means the next room starts with
        // default rate, FPS and stats.
        RongRtcStatMagr.instance.release();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        mEngine.screenShareOutputStream.resetStream();
        mLocalUser.release();
        mRoom.release();
        // The id is copied into a final local because mRoom is set to null a few lines below,
        // before the asynchronous leaveRoom callback can run.
        final String roomId = mRoom.getRoomId();
        // true asks the server to remove this user from the room and forwards the result to
        // callBack. false, used on the kick paths, only leaves the signalling room locally.
        if (needLeaveRoom) {
            //向服务器发送数据,让服务器将自己从房间中剔除
            SignalManager.getInstance()
                    .leaveRoom(
                            roomId,
                            mRoom.getRoomType(),
                            mRoom.getClientSessionId(),
                            new IRCRTCResultCallback() {
                                @Override
                                public void onSuccess() {
                                    ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                                    onSuccessCallback(callBack);
                                }

                                @Override
                                public void onFailed(RTCErrorCode errorCode) {
                                    ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
                                    onFailedCallback(errorCode, callBack);
                                }
                            });
        } else {
            SignalManager.getInstance().leaveSignalRoom(roomId);
        }
        // The engine's room is also cleared, so later code that checks mEngine.mRoom for null
        // (such as switchToAudienceComplete) sees that the room is gone.
        mLocalUser = null;
        mRoom = null;
        mEngine.mRoom = null;
        FinLog.i(TAG, "releaseAll end");
        // This transition happens without waiting for leaveRoom; the callback reports the result
        // later.
        transitionTo(mEngine.mDisConnectingState);
    }

    /**
     * Runs once the role switch and KV pull have succeeded. Broadcaster-side state is dropped
     * (stats restart under the audience role, default streams reset for audience, local user
     * released), and switchToAudienceComplete then rebuilds the room as an audience member.
     */
    public void switchToAudienceSuccess(
            Object[] values,
            String roomId,
            RCRTCRoomConfig config,
            IRCRTCSwitchRoleCallback callback) {
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        RongRtcStatMagr instance = RongRtcStatMagr.instance;
        instance.release();
        instance.start(mRoom.getRoomId(), RCRTCLiveRole.AUDIENCE);
        mEngine.mDefaultAudioStream.switchToAudienceResetStream();
        mEngine.mDefaultVideoStream.switchToAudienceResetStream();
        mLocalUser.release();

        mRoom.switchToAudienceRelease();
        ReportUtil.libStatus(
                ReportUtil.TAG.SWITCH_TO_AUDIENCE, "roomId|desc", roomId, "releaseAll end");
        // values is the {token, kv} array built in switchToAudience.
        switchToAudienceComplete(values, roomId, config, callback);
    }

    /**
     * Builds the audience view of the room from the chat-room KV. RC_ANCHOR_LIST gives the anchor
     * user ids, each RC_RES_ entry gives one anchor's resources, RC_RTC_SESSIONID gives the
     * session, and RC_CDN gives a CDN stream. The room is then refreshed with these values, the
     * new token is installed, and the callback is told of success.
     */
    private void switchToAudienceComplete(
            Object[] values,
            String roomId,
            RCRTCRoomConfig config,
            IRCRTCSwitchRoleCallback callback) {
        String token = (String) values[0];
        // The KV map is later modified (RC_CDN is removed), so this method changes the map that
        // the pullKV result supplied.
        Map<String, String> kv = (Map<String, String>) values[1];

        // LinkedHashMap keeps the anchors in list order; if an id appears twice, only one entry is
        // kept.
        Map<String, RCRTCRemoteUser> anchorUsers = new LinkedHashMap<>();
        RCRTCRemoteUser virtualLiveUser = null;
        // Resource entries are read only inside this branch, so when the anchor list is missing or
        // empty the room gets no anchors and virtualLiveUser stays null.
        if (!TextUtils.isEmpty(kv.get("RC_ANCHOR_LIST"))) {
            try {
                JSONArray anchorUserJsonArray =
                        new JSONArray(kv.get("RC_ANCHOR_LIST"));

                for (int i = 0; i < anchorUserJsonArray.length(); ++i) {
                    String userId = anchorUserJsonArray.getString(i);
                    anchorUsers.put(userId, new RCRemoteUserImpl(userId, ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For a key such as "RC_RES_u1" with a non-empty value, the user id is "u1" (the key
            // minus its 7-character prefix).
            String kvPrefixRcStream = "RC_RES_";
            for (Map.Entry<String, String> entry : kv.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())
                        && entry.getKey().startsWith(kvPrefixRcStream)) {
                    String userId = entry.getKey().substring(kvPrefixRcStream.length());
                    RCRTCRemoteUser remoteUser = anchorUsers.get(userId);
                    // Resource entries for users who are not in the anchor list are ignored.
                    if (remoteUser == null) {
                        continue;
                    }
                    try {
                        HandleChatRoomKVTools.updateRemoteUserRes(
                                (RCRemoteUserImpl) remoteUser, entry.getValue(), null);

                        // Once a non-null virtual user is produced, later resource entries no
                        // longer replace it. Which entry produces it depends on the map's
                        // iteration order.
                        if (virtualLiveUser == null) {
                            virtualLiveUser =
                                    HandleChatRoomKVTools.updateLiveStreams(
                                            null,
                                            entry.getValue(),
                                            roomId,
                                            config.getRoomType(),
                                            null).first;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // An absent key leaves the session id as the empty string; it is not null.
        String sessionId = "";
        if (kv.containsKey("RC_RTC_SESSIONID")) {
            sessionId = kv.get("RC_RTC_SESSIONID");
        }

        RCRTCRoomType roomType = config.getRoomType();
        // The engine's room may have been cleared while the KV was being pulled. In that case the
        // switch ends as a kick, and this state makes no transition.
        if (mEngine.mRoom == null) {
            ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "desc", new Object[]{"Failed to switch to audience(mEngine.mRoom is empty)"});
            onKickedCallback(callback);
            return;
        }
        // Recreates the peer connection that switchToAudience freed; this happens only once the
        // room is known to still exist.
        initPeerConnection();

        // Anchors, session id and token are applied before the CDN stream and the virtual user are
        // attached to the refreshed room.
        mEngine.mRoom.refreshData(roomId, config, anchorUsers, sessionId, token, null, null);
        if (kv.containsKey("RC_CDN")) {
            // remove also deletes the key from the pulled map.
            String cdn = kv.remove("RC_CDN");
            HandleChatRoomKVTools.updateCDNStream(
                    mEngine.mRoom, virtualLiveUser, cdn, roomId, roomType, null);
        }
        // 设置虚拟用户
        mEngine.mRoom.setVirtualLiveUser(virtualLiveUser);
        //重置信令token
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());
        // The state change comes before the success callback, so the caller sees the audience
        // state when it is notified.
        transitionTo(mEngine.mAudienceState);
        onSuccessCallback(callback);
    }

    /**
     * Gives the engine a new peer connection sized by the signalling layer's maximum stream count,
     * with a new event handler. The success paths call it after the room has been checked for
     * null.
     */
    private void initPeerConnection() {
        mEngine.mRTCCore.initPeerConnection(
                mEngine.mUserId,
                SignalManager.getInstance().getMaxStreamCount(),
                new RTCConnectionEvents());
    }

    /**
     * * 切换到观众 先退出音视频服务器，再切换
     */
    private void switchToAudienceQuitMediaServer(IRCRTCSwitchRoleCallback callback) {
        // Failure codes other than 45001 lead to 5071, which keeps the user as a broadcaster in
        // the in-room state.
        String roomId = mRoom.getRoomId();
        ReportUtil.libStatus(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "desc", "quitMediaServer");
        SignalManager.getInstance()
                .quitMediaServer(
                        roomId,
                        mRoom.getRoomType(),
                        mRoom.getClientSessionId(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                // The result is posted back as a message, not handled inside this
                                // callback, so the next step runs through handleMessage.
                                sendMessage(5072, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "desc|code", new Object[]{"quitMediaServer", errorCode.getValue()});
                                // 45001 时按成功继续切换
                                if (errorCode.getValue() == 45001) {
                                    sendMessage(5072, callback);
                                } else {
                                    sendMessage(5071, errorCode, callback);
                                }
                            }
                        });
    }

    /**
     * * 切换到观众 先离开其他房间并释放连接，再切换角色
     */
    private void switchToAudience(final IRCRTCSwitchRoleCallback callback) {
        // Leaves and releases other rooms the same way releaseRoom does, then frees the peer
        // connection and asks the signalling layer to switch role. On success it pulls the room
        // KV; every failure along the way is sent as 5062.
        List<String> otherRoom = null;
        if (getMultiRoomManager() != null && getMultiRoomManager().getBaseRoomElemet() != null) {
            otherRoom = getMultiRoomManager().getBaseRoomElemet().leaveAllOtherRoom();
        }
        if (otherRoom != null && otherRoom.size() > 0) {
            for (final String otherRoomId : otherRoom) {
                getMultiRoomManager().getBaseRoomElemet().otherRoomRelease(otherRoomId);
                SignalManager.getInstance()
                        .sendleaveOtherRoomMessage(
                                otherRoomId,
                                new IRCRTCResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        FinLog.d(
                                                TAG,
                                                "switchToAudience->leaveOtherRoom Success :"
                                                        + otherRoomId);
                                    }

                                    @Override
                                    public void onFailed(RTCErrorCode errorCode) {
                                        FinLog.d(
                                                TAG,
                                                "switchToAudience->leaveOtherRoom Failed :"
                                                        + otherRoomId
                                                        + " errorCode :"
                                                        + errorCode.getValue());
                                    }
                                });
            }
        }
        // The peer connection is about to be freed, so every subscription is set back to INIT; the
        // streams must be subscribed again on the new connection.
        for (IStreamResource stream : mRoom.getAllSubscribedStreams()) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        mEngine.mRTCCore.freedPeerConnection();
        final String roomId = mRoom.getRoomId();
        final RCRTCRoomType roomType = mRoom.getRoomType();
        ReportUtil.libTask(
                ReportUtil.TAG.SWITCH_TO_AUDIENCE,
                "roomId|roomType|mediaType",
                roomId,
                roomType.getRoomType(),
                roomType.getMediaType());
        // roomId and roomType are captured as final locals before this call because the callbacks
        // run later.
        SignalManager.getInstance()
                .switchRole(
                        roomId,
                        1,
                        roomType,
                        "",
                        "",
                        new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                            @Override
                            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                                ReportUtil.libError(
                                        ReportUtil.TAG.SWITCH_TO_AUDIENCE,
                                        "code",
                                        coreErrorCode.getValue());
                                // The role change failed on the server after the peer connection
                                // was freed, so the switch ends through the kick path.
                                sendMessage(5062, callback);
                            }

                            @Override
                            public void onSuccess(List<RTCUser> list, Object[] values) {
                                // A missing first element counts as a null token, and an empty
                                // token is treated the same as a server error.
                                final String token = values.length >= 1 ? (String) values[0] : null;
                                if (TextUtils.isEmpty(token)) {
                                    ReportUtil.libError(
                                            ReportUtil.TAG.SWITCH_TO_AUDIENCE,
                                            "roomId|code|desc",
                                            new Object[]{
                                                    roomId,
                                                    RTCErrorCode.RongRTCCodeParameterError.getValue(),
                                                    "The token received is empty."});
                                    sendMessage(5062, callback);
                                    return;
                                }
                                ReportUtil.libRes(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "token", token);
                                // The KV pull takes place only after a non-empty token has been
                                // received.
                                SignalManager.getInstance()
                                        .pullKV(
                                                roomId,
                                                new IRCRTCResultDataCallback<Map<String, String>>() {
                                                    @Override
                                                    public void onSuccess(Map<String, String> kv) {
                                                        // The token travels with the KV in a two-element
                                                        // array that switchToAudienceComplete unpacks as
                                                        // values[0] and values[1].
                                                        sendMessage(
                                                                5061,
                                                                new Object[]{token, kv},
                                                                roomId,
                                                                roomType,
                                                                callback);
                                                    }

                                                    @Override
                                                    public void onFailed(RTCErrorCode errorCode) {
                                                        ReportUtil.libError(
                                                                ReportUtil.TAG.SWITCH_TO_AUDIENCE,
                                                                "code|desc",
                                                                errorCode.getValue(),
                                                                "pullKV failed");
                                                        sendMessage(5062, callback);
                                                    }
                                                });
                            }
                        });
    }

    /**
     * * 切换到主播 先退出直播，再切换
     */
    private void switchToBroadcaster(
            List<? extends RCRTCOutputStream> outputStreams,
            IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback) {
        // The room's session id is passed to quitLive as the token. If it is empty, the switch
        // stops here: the error is reported directly, no message is sent and the state does not
        // change.
        String token = mRoom.getSessionId();
        if (TextUtils.isEmpty(token)) {
            RTCErrorCode errorCode = RTCErrorCode.RongRTCCodeParameterError;
            onFailedCallback(errorCode, callback);
            ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code|desc", errorCode.getValue(), "sessionId is empty");
            return;
        }
        ReportUtil.libStatus(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "desc", "quitLive");
        // The first argument is null, and the room type is passed as its int form.
        SignalManager.getInstance()
                .quitLive(
                        null,
                        mRoom.getRoomType().getRoomType(),
                        token,
                        mRoom.getClientSessionId(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                // 45001 from quitLive below is treated the same way as this
                                // success.
                                sendMessage(5073, outputStreams, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "desc|code", new Object[]{"quitLive", errorCode.getValue()});
                                // 45001 时按成功继续切换
                                if (errorCode.getValue() == 45001) {
                                    sendMessage(
                                            5073,
                                            outputStreams,
                                            callback);
                                } else {
                                    // Any other code goes to 5070, which reports the error and
                                    // returns the user to the audience state.
                                    sendMessage(5070, errorCode, callback);
                                }
                            }
                        });
    }

    /**
     * Resets subscriptions, releases the local user and frees the peer connection, then switches
     * role on the server. Success carries the returned users and values to 5065; an error goes to
     * 5066.
     */
    private void switchRole(
            List<? extends RCRTCOutputStream> outputStreams,
            final IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback) {
        for (IStreamResource stream : mRoom.getAllSubscribedStreams()) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        ((RCLocalUserImpl) mRoom.getLocalUser()).release();

        mEngine.mRTCCore.freedPeerConnection();
        final RCRTCRoomType roomType = mRoom.getRoomType();
        final String roomId = mRoom.getRoomId();
        ReportUtil.libTask(
                ReportUtil.TAG.SWITCH_TO_BROADCASTER,
                "roomId|roomType|mediaType",
                roomId,
                roomType.getRoomType(),
                roomType.getMediaType());
        SignalManager.getInstance()
                .switchRole(
                        roomId,
                        2,
                        roomType,
                        "",
                        "",
                        new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                            @Override
                            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {

                                ReportUtil.libError(
                                        ReportUtil.TAG.SWITCH_TO_BROADCASTER,
                                        "code",
                                        coreErrorCode.getValue());
                                // The peer connection has already been freed, so this failure ends
                                // in the kick path and the room is torn down.
                                sendMessage(
                                        5066,
                                        callback);
                            }

                            @Override
                            public void onSuccess(List<RTCUser> list, Object[] values) {
                                // These defaults are used only for the report. The raw values
                                // array is forwarded unchanged, and switchToBroadcasterSuccess
                                // checks its length again.
                                String token = "";
                                String sessionId = "";
                                if (values != null) {
                                    token = values.length >= 1 ? (String) values[0] : "";
                                    sessionId = values.length >= 2 ? (String) values[1] : "";
                                }
                                ReportUtil.libRes(
                                        ReportUtil.TAG.SWITCH_TO_BROADCASTER,
                                        "roomId|token|sessionId",
                                        roomId,
                                        token,
                                        sessionId);
                                // Bundling list and values into one array keeps the argument
                                // positions that case 5065 reads.
                                sendMessage(
                                        5065,
                                        new Object[]{list, values},
                                        roomId,
                                        roomType,
                                        outputStreams,
                                        callback);
                            }
                        });
    }

    /**
     * Restarts stats under the broadcaster role, switches the room and releases any player the
     * engine holds. It then rebuilds the room from the server's user list and optional KV, sets up
     * a fresh ping manager and multi-room manager, and moves to the in-room state. The callback is
     * not invoked here; it travels with the deferred 5067 message.
     */
    private void switchToBroadcasterSuccess(
            final String roomId,
            Object[] values,
            List<? extends RCRTCOutputStream> outputStreams,
            IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback) {
        RongRtcStatMagr instance = RongRtcStatMagr.instance;
        instance.release();
        instance.start(getRoomId(), RCRTCLiveRole.BROADCASTER);
        // User ids collected before the switch are cleared so the new user list starts empty.
        mEngine.version2UserIDs.clear();

        ((RCLocalUserImpl) mRoom.getLocalUser()).release();
        mRoom.switchToBroadcaster();

        if (mEngine.mPlayer != null) {
            mEngine.mPlayer.release();
            mEngine.mPlayer = null;
        }
        ReportUtil.libStatus(
                ReportUtil.TAG.SWITCH_TO_BROADCASTER,
                "roomId|desc",
                getRoomId(),
                "releaseAll end");
        // values is the {list, values} pair built in switchRole, so values[1] is the raw array
        // returned by the server.
        List<RTCUser> users = (List<RTCUser>) values[0];
        Object[] extra = (Object[]) values[1];
        String sessionId = null;
        String rtcToken = null;
        HashMap<String, String> kv = null;
        if (extra != null) {
            // Each optional element is read only when the array is long enough. For example, a
            // two-element array gives a token and a session id, and kv stays null.
            rtcToken = extra.length >= 1 ? (String) extra[0] : null;
            sessionId = extra.length >= 2 ? (String) extra[1] : null;
            kv = extra.length >= 3 && extra[2] != null ? (HashMap<String, String>) extra[2] : null;
        }
        // The local user id is passed so that parseRTCUser can treat this user separately from the
        // remote users it returns.
        Object[] infos = RongRTCUtils.parseRTCUser(users, mEngine.mUserId);
        //remoteUsers存储当前房间中的 远端用户
        Map<String, RCRTCRemoteUser> remoteUsers = (Map<String, RCRTCRemoteUser>) infos[0];
        //defaultMsgList存储的是当前房间中 其他用户的流信息
        ArrayList defaultMsgList = (ArrayList) infos[1];
        List unPublishedUsers = (List) infos[2];
        // Users listed as having nothing published are handled at once, before the room is
        // refreshed.
        RongRTCUtils.sendUnpublishedCmd(unPublishedUsers, roomId);
        // Auto-reconnect follows the engine configuration. The same ping manager is given to both
        // the room and the multi-room manager.
        final RTCPingManager pingManager =
                new RTCPingManager(roomId, mEngine.mContext, mEngine.mConfig.isAutoReconnect());
        FinLog.d(TAG, "switchToBroadcasterSuccess->roomId : " + roomId + " , sessionId :" + sessionId);
        // If releaseRoom ran meanwhile, the engine's room is gone. The switch then ends as a kick
        // without creating a peer connection, and this state makes no transition.
        if (mEngine.mRoom == null) {
            ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "desc", new Object[]{"Failed to switch to broadcaster(mEngine.mRoom is empty)"});
            onKickedCallback(callback);
            return;
        }
        initPeerConnection();

        // mRoomConfig is the config built by case 5065 with the broadcaster role.
        mEngine.mRoom.refreshData(roomId, mRoomConfig, remoteUsers, sessionId, rtcToken, pingManager, defaultMsgList);
        MultiRoomManager manager = new MultiRoomManager(mEngine.mRoom, pingManager);
        // A null kv is passed through as is. The manager built here is installed in the in-room
        // state, which takes over once the transition happens.
        RongRTCUtils.parseRoomKV(mEngine.mRoom, manager, kv);
        //设置MultipleRoomManager
        mEngine.mInRoomState.setMultiRoomManager(manager);
        //重置信令token
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());

        //延迟处理切换角色后的音视频流
        Message msg = new Message();
        // 5067 is deferred, not handled now, so the output streams and callback are dealt with
        // after the engine has entered the in-room state.
        msg.what = 5067;
        msg.obj = new Pair<>(outputStreams, callback);
        mEngine.deferMessage(msg);
        // The transition comes after the deferral so the deferred message is still pending when
        // the in-room state becomes active.
        transitionTo(mEngine.mInRoomState);
    }
}
