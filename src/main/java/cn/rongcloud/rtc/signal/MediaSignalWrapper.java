/*
 * Carries the HTTP signalling between this client and the media server. It joins a room by
 * exchanging an SDP offer, subscribes to and leaves live streams, leaves rooms, reports resolution
 * changes, and sets or fetches mixing and CDN settings. Each room call picks a host through
 * getMediaServer and builds a POST through getRequestBuilder. On failure a call may walk forward
 * through mOrderedMediaServer by a backup index. parseVoIPInfo fills that host list from settings
 * or navigation data, sniff results reshape it, and the clusterId in successful responses moves
 * which host comes first. The RTC token is kept in a field, refreshed once on token errors and
 * cleared by quit.
 */
package cn.rongcloud.rtc.signal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.DeviceUtils;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No field is guarded by a lock. mOrderedMediaServer, clusterId, rtcToken and retry are read and
 * replaced both by the public calls and by the HTTP and sniffer callbacks.
 */
public class MediaSignalWrapper {
    private static final String TAG = "MediaSignalWrapper";
    /**
     * Source of the user id sent in every header, and of the synchronous token refresh that
     * sendSDPOffer uses on token errors.
     */
    private IMSignalWrapper mImSignal;
    private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";
    private static final String HEAD_REQUEST_ID = "Request-Id";
    private static String EXCHANGE_SDP = "/exchange";
    private static String EXIT = "/exit";
    private static String CHANGERESOLUTION = "/server/resolution/change";
    /**
     * Static, so every instance shares it. parseVoIPInfo sets it to the normalized first host,
     * reset clears it, and onIMConnectChanged sniffs only while it is non-empty.
     */
    private static String mediaServer;
    /**
     * Live paths, also appended directly to the host URL by getRequestBuilder.
     */
    private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe ";
    private final String EXIT_LIVE = "/broadcast/exit ";
    /**
     * Host that room calls use first, because getMediaServer returns it before any other source.
     * It is set from a response's clusterId or from the host that answered, and reset clears it.
     */
    private String clusterId;
    /**
     * Marks a sniff in flight. It is set before snifferServer is called and cleared in both
     * sniffer callbacks.
     */
    private boolean isSniffing;
    /**
     * Start time of the last sniff, in milliseconds. Because it starts at 0, the first qualifying
     * connection event always sniffs.
     */
    private long lastSnifferTime = 0;
    /**
     * Used as the media server only when it contains "http". parseVoIPInfo checks it before the
     * value from setMediaServerUrl, which then overrides it.
     */
    private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
    /**
     * Static override set by setMediaServerUrl. It beats the configured value and the navigation
     * data in parseVoIPInfo, and it ranks second after clusterId in getMediaServer.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "";
    /**
     * engineType value that selects an entry of the navigation "callEngine" array in
     * parseVoIPInfo.
     */
    private static final int ENGINE_RTC = 4;
    private String[] mOrderedMediaServer;
    /**
     * Read from navigation data. It stays 0 when no server was found this way, and
     * getMaxStreamCount then reports 30.
     */
    private int maxStreamCount;
    /**
     * 2 * 1000 * 60 * 60 = 7,200,000 ms, which fits in an int. It is the minimum gap between two
     * sniffs.
     */
    private final int TWO_HOURS = 2 * 1000 * 60 * 60;
    /**
     * Count of sniffed hosts currently at the front of mOrderedMediaServer. The next sniff uses it
     * to drop those hosts and keep the rest.
     */
    private int mediaServerIndex;
    private String rtcToken;
    private static final String PREFIX_HTTPS = "https://";
    /**
     * Compared as an int here. quit, quitLive and setMCUConfig compare the string "10000" instead.
     */
    private static final int RESPONSE_OK = 10000;
    /**
     * Token-refresh counter shared by every sendSDPOffer in flight, not kept per call.
     */
    private int retry = 0;
    /**
     * Sent as the RoomType header of every live subscription, whatever room the caller is in.
     */
    private static final int LIVE_ROOM_TYPE = 2;
    /**
     * Header name sent on every media-server request with the value "XOR", announcing a transport
     * feature this client supports.
     */
    private static final String FEATURE_SUPPORT_OBFUSCATION = "Udp-Obfuscation";
    /**
     * Receives a new transport key whenever an SDP exchange or live subscription response carries
     * one. May be null, in which case keys are ignored.
     */
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    /**
     * Loads no servers. The host list is filled later by parseVoIPInfo, on the first connected
     * event or when getMediaServer finds it empty.
     */
    public MediaSignalWrapper(IMSignalWrapper im, IUpdateUdpObfuscationKeyListener listener) {
        this.mObfuscationKeyListener = listener;
        this.mImSignal = im;
    }

    /**
     * Writes a static, so the change reaches every instance. getMediaServer uses it at once while
     * clusterId is empty. parseVoIPInfo uses it only when it runs again.
     */
    public void setMediaServerUrl(String url) {
        RONG_RTC_MEDIA_SERVER_URL = url;
        FinLog.d(TAG, "setMediaServerUrl as:: " + url);
    }

    /**
     * 加入房间
     */
    public void sendSDPOffer(String roomId, SessionDescription sdpInfo, String clientSessionId,
                      List<? extends IStreamResource> pubStreamRes,
                      List<? extends IStreamResource> subStreamRes,
                      RCRTCRoomType roomType,
                      String autoMixJSON,
                      String role,
                      final IRCRTCResultDataCallback<ExchangeSDPDataResult> callBack) {
        // Starts at getMediaServer with backup index 0, because getBackupMediaServerIndex always
        // returns 0. The first failover host is therefore mOrderedMediaServer[1], even when the
        // first attempt went to clusterId or the override rather than element 0.
        sendSDPOffer(roomId, sdpInfo, getMediaServer(), false, clientSessionId, getBackupMediaServerIndex(), pubStreamRes, subStreamRes,
                roomType.getRoomType(), roomType.getMediaType(), autoMixJSON, role, callBack);
    }

    /**
     * First validates roomId and token. Then it builds the JSON body (sdp, subscribeList,
     * resolutionInfo, token, extend, and for live rooms pushOtherRooms) and posts it to
     * mediaServer + /exchange. On success the answer SDP and publish lists are parsed. Token
     * errors refresh the token once. JSON errors and HTTP failures move to the next host through
     * retrySendSDPOffer. Any other code fails at once. callBack may be null.
     */
    private void sendSDPOffer(final String roomId,
                              final SessionDescription sdpInfo,
                              final String mediaServer,
                              final boolean isRetry,
                              String clientSessionId,
                              final int backupIndex,
                              List<? extends IStreamResource> pubStreamRes,
                              List<? extends IStreamResource> subStreamRes,
                              int roomType,
                              int liveType,
                              String autoMixJSON,
                              final String role,
                              final IRCRTCResultDataCallback<ExchangeSDPDataResult> callBack) {
        // An empty room id ends the call with NotInRoom. No report is written and no request is
        // sent.
        if (TextUtils.isEmpty(roomId)) {

            if (callBack != null) {
                RTCErrorCode code = RTCErrorCode.RongRTCCodeNotInRoom;
                callBack.onFailed(code);
            }
            return;
        }
        // Fails before any request. After quit has set the token to null, every offer ends here
        // until setRtcToken is called again.
        if (TextUtils.isEmpty(rtcToken)) {
            RTCErrorCode code = RTCErrorCode.RongRTCCodeRTCTokenIsNull;
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), code.getReason());
            if (callBack != null) {
                callBack.onFailed(code);
            }
            return;
        }
        JSONObject sdpObject = new JSONObject();
        try {
            JSONObject offerObject = new JSONObject();
            JSONObject extendObject = getExtentInfo(pubStreamRes, role);
            // subStreamRes is iterated without a null check, and the catch below takes only
            // JSONException. A null list therefore propagates as a NullPointerException to the
            // caller.
            JSONArray subListObject = parseSubscribeList(subStreamRes);
            ReportUtil.libTask(
                    ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|mediaUrl|isRetry|subList|sdp", roomId, mediaServer, isRetry, subListObject.toString(), sdpInfo.toJsonString());
            // The enum name is lowercased, so Type.OFFER becomes "offer" in the body.
            offerObject.put("type", sdpInfo.type.name().toLowerCase());
            offerObject.put("sdp", sdpInfo.description);
            sdpObject.put("sdp", offerObject);
            sdpObject.put("subscribeList", subListObject);
            sdpObject.put("resolutionInfo", getResolutionInfo(pubStreamRes));
            sdpObject.put("token", rtcToken);
            sdpObject.put("extend", extendObject);
            // pushOtherRooms is added only for the two live room types and only when autoMixJSON
            // is non-empty. The text must parse as a JSON array, otherwise the catch below reports
            // ParameterError and no request is sent.
            if ((roomType == RCRTCRoomType.LIVE_AUDIO.getRoomType()
                    || roomType == RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType())
                    && !TextUtils.isEmpty(autoMixJSON)) {
                sdpObject.put("pushOtherRooms", new JSONArray(autoMixJSON));
                FinLog.i(TAG, "sendSDPOffer autoMixJSON: " + autoMixJSON);
                ReportUtil.libStatus(ReportUtil.TAG.SDPEXCHANGE, "pushOtherRooms", autoMixJSON);
            }
            FinLog.i(TAG, "sendSDPOffer extend: " + extendObject);
        } catch (JSONException e) {
            e.printStackTrace();
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), e.getMessage());
            if (callBack != null) {
                callBack.onFailed(code);
            }
            return;
        }
        // The token is read from the field at this point, so a resend after a refresh carries the
        // new one.
        Request request = getRequest(
                rtcToken,
                roomId,
                roomType,
                clientSessionId,
                EXCHANGE_SDP,
                mediaServer,
                sdpObject);

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                JSONObject resultObject = null;
                try {
                    resultObject = new JSONObject(result);
                    // resultCode arrives as a string and is parsed. A non-numeric value throws
                    // NumberFormatException, which lands in the generic catch and fails with
                    // UnknownError without trying another host.
                    int resultCode = Integer.parseInt(resultObject.getString("resultCode"));
                    if (resultCode == RESPONSE_OK) {
                        // Clearing the counter on success lets a later token error in any offer
                        // refresh again.
                        retry = 0;
                        // Runs before the SDP is parsed. If a later step throws, calls after this
                        // one still go to the host recorded here.
                        changeMediaServer2ClusterId(mediaServer, resultObject);
                        JSONObject sdpObj = resultObject.getJSONObject("sdp");
                        String sdp = sdpObj.getString("sdp");
                        String typeName = sdpObj.getString("type");
                        // ANSWER is the default. Only the exact string "offer" switches the type,
                        // and any other value stays ANSWER.
                        SessionDescription.Type type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(typeName) && !typeName.equals("answer")) {
                            if (typeName.equals("offer")) {
                                type = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sd = new SessionDescription(type, sdp);
                        JSONArray publishList = resultObject.getJSONArray("publishList");
                        FinLog.d(TAG, "sendSDPOffer success res = \n" + publishList.toString());
                        List<MediaResourceInfo> roomMediaInfoList;
                        List<MediaResourceInfo> mcuPublishList = null;
                        String liveInfo = "";
                        JSONObject urlObject = null;
                        // "urls" is optional. Its text goes only into the report, while the object
                        // itself is passed to the result and may be null.
                        if (resultObject.has("urls")) {
                            urlObject = resultObject.optJSONObject("urls");
                            if (urlObject != null) {
                                liveInfo = urlObject.toString();
                            }
                        }
                        // Passes any transport key in the response to the listener before the
                        // result is delivered.
                        parseUDPObfuscation(resultObject);
                        roomMediaInfoList = parsePublishList(publishList);
                        // publishList is reassigned here, so when an MCU list exists, the report
                        // below logs it instead of the room list.
                        if (resultObject.has("mcuPublishList")) {
                            publishList = resultObject.getJSONArray("mcuPublishList");
                            mcuPublishList = parsePublishList(publishList);
                        }
                        ReportUtil.libRes(ReportUtil.TAG.SDPEXCHANGE, "roomId|liveInfo|clusterId|code|pubList|sdp", roomId, liveInfo, clusterId, 0, publishList.toString(), sd.toJsonString());
                        if (callBack != null) {
                            // mcuPublishList stays null when the response has no "mcuPublishList".
                            callBack.onSuccess(new ExchangeSDPDataResult(sd, roomMediaInfoList, urlObject, mcuPublishList));
                        }
                    } else {
                        RTCErrorCode code = RTCErrorCode.valueOf(resultCode);
                        // On a token error, the token is refreshed once and the same offer is
                        // resent. The resend reuses mediaServer and backupIndex, so a refresh does
                        // not move the failover position. The retry field is shared by all offers
                        // and caps this at one refresh before the code is reported; a successful
                        // exchange clears it, so a later token error can refresh again.
                        if (code == RTCErrorCode.RongRTCCodeTokenExpired
                                || code == RTCErrorCode.RongRTCCodeTokenNotInRoom) {
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), result);
                            if (retry > 0) {
                                retry = 0;
                                if (callBack != null) {
                                    callBack.onFailed(code);
                                }
                            } else {
                                retry++;
                                // Called inside the HTTP callback and returns its result directly,
                                // so the resend below starts only after the new token is known.
                                AsyncResult<String> res = mImSignal.syncGetRTCToken(roomId, roomType, liveType);
                                if (res.isFailed()) {
                                    // Resetting on failure keeps the next token error from being
                                    // rejected outright as a second refresh.
                                    retry = 0;
                                    if (callBack != null) {
                                        callBack.onFailed(res.getErrorCode());
                                    }
                                    return;
                                }
                                rtcToken = res.getData();
                                sendSDPOffer(roomId, sdpInfo, mediaServer,
                                        isRetry, clientSessionId, backupIndex, pubStreamRes, subStreamRes,
                                        roomType, liveType, autoMixJSON, role, callBack);
                            }
                        } else {
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), result);
                            if (callBack != null) {
                                callBack.onFailed(code);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body, such as a missing "sdp" or "publishList", counts like a
                    // host failure and is retried on the next host.
                    RTCErrorCode code = RTCErrorCode.JsonParseError;
                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    retrySendSDPOffer(roomId,
                            sdpInfo,
                            clientSessionId,
                            backupIndex,
                            code,
                            pubStreamRes,
                            subStreamRes,
                            roomType,
                            liveType,
                            autoMixJSON,
                            role,
                            callBack);
                } catch (Exception e) {
                    // Other exceptions, e.g. a non-numeric resultCode or a null callback field
                    // access, fail at once without failover.
                    RTCErrorCode code = RTCErrorCode.UnknownError;
                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, code.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callBack != null) {
                        callBack.onFailed(code);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                // The HTTP status is mapped through RTCErrorCode.valueOf and treated like a host
                // failure.
                ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, 2, "roomId|code|desc", new Object[]{roomId, statusCode, "sendSDPOffer onFailure"});
                retrySendSDPOffer(roomId,
                        sdpInfo,
                        clientSessionId,
                        backupIndex,
                        RTCErrorCode.valueOf(statusCode),
                        pubStreamRes,
                        subStreamRes,
                        roomType,
                        liveType,
                        autoMixJSON,
                        role,
                        callBack);
            }
        });
    }

    /**
     * Moves the same offer to the next host, or reports the last code when none is left. Trace
     * with three hosts starting at index 0: the first failure tries element 1 with index 1, the
     * next tries element 2 with index 2, and then needRetry(2) is false, so the third failure's
     * code reaches the callback. The retried request carries isRetry true in its report.
     */
    private void retrySendSDPOffer(final String roomId,
                                   final SessionDescription sdpInfo,
                                   String clientSessionId,
                                   final int backupIndex,
                                   RTCErrorCode code,
                                   List<? extends IStreamResource> pubStreamRes,
                                   List<? extends IStreamResource> subStreamRes,
                                   int roomType,
                                   int liveType,
                                   String autoMixJSON,
                                   String role,
                                   final IRCRTCResultDataCallback<ExchangeSDPDataResult> callBack) {
        if (needRetry(backupIndex)) {
            String mediaServer = mOrderedMediaServer[backupIndex + 1];
            FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + mediaServer);
            sendSDPOffer(roomId,
                    sdpInfo,
                    mediaServer,
                    true,
                    clientSessionId,
                    backupIndex + 1,
                    pubStreamRes,
                    subStreamRes,
                    roomType,
                    liveType,
                    autoMixJSON,
                    role,
                    callBack);
        } else {
            if (callBack != null) {
                callBack.onFailed(code);
            }
        }
    }

    /**
     * True only when an element exists after mediaIndex, and false for a null list. With length 1,
     * index 0 gives false. Index -1 gives true, which selects element 0.
     */
    private boolean needRetry(int mediaIndex) {
        return mOrderedMediaServer != null && mOrderedMediaServer.length > (mediaIndex + 1);
    }

    /**
     * Runs two independent steps on each connection change: loading the host list, then possibly
     * sniffing for faster hosts.
     */
    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        RLog.i(TAG, "onIMConnectChanged status " + status);
        // The host list is loaded on a CONNECTED event only while it is still null. Later
        // reconnects keep the existing list.
        if (mOrderedMediaServer == null && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            parseVoIPInfo();
        }
        // A sniff needs all four conditions: at least two hours since the last one, CONNECTED
        // status, no current room, and a known static mediaServer.
        if ((System.currentTimeMillis() - lastSnifferTime >= TWO_HOURS)
                && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && !RTCEngineImpl.getInstance().isInRoom()
                && !TextUtils.isEmpty(mediaServer)) {
            RLog.i(TAG, "onIMConnectChanged sniff ");
            isSniffing = true;
            // Stamped when the sniff starts, so a failed sniff also waits the full two hours.
            lastSnifferTime = System.currentTimeMillis();

            SnifferManager.getInstance().snifferServer(mediaServer, new SnifferListener() {
                @Override
                public void onSuccess(SnifferInfo info) {
                    RLog.i(TAG, "sniff success() :");
                    printOrderedServer("before sniff host add ", mOrderedMediaServer);
                    try {
                        // Trace: the list [A,B,C] with index 0 and sniffed hosts [X,Y] gives
                        // oldLength 3, the list [X,Y,A,B,C] and index 2. A later sniff returning
                        // [Z] keeps 5 - 2 = 3 entries from position 2, giving [Z,A,B,C] and index
                        // 1. Sniffed hosts replace earlier sniffed ones and are not passed through
                        // solveAddress.
                        int oldLength = mOrderedMediaServer.length - mediaServerIndex;
                        String[] newMediaServer = new String[oldLength + info.getOrderedHosts().size()];
                        String[] sniffHost = info.getOrderedHosts().toArray(new String[0]);
                        System.arraycopy(sniffHost, 0, newMediaServer, 0, sniffHost.length);
                        System.arraycopy(mOrderedMediaServer, mediaServerIndex, newMediaServer, sniffHost.length, oldLength);
                        mediaServerIndex = sniffHost.length;
                        mOrderedMediaServer = newMediaServer;
                    } catch (Exception e) {
                        FinLog.e(TAG, "handle sniffer result error: " + e.getMessage());
                    }
                    printOrderedServer("after sniff host add ", mOrderedMediaServer);
                    isSniffing = false;
                }

                @Override
                public void onFailed() {
                    isSniffing = false;
                    RLog.i(TAG, "sniff failed()");
                }
            });
        }
    }

    /**
     * The exit goes to the current host from getMediaServer with failover from index 0 inside
     * request.
     */
    public void quit(String roomId, RCRTCRoomType roomType, String clientSessionId, IRCRTCResultCallback callback) {
        quit(roomId, roomType.getRoomType(), clientSessionId, getMediaServer(), callback);
    }

    /**
     * 退出房间
     *
     * @param roomId
     * @param clientSessionId
     */
    private void quit(String roomId,
                      final int roomType,
                      String clientSessionId,
                      final String mediaServer,
                      final IRCRTCResultCallback callback) {
        // Here the callback is required, because it is called without a null check. The other
        // paths below check it first.
        if (TextUtils.isEmpty(roomId)) {
            callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId|mediaUrl ", roomId, mediaServer);
        // The token is captured and then cleared before the request goes out. The exit uses the
        // old token, while any offer started afterwards fails with RTCTokenIsNull.
        String exitRtcToken = getRtcToken();
        setRtcToken(null);
        JSONObject quitObject = new JSONObject();
        try {
            quitObject.put("token", exitRtcToken);
        } catch (JSONException e) {
            e.printStackTrace();
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, code, "roomId", roomId);
            if (callback != null) {
                callback.onFailed(code);
            }
        }
        // request retries the next host only on HTTP failure. A response with an error code goes
        // straight to the handler below.
        request(exitRtcToken,
                roomId,
                roomType,
                clientSessionId,
                EXIT,
                mediaServer,
                quitObject,
                false,
                getBackupMediaServerIndex(),
                new HttpClient.ResultCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            String resultCode = resultObject.getString("resultCode");
                            // String comparison, so only the exact text "10000" counts as success.
                            if (resultCode.equals("10000")) {
                                ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, resultCode, "Server Result: " + result);
                                if (callback != null) {
                                    // A non-numeric resultCode keeps -1, and the callback receives
                                    // RTCErrorCode.valueOf(-1).
                                    Integer cResultCode = -1;
                                    try {
                                        cResultCode = Integer.valueOf(resultCode);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    callback.onFailed(RTCErrorCode.valueOf(cResultCode));
                                }
                            }
                        } catch (JSONException e) {
                            RTCErrorCode code = RTCErrorCode.JsonParseError;
                            ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, code.getValue(), "JSONException:" + e.getMessage());
                            if (callback != null) {
                                callback.onFailed(code);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, statusCode, "Http Request Failed");
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.valueOf(statusCode));
                        }
                    }
                });
    }

    public void subscribeLive(SessionDescription sdpInfo,
                       final String liveUrl,
                       RCRTCAVStreamType avStreamType,
                       List<? extends IStreamResource> allSubStreamList,
                       final String serverSessId,
                       final String clientSessionId,
                       final IRCRTCResultDataCallback<SubscribeLiveDataResult> callBack) {
        // Passes backup index -1, so the first failover targets mOrderedMediaServer[0]. That host
        // may be the same one getMediaServer chose when clusterId is empty.
        subscribeLive(sdpInfo, liveUrl, avStreamType, allSubStreamList, false, getMediaServer(), serverSessId, clientSessionId, -1, callBack);
    }


    private void subscribeLive(final SessionDescription sdpInfo,
                               final String liveUrl,
                               final RCRTCAVStreamType avStreamType,
                               final List<? extends IStreamResource> allSubStreams,
                               final boolean isRetry,
                               final String mediaServer,
                               final String serverSessId,
                               String clientSessionId,
                               final int backupIndex,
                               final IRCRTCResultDataCallback<SubscribeLiveDataResult> callBack) {
        // sdpInfo must be non-null, because it is read for the report before anything else.
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|mediaUrl|userId|isRetry|sdp", liveUrl, mediaServer, getUserId(), isRetry, sdpInfo.toJsonString());
        JSONObject subscribeObject = new JSONObject();
        try {
            JSONObject sdpObject = new JSONObject();
            sdpObject.put("type", sdpInfo.type.name().toLowerCase());
            sdpObject.put("sdp", sdpInfo.description);
            subscribeObject.put("sdp", sdpObject);
            // liveUrl, mediaType and simulcast are sent only with a non-empty liveUrl, and then
            // avStreamType must be non-null. A simulcast value of -1 leaves the field out.
            if (!TextUtils.isEmpty(liveUrl)) {
                subscribeObject.put("liveUrl", liveUrl);
                if(avStreamType.getSimulcast() != -1){
                    subscribeObject.put("simulcast", avStreamType.getSimulcast());
                }
                subscribeObject.put("mediaType", avStreamType.getMediaType());
            }
            // subscribeList is included only when the list is non-empty, so a null or empty list
            // is accepted here.
            if (!RongRTCUtils.isEmpty(allSubStreams)) {
                subscribeObject.put("subscribeList", parseSubscribeList(allSubStreams));
            }
            FinLog.i(TAG, "subscribeLive sdpInfo: " + subscribeObject + "   \nuserId:" + getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, code.getValue(), "JSONException: " + e.getMessage());
            if (callBack != null) {
                callBack.onFailed(code);
            }
            return;
        }

        // The RoomId header receives the user id on this path, and RoomType is always
        // LIVE_ROOM_TYPE.
        Request.Builder requestBuilder = getRequestBuilder(
                getRtcToken(),
                getUserId(),
                LIVE_ROOM_TYPE,
                clientSessionId,
                SUBSCRIBE_LIVE_SDP,
                mediaServer, true);
        // The server session id goes in a Session-Id header only when one is given.
        if (!TextUtils.isEmpty(serverSessId)) {
            requestBuilder.header("Session-Id", serverSessId);
        }
        Request request = requestBuilder.body(subscribeObject.toString()).build();

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                JSONObject resultObject = null;
                try {
                    resultObject = new JSONObject(result);
                    int resultCode = Integer.parseInt(resultObject.getString("resultCode"));
                    if (resultCode == RESPONSE_OK) {
                        FinLog.d(TAG, "subscribeLive SDP success");
                        // A successful subscription also moves clusterId, so later room calls
                        // follow the host or cluster that answered here.
                        changeMediaServer2ClusterId(mediaServer, resultObject);

                        List<MediaResourceInfo> mcuPublishList = null;
                        // A missing MCU list is only logged. The result then carries null.
                        if (resultObject.has("mcuPublishList")) {
                            JSONArray publishList = resultObject.optJSONArray("mcuPublishList");
                            mcuPublishList = parsePublishList(publishList);
                        } else {
                            FinLog.e(TAG, "subscribeLive: not have <mcuPublishList> Field");
                        }
                        String responseRoomId = resultObject.optString("roomId");
                        FinLog.d(TAG, "subscribeLive: roomId =" + responseRoomId);
                        // An empty roomId is only logged, and success is still delivered with that
                        // empty value.
                        if (TextUtils.isEmpty(responseRoomId)) {
                            FinLog.e(TAG, "subscribeLive response roomId is Null");
                        }
                        JSONObject sdpObj = resultObject.getJSONObject("sdp");
                        String sdp = sdpObj.getString("sdp");
                        String typeName = sdpObj.getString("type");
                        SessionDescription.Type type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(typeName) && !typeName.equals("answer")) {
                            if (typeName.equals("offer")) {
                                type = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sd = new SessionDescription(type, sdp);
                        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|roomId|sdp", 0, responseRoomId, sd.toJsonString());
                        parseUDPObfuscation(resultObject);
                        if (callBack != null) {
                            callBack.onSuccess(new SubscribeLiveDataResult(sd, mcuPublishList, responseRoomId));
                        }
                    } else {
                        // Error codes fail at once. Unlike sendSDPOffer, there is no token refresh
                        // and no failover.
                        RTCErrorCode code = RTCErrorCode.valueOf(resultCode);
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, code.getValue(), result);
                        if (callBack != null) {
                            callBack.onFailed(code);
                        }
                    }
                } catch (JSONException e) {
                    RTCErrorCode code = RTCErrorCode.JsonParseError;
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, code.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
                    // JSON errors move to the next host with the same request, marked as a retry.
                    if (needRetry(backupIndex)) {
                        FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[backupIndex + 1]);
                        subscribeLive(sdpInfo,
                                liveUrl,
                                avStreamType,
                                allSubStreams,
                                true,
                                mOrderedMediaServer[backupIndex + 1],
                                serverSessId,
                                clientSessionId,
                                backupIndex + 1,
                                callBack);
                    } else {
                        if (callBack != null) {
                            callBack.onFailed(code);
                        }
                    }
                } catch (Exception e) {
                    RTCErrorCode code = RTCErrorCode.UnknownError;
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, code.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callBack != null) {
                        callBack.onFailed(code);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2, "liveUrl|code|desc", new Object[]{liveUrl, statusCode, "HttpRequest Failed"});
                // HTTP failures fail over in the same way as JSON errors. With backupIndex -1 and
                // a one-entry list, one retry goes to element 0 and then the status is reported.
                if (needRetry(backupIndex)) {
                    FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[backupIndex + 1]);
                    subscribeLive(sdpInfo,
                            liveUrl,
                            avStreamType,
                            allSubStreams,
                            true,
                            mOrderedMediaServer[backupIndex + 1],
                            serverSessId,
                            clientSessionId,
                            backupIndex + 1,
                            callBack);
                } else {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.valueOf(statusCode));
                    }
                }
            }
        });
    }

    /**
     * Always 0, so callers using it begin failover at element 1.
     */
    private int getBackupMediaServerIndex() {
        return 0;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    /**
     * The report masks any non-empty token as asterisks and logs a null or empty one as it is.
     */
    public void setRtcToken(String rtcToken) {
        this.rtcToken = rtcToken;
        ReportUtil.libStatus(ReportUtil.TAG.GETRTCTOKEN, "desc", "MediaSignalWrapper.setRtcToken : " + (TextUtils.isEmpty(rtcToken) ? rtcToken : "******"));

    }


    /**
     * 取消直播订阅
     *
     * @param liveUrl
     * @param clientSessionId
     */
    public void quitLive(String liveUrl,
                  int roomType,
                  String serverSessId,
                  String clientSessionId,
                  final IRCRTCResultCallback callback) {
        // One request to the current host, with no failover on HTTP failure.
        String mediaServer = getMediaServer();
        ReportUtil.libTask(ReportUtil.TAG.LEAVELIVE, "liveUrl|mediaUrl|userId", liveUrl, mediaServer, getUserId());
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a liveUrl the body is an empty JSON object.
            if (!TextUtils.isEmpty(liveUrl)) {
                jsonObject.put("liveUrl", liveUrl);
            }
        } catch (JSONException e) {
            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
            ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, code.getValue(), e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(code);
            }
        }
        // As in subscribeLive, the RoomId header carries the user id, but RoomType comes from the
        // caller.
        Request.Builder requestBuilder = getRequestBuilder(
                getRtcToken(),
                getUserId(),
                roomType,
                clientSessionId,
                EXIT_LIVE,
                mediaServer, true);
        if (!TextUtils.isEmpty(serverSessId)) {
            requestBuilder.header("Session-Id", serverSessId);
        }
        Request request = requestBuilder.body(jsonObject.toString()).build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    String resultCode = resultObject.getString("resultCode");
                    // Success is the exact string "10000". Other text is parsed to a number, or -1
                    // when it is not numeric.
                    if (resultCode.equals("10000")) {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVELIVE, "code", 0);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                                "code|mediaUrl|liveUrl|desc", resultCode, mediaServer, liveUrl, result);
                        if (callback != null) {
                            Integer code = -1;
                            try {
                                code = Integer.valueOf(resultCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onFailed(RTCErrorCode.valueOf(code));
                        }
                    }
                } catch (JSONException e) {
                    RTCErrorCode code = RTCErrorCode.JsonParseError;
                    ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, code.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
                    if (callback != null) {
                        callback.onFailed(code);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "code|mediaUrl|liveUrl|desc", statusCode, mediaServer, liveUrl, "HttpRequest Failed");
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(statusCode));
                }
            }
        });
    }

    /**
     * 设置mcu配置信息。
     *
     * @param rtmpServer
     * @param roomId
     * @param sessionId
     * @param streamsInfo
     * @param successBlock
     */
    public void setMCUConfig(String rtmpServer, String roomId, String sessionId, String streamsInfo,
                      final IRCRTCResultDataCallback<String> successBlock) {
        // Posts streamsInfo unchanged as the body to rtmpServer + /server/mcu/config. This path
        // sends a different header set ("AppKey", "SessionId") and has no failover.
        ReportUtil.libTask(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|roomId|sessionId|configJson", rtmpServer, roomId, sessionId, streamsInfo);
        Request request = new Request.Builder()
                .url(rtmpServer + "/server/mcu/config")
                .method("POST")
                .addHeader("RoomId", roomId)
                .addHeader("UserId", getUserId())
                .addHeader("AppKey", getAppKey())
                .addHeader("SessionId", sessionId)
                .addHeader("Token", getRtcToken())
                .body(streamsInfo)
                .build();

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                // The raw response is reported under MCU_CONFIG before parsing, and again under
                // MCUCONFIGREQUEST when it succeeds.
                ReportUtil.libRes(ReportUtil.TAG.MCU_CONFIG, "roomId|response", roomId, result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    String resultCode = resultObj.getString("resultCode");
                    if (resultCode.equals("10000")) {
                        ReportUtil.libRes(ReportUtil.TAG.MCUCONFIGREQUEST, "code", 0);
                        if (successBlock != null) {
                            // On success the caller receives the whole raw response text, not a
                            // parsed value.
                            successBlock.onSuccess(result);
                        }
                    } else {
                        // A non-numeric resultCode keeps -1 before it is mapped through
                        // RTCErrorCode.valueOf.
                        Integer code = -1;
                        try {
                            code = Integer.valueOf(resultCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RTCErrorCode stateCode = RTCErrorCode.valueOf(code);
                        ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", rtmpServer, code, result);
                        if (successBlock != null) {
                            successBlock.onFailed(stateCode);
                        }
                    }
                } catch (JSONException e) {
                    RTCErrorCode code = RTCErrorCode.JsonParseError;
                    ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", rtmpServer, code.getValue(), result);
                    if (successBlock != null) {
                        successBlock.onFailed(code);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode) {
                RTCErrorCode code = RTCErrorCode.valueOf(statusCode);
                ReportUtil.libError(ReportUtil.TAG.MCUCONFIGREQUEST, "serverUrl|code|msg", rtmpServer, code.getValue(), code.getReason());
                if (successBlock != null) {
                    successBlock.onFailed(code);
                }
            }
        });
    }


    /**
     * 开启mcu配置信息。
     *
     * @param rtmpServer
     * @param roomId
     * @param sessionId
     * @param streamsInfo
     * @param callBack
     */
    public void enableInnerCDN(String rtmpServer, String roomId, String sessionId, String streamsInfo,
                        final IRCRTCResultDataCallback<String> callBack) {
        // Posts to the same endpoint as setMCUConfig but handles the reply differently: success
        // requires a "pull_url" whose text is a JSON object holding "url".
        ReportUtil.libTask(ReportUtil.TAG.MCU_CONFIG, "roomId|configJson", roomId, streamsInfo);
        Request request = new Request.Builder()
                .url(rtmpServer + "/server/mcu/config")
                .method("POST")
                .addHeader("RoomId", roomId)
                .addHeader("UserId", getUserId())
                .addHeader("AppKey", getAppKey())
                .addHeader("SessionId", sessionId)
                .addHeader("Token", getRtcToken())
                .body(streamsInfo)
                .build();

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                ReportUtil.libRes(ReportUtil.TAG.MCU_CONFIG, "roomId|response", roomId, result);
                // An empty response fails with ParameterError before any parsing.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject response = new JSONObject(result);
                        int resultCode = -1;
                        // A missing resultCode stays -1, and optInt gives 0 for a non-numeric
                        // value. Either case fails with the mapped code.
                        if (response.has("resultCode")) {
                            resultCode = response.optInt("resultCode");
                        }
                        if (resultCode == RESPONSE_OK) {
                            // "pull_url" is read as text and parsed again. The caller receives
                            // that text, not the inner "url" value.
                            if (response.has("pull_url")) {
                                String pullUrl = response.optString("pull_url");
                                JSONObject rtmpPullUrl = new JSONObject(pullUrl);
                                if (rtmpPullUrl.has("url")) {
                                    // callBack is used without a null check on every response
                                    // path, so it must be non-null. Only onFailure checks it.
                                    callBack.onSuccess(pullUrl);
                                } else {
                                    RTCErrorCode error = RTCErrorCode.RongRTCCodeParameterError;
                                    ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", error, "rtmpUrl is empty");
                                    callBack.onFailed(error);
                                }
                            } else {
                                RTCErrorCode error = RTCErrorCode.RongRTCCodeParameterError;
                                ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", error, "pullUrl is empty");
                                callBack.onFailed(error);
                            }
                        } else {
                            // The server's reason goes only to the report. The callback receives
                            // the code mapped from resultCode.
                            String reason = null;
                            if (response.has("reason")) {
                                reason = response.optString("reason");
                            }
                            RTCErrorCode error = RTCErrorCode.valueOf(resultCode);
                            ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", error, reason);
                            callBack.onFailed(error);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        RTCErrorCode error = RTCErrorCode.JsonParseError;
                        ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", error, e.getMessage());
                        callBack.onFailed(error);
                    }
                } else {
                    RTCErrorCode error = RTCErrorCode.RongRTCCodeParameterError;
                    ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", error, "data is empty");
                    callBack.onFailed(error);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc", statusCode, "HttpRequest Failed");
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.valueOf(statusCode));
                }
            }
        });
    }

    /**
     * 获取CDN Uri。
     *
     * @param rtmpServer
     * @param roomId
     * @param sessionId
     * @param callBack
     */
    public void getCDNUri(String rtmpServer, String roomId, String sessionId, int w, int h, int fps,
                   final IRCRTCResultDataCallback<Object[]> callBack) {
        // Sends a GET to rtmpServer with no failover. The Request-Id header is the current time in
        // milliseconds.
        ReportUtil.libTask(ReportUtil.TAG.GET_CDN_URI, "roomId|cdnServer|userId|w|h|fps", roomId, rtmpServer, getUserId(), w, h, fps);
        StringBuilder sb = new StringBuilder();
        sb.append(rtmpServer);
        // The query is added only when both w and h are non-zero. For example, w 640, h 360 and
        // fps 15 give rtmpServer + "?w=640&h=360&fps=15". With w 0, fps is dropped too.
        if (w != 0 && h != 0) {
            sb.append("?");
            sb.append("w=");
            sb.append(w);
            sb.append("&");
            sb.append("h=");
            sb.append(h);
            sb.append("&");
            sb.append("fps=");
            sb.append(fps);
        }
        Request request = new Request.Builder()
                .url(sb.toString())
                .method("GET")
                .addHeader("RoomId", roomId)
                .addHeader("UserId", getUserId())
                .addHeader("AppKey", getAppKey())
                .addHeader("SessionId", sessionId)
                .addHeader("Token", getRtcToken())
                .addHeader("Request-Id", String.valueOf(System.currentTimeMillis()))
                .build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                ReportUtil.libRes(ReportUtil.TAG.GET_CDN_URI, "roomId|response", roomId, result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int resultCode = -1;
                    if (resultObj.has("resultCode")) {
                        resultCode = resultObj.optInt("resultCode");
                    }
                    if (resultCode == RESPONSE_OK) {
                        String pullUrl = null;
                        JSONObject dataObject = null;
                        // "data" is read as text and parsed again, so an object and a string
                        // holding JSON both work.
                        if (resultObj.has("data")) {
                            String data = resultObj.optString("data");
                            dataObject = new JSONObject(data);
                            if (dataObject.has("pull_url")) {
                                pullUrl = dataObject.optString("pull_url");
                            }
                        }
                        // A missing "data" or an empty "pull_url" fails with ParameterError even
                        // when resultCode is OK.
                        if (dataObject == null || TextUtils.isEmpty(pullUrl)) {
                            ReportUtil.libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, "pull_url is empty");
                            callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                        } else {
                            // Width, height and fps in the reply default to 0 when absent. They
                            // may differ from the values requested.
                            int width = 0;
                            int height = 0;
                            int fps = 0;
                            if (dataObject.has("w")) {
                                width = dataObject.optInt("w");
                            }
                            if (dataObject.has("h")) {
                                height = dataObject.optInt("h");
                            }
                            if (dataObject.has("fps")) {
                                fps = dataObject.optInt("fps");
                            }
                            // The result array order is pullUrl, width, height, fps, and callers
                            // index it in this order.
                            callBack.onSuccess(new Object[]{pullUrl, width, height, fps});
                        }
                    } else {
                        String reason = "";
                        if (resultObj.has("message")) {
                            reason = resultObj.optString("message");
                        }
                        ReportUtil.libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, reason);
                        callBack.onFailed(RTCErrorCode.valueOf(resultCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ReportUtil.libError(ReportUtil.TAG.GET_CDN_URI, "roomId|desc", roomId, e.getMessage());
                    // JSON errors map to ParameterError here, not JsonParseError as in the other
                    // calls.
                    callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                ReportUtil.libError(ReportUtil.TAG.GET_CDN_URI, "roomId|code", roomId, statusCode);
                callBack.onFailed(RTCErrorCode.valueOf(statusCode));
            }
        });
    }

    /**
     * 切换分辨率
     *
     * @param resourceStreamList
     */
    public void onResolutionChanged(String roomId,
                             RCRTCRoomType rcrtcRoomType,
                             String clientSessionId,
                             List<? extends IStreamResource> resourceStreamList,
                             final IRCRTCResultCallback callBack) {
        // The resolution info is built once for the report and again inside changeResolution for
        // the body.
        ReportUtil.libTask(ReportUtil.TAG.RESOLUTIONCHANGED, "roomId|roomType|resolutionInfo", roomId, rcrtcRoomType, getResolutionInfo(resourceStreamList).toString());
        // Backup index -1 makes the first failover go to mOrderedMediaServer[0].
        changeResolution(
                roomId,
                rcrtcRoomType.getRoomType(),
                clientSessionId,
                getMediaServer(),
                resourceStreamList,
                -1,
                new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", errorCode.getValue(), errorCode.getReason());
                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        // changeResolution hands over the raw body, so the result code is decoded
                        // here. Any exception, including a non-numeric code, gives ParameterError.
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            int resultCode = Integer.parseInt(resultObject.getString("resultCode"));
                            if (resultCode == RESPONSE_OK) {
                                FinLog.v(TAG, "onResolutionChanged() success");
                                ReportUtil.libRes(ReportUtil.TAG.RESOLUTIONCHANGED, "code", 0);
                                if (callBack != null) {
                                    callBack.onSuccess();
                                }
                            } else {
                                RTCErrorCode code = RTCErrorCode.valueOf(resultCode);
                                ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", code.getValue(), result);
                                if (callBack != null) {
                                    callBack.onFailed(code);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            RTCErrorCode code = RTCErrorCode.RongRTCCodeParameterError;
                            ReportUtil.libError(ReportUtil.TAG.RESOLUTIONCHANGED, "code|msg", code.getReason(), result);
                            if (callBack != null) {
                                callBack.onFailed(code);
                            }
                        }
                    }
                });
    }

    /**
     * Posts {"resolutionInfo": …} to mediaServer + /server/resolution/change. Only HTTP failures
     * move to the next host. Every response, including an error code, goes back unparsed through
     * onSuccess.
     */
    private void changeResolution(String roomId,
                                  int rcrtcRoomType,
                                  String clientSessionId,
                                  final String mediaServer,
                                  final List<? extends IStreamResource> resourceStreamList,
                                  final int backupIndex,
                                  final IRCRTCResultDataCallback<String> callBack) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resolutionInfo", getResolutionInfo(resourceStreamList));
            FinLog.i(TAG, "changeResolution:: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        boolean isAudience = false;
        Request request = getRequest(
                getRtcToken(),
                roomId,
                rcrtcRoomType,
                clientSessionId,
                CHANGERESOLUTION,
                mediaServer,
                jsonObject,
                isAudience);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                // Retries with the same streams and session on the next host until needRetry is
                // false. Then the last status is mapped and reported.
                if (needRetry(backupIndex)) {
                    changeResolution(
                            roomId,
                            rcrtcRoomType,
                            clientSessionId,
                            mOrderedMediaServer[backupIndex + 1],
                            resourceStreamList,
                            backupIndex + 1,
                            callBack);
                } else {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.valueOf(statusCode));
                    }
                }
            }
        });
    }

    /**
     * Clears the chosen host but keeps mOrderedMediaServer. The next getMediaServer falls back to
     * the override or to the first non-empty list entry. Sniffing needs the static mediaServer, so
     * it pauses until parseVoIPInfo sets it again.
     */
    public void reset() {
        MediaSignalWrapper.mediaServer = null;
        clusterId = null;
    }

    /**
     * Each stream becomes {"uri": …}, and remote video also gets "simulcast". An entry whose put
     * throws is dropped silently, and the log compares the input size with the count kept.
     */
    private JSONArray parseSubscribeList(List<? extends IStreamResource> subStreams) {
        JSONArray subscribeArray = new JSONArray();
        for (IStreamResource resourceStream : subStreams) {
            try {
                JSONObject resourceObject = new JSONObject();
                resourceObject.put("uri", resourceStream.getUri());
                if (resourceStream instanceof IRemoteVideoStreamResource) {
                    resourceObject.put("simulcast", ((IRemoteVideoStreamResource)resourceStream).getStreamType().getValue());
                }
                subscribeArray.put(resourceObject);
            } catch (JSONException e) {
            }
        }
        FinLog.i(TAG, "subscribe stream total:" + subStreams.size() + " / subscribed:" + subscribeArray.length());
        Log.i(TAG, "parseSubscribeList () SubscribeList : " + subscribeArray.toString());
        return subscribeArray;
    }

    /**
     * A null array gives null, not an empty list. Each element is cast to JSONObject. An entry
     * whose MediaResourceInfo construction throws JSONException is skipped, and the rest are kept.
     */
    private List<MediaResourceInfo> parsePublishList(JSONArray publishList) {
        ArrayList<MediaResourceInfo> mediaResourceInfoList = null;
        if (publishList != null) {
            mediaResourceInfoList = new ArrayList<>();
            for (int i = 0; i < publishList.length(); i++) {
                try {
                    JSONObject publishObject = (JSONObject) publishList.get(i);
                    MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(publishObject, getUserId());
                    mediaResourceInfoList.add(mediaResourceInfo);
                } catch (JSONException e) {
                    FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
            FinLog.v(TAG, "parsePublishList size: " + mediaResourceInfoList.size());
        }
        return mediaResourceInfoList;
    }

    private void changeMediaServer2ClusterId(String url, JSONObject resultObj) {
        String cId = resultObj.optString("clusterId");
        if (!TextUtils.isEmpty(cId)) {
            if (!TextUtils.isEmpty(clusterId)) {
                if (clusterId.contains(cId)) {
                    return;
                } else {
                    mOrderedMediaServer[0] = cId;
                }
            } else {
                // The current list must be non-null here. The cluster is inserted in front and
                // every earlier host keeps its order behind it.
                String[] newOrderServer = new String[mOrderedMediaServer.length + 1];
                System.arraycopy(mOrderedMediaServer, 0, newOrderServer, 1, newOrderServer.length - 1);
                newOrderServer[0] = cId;
                mOrderedMediaServer = newOrderServer;
            }
            clusterId = solveAddress();
            FinLog.i(TAG, "Change media server to clusterId: " + clusterId);
        } else {
            clusterId = url;
            FinLog.i(TAG, "Change media server to clusterId: " + clusterId);
        }

    }

    /**
     * The key reaches the listener only when a listener, a response and the field all exist. A
     * JSONException is ignored, and the response is still delivered.
     */
    private void parseUDPObfuscation(JSONObject obj) {
        try {
            if (mObfuscationKeyListener != null && obj != null && obj.has("udpObfuscationKey")) {
                String key = obj.getString("udpObfuscationKey");
                mObfuscationKeyListener.onUpdate(key);
            }
        } catch (JSONException e) {
        }
    }

    private String solveAddress() {
        if (mOrderedMediaServer != null) {
            for (int i = 0; i < mOrderedMediaServer.length; i++) {
                String host = mOrderedMediaServer[i];
                if (!host.contains("http")) {
                    host = PREFIX_HTTPS + host;
                    mOrderedMediaServer[i] = host;
                }
            }
            FinLog.d(TAG, "mOrderedMediaServer = " + Arrays.toString(mOrderedMediaServer));
            return mOrderedMediaServer[0];
        } else {
            return mediaServer;
        }
    }

    /**
     * 解析导航
     * 包括 mediaServer
     */
    private void parseVoIPInfo() {

        // Priority runs from the override, to this configured value, to the navigation data. The
        // later assignment wins, so the override beats the configured value.
        if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
            mediaServer = RONG_RTC_CONFIG_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
        }
        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
        }
        // With an explicit server the list has one entry, and backups, maxStreamCount and timeOut
        // are not read. The static mediaServer persists between calls, so once any earlier run has
        // set it, later runs also take this branch.
        if (!TextUtils.isEmpty(mediaServer)) {
            mOrderedMediaServer = new String[1];
            mOrderedMediaServer[0] = mediaServer;
            mediaServer = solveAddress();
            return;
        }
        try {
            boolean hasRtcServer = false;
            // Empty navigation data returns with the list unchanged, which may still be null.
            // getMediaServer then returns null.
            String navData = IMLibRTCClient.getInstance().getVoIPInfo();
            if (TextUtils.isEmpty(navData)) {
                FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
                return;
            }
            ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", navData);

            JSONObject jsonObject = new JSONObject(navData);
            JSONArray tmpArray = jsonObject.getJSONArray("callEngine");
            // Each entry whose engineType is ENGINE_RTC rebuilds the list from scratch, so when
            // several match, the last one wins.
            for (int i = 0; i < tmpArray.length(); i++) {
                JSONObject engine = (JSONObject) tmpArray.get(i);
                if (engine.getInt("engineType") != ENGINE_RTC) {
                    continue;
                }
                mediaServer = engine.getString("mediaServer");
                hasRtcServer = true;
                mOrderedMediaServer = new String[1];
                mOrderedMediaServer[0] = mediaServer;
                // maxStreamCount is required. getInt throws when it is absent, ending the parse in
                // the catch below with mediaServer and the one-entry list already set.
                maxStreamCount = engine.getInt("maxStreamCount");
                JSONArray backupHosts = engine.optJSONArray("backupMediaServer");
                FinLog.i(TAG, "backupMediaServers::" + backupHosts);
                if (backupHosts != null) {
                    int backupSize = backupHosts.length();
                    int orderSize = mOrderedMediaServer.length;
                    // Backups go after the primary. Primary P with backups [B1,B2] gives
                    // [P,B1,B2]. optString turns a non-string entry into its text, or "" when it
                    // is missing.
                    String[] backups = new String[backupSize + orderSize];
                    for (int j = 0; j < orderSize; j++) {
                        backups[j] = mOrderedMediaServer[j];
                    }
                    for (int k = 0; k < backupSize; k++) {
                        backups[k + orderSize] = backupHosts.optString(k);
                    }
                    mOrderedMediaServer = backups;
                }
                if (engine.has("timeOut")) {
                    int timeOut = engine.optInt("timeOut");
                    if (timeOut > 0) {
                        FinLog.d(TAG, "change timeOut as nav config : " + timeOut);
                        // timeOut is in seconds and becomes the shared HttpClient connect timeout
                        // in milliseconds, so 5 gives 5000. Zero or negative values are ignored.
                        HttpClient.getDefault().CONNECT_TIME_OUT = timeOut * 1000;
                    }
                }
                mediaServer = solveAddress();
                printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
            }

            if (!hasRtcServer) {
                FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + navData);
            }
        } catch (Exception e) {
            FinLog.e(TAG, "parseVoIPInfo error: "  + e.getMessage());
        }
    }

    /**
     * Joins hosts with ", " and cuts the last separator, so [a,b] logs as "a, b".
     */
    private void printOrderedServer(String messgae, String[] orderedServer) {
        if (orderedServer == null) {
            FinLog.i(TAG, "printOrderedServer orderedServer is null!");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String host : orderedServer) {
            sb.append(host);
            sb.append(", ");
        }
        FinLog.i(TAG, messgae + "printOrderedServer: " + sb.substring(0, sb.length() - 2));
    }

    /**
     * Generic failover sender. An HTTP failure resends the identical body and headers to
     * mOrderedMediaServer[backupIndex + 1]. Any response, whatever its code, is passed through
     * unparsed.
     */
    private void request(
            String exitRtcToken,
            String roomId,
            int roomType,
            String clientSessionId,
            String suffix,
            String host,
            JSONObject jsonObject,
            boolean isAudience,
            final int backupIndex,
            final HttpClient.ResultCallback resultCallback) {

        Request request = getRequest(
                exitRtcToken,
                roomId,
                roomType,
                clientSessionId,
                suffix,
                host,
                jsonObject,
                isAudience);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                if (resultCallback != null) {
                    resultCallback.onResponse(result);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                if (needRetry(backupIndex)) {
                    request(exitRtcToken,
                            roomId,
                            roomType,
                            clientSessionId,
                            suffix,
                            mOrderedMediaServer[backupIndex + 1],
                            jsonObject,
                            isAudience,
                            backupIndex + 1,
                            resultCallback);
                } else {
                    if (resultCallback != null) {
                        resultCallback.onFailure(statusCode);
                    }
                }

            }
        });
    }

    /**
     * Host choice in order: clusterId, then the setMediaServerUrl override, then the first
     * non-empty list entry. An empty list triggers parseVoIPInfo once, and null is returned when
     * it is still empty.
     */
    private String getMediaServer() {
        if (!TextUtils.isEmpty(clusterId)) {
            return clusterId;
        } else if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            return RONG_RTC_MEDIA_SERVER_URL;
        }
        if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
            FinLog.i(TAG, "getMediaServer() return null !");
            parseVoIPInfo();
            if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
                return null;
            }
        }
        // Returns "" when every entry is empty. Callers then build URLs from the path alone.
        String validMediaServer = "";
        for (int i = 0; i < mOrderedMediaServer.length; i++) {
            if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
                validMediaServer = mOrderedMediaServer[i];
                break;
            }
        }
        FinLog.i(TAG, "Valid media server address :" + validMediaServer);
        return validMediaServer;
    }

    /**
     * Asks the IM layer on every call and logs the result, so one request may log it several
     * times.
     */
    private String getUserId() {
        String userId = mImSignal.getUserId();
        FinLog.i(TAG, "userId = " + userId);
        return userId;
    }

    /**
     * Only local video streams are included, keyed by stream id, each holding a one-element array,
     * e.g. {"id":[{"simulcast":v,"resolution":"640X360"}]}. An empty list gives {}. A
     * JSONException stops the loop but keeps the entries already added.
     */
    private JSONObject getResolutionInfo(List<? extends IStreamResource> resourceStreamList) {
        JSONObject resolutionObject = new JSONObject();
        if (RongRTCUtils.isEmpty(resourceStreamList)) {
            return resolutionObject;
        }
        try {
            for (IStreamResource resourceStream : resourceStreamList) {
                if (resourceStream instanceof ILocalVideoStreamResource) {
                    ILocalVideoStreamResource streamResource = (ILocalVideoStreamResource) resourceStream;
                    JSONObject streamObject = new JSONObject();
                    JSONArray streamArray = new JSONArray();
                    streamObject.put("simulcast", streamResource.getStreamType().getValue());
                    streamObject.put("resolution", streamResource.getWidth() + "X" + streamResource.getHeight());
                    streamArray.put(streamObject);
                    resolutionObject.put(resourceStream.getStreamId(), streamArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionObject;
    }

    /**
     * An empty or null list returns {} without "role", even when a role is given. Otherwise
     * audioScenario comes from the last mic stream in the list, or DEFAULT when there is none.
     * Each local video stream adds trackId, simulcast and "WxH" resolution.
     */
    private JSONObject getExtentInfo(List<? extends IStreamResource> resourceStreamList, String role) {
        JSONObject resolutionObject = new JSONObject();
        JSONArray resolutionInfo = new JSONArray();
        try {
            if (RongRTCUtils.isEmpty(resourceStreamList)) {
                return resolutionObject;
            }
            int scenario = RCRTCParamsType.AudioScenario.DEFAULT.getValue();
            for (IStreamResource resourceStream : resourceStreamList) {
                if (resourceStream instanceof RCMicOutputStreamImpl) {
                    scenario = ((RCMicOutputStreamImpl) resourceStream).getAudioScenario().getValue();
                }
                if (resourceStream instanceof ILocalVideoStreamResource) {
                    ILocalVideoStreamResource streamResource = (ILocalVideoStreamResource) resourceStream;
                    JSONObject streamObject = new JSONObject();
                    streamObject.put("trackId", streamResource.getStreamId());
                    streamObject.put("simulcast", streamResource.getStreamType().getValue());
                    streamObject.put("resolution", streamResource.getWidth() + "X" + streamResource.getHeight());
                    resolutionInfo.put(streamObject);
                }
            }
            resolutionObject.put("resolutionInfo", resolutionInfo);
            resolutionObject.put("audioScenario", scenario);
            if (!TextUtils.isEmpty(role)) {
                resolutionObject.put("role", role);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolutionObject;
    }

    /**
     * The URL is mediaServer + path as is. Every header, including the user id, app key and a
     * millisecond Request-Id, is set on each call, so retries get a fresh Request-Id.
     */
    private Request.Builder getRequestBuilder(
            String token,
            String roomId,
            int roomType,
            String clientSessionId,
            String path,
            String mediaServer,
            boolean isAudience) {
        return new Request.Builder()
                .url(mediaServer + path)
                .method("POST")
                .header("clientVersion", "5.1.9")
                .header("App-Key", getAppKey())
                .header("Token", token)
                .header("RoomId", roomId)
                .header("clientType", "Android" + "|" + DeviceUtils.getBuildModel() + "|" + Build.VERSION.RELEASE)
                .header("RoomType", String.valueOf(roomType))
                .header("UserId", getUserId())
                .header(FEATURE_SUPPORT_OBFUSCATION, "XOR")
                .header(HEAD_CLIENT_SESSION_ID, clientSessionId)
                .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Serializes the JSON body into a POST built by getRequestBuilder.
     */
    private Request getRequest(
            String token,
            String roomId,
            int roomType,
            String clientSessionId,
            String path,
            String mediaServer,
            JSONObject jsonObject,
            boolean isAudience) {
        Request.Builder requestBuilder = getRequestBuilder(token, roomId, roomType, clientSessionId, path, mediaServer, isAudience);
        return requestBuilder.body(jsonObject.toString()).build();
    }

    /**
     * Shorthand passing isAudience false.
     */
    private Request getRequest(
            String token,
            String roomId,
            int roomType,
            String clientSessionId,
            String path,
            String mediaServer,
            JSONObject jsonObject) {
        return getRequest(token, roomId, roomType, clientSessionId, path, mediaServer, jsonObject, false);
    }

    /**
     * Read from the engine singleton on each call, so it follows any engine change.
     */
    private String getAppKey() {
        return RTCEngineImpl.getInstance().getAppKey();
    }

    /**
     * 0 means no navigation value was read, in which case 30 is reported.
     */
    public int getMaxStreamCount() {
        return maxStreamCount == 0 ? 30 : maxStreamCount;
    }
}
