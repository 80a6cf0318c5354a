/*
 * Process-wide facade over the IM signal channel and the media server channel. Most methods
 * forward unchanged to one of the two wrappers, and a few add ordering or threading. Leaving a
 * room quits the media server before the signal room. User-resource writes queue on one
 * single-thread executor so they run in submission order. The sync media calls wait for their
 * callback and return its outcome as an AsyncResult. It also remembers the last IM connection
 * status and the last server config string for later queries.
 */
package cn.rongcloud.rtc.signal;

import android.os.Build;
import android.text.TextUtils;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.utils.DeviceUtils;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SignalManager {
    private static final String TAG = "SignalManager";
    /**
     * Eager singleton: both wrappers are created once, at class initialization, and shared by
     * every caller.
     */
    private static final SignalManager INSTANCE = new SignalManager();

    private final IMSignalWrapper mIMSignal;
    private final MediaSignalWrapper mMediaSignal;
    /**
     * One worker thread, so queued user-resource writes go out in the order they were submitted
     * and never overlap. This class never shuts the executor down.
     */
    private final ExecutorService mResourceExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because status callbacks and readers may run on different threads. It stays null
     * until the first status change arrives.
     */
    private volatile ConnectionStatus mIMStatus;
    /**
     * Last config string received; null until a fetch succeeds.
     */
    private volatile String mServerConfig;

    private SignalManager() {
        mIMSignal = new IMSignalWrapper();
        // The key listener only logs; the new key is not stored in this class.
        mMediaSignal = new MediaSignalWrapper(mIMSignal, new IUpdateUdpObfuscationKeyListener() {
            @Override
            public void onUpdate(String key) {
                FinLog.d(TAG, "udp obfuscation key updated");
            }
        });
    }

    public static SignalManager getInstance() {
        return INSTANCE;
    }

    public void onIMConnectChanged(ConnectionStatus status) {
        // The status is stored before the media wrapper is told, so imSignalIsConnected already
        // reflects it during that call.
        mIMStatus = status;
        mMediaSignal.onIMConnectChanged(status);
        // Every transition into CONNECTED, including each reconnect, triggers a fresh config
        // fetch.
        if (status == ConnectionStatus.CONNECTED) {
            updateServerConfig();
        }
    }

    /**
     * Asks the IM server for its media defaults and stores them; RCRTCConfigImpl reads them at the
     * next engine init.
     */
    private void updateServerConfig() {
        // Sends the device model, OS release and current time with the request, and the answer
        // arrives through the callback below.
        mIMSignal.getRTCConfig(DeviceUtils.getBuildModel(), Build.VERSION.RELEASE, System.currentTimeMillis(),
                "5.1.9", new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String config) {
                        // Kept in the field as well as saved, so saveServerConfig can write it
                        // again later.
                        mServerConfig = config;
                        RCServerConfig.saveConfig(RongRTCSessionManager.getInstance(), config);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // On failure, any config stored by an earlier success remains in place.
                        FinLog.e(TAG, "getRTCConfig failed: " + errorCode);
                    }
                });
    }

    /** Saves the config pulled last again: one pulled before the engine's init was dropped. */
    public void saveServerConfig() {
        // Does nothing until a fetch has succeeded.
        if (mServerConfig != null) {
            RCServerConfig.saveConfig(RongRTCSessionManager.getInstance(), mServerConfig);
        }
    }

    public boolean imSignalIsConnected() {
        ConnectionStatus status = mIMStatus;
        // Before any status callback has arrived, a non-empty user id is taken as evidence of a
        // connection.
        if (status != null) {
            return status == ConnectionStatus.CONNECTED;
        }
        return !TextUtils.isEmpty(mIMSignal.getUserId());
    }

    public boolean voipIsEnable() {
        return !TextUtils.isEmpty(mIMSignal.getVoIPInfo());
    }

    public void setRTCRoomEventListener(SignalEventListener listener) {
        mIMSignal.setRTCRoomEventListener(listener);
    }

    public void joinRoom(String roomId, RCRTCRoomType roomType, boolean openMKMode,
                         IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinRoom(roomId, roomType, openMKMode, callback);
    }

    public void viewerJoinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<Object[]> callback) {
        mIMSignal.viewerJoinRoom(roomId, roomType, callback);
    }

    public void viewerQuitRoom(String roomId, IRCRTCResultCallback callback) {
        mIMSignal.viewerQuitRoom(roomId, callback);
    }

    public void switchRole(String roomId, int changeType, RCRTCRoomType roomType, String key, String value,
                           IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.switchRole(roomId, changeType, roomType, key, value, callback);
    }

    /**
     * Leaves the media server first, then the signal room; the callback gets the signal room's
     * result.
     */
    public void leaveRoom(final String roomId, RCRTCRoomType roomType, String clientSessionId,
                          final IRCRTCResultCallback callback) {
        // Both branches call leaveRoom, so a media server failure is only logged and never blocks
        // leaving the signal room. The media error code is not passed to the callback.
        mMediaSignal.quit(roomId, roomType, clientSessionId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                mIMSignal.leaveRoom(roomId, callback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "leaveRoom: quit media server failed, code : " + errorCode.getValue());
                mIMSignal.leaveRoom(roomId, callback);
            }
        });
    }

    public void leaveSignalRoom(String roomId) {
        // Leaves the signal room only, without quitting the media server and without a callback.
        mIMSignal.leaveRoom(roomId, null);
    }

    public void quitMediaServer(String roomId, RCRTCRoomType roomType, String clientSessionId,
                                IRCRTCResultCallback callback) {
        // Quits only the media server; the signal room stays joined.
        mMediaSignal.quit(roomId, roomType, clientSessionId, callback);
    }

    public void joinOtherRoom(String otherRoomId, RCRTCRoomType roomType, String key, String value,
                              IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinOtherRoom(otherRoomId, roomType, key, value, callback);
    }

    public void sendleaveOtherRoomMessage(String otherRoomId, IRCRTCResultCallback callback) {
        mIMSignal.sendleaveOtherRoomMessage(otherRoomId, callback);
    }

    public void requestJoinOtherRoom(String otherRoomId, String otherRoomUserId, String mainRoomId, int timeoutTime,
                                     String inviteSessionId, String inviteInfo, IRCRTCResultCallback callback) {
        mIMSignal.requestJoinOtherRoom(otherRoomId, otherRoomUserId, mainRoomId, timeoutTime, inviteSessionId,
                inviteInfo, callback);
    }

    public void cancelRequestJoinOtherRoom(String otherRoomId, String otherRoomUserId, String mainRoomId,
                                           String mainRoomUserId, String inviteSessionId, String extra,
                                           IRCRTCResultCallback callback) {
        mIMSignal.cancelRequestJoinOtherRoom(otherRoomId, otherRoomUserId, mainRoomId, mainRoomUserId,
                inviteSessionId, extra, callback);
    }

    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree, String extra,
                                      boolean autoMix, String localRoomId, InviteInfo inviteInfo,
                                      String multiRoomKey, String inviteSessionId, IRCRTCResultCallback callback) {
        mIMSignal.responseJoinOtherRoom(inviterRoomId, inviterUserId, agree, extra, autoMix, localRoomId,
                inviteInfo, multiRoomKey, inviteSessionId, callback);
    }

    public void finishOtherRoom(String otherRoomId, String otherRoomGuid, String mainRoomId, String inviteSessionId,
                                String userId, String[] keys, IRCRTCResultCallback callback) {
        mIMSignal.finishOtherRoom(otherRoomId, otherRoomGuid, mainRoomId, inviteSessionId, userId, keys, callback);
    }

    public void setAttributeValue(String roomId, RCAttributeType type, String key, String value,
                                  MessageContent messageContent, IRCRTCResultCallback callback) {
        mIMSignal.setAttributeValue(roomId, type, key, value, messageContent, callback);
    }

    public void getAttributes(String roomId, RCAttributeType type, List<String> keys, APIType apiType,
                              IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.getAttributes(roomId, type, keys, apiType, callback);
    }

    public void deleteAttributes(String roomId, RCAttributeType type, List<String> keys,
                                 MessageContent messageContent, IRCRTCResultCallback callback) {
        mIMSignal.deleteAttributes(roomId, type, keys, messageContent, callback);
    }

    public void rtcPutInnerData(String roomId, RCAttributeType type, String key, String value,
                                MessageContent messageContent, IRCRTCResultCallback callback) {
        // Unlike setAttributeValue, this passes the type as its numeric value, so type must be
        // non-null.
        mIMSignal.rtcPutInnerData(roomId, type.getValue(), key, value, messageContent, callback);
    }

    public void pullKV(String roomId, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.pullKV(roomId, callback);
    }

    public void sendIMSignal(String roomId, MessageContent content,
                             IRongCoreCallback.ISendMessageCallback callback) {
        mIMSignal.sendIMSignal(roomId, content, callback);
    }

    public AsyncResult syncRTCSetUserResource(String roomId, RTCStatusDate[] valueInfo, String objectName,
                                              RTCStatusDate[] content) {
        // Runs on the caller's thread with no callback and bypasses the executor, so it is not
        // ordered against queued rtcSetUserResource calls.
        return mIMSignal.rtcSetUserResource(roomId, valueInfo, objectName, content, false, null);
    }

    public void rtcSetUserResource(final String roomId, final RTCStatusDate[] valueInfo, final String objectName,
                                   final RTCStatusDate[] content, final IRCRTCResultCallback callback) {
        // Returns at once; the write runs later on the resource thread, behind any writes queued
        // earlier.
        mResourceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Same call as syncRTCSetUserResource, except the result goes to callback instead
                // of being returned.
                mIMSignal.rtcSetUserResource(roomId, valueInfo, objectName, content, false, callback);
            }
        });
    }

    public void diffusionKV(String roomId, RTCStatusDate[] valueInfo, String objectName, RTCStatusDate[] content,
                            IRCRTCResultCallback callback) {
        // Takes the same path as rtcSetUserResource, so it shares that method's ordering on the
        // executor.
        rtcSetUserResource(roomId, valueInfo, objectName, content, callback);
    }

    public void setMediaServerUrl(String url) {
        mMediaSignal.setMediaServerUrl(url);
    }

    public void setRtcToken(String token) {
        mMediaSignal.setRtcToken(token);
    }

    public int getMaxStreamCount() {
        return mMediaSignal.getMaxStreamCount();
    }

    public void reset() {
        // Resets only the media wrapper; the stored IM status and server config are kept.
        mMediaSignal.reset();
    }

    public AsyncResult<ExchangeSDPDataResult> syncSendSDPOffer(String roomId, SessionDescription sdp,
                                                               String clientSessionId,
                                                               List<? extends IStreamResource> pubStreams,
                                                               List<? extends IStreamResource> subStreams,
                                                               RCRTCRoomType roomType, String autoMixJSON,
                                                               String role) {
        // The holder is bound to the current thread. waitForGetResult returns once either callback
        // has stored a value: the answer data on success, the error code on failure.
        final AsyncResult.TemporaryResult result = AsyncResult.create(Thread.currentThread());
        // The stream lists and the auto-mix JSON pass through unchanged. The server's answer comes
        // back as one ExchangeSDPDataResult.
        mMediaSignal.sendSDPOffer(roomId, sdp, clientSessionId, pubStreams, subStreams, roomType, autoMixJSON, role,
                new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        result.setAndNotify(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        result.setAndNotify(errorCode);
                    }
                });
        return result.waitForGetResult();
    }

    public AsyncResult<SubscribeLiveDataResult> syncSubscribeLive(SessionDescription sdp, String liveUrl,
                                                                  RCRTCAVStreamType avStreamType,
                                                                  List<? extends IStreamResource> subStreams,
                                                                  String serverSessionId, String clientSessionId) {
        // Same waiting pattern as syncSendSDPOffer, carrying a SubscribeLiveDataResult on success.
        final AsyncResult.TemporaryResult result = AsyncResult.create(Thread.currentThread());
        mMediaSignal.subscribeLive(sdp, liveUrl, avStreamType, subStreams, serverSessionId, clientSessionId,
                new IRCRTCResultDataCallback<SubscribeLiveDataResult>() {
                    @Override
                    public void onSuccess(SubscribeLiveDataResult data) {
                        result.setAndNotify(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        result.setAndNotify(errorCode);
                    }
                });
        return result.waitForGetResult();
    }

    public AsyncResult syncResolutionChanged(String roomId, RCRTCRoomType roomType, String clientSessionId,
                                             List<? extends IStreamResource> pubStreams) {
        // Same waiting pattern again, with no data on success.
        final AsyncResult.TemporaryResult result = AsyncResult.create(Thread.currentThread());
        mMediaSignal.onResolutionChanged(roomId, roomType, clientSessionId, pubStreams, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                // Success carries no data, so null is stored. The Object cast picks the data
                // overload over the error-code one, which a bare null could not select.
                result.setAndNotify((Object) null);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result.setAndNotify(errorCode);
            }
        });
        return result.waitForGetResult();
    }

    public void quitLive(String liveUrl, int roomType, String serverSessionId, String clientSessionId,
                         IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(liveUrl, roomType, serverSessionId, clientSessionId, callback);
    }

    public void getCDNUri(String cdnServer, String roomId, String sessionId, int w, int h, int fps,
                          IRCRTCResultDataCallback<Object[]> callback) {
        mMediaSignal.getCDNUri(cdnServer, roomId, sessionId, w, h, fps, callback);
    }

    public void setMCUConfig(String configUrl, String roomId, String sessionId, String configJson,
                             IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.setMCUConfig(configUrl, roomId, sessionId, configJson, callback);
    }

    public void enableInnerCDN(String configUrl, String roomId, String sessionId, String configJson,
                               IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.enableInnerCDN(configUrl, roomId, sessionId, configJson, callback);
    }
}
