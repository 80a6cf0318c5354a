/*
 * Implements the local participant of an RTC room. Publish, unpublish, subscribe, role-switch,
 * cross-room invite and attribute calls are checked here and then handed to the RTCEngineImpl
 * singleton, which does the work and answers through the caller's callbacks. The class also keeps
 * mPublishStreams, the output streams this user has published. The engine adds, removes, refreshes
 * and releases entries through the public non-interface methods, and the add, remove, release and
 * refresh methods first check that they run on the engine thread. containsStream and
 * removePublishedStream treat two streams as the same when they are one object, share a stream id,
 * or share both tag and media type. The invite, live-URL and role-switch calls log a task record
 * through ReportUtil, then an error or result record for each outcome.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RCLocalUserImpl extends RCUserImpl implements RCRTCLocalUser {
    private static final String TAG = "RCLocalUserImpl";
    /**
     * Last role string passed to setRole, returned by getRole; it is also sent to the engine as
     * the user's inner data under the key "role".
     */
    private String role;
    /**
     * This list is only mutated by methods that check they are on the engine thread. Readers get
     * copies through getStreams or getStreamsForInternal; the copies and the changes hold this
     * user's lock.
     */
    public List<RCRTCOutputStream> mPublishStreams = new ArrayList<>();

    public RCLocalUserImpl(String userId, String roomId) {
        super(userId, roomId);
    }

    /**
     * Builds a fresh two-element list, the default mic stream first and then the default camera
     * stream, so each default publish or unpublish call gets its own list.
     */
    private ArrayList<RCRTCOutputStream> getDefaultStreams() {
        ArrayList<RCRTCOutputStream> rcrtcOutputStreams = new ArrayList<>();
        rcrtcOutputStreams.add(getDefaultAudioStream());
        rcrtcOutputStreams.add(getDefaultVideoStream());
        return rcrtcOutputStreams;
    }

    /**
     * Single-stream live publish path used by publishLiveStream; default live streams go through
     * publishDefaultLiveStreams instead, which calls a different engine method.
     */
    private void publishLiveStreams(ArrayList<RCRTCOutputStream> streams,
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        RTCEngineImpl.getInstance().publishLiveStreams(streams, callback);
    }

    /**
     * Adds one stream unless the list already contains it by equals, so repeats are ignored; this
     * is a stricter test than the id or tag match used by containsStream. A null argument is
     * ignored.
     */
    public synchronized void addPublishedStream(RCRTCOutputStream rcrtcOutputStream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        if (rcrtcOutputStream == null) {
            return;
        }
        if (!mPublishStreams.contains(rcrtcOutputStream)) {
            mPublishStreams.add(rcrtcOutputStream);
        }
    }

    @Override
    public void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId,
            String extra,
            IRCRTCResultCallback callback) {
        // Field names for the report values. The same list, ending in "code", is reused for the
        // error record, with the error code in the third slot.
        String params = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code");
        ReportUtil.appTask(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, params, inviteeRoomId, inviteeUserId);
        // Both ids must be non-empty, or the call fails with a parameter error and the engine is
        // never called; extra is not checked.
        if (TextUtils.isEmpty(inviteeRoomId) || TextUtils.isEmpty(inviteeUserId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, params, inviteeRoomId,
                    inviteeUserId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        RTCEngineImpl.getInstance().cancelRequestJoinOtherRoom(inviteeRoomId, inviteeUserId, extra, params, callback);
    }

    @Override
    public boolean containsStream(RCRTCOutputStream stream) {
        if (stream == null) {
            return false;
        }
        // Searches the view returned by getStreams, so the tiny video stream it filters out is not
        // matched as itself.
        List<RCRTCOutputStream> streams = getStreams();
        for (RCRTCOutputStream rcrtcStream : streams) {
            if (rcrtcStream == stream) {
                return true;
            }
            // A different object with the same stream id counts as contained; TextUtils.equals
            // also treats two null ids as equal.
            if (TextUtils.equals(rcrtcStream.getStreamId(), stream.getStreamId())) {
                return true;
            }
            // Example: a new camera stream whose tag and video media type equal a published
            // stream's counts as contained, even with a different stream id.
            if (TextUtils.equals(stream.getTag(), rcrtcStream.getTag())
                    && rcrtcStream.getMediaType() == stream.getMediaType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent content,
            IRCRTCResultCallback callback) {
        // Attribute reads, writes and deletes are passed straight to the engine with no local
        // checks on keys or content.
        RTCEngineImpl.getInstance().deleteUserAttributes(keys, content, callback);
    }

    @Override
    public void getAttributes(List<String> keys,
            IRCRTCResultDataCallback<Map<String, String>> callback) {
        RTCEngineImpl.getInstance().getUserAttributes(keys, callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return RCRTCEngine.getInstance().getDefaultAudioStream();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return RCRTCEngine.getInstance().getDefaultVideoStream();
    }

    public String getRole() {
        return role;
    }

    @Override
    public synchronized List<RCRTCOutputStream> getStreams() {
        ArrayList<RCRTCOutputStream> rcrtcOutputStreams = new ArrayList<>(mPublishStreams);
        if (rcrtcOutputStreams.isEmpty()) {
            return rcrtcOutputStreams;
        }
        RCRTCOutputStream outputStream = null;
        for (RCRTCOutputStream it : rcrtcOutputStreams) {
            if (it instanceof RCTinyVideoOutStream) {
                outputStream = it;
                break;
            }
        }
        if (outputStream != null) {
            rcrtcOutputStreams.remove(outputStream);
        }
        return rcrtcOutputStreams;
    }

    /**
     * Full copy including the tiny video stream, for engine-side code that must see every
     * published entry.
     */
    public synchronized List<RCRTCOutputStream> getStreamsForInternal() {
        return new ArrayList<>(mPublishStreams);
    }

    @Override
    public void publishDefaultLiveStreams(
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        // Goes through the private overload below, which calls the engine's default-live method
        // rather than publishLiveStreams.
        publishDefaultLiveStreams(getDefaultStreams(), callback);
    }

    @Override
    public void publishDefaultStreams(IRCRTCResultCallback callback) {
        // Default streams take the same engine path as any caller-supplied list.
        publishStreams(getDefaultStreams(), callback);
    }

    @Override
    public void publishLiveStream(RCRTCOutputStream stream,
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        // A null stream fails with PublishMediaStreamIsNull before any list is built; the
        // unpublish variants report a parameter error instead.
        if (stream == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            }
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        publishLiveStreams(streams, callback);
    }

    @Override
    public void publishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            }
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        publishStreams(streams, callback);
    }

    /**
     * Casts the public engine singleton to RTCEngineImpl and forwards the list as given; null or
     * empty lists are left to the engine.
     */
    @Override
    public void publishStreams(List<? extends RCRTCOutputStream> streams,
            IRCRTCResultCallback callback) {
        ((RTCEngineImpl) RCRTCEngine.getInstance()).publishStreams(streams, callback);
    }

    /**
     * Runs on the engine thread under the lock. Non-default streams are released and default
     * streams keep running with their uri reset; then the list is emptied.
     */
    public synchronized void release() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Every entry must be an RCStreamImpl, because each one is cast before release or setUri.
        Iterator<RCRTCOutputStream> itr = mPublishStreams.iterator();
        while (itr.hasNext()) {
            RCRTCOutputStream stream = itr.next();
            // default streams are kept alive, only their uri is reset
            if (!TextUtils.equals(stream.getTag(), "RongCloudRTC")) {
                ((RCStreamImpl) stream).release();
            } else {
                ((RCStreamImpl) stream).setUri(null);
            }
        }
        // Cleared only after the loop, so the loop never changes the list it walks.
        mPublishStreams.clear();
    }

    /**
     * Removes at most one entry: the first one matching by identity, stream id, or tag plus media
     * type, checked in that order for each entry. Example: with [mic, camera], passing a new
     * object with the camera's tag and video type removes camera. Each break follows itr.remove,
     * so the iterator is never used after a removal.
     */
    public synchronized void removePublishedStream(RCRTCOutputStream rcrtcOutputStream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        if (rcrtcOutputStream == null) {
            return;
        }
        Iterator<RCRTCOutputStream> itr = mPublishStreams.iterator();
        while (itr.hasNext()) {
            RCRTCOutputStream s = itr.next();
            if (s == rcrtcOutputStream) {
                itr.remove();
                break;
            }
            if (TextUtils.equals(s.getStreamId(), rcrtcOutputStream.getStreamId())) {
                itr.remove();
                break;
            }
            if (TextUtils.equals(rcrtcOutputStream.getTag(), s.getTag())
                    && s.getMediaType() == rcrtcOutputStream.getMediaType()) {
                itr.remove();
                break;
            }
        }
    }

    @Override
    public void requestJoinOtherRoom(String inviteeRoomId, String inviteeUserId,
            boolean autoMix, String extra, IRCRTCResultCallback callback) {
        // The task record logs the autoMix flag, but the error record below uses its own field
        // list ending in "code".
        String params = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "inviterUserAutoMix");
        ReportUtil.appTask(ReportUtil.TAG.REQUESTJOINOTHERROOM, params, inviteeRoomId, inviteeUserId, autoMix);
        // Same rule as cancelRequestJoinOtherRoom: both invitee ids must be non-empty before the
        // engine is asked.
        if (TextUtils.isEmpty(inviteeRoomId) || TextUtils.isEmpty(inviteeUserId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"), inviteeRoomId, inviteeUserId,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }

        RTCEngineImpl.getInstance()
                .requestJoinOtherRoom(inviteeRoomId, inviteeUserId, 30,
                        autoMix, extra, callback);
    }

    @Override
    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree,
            boolean inviteeUserAutoMix,
            String extra, IRCRTCResultCallback callback) {
        // Field names for the task record; the error record uses a longer list that adds "code".
        String params = RongRTCUtils.append("inviterRoomId", "inviterUserId", "agree", "inviteeUserAutoMix");
        ReportUtil.appTask(ReportUtil.TAG.RESPONSEJOINOTHERROOM, params, inviterRoomId, inviterUserId, agree,
                inviteeUserAutoMix);
        // Inviter room and user ids must be non-empty; agree and the auto-mix flag are forwarded
        // as given, including in the failure report.
        if (TextUtils.isEmpty(inviterRoomId) || TextUtils.isEmpty(inviterUserId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "agree", "inviteeUserAutoMix", "code"),
                    inviterRoomId, inviterUserId, agree, inviteeUserAutoMix,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        RTCEngineImpl.getInstance()
                .responseJoinOtherRoom(inviterRoomId, inviterUserId, agree,
                        inviteeUserAutoMix, extra, callback);

    }

    @Override
    public void setAttributeValue(String key, String value, MessageContent content,
            IRCRTCResultCallback callback) {
        // Forwarded without local validation of key or value.
        RTCEngineImpl.getInstance().setUserAttributeValue(key, value, content, callback);
    }

    public void setRole(String role, IRCRTCResultCallback callback) {
        // Stored locally before the engine call ends, so getRole returns the new value even if the
        // callback later reports failure.
        this.role = role;
        RTCEngineImpl.getInstance().putInnerData(RCAttributeType.USER, "role", role, null, callback);
    }

    @Override
    public void subscribeLiveUrl(final String liveUrl, RCRTCAVStreamType type,
            final RCRTCLiveCallback callBack) {

        // An empty URL is reported with libError, while a null type below uses appError; both then
        // fail through the engine's onFailedCallback without sending anything.
        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL, 2, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl is null !");
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        if (null == type) {
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVEURL, 2, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCAVStreamType is null ");
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        // The room id is used only for the task record; with no current room it is logged as an
        // empty string.
        RCRTCBaseRoom room = RTCEngineImpl.getInstance().getRoom();
        String roomId = "";
        if (null != room) {
            roomId = room.getRoomId();
        }
        ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBELIVEURL, "roomId|liveUrl|liveType|simulcast", roomId, liveUrl,
                type.getMediaType(), type.getSimulcast());
        // Wraps the caller's callback so each event is reported before it is passed on. Each relay
        // checks callBack for null, so events are still reported when the caller gave none.
        RTCEngineImpl.getInstance().sendMessage(5030, liveUrl, type,
                new RCRTCLiveCallback() {
                    @Override
                    public void onAudioStreamReceived(RCRTCAudioInputStream audioInputStream) {
                        ReportUtil.appStatus(ReportUtil.TAG.SUBSCRIBELIVEURL, "audioStreamId",
                                null != audioInputStream ? audioInputStream.getStreamId() : "");
                        if (null != callBack) {
                            callBack.onAudioStreamReceived(audioInputStream);
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode rtcErrorCode) {
                        ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVEURL, rtcErrorCode);
                        if (null != callBack) {
                            callBack.onFailed(rtcErrorCode);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.SUBSCRIBELIVEURL, "code", 0);
                        if (null != callBack) {
                            callBack.onSuccess();
                        }
                    }

                    @Override
                    public void onVideoStreamReceived(RCRTCVideoInputStream videoInputStream) {
                        ReportUtil.appStatus(ReportUtil.TAG.SUBSCRIBELIVEURL, "videoStreamId",
                                null != videoInputStream ? videoInputStream.getStreamId() : "");
                        if (null != callBack) {
                            callBack.onVideoStreamReceived(videoInputStream);
                        }
                    }
                });

    }

    @Override
    public void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback) {
        List<RCRTCInputStream> streams = new ArrayList<>();
        streams.add(stream);
        subscribeStreams(streams, callback);
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCInputStream> streams,
            IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().subscribeStreams(streams, callback);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void switchToAudience(final IRCRTCSwitchRoleCallback callBack) {
        // Checks are collected into errorCode, where UnknownError means nothing was found. A
        // missing room config gives a parameter error, a MEETING room gives ROOM_TYPE_ERROR, and a
        // user who is already AUDIENCE gives SAME_ROLE_ERROR.
        RCRoomImpl room = (RCRoomImpl) RTCEngineImpl.getInstance().getRoom();
        RTCErrorCode errorCode = RTCErrorCode.UnknownError;
        RCRTCLiveRole role = null;
        if (null == room.getRoomConfig()) {
            errorCode = RTCErrorCode.RongRTCCodeParameterError;
        } else {
            //第一步，确保直播房间
            if (room.getRoomConfig().getRoomType() == RCRTCRoomType.MEETING) {
                errorCode = RTCErrorCode.ROOM_TYPE_ERROR;
            } else {
                //第二步，验证权限
                role = room.getRoomConfig().getLiveRole();
                if (role == RCRTCLiveRole.AUDIENCE) {
                    errorCode = RTCErrorCode.SAME_ROLE_ERROR;
                }
            }
        }
        // Logged before the decision, so a failed switch still leaves a task record showing the
        // role that was read, or "null" when the config was missing or the room is a meeting.
        ReportUtil.appTask(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "roomId|userId|liveRole",
                room.getRoomId(),
                getUserId(), null != role ? role.name()
                        : "null");
        // Any value other than the UnknownError sentinel means a precondition failed and the
        // engine is never messaged.
        if (errorCode != RTCErrorCode.UnknownError) {
            ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "code", errorCode.getValue());
            if (null != callBack) {
                callBack.onFailed(errorCode);
            }
            return;
        }
        // The wrapper logs a kick as an error record and relays onFailed, onKicked and onSuccess
        // unchanged.
        RTCEngineImpl.getInstance().sendMessage(5060, new IRCRTCSwitchRoleCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "code", errorCode.getValue());
                if (null != callBack) {
                    callBack.onFailed(errorCode);
                }
            }

            @Override
            public void onKicked() {
                ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "desc", "onKicked");
                if (null != callBack) {
                    callBack.onKicked();
                }

            }

            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "code", 0);
                if (null != callBack) {
                    callBack.onSuccess();
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void switchToBroadcaster(
            final List<? extends RCRTCOutputStream> streams,
            final IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callBack) {
        // Same precondition chain as switchToAudience, except the same-role check rejects a user
        // who is already BROADCASTER.
        RCRoomImpl room = (RCRoomImpl) RTCEngineImpl.getInstance().getRoom();
        RTCErrorCode errorCode = RTCErrorCode.UnknownError;
        RCRTCLiveRole role = null;
        if (null == room.getRoomConfig()) {
            errorCode = RTCErrorCode.RongRTCCodeParameterError;
        } else {
            //第一步，确保直播房间
            if (room.getRoomConfig().getRoomType() == RCRTCRoomType.MEETING) {
                errorCode = RTCErrorCode.ROOM_TYPE_ERROR;
            } else {
                //第二步，验证权限
                role = room.getRoomConfig().getLiveRole();
                if (role == RCRTCLiveRole.BROADCASTER) {
                    errorCode = RTCErrorCode.SAME_ROLE_ERROR;
                }
            }
        }
        // Example: a null stream list is logged with size 0 but is still forwarded unchanged to
        // the engine.
        int size = null == streams ? 0 : streams.size();
        ReportUtil.appTask(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "roomId|userId|size|liveRole", room.getRoomId(),
                getUserId(), size, null != role ? role.name() : "null");
        if (errorCode != RTCErrorCode.UnknownError) {
            ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code", errorCode.getValue());
            if (null != callBack) {
                callBack.onFailed(errorCode);
            }
            return;
        }

        RTCEngineImpl.getInstance()
                .sendMessage(5064, streams, new IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code", errorCode.getValue());
                        if (null != callBack) {
                            callBack.onFailed(errorCode);
                        }
                    }

                    @Override
                    public void onKicked() {
                        ReportUtil.appError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "desc", "onKicked");
                        if (null != callBack) {
                            callBack.onKicked();
                        }
                    }

                    @Override
                    public void onSuccess(RCRTCLiveInfo rtcLiveInfo) {
                        ReportUtil.appRes(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code", 0);
                        if (null != callBack) {
                            callBack.onSuccess(rtcLiveInfo);
                        }
                    }
                });
    }

    @Override
    public void unpublishDefaultLiveStreams(final IRCRTCResultCallback callback) {
        // Uses the engine's dedicated default-live unpublish method with a fresh default list.
        RTCEngineImpl.getInstance().unpublishDefaultLiveStreams(getDefaultStreams(), callback);
    }

    @Override
    public void unpublishDefaultStreams(IRCRTCResultCallback callback) {
        // Default streams go through the same path as caller-supplied lists.
        unpublishStreams(getDefaultStreams(), callback);
    }

    @Override
    public void unpublishLiveStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        // A null stream fails with a parameter error and nothing is sent to the engine.
        if (stream == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);

        // Live unpublish uses its own engine method; it does not route through unpublishStreams.
        RTCEngineImpl.getInstance().unpublishLiveStreams(streams, callback);
    }

    @Override
    public void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        if (stream == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        // Wraps the single stream in a one-element list and goes through unpublishStreams.
        unpublishStreams(streams, callback);
    }

    @Override
    public void unpublishStreams(List<RCRTCOutputStream> streams,
            IRCRTCResultCallback callback) {
        // Forwarded as given; null or empty lists are left to the engine.
        RTCEngineImpl.getInstance().unpublishStreams(streams, callback);
    }

    @Override
    public void unsubscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback) {
        // There is no null check here, so a null stream is forwarded inside a one-element list.
        List<RCRTCInputStream> streams = new ArrayList<>();
        streams.add(stream);
        unsubscribeStreams(streams, callback);
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams,
            IRCRTCResultCallback callback) {
        // Subscribe and unsubscribe both forward lists straight to the engine.
        RTCEngineImpl.getInstance().unsubscribeStreams(streams, callback);
    }

    /**
     * For each published stream, applies the first info whose type equals the stream's media type
     * and whose tag equals its tag; break stops after that first match. Example: with infos [audio
     * tag A, video tag A], a video stream tagged A takes the second. Streams with no match keep
     * their old info, and matched entries must be RCOutputStreamImpl.
     */
    public void updateMediaInfos(List<MediaResourceInfo> infos) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        for (RCRTCOutputStream outputStream : mPublishStreams) {
            for (MediaResourceInfo info : infos) {
                if (info.getType() == outputStream.getMediaType()) {
                    if (info.getTag().equals(outputStream.getTag())) {
                        ((RCOutputStreamImpl) outputStream).updateMediaInfo(info);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Chosen over publishLiveStreams by the default-stream entry point so that the engine's
     * default-live method is called.
     */
    private void publishDefaultLiveStreams(ArrayList<RCRTCOutputStream> streams,
            IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        RTCEngineImpl.getInstance().publishDefaultLiveStreams(streams, callback);
    }

    /**
     * Adds each element not already present by equals. A stream that appears twice in the input is
     * added once, because the contains check sees the copy added earlier. An empty input returns
     * without changes.
     */
    public synchronized void addPublishedStream(List<RCRTCOutputStream> rcrtcOutputStreams) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        if (RongRTCUtils.isEmpty(rcrtcOutputStreams)) {
            return;
        }
        for (RCRTCOutputStream rcrtcOutputStream : rcrtcOutputStreams) {
            if (!mPublishStreams.contains(rcrtcOutputStream)) {
                mPublishStreams.add(rcrtcOutputStream);
            }
        }
    }

}
