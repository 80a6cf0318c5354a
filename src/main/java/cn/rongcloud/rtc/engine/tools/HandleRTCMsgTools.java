/*
 * Dispatches incoming RTC signalling messages to per-type handlers that keep the cached remote
 * users and their input streams in step with the server and notify the app. handleRTCMessage is
 * the only public entry point. It looks up the room by the message's target id, stores it in
 * mBaseRoom and sets at most one of two listener fields, one for the main room and one for other
 * rooms; every private handler reads these fields. Resource messages (publish, modify, unpublish
 * and full snapshots) compare incoming MediaResourceInfo lists with cached RCRTCInputStream
 * objects by media type plus tag or stream id, update the cache, fire callbacks and queue work on
 * the InRoomState pub/sub queue. User-state, kick and invite messages add or remove users, release
 * rooms and track pending invitations in MultiRoomManager elements.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state for one dispatch at a time: mBaseRoom and both listener fields are overwritten by
 * every handleRTCMessage call, so a handler's view of "the current room" is only valid until the
 * next message is dispatched.
 */
public class HandleRTCMsgTools {

    private static final String TAG = "HandleRTCMsgTools";
    /**
     * Main-room listener for the message being handled; null when the message targets an other
     * room or the main room has no listener set.
     */
    private IRCRTCRoomEventsListener mRoomEventsListener;
    /**
     * Other-room listener for the message being handled; handleRTCMessage clears both fields and
     * then sets at most one, which is why handlers test them with if / else-if.
     */
    private IRCRTCOtherRoomEventsListener mRoomListener;
    /**
     * Supplies the multi-room manager, the pub/sub queue and the room release and user-left hooks
     * that the handlers call.
     */
    private InRoomState mInRoomState;
    /**
     * Read once in the constructor and compared against message target ids and invite room ids; it
     * is not refreshed afterwards.
     */
    private String mMainRoomId;
    /**
     * Room the current message belongs to; the private handlers dereference it without null checks
     * because handleRTCMessage only dispatches when the lookup found a room.
     */
    private RCRTCBaseRoom mBaseRoom;
    private MultiRoomManager mMultiRoomManager;

    /**
     * The multi-room manager and its base-room element must already exist here, since both are
     * dereferenced during construction.
     */
    public HandleRTCMsgTools(InRoomState inRoomState) {
        this.mInRoomState = inRoomState;
        mMultiRoomManager = this.mInRoomState.getMultiRoomManager();
        mMainRoomId = this.mInRoomState.getMultiRoomManager().getBaseRoomElemet().getMainRoomId();
    }

    /**
     * Reconciles one user's cached streams with a full server snapshot in three cases: the
     * snapshot is empty but the cache is not (everything unpublished), the cache is empty but the
     * snapshot is not (everything newly published), or both are present (diffed stream by stream).
     */
    private void handleTotalContentResources(String userId, TotalContentResources totalContentResources) {
        FinLog.d(TAG, "-- totalContentResourcesMessage --");
        // A snapshot for a user this room doesn't hold is dropped; in this class remote users are
        // only created by publish and join messages.
        RCRemoteUserImpl finalRemoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(userId);
        if (finalRemoteUser == null) {
            FinLog.e("ResourceTools", "TotalContentResources.remoteUser == null !");
            return;
        }
        // Only the first CDN entry of the list is used; later entries are ignored.
        List<CDNResourceInfo> cdnResourceInfoList = totalContentResources.getCDN_Uris();
        if (cdnResourceInfoList != null && cdnResourceInfoList.size() > 0) {
            CDNResourceInfo cdnResourceInfo = cdnResourceInfoList.get(0);
            if (cdnResourceInfo != null) {
                // The CDN info is always stored on a main-room object and keyed by the id of the
                // room the message came from, so an other room's CDN data ends up in the main room
                // under the other room's id.
                if (mBaseRoom instanceof RCRoomImpl) {
                    ((RCRoomImpl) mBaseRoom).updateCDNResourceInfo(
                            mBaseRoom.getRoomId(), cdnResourceInfo.getJsonObject().toString());
                } else if (mBaseRoom instanceof RCOtherRoomImpl) {
                    // For an other room, the engine's current main room receives the data; if
                    // there is no main room, the CDN info is discarded.
                    RCRTCRoom mainRoom = RCRTCEngine.getInstance().getRoom();
                    if (mainRoom != null) {
                        ((RCRoomImpl) mainRoom).updateCDNResourceInfo(mBaseRoom.getRoomId(), cdnResourceInfo.getJsonObject().toString());
                    }
                }
            }
        } else {
            FinLog.d("ResourceTools", "cdn_uris is empty.");
        }
        List<MediaResourceInfo> mediaResourceInfoList = totalContentResources.getMediaResourceInfo();
        //获取本地缓存资源
        List<RCRTCInputStream> localCacheStreamList = finalRemoteUser.getStreams();
        // All-unpublished case: the cached list is passed to resubscribeAVStream as unpublished
        // streams, which fires the unpublish callback and queues a resubscribe; there is no drift
        // list here.
        if (RongRTCUtils.isEmpty(mediaResourceInfoList) && !RongRTCUtils.isEmpty(localCacheStreamList)) {
            //远端已全部取消发布
            finalRemoteUser.clearStream();
            FinLog.i(TAG, "Unpublish all. size :" + localCacheStreamList.size());
            //返回远端所有流,需要unsubscribe
            resubscribeAVStream(finalRemoteUser, localCacheStreamList, null);
            return;
        }
        // All-published case: each snapshot entry becomes a new video or audio stream, is added to
        // the user and is reported in a single publish callback; no queue operation is offered on
        // this path.
        if (RongRTCUtils.isEmpty(localCacheStreamList) && !RongRTCUtils.isEmpty(mediaResourceInfoList)) {
            //远端全部资源发布
            List<RCRTCInputStream> publishResourceList = new ArrayList<>();
            for (MediaResourceInfo resourceInfo : mediaResourceInfoList) {
                RCRTCInputStream inputStream = createRTCInputStream(finalRemoteUser.getUserId(),
                        resourceInfo);
                publishResourceList.add(inputStream);
                finalRemoteUser.addStream(inputStream);
            }
            // Only one listener can be non-null, so exactly one publish callback fires at most;
            // with neither set, the cache is updated silently.
            if (mRoomEventsListener != null) {
                FinLog.d(TAG, "Publish all resources. size :" + publishResourceList.size() + " , senderId :" + userId);
                mRoomEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResourceList);
            } else if (mRoomListener != null) {
                FinLog.d(TAG, "Publish all resources. size :" + publishResourceList.size()
                        + " , senderId :" + userId + " , Room : " + mBaseRoom.getRoomId());
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, publishResourceList);
            }
            return;
        }

        //需要unsubscribe的流
        List<RCRTCInputStream> needUnpublishStreams = new ArrayList<>();
        // First pass: a cached stream is kept only if some snapshot entry has the same media type
        // and the same stream id. Example: cache {audio s1, video s2} and snapshot {audio s1}
        // gives needUnpublishStreams = [video s2], and s2 is removed from the user. The contains
        // check stops a stream from being added twice.
        boolean isNeedUnpublish = true;
        for (RCRTCInputStream localCache : localCacheStreamList) {
            isNeedUnpublish = true;
            for (MediaResourceInfo resourceInfo : mediaResourceInfoList) {
                if (localCache.getMediaType() == resourceInfo.getType()
                        && localCache.getStreamId().equals(resourceInfo.getStreamId())) {
                    isNeedUnpublish = false;
                    break;
                }
            }
            if (isNeedUnpublish && !needUnpublishStreams.contains(localCache)) {
                FinLog.i(TAG, "needUnpub. MediaId : " + localCache.getStreamId()
                        + " , RCRTCMediaType : " + localCache.getMediaType());
                needUnpublishStreams.add(localCache);
                finalRemoteUser.removeStream(localCache.getStreamId(), localCache.getMediaType());
            }
        }
        // Both lists start as null and are allocated only when the first matching case occurs, so
        // an unchanged snapshot allocates neither.
        List<RCRTCInputStream> needDriftStream = null;
        List<RCRTCInputStream> needSubscribeStreams = null;
        for (MediaResourceInfo remoteResource : mediaResourceInfoList) {
            // Second pass looks up each snapshot entry by tag and type, not by stream id, against
            // the cache as it stands after the first pass removed stale streams.
            RCRTCInputStream localCache = finalRemoteUser.getStream(remoteResource.getTag(), remoteResource.getType());
            // A state difference (for example NORMAL versus a disabled state) updates the cached
            // stream and raises the audio or video mute callback through modifyListener.
            if (localCache != null) {//缓存中已有, 判断MediaResourceInfo是否相同
                //resourceState是否不同
                if (localCache.getResourceState().getValue() != remoteResource.getRCRTCResourceState().getValue()) {
                    ((RCInputStreamImpl) localCache).setResourceState(remoteResource.getRCRTCResourceState());
                    FinLog.i(TAG, "modifyResource. MediaId :" + localCache.getStreamId() + ", RCRTCMediaType :" + localCache.getMediaType());
                    modifyListener(finalRemoteUser, localCache);
                }
                //uri是否不同
                if (!localCache.getUri().equals(remoteResource.getUri())) {
                    FinLog.i(TAG, "drift : " + localCache.getUri() + " --> " + remoteResource.getUri());
                    RCInputStreamImpl streamImpl = (RCInputStreamImpl) localCache;
                    if (streamImpl.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        //已订阅的流加入漂移列表
                        if (needDriftStream == null) {
                            needDriftStream = new ArrayList<>();
                        }
                        streamImpl.setUri(remoteResource.getUri());
                        needDriftStream.add(localCache);
                    } else {//未订阅的流则直接刷缓存即可
                        streamImpl.setUri(remoteResource.getUri());
                        streamImpl.setResourceState(remoteResource.getRCRTCResourceState());
                        streamImpl.setStreamId(remoteResource.getStreamId());
                        streamImpl.setMediaType(remoteResource.getType());
                        streamImpl.setTag(remoteResource.getTag());
                        FinLog.i(TAG, "refresh cache. MediaId :" + localCache.getStreamId()
                                + ", RCRTCMediaType :" + localCache.getMediaType());
                    }
                }
            } else {//缓存中没有, 新建流
                // Snapshot entries with no cached counterpart become new streams; they are
                // reported to the app only after the unpublish and drift handling below.
                if (needSubscribeStreams == null) {
                    needSubscribeStreams = new ArrayList<>();
                }
                RCRTCInputStream inputStream = createRTCInputStream(finalRemoteUser.getUserId(),
                        remoteResource);
                needSubscribeStreams.add(inputStream);
                finalRemoteUser.addStream(inputStream);
            }
        }
        // Unpublish callbacks and the resubscribe request go out before the publish callback for
        // new streams; resubscribeAVStream does nothing when both lists are empty or null.
        resubscribeAVStream(finalRemoteUser, needUnpublishStreams, needDriftStream);
        if (!RongRTCUtils.isEmpty(needSubscribeStreams)) {
            int notifySize = needSubscribeStreams == null ? 0 : needSubscribeStreams.size();
            FinLog.i(TAG, finalRemoteUser.getUserId() + " , " + "Number of resources published : "
                    + notifySize + " , mEventsListener :" + (mRoomEventsListener == null));
            FinLog.i(TAG, finalRemoteUser.getUserId() + " , " + "Number of resources published : " + notifySize);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserPublishResource(finalRemoteUser, needSubscribeStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, needSubscribeStreams);
            }
        }
    }

    /**
     * 根据接收的RTC消息进行处理
     *
     * @param message 接收信息
     */
    public void handleRTCMessage(Message message) {
        MessageContent content = message.getContent();
        String senderId = message.getSenderUserId();
        String rcrtcRoomId = message.getTargetId();
        FinLog.d(TAG, "[handleRTCMessage]  senderId : " + senderId + " , targetId :"
                + rcrtcRoomId + "  , mMainRoomId :" + mMainRoomId);
        // The room is found by the message's target id in the multi-room element; if it is not
        // joined, the message is logged and no handler runs.
        mBaseRoom = mMultiRoomManager.getBaseRoomElemet().get(rcrtcRoomId);
        // Clearing both listeners first keeps a listener from the previous message's room from
        // leaking into this one.
        mRoomEventsListener = null;
        mRoomListener = null;
        // Stays true when the room is neither an RCRTCRoom nor an RCRTCOtherRoom; in that case no
        // listener is set either.
        boolean mainRoom = true;
        if (mBaseRoom != null) {
            // The interface checks are followed by casts to the implementation classes, so every
            // room found here is expected to be an RCRoomImpl or an RCOtherRoomImpl.
            if (mBaseRoom instanceof RCRTCRoom) {
                mRoomEventsListener = ((RCRoomImpl) mBaseRoom).getEventsListener();
                mainRoom = true;
            } else if (mBaseRoom instanceof RCRTCOtherRoom) {
                mainRoom = false;
                mRoomListener = ((RCOtherRoomImpl) mBaseRoom).getRCRoomListener();
            }
            FinLog.d(TAG, "[handleRTCMessage] ObjectName: " + message.getObjectName() + ", MessageContent: " + new String(content.encode()));

            // Each content type goes to exactly one handler. Invite-related handlers notify only
            // the main-room listener, so invites addressed to an other room reach no app callback.
            if (content instanceof PublishResourceMessage) {
                PublishResourceMessage msg = (PublishResourceMessage) content;
                handlePublishResourceMessage(message, msg);
            } else if (content instanceof RoomUserStateMessage) {
                RoomUserStateMessage msg = (RoomUserStateMessage) content;
                handleRoomUserStateMessage(msg);
            } else if (content instanceof ModifyResourceMessage) {
                ModifyResourceMessage msg = (ModifyResourceMessage) content;
                handleModifyResourceMessage(message, msg);
            } else if (content instanceof UnPublishResourceMessage) {
                UnPublishResourceMessage msg = (UnPublishResourceMessage) content;
                handleUnPublishResourceMessage(message, msg);
            } else if (content instanceof KickMessage) {
                handleKickMessage(mainRoom);
            } else if (content instanceof TotalContentResources) {
                TotalContentResources totalContentResources = (TotalContentResources) content;
                handleTotalContentResources(senderId, totalContentResources);
            } else if (content instanceof InviteMessage) {
                InviteMessage inviteMessage = (InviteMessage) content;
                inviteNotify(inviteMessage);
            } else if (content instanceof InviteTimeoutMessage) {
                InviteTimeoutMessage timeoutMessage = (InviteTimeoutMessage) content;
                inviteTimeoutNotify(timeoutMessage);
            } else if (content instanceof InviteAnswerMessage) {
                InviteAnswerMessage inviteAnswerMessage = (InviteAnswerMessage) content;
                // An invite answer is acted on only when it arrives in the main room; answers
                // delivered to other rooms are only logged.
                if (TextUtils.equals(rcrtcRoomId, mMainRoomId)) {
                    inviteAnswerNotify(inviteAnswerMessage);
                } else {
                    FinLog.d(TAG, "InviteAnswer->ignore. rid :" + rcrtcRoomId);
                }
            } else if (content instanceof CancelInviteMessage) {
                CancelInviteMessage cancelInviteMessage = (CancelInviteMessage) content;
                cancelInviteNotify(cancelInviteMessage);
            } else if (content instanceof EndInviteMessage) {
                EndInviteMessage endMessage = (EndInviteMessage) content;
                endInviteNotify(endMessage);
            } else {//收到其他类型的消息, SDK扔给app层
                FinLog.i(TAG, "handleRTCMessage()->unKnownMessage " + message);
                // Unrecognised content goes to whichever listener was chosen; if the room has
                // neither, the message is only logged.
                if (mRoomEventsListener != null) {
                    mRoomEventsListener.onReceiveMessage(message);
                } else if (mRoomListener != null) {
                    mRoomListener.onReceiveMessage((RCRTCOtherRoom) mBaseRoom, message);
                }
            }
        } else {
            FinLog.e(TAG, "Room not joined. [handleRTCMessage]  senderId : " + senderId + " , RoomId :"
                    + rcrtcRoomId + " , ObjectName : " + message.getObjectName()
                    + ", MessageContent: " + new String(content.encode())
            );
        }
    }

    /**
     * RTC KickMessage Handler
     *
     * @param mainRoom true, 主房间.
     */
    private void handleKickMessage(boolean mainRoom) {
        // The engine listener hears about the kick first, with reason SERVER, and then local state
        // is cleaned up.
        String roomId = mBaseRoom.getRoomId();
        String message;
        if (RTCEngineImpl.getInstance().getEngineEventListener() != null){
            RTCEngineImpl.getInstance().getEngineEventListener().onKicked(roomId, RCRTCParamsType.RCRTCKickedReason.SERVER);
        }
        // A main-room kick releases the whole in-room state, while an other-room kick leaves only
        // that room through kickFromOtherRooms.
        if (mainRoom) {
            message = "kicked from server.MainRoom";
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", message);
            mInRoomState.releaseRoom(null);
        } else {
            message = "kicked from server.otherRoomId : " + roomId;
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", message);
            mInRoomState.kickFromOtherRooms(roomId);
        }
    }

    /**
     * RTC PublishResource RTC MessageHandler
     *
     * @param message                发布信息
     * @param publishResourceMessage 发布消息体内容
     */
    private void handlePublishResourceMessage(Message message, PublishResourceMessage publishResourceMessage) {
        // Handles three situations. First, the user is known and some announced resources are
        // already subscribed: an unsubscribe runs and the cache is rebuilt afterwards. Second, the
        // user is known with nothing subscribed: the app is notified only if something is new.
        // Third, the user is unknown: the user and all of its streams are created.
        FinLog.d(TAG, "handlePublishResourceMessage ");
        String senderId = message.getSenderUserId();
        // The user is looked up before the ignore check, but the lookup result is only used once
        // the message has passed that check.
        RCRemoteUserImpl finalRemoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(senderId);
        if (publishResourceMessage.isIgnore()) {
            FinLog.d(TAG, "pub->ignore. uid :" + message.getUId());
            return;
        }
        List<MediaResourceInfo> publishResourceList = publishResourceMessage.getPublishResource();
        // A message with a null resource list changes nothing; an empty list falls through to the
        // paths below.
        if (publishResourceList == null) {
            FinLog.e(TAG, "publishResourceList is null !");
            return;
        }
        FinLog.i(TAG, "remote publish resource info: " + publishResourceList);
        if (finalRemoteUser != null) {//已经存在
            //需要剔除的流
            List<RCRTCInputStream> exceptionalStreams = filterExceptionalStreams(finalRemoteUser.getStreams(),
                    publishResourceList);
            if (!RongRTCUtils.isEmpty(exceptionalStreams)) {//以前发布过，现在又变了，相当于unpublish
                //先取消订阅，收到回复后继续流程
                FinLog.i(TAG, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                // The room is captured in a final local because mBaseRoom is reassigned by later
                // messages before the queued operation calls back.
                final RCRTCBaseRoom baseRoom = mBaseRoom;
                // All of the user's cached streams are handed to the queued operation, not just
                // the conflicting ones. The cache is rebuilt only in onSuccess; on failure nothing
                // changes and the app is not notified.
                mInRoomState.getPubSubQueue().offer(5, finalRemoteUser.getStreams(), false, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        List<RCRTCInputStream> newPublishList = new ArrayList<>();
                        //需要添加的流
                        List<RCRTCInputStream> inputStreams = finalRemoteUser.getStreams();
                        boolean isNeedAdd;
                        // Each announced resource either updates every cached stream with the same
                        // type and tag in place (new stream id, uri and state), reusing that
                        // object, or creates a new stream. As a result, every announced resource
                        // is represented in newPublishList.
                        for (MediaResourceInfo pubResource : publishResourceList) {
                            isNeedAdd = true;
                            for (RCRTCInputStream inputStream : inputStreams) {
                                if (inputStream.getMediaType() == pubResource.getType()
                                        && pubResource.getTag().equals(inputStream.getTag())) {
                                    RCInputStreamImpl streamImpl = (RCInputStreamImpl) inputStream;
                                    streamImpl.setStreamId(pubResource.getStreamId());
                                    streamImpl.setUri(pubResource.getUri());
                                    streamImpl.setResourceState(pubResource.getRCRTCResourceState());
                                    newPublishList.add(inputStream);
                                    isNeedAdd = false;
                                }
                            }
                            if (isNeedAdd) {
                                RCRTCInputStream inputStream = createRTCInputStream(finalRemoteUser.getUserId(),
                                        pubResource);
                                newPublishList.add(inputStream);
                                finalRemoteUser.addStream(inputStream);
                                FinLog.i(TAG, "remote-user-" + finalRemoteUser.getUserId() + " publish: " + pubResource);
                            }
                        }

                        //需要从缓存中移除流
                        boolean isNeedRemove;
                        // Cached streams whose type and tag appear in no announced resource are
                        // removed from the user; no unpublish callback is fired for them on this
                        // path.
                        for (RCRTCInputStream inputStream : inputStreams) {
                            isNeedRemove = true;
                            for (MediaResourceInfo pubResource : publishResourceList) {
                                if (inputStream.getMediaType() == pubResource.getType()
                                        && TextUtils.equals(inputStream.getTag(), pubResource.getTag())) {
                                    isNeedRemove = false;
                                    break;
                                }
                            }
                            if (isNeedRemove) {
                                finalRemoteUser.removeStream(inputStream.getStreamId(), inputStream.getMediaType());
                            }
                        }

                        ReportUtil.reportRemoteUserResource(true, baseRoom.getRoomId(), finalRemoteUser.getUserId(), newPublishList);
                        // The listener is fetched again from the captured room rather than from
                        // the fields, which may by now belong to a different message's room.
                        if (baseRoom != null) {
                            if (baseRoom instanceof RCRTCRoom) {
                                IRCRTCRoomEventsListener listener = ((RCRoomImpl) baseRoom).getEventsListener();
                                if (listener != null) {
                                    listener.onRemoteUserPublishResource(finalRemoteUser, newPublishList);
                                }
                            } else if (baseRoom instanceof RCRTCOtherRoom) {
                                IRCRTCOtherRoomEventsListener listener = ((RCOtherRoomImpl) baseRoom).getRCRoomListener();
                                if (listener != null) {
                                    listener.onRemoteUserPublishResource((RCRTCOtherRoom) baseRoom, finalRemoteUser, newPublishList);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                    }
                });
            } else {
                //缓存中没有，属于真正发布
                if (needNotifyPublishResource(finalRemoteUser.getStreams(), publishResourceList)) {
                    List<RCRTCInputStream> inputStreams = new ArrayList<>();
                    RCRTCInputStream inputStream;
                    for (MediaResourceInfo resourceInfo : publishResourceList) {
                        inputStream = createRTCInputStream(finalRemoteUser.getUserId(),
                                resourceInfo);
                        inputStreams.add(inputStream);
                        finalRemoteUser.addStream(inputStream);
                    }
                    // The report uses the current room and sender, which are still valid because
                    // this branch runs synchronously within the dispatch.
                    ReportUtil.reportRemoteUserResource(true, mBaseRoom.getRoomId(), senderId, inputStreams);
                    if (mRoomEventsListener != null) {
                        mRoomEventsListener.onRemoteUserPublishResource(finalRemoteUser, inputStreams);
                    } else if (mRoomListener != null) {
                        mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, inputStreams);
                    }
                } else {//完全相同，不需要回调
                    RLog.e(TAG, "PublishResourceMessage no need notifyPublishResource");
                }
            }
        } else {//直接不存在，走添加流程
            // The user is created with an empty second argument and registered in the current room
            // before its streams are attached.
            RCRemoteUserImpl remoteUser = new RCRemoteUserImpl(senderId, "");
            addRemoteUser(mBaseRoom, remoteUser);
            List<RCRTCInputStream> inputStreams = new ArrayList<>();
            RCRTCInputStream inputStream;
            for (MediaResourceInfo resourceInfo : publishResourceList) {
                inputStream = createRTCInputStream(senderId, resourceInfo);
                remoteUser.addStream(inputStream);
                inputStreams.add(inputStream);
            }
            ReportUtil.reportRemoteUserResource(true, mBaseRoom.getRoomId(), remoteUser.getUserId(), inputStreams);

            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserPublishResource(remoteUser, inputStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, inputStreams);
            }
        }
    }

    /**
     * 接收RoomUserStateMessage
     */
    private void handleRoomUserStateMessage(RoomUserStateMessage roomUserStateMessage) {
        // States are processed in list order; only JOIN, LEFT and OFFLINE have effects, and an
        // empty or null list returns immediately.
        List<UserState> userStateList = roomUserStateMessage.getUserStates();
        FinLog.d(TAG, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
        if (RongRTCUtils.isEmpty(userStateList)) {
            return;
        }
        for (UserState userState : userStateList) {
            UserState.State state = userState.getState();
            RCRTCLiveRole liveRole = userState.getLiveRole();
            String sourceRoomId = userState.getSourceRoomId();
            String userId = userState.getUserId();
            FinLog.i(TAG, "state :" + userState.getState() + " ,userId = " + userId + " , SourceRoomId : " + sourceRoomId
                    + " , liveRole : " + (liveRole == null ? "" : liveRole.name()));
            switch (state) {
                case JOIN: {
                    RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
                    FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , MainRoomId :" + mMainRoomId);
                    // In an other room, only users who joined directly (no source room id) are
                    // added and reported through onUserJoined.
                    if (mBaseRoom instanceof RCOtherRoomImpl) {//联会房间
                        if (TextUtils.isEmpty(sourceRoomId)) {//过滤子房间成员加入
                            remoteUser = addRemoteUser(remoteUser, userState, liveRole);
                            if (mRoomListener != null) {
                                mRoomListener.onUserJoined((RCRTCOtherRoom) mBaseRoom, remoteUser);
                            }
                        }
                    } else if (mBaseRoom instanceof RCRoomImpl) {
                        // In the main room, a direct join with a non-null live role is reported as
                        // a role switch instead of a join. A join that carries a source room id
                        // adds no user; it only records that room id on the main room.
                        if (TextUtils.isEmpty(sourceRoomId)) {//用户加入进来
                            remoteUser = addRemoteUser(remoteUser, userState, liveRole);
                            if (mRoomEventsListener != null) {
                                if (liveRole != null) {
                                    mRoomEventsListener.onSwitchRole(remoteUser.getUserId(), liveRole);
                                } else {
                                    mRoomEventsListener.onUserJoined(remoteUser);
                                }
                            }
                        } else {
                            if (mBaseRoom instanceof RCRoomImpl) {
                                RCRoomImpl mainRoom = (RCRoomImpl) mBaseRoom;
                                mainRoom.addOtherRoomId(sourceRoomId);
                            }
                        }
                    }
                    break;
                }
                case OFFLINE:
                case LEFT: {
                    onUserLeftOrOffline(userId, state, liveRole);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The main room and other rooms are handled differently. A user missing from the main room is
     * searched for in the rooms known to the multi-room element. An unknown user in an other room
     * is ignored without a log entry.
     */
    private void onUserLeftOrOffline(String userId, UserState.State state, RCRTCLiveRole liveRole) {
        if (mBaseRoom instanceof RCRoomImpl) {
            FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , userId :" + userId + " , MainRoomId :" + mMainRoomId);
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());//用户离开移除远端用户
                // A non-null role means the user switched role rather than left, so it is reported
                // with a switch-role tag and, for LEFT, through onSwitchRole.
                final boolean isRole = liveRole != null;
                if (isRole) {
                    // getSwitchRoleTAG returns null for role types other than 1 and 2, so the
                    // status report then carries a null tag.
                    ReportUtil.libStatus(getSwitchRoleTAG(liveRole), "uid|roomId|mainRoomId", remoteUser.getUserId(),
                            mBaseRoom.getRoomId(), mMainRoomId);
                } else {
                    ReportUtil.libStatus(getTAG(state), "uid|roomId|mainRoomId", remoteUser.getUserId(),
                            mBaseRoom.getRoomId(), mMainRoomId);
                }
                if (mRoomEventsListener != null) {
                    if (state == UserState.State.LEFT) {
                        if (isRole) {
                            mRoomEventsListener.onSwitchRole(remoteUser.getUserId(), liveRole);
                        } else {
                            mRoomEventsListener.onUserLeft(remoteUser);
                        }
                    } else if (state == UserState.State.OFFLINE) {
                        mRoomEventsListener.onUserOffline(remoteUser);
                    }
                }
                // userLeft on the in-room state is called only after an existing user has actually
                // been removed.
                mInRoomState.userLeft();
            } else {//如果在房间内找不到, 则到联会房间找找
                // If the main room does not hold the user, the room holding that user id is looked
                // up across all joined rooms.
                RCRTCBaseRoom other = mMultiRoomManager.getBaseRoomElemet().getRoomByUserId(userId);
                if (other != null) {
                    RCRTCRemoteUser otherRemoteUser = other.getRemoteUser(userId);
                    if (otherRemoteUser != null) {
                        removeRemoteUser(other, otherRemoteUser.getUserId());//用户离开移除远端用户
                        // When the room found is not an other room, the user is still removed and
                        // counted as left, but no app callback fires.
                        final boolean isOtherRoom = other instanceof RCOtherRoomImpl;
                        FinLog.d(TAG, "isOtherRoom : " + isOtherRoom
                                + ", roomId : " + other.getRoomId()
                                + " , userId : " + userId + " , isOtherRoom : " + isOtherRoom);
                        ReportUtil.libStatus(getTAG(state), "uid|mainRoomId|otherRoomId|isOtherRoom", otherRemoteUser.getUserId(),
                                mMainRoomId, other.getRoomId(), isOtherRoom);
                        if (isOtherRoom) {
                            RCOtherRoomImpl otherRoom = (RCOtherRoomImpl) other;
                            boolean appListener = otherRoom.getRCRoomListener() != null;
                            if (isOtherRoom && appListener) {
                                if (state == UserState.State.LEFT) {
                                    otherRoom.getRCRoomListener().onUserLeft(otherRoom, otherRemoteUser);
                                } else if (state == UserState.State.OFFLINE) {
                                    otherRoom.getRCRoomListener().onUserOffline(otherRoom, otherRemoteUser);
                                }
                            }
                        }
                        mInRoomState.userLeft();
                    } else {
                        FinLog.w(TAG, "User not found. uid :" + userId + " , RID\uff1a " + other.getRoomId());
                    }
                } else {
                    FinLog.w(TAG, "rcrtcBaseRoom is empty.");
                }
            }
        } else {
            // For an other room, only that room's own user list is checked.
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());//用户离开移除远端用户
                ReportUtil.libStatus(getTAG(state), "uid|otherRoomId|mainRoomId", remoteUser.getUserId(),
                        mBaseRoom.getRoomId(), mMainRoomId);
                if (mRoomListener != null) {
                    if (state == UserState.State.LEFT) {
                        mRoomListener.onUserLeft((RCRTCOtherRoom) mBaseRoom, remoteUser);
                    } else if (state == UserState.State.OFFLINE) {
                        mRoomListener.onUserOffline((RCRTCOtherRoom) mBaseRoom, remoteUser);
                    }
                }
                mInRoomState.userLeft();
            }
        }
    }

    /**
     * Fires the unpublish callback for unpublishStreams, then offers operation 4 to the pub/sub
     * queue with no streams and no callback whenever either list is non-empty. driftStreams is
     * only a trigger here and is not passed on.
     */
    private void resubscribeAVStream(RCRTCRemoteUser remoteUser,
                                     List<RCRTCInputStream> unpublishStreams,
                                     List<RCRTCInputStream> driftStreams) {
        if (!RongRTCUtils.isEmpty(unpublishStreams)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserUnpublishResource(remoteUser, unpublishStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, unpublishStreams);
            }
        }
        if (!RongRTCUtils.isEmpty(unpublishStreams)
                || !RongRTCUtils.isEmpty(driftStreams)) {
            mInRoomState.getPubSubQueue().offer(4
                    , null, null);
        }
    }

    /**
     * Returns a new list, never null, that is empty when either input is empty. Example: cache
     * {video tag t, SUBSCRIBED} and announcement {video t} gives [that stream]; the same cache in
     * an unsubscribed state gives [].
     */
    private List<RCRTCInputStream> filterExceptionalStreams(List<RCRTCInputStream> inputStreams, List<MediaResourceInfo> publishInfos) {
        List<RCRTCInputStream> exceptionalStreams = new ArrayList<>();
        if (RongRTCUtils.isEmpty(inputStreams) || RongRTCUtils.isEmpty(publishInfos)) {
            return exceptionalStreams;
        }
        for (MediaResourceInfo resourceInfo : publishInfos) {
            for (RCRTCInputStream inputStream : inputStreams) {
                if (resourceInfo.getType().equals(inputStream.getMediaType()) && resourceInfo.getTag().equals(inputStream.getTag())) {
                    //已订阅过当前内容
                    if (((RCInputStreamImpl) inputStream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        exceptionalStreams.add(inputStream);
                    }
                }
            }
        }

        return exceptionalStreams;
    }

    /**
     * Returns true as soon as one announced resource has no cached stream with the same type and
     * tag. Example: cache {audio a} with announcement {audio a, video v} gives true. An empty
     * announcement gives false, and an empty cache with a non-empty announcement gives true.
     */
    private boolean needNotifyPublishResource(List<RCRTCInputStream> inputStreams, List<MediaResourceInfo> publishInfos) {
        if (RongRTCUtils.isEmpty(publishInfos)) {
            return false;
        }
        if (RongRTCUtils.isEmpty(inputStreams)) {
            return true;
        }
        boolean needNotify;
        for (MediaResourceInfo resourceInfo : publishInfos) {
            needNotify = true;
            for (RCRTCInputStream inputStream : inputStreams) {
                if (resourceInfo.getType().equals(inputStream.getMediaType())
                        && resourceInfo.getTag().equals(inputStream.getTag())) {
                    needNotify = false;
                }
            }

            if (needNotify) {
                return true;
            }
        }

        return false;
    }

    /**
     * RTC ModifyResource RTC MessageHandler
     *
     * @param message               修改信息
     * @param modifyResourceMessage 修改消息内容
     */
    private void handleModifyResourceMessage(Message message, ModifyResourceMessage modifyResourceMessage) {
        // The sender must already be a remote user of this room; otherwise the message is logged
        // and dropped.
        RCRTCRemoteUser finalRemoteUser = mBaseRoom.getRemoteUser(message.getSenderUserId());
        if (finalRemoteUser == null) {
            FinLog.e(TAG, "handleModifyResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        if (modifyResourceMessage.isIgnore()) {
            FinLog.d("ReConnectTool", "handleModifyResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        // The message is reported before its entries are applied, so the report is sent even if no
        // entry matches a stream.
        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", modifyResourceMessage.toString());
        if (modifyResourceMessage.getModifyResource() != null) {
            // Entries with an empty uri are skipped, and entries with no stream cached under that
            // tag and type are skipped too. Matched streams take the new state and the mute
            // callback fires even if the state did not change, unlike the snapshot path, which
            // compares first.
            for (MediaResourceInfo modifyResourceInfo : modifyResourceMessage.getModifyResource()) {
                if (!TextUtils.isEmpty(modifyResourceInfo.getUri())) {
                    RCInputStreamImpl inputStream = (RCInputStreamImpl) finalRemoteUser.getStream(modifyResourceInfo.getTag(), modifyResourceInfo.getType());
                    if (inputStream != null) {
                        inputStream.setResourceState(modifyResourceInfo.getRCRTCResourceState());
                        modifyListener(finalRemoteUser, inputStream);
                    }
                }
            }
        }
    }

    /**
     * RTC UnPublishResource RTC MessageHandler
     *
     * @param message                   修改信息
     * @param unPublishResourceMessage 修改消息内容
     */
    private void handleUnPublishResourceMessage(Message message, UnPublishResourceMessage unPublishResourceMessage) {
        FinLog.i(TAG, "handleUnPublishResourceMessage ");
        RCRemoteUserImpl finalRemoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(message.getSenderUserId());
        if (finalRemoteUser == null) {
            FinLog.e(TAG, "handleUnPublishResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        if (unPublishResourceMessage.isIgnore()) {
            FinLog.d(TAG, "handleUnPublishResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        // Streams are looked up by tag and type and removed from the user's cache before the app
        // is told, so the callback receives streams that the user no longer holds.
        List<RCRTCInputStream> streams = new ArrayList<>();
        if (unPublishResourceMessage.getUnPublishResource() != null) {
            for (MediaResourceInfo unpublishResourceInfo : unPublishResourceMessage.getUnPublishResource()) {
                RCRTCInputStream inputStream = finalRemoteUser.getStream(unpublishResourceInfo.getTag(), unpublishResourceInfo.getType());
                if (inputStream != null) {
                    streams.add(inputStream);
                    finalRemoteUser.removeStream(inputStream.getStreamId(), inputStream.getMediaType());//remove after unpublish
                }
            }
        }

        if (!streams.isEmpty()) {
            ReportUtil.reportRemoteUserResource(false, mBaseRoom.getRoomId(), finalRemoteUser.getUserId(), streams);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserUnpublishResource(finalRemoteUser, streams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, streams);
            }
            // After notifying, operation 5 is queued for the same streams; its result is only
            // logged and changes no state here.
            mInRoomState.getPubSubQueue().offer(5, streams, false, new IRCRTCResultCallback() {
                @Override
                public void onSuccess() {
                    FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                }
            });
        } else {
            FinLog.i(TAG, "unPublishResource size is 0,no need notify.");
        }
    }

    /**
     * inviteNotify
     * 被邀请者接收邀请通知
     *
     * @param inviteMessage
     */
    private void inviteNotify(InviteMessage inviteMessage) {
        // The status report runs before the null check, so a null message is also reported, as the
        // text "null".
        ReportUtil.libStatus(ReportUtil.TAG.INVITE, "InviteMessage", inviteMessage != null ? inviteMessage.toString() : "null");
        if (inviteMessage == null) {
            FinLog.e(TAG, "inviteNotify . InviteAnswerMessage is empty .");
            return;
        }
        InviteInfo inviteInfo = inviteMessage.getInviteInfo();
        if (inviteInfo != null
                && !TextUtils.isEmpty(inviteInfo.getInviterRoomId())
                && !TextUtils.isEmpty(inviteInfo.getInviterUserId())) {
            //收下所有邀请通知
            mMultiRoomManager.getInviteNotifyMessageElement().put(inviteInfo.getInviterUserId(), inviteMessage);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRequestJoinOtherRoom(inviteInfo.getInviterRoomId(),
                        inviteInfo.getInviterUserId(), inviteMessage.getExtra());
            }
        } else {
            FinLog.e(TAG, "InviteInfo is empty.");
        }
    }

    /**
     * inviteAnswerNotify
     * 邀请者接收邀请应答
     *
     * @param inviteAnswerMessage
     */
    private void inviteAnswerNotify(InviteAnswerMessage inviteAnswerMessage) {
        ReportUtil.libStatus(ReportUtil.TAG.ANSWER_INVITE, "InviteAnswerMessage", inviteAnswerMessage != null ? inviteAnswerMessage.toString() : "null");

        if (inviteAnswerMessage == null) {
            FinLog.e(TAG, "inviteAnswerNotify . InviteAnswerMessage is empty .");
            return;
        }
        // An answer code of 1 counts as accepted; it decides both whether PK info is stored and
        // the boolean passed to onResponseJoinOtherRoom.
        int answerCode = inviteAnswerMessage.getAnswerCode();
        String inviteContent = inviteAnswerMessage.getInviteContent();
        String inviterRoomId = "";
        String inviterUserId = "";
        String inviteeRoomId = "";
        String inviteeUserId = "";
        PKInfo pkInfo = inviteAnswerMessage.getPKInfo();
        // Without PK info, all four ids stay empty; the invitee ids can still come from
        // inviteContent below.
        if (pkInfo != null) {
            if (answerCode == 1) {//邀请成功
                mMultiRoomManager.getRoomAttributesElement().put(pkInfo);
            }
            inviterRoomId = pkInfo.getInviterRoomId();
            inviterUserId = pkInfo.getInviterUserId();
            inviteeRoomId = pkInfo.getInviteeRoomId();
            inviteeUserId = pkInfo.getInviteeUserId();
        } else {
            FinLog.e(TAG, "inviteAnswerNotify.KV is empty.inviteContent: " + inviteContent);
        }
        String extra = "";
        // Invitee ids present in the JSON override those from the PK info, and extra comes only
        // from here. Malformed JSON leaves the earlier values in place.
        if (!TextUtils.isEmpty(inviteContent)) {
            try {
                JSONObject jsonObject = new JSONObject(inviteContent);
                if (jsonObject.has("extra")) {
                    extra = jsonObject.getString("extra");
                }
                if (jsonObject.has("inviteeUserId")) {
                    inviteeUserId = jsonObject.getString("inviteeUserId");
                }
                if (jsonObject.has("inviteeRoomId")) {
                    inviteeRoomId = jsonObject.getString("inviteeRoomId");
                }
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }
        // Both invitee ids are required; the pending sent invite is removed under the invitee user
        // id before the app callback.
        if (!TextUtils.isEmpty(inviteeRoomId) && !TextUtils.isEmpty(inviteeUserId)) {
            mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onResponseJoinOtherRoom(inviterRoomId,
                        inviterUserId,
                        inviteeRoomId,
                        inviteeUserId,
                        answerCode == 1,
                        extra);
            }
        }
    }

    /**
     * Clears pending invitations named in the timeout's JSON: the inviter id is removed from the
     * received-invite store and the invitee id from the sent-invite store. No app callback is
     * made.
     */
    private void inviteTimeoutNotify(InviteTimeoutMessage inviteTimeoutMessage) {
        inviteTimeoutMessage.getInviteSessionId();
        String inviteInfo = inviteTimeoutMessage.getInviteInfo();
        if (!TextUtils.isEmpty(inviteInfo)) {
            String inviterUserId = "";
            String inviteeUserId = "";
            try {
                JSONObject jsonObject = new JSONObject(inviteInfo);
                if (jsonObject.has("inviterRoomId")) {
                    jsonObject.getString("inviterRoomId");
                }
                if (jsonObject.has("inviterUserId")) {
                    inviterUserId = jsonObject.getString("inviterUserId");
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                if (jsonObject.has("inviteeUserId")) {
                    inviteeUserId = jsonObject.getString("inviteeUserId");
                    InviteMessageElement.InviteTimeoutStatistics inviteTimeout
                            = mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);

                    if (inviteTimeout != null) {
                        long nowTime = System.currentTimeMillis();
                        // Elapsed time since the invite was sent; for example, a start of 1000 and
                        // now of 31000 gives 30000 ms in the report.
                        long endInviteTime = nowTime - inviteTimeout.getStartInviteTime();
                        //邀请超时
                        ReportUtil.appRes(ReportUtil.TAG.INVITETIMEOUT, RongRTCUtils.append("inviteeRoomId",
                                "inviteeUserId", "endInviteTime", "timeout"), "", inviteeUserId, nowTime, endInviteTime);
                    }
                }
                if (jsonObject.has("inviteeRoomId")) {
                    jsonObject.getString("inviteeRoomId");
                }
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cancelInviteNotify
     * 被邀请者接收取消邀请的通知
     *
     * @param cancelInviteMessage
     */
    private void cancelInviteNotify(CancelInviteMessage cancelInviteMessage) {
        ReportUtil.libStatus(ReportUtil.TAG.CANCEL_INVITE, "CancelInviteMessage", cancelInviteMessage != null ? cancelInviteMessage.toString() : "null");

        // A null message turns into an empty string, so nothing beyond the status report happens.
        String inviteInfo = cancelInviteMessage != null ? cancelInviteMessage.getInviteInfo() : "";
        if (!TextUtils.isEmpty(inviteInfo)) {
            String inviterRoomId = "";
            String inviterUserId = "";
            String extra = "";
            try {
                JSONObject jsonObject = new JSONObject(inviteInfo);
                if (jsonObject.has("inviterRoomId")) {
                    inviterRoomId = jsonObject.getString("inviterRoomId");
                }
                // The received invite is removed whenever an inviter id is present, but the app is
                // notified only when both the inviter room id and the inviter user id are
                // non-empty.
                if (jsonObject.has("inviterUserId")) {
                    inviterUserId = jsonObject.getString("inviterUserId");
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                if (jsonObject.has("extra")) {
                    extra = jsonObject.getString("extra");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(inviterRoomId) && !TextUtils.isEmpty(inviterUserId)) {
                if (mRoomEventsListener != null) {
                    mRoomEventsListener.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, extra);
                }
            }
        }
    }

    /**
     * endInviteNotify
     * 关闭连麦时退出连麦房间
     *
     * @param endMessage
     */
    private void endInviteNotify(EndInviteMessage endMessage) {
        ReportUtil.libStatus(ReportUtil.TAG.END_INVITE, "EndInviteMessage", endMessage != null ? endMessage.toString() : "null");

        String targetRoomId = "";
        String targetUserId = "";
        String inviteeRoomId = "";
        String inviterRoomId = "";
        // optString yields an empty string for missing keys, so absent fields leave the target
        // empty instead of throwing.
        String inviteInfo = endMessage != null ? endMessage.getInviteInfo() : "";
        if (!TextUtils.isEmpty(inviteInfo)) {
            try {
                JSONObject jsonObject = new JSONObject(inviteInfo);
                inviterRoomId = jsonObject.optString("inviterRoomId");
                inviteeRoomId = jsonObject.optString("inviteeRoomId");
                //取不是主房间的一方作为要退出的房间
                if (!mMainRoomId.equals(inviterRoomId)) {
                    targetRoomId = jsonObject.optString("inviterRoomId");
                    targetUserId = jsonObject.optString("userId");
                } else if (!mMainRoomId.equals(inviteeRoomId)) {
                    targetRoomId = jsonObject.optString("inviteeRoomId");
                    targetUserId = jsonObject.optString("userId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For the main room, the other-room id and its stored PK attributes are removed even
            // when targetRoomId is empty.
            if (mBaseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) mBaseRoom).removeOtherRoomId(targetRoomId);
                mMultiRoomManager.getRoomAttributesElement().remove(targetRoomId);
            }
            // The app is told to leave the other room only when both the room id and the user id
            // were found.
            if (!TextUtils.isEmpty(targetRoomId)
                    && !TextUtils.isEmpty(targetUserId)) {
                if (mRoomEventsListener != null) {
                    mRoomEventsListener.onFinishOtherRoom(targetRoomId, targetUserId);
                }
            }
        }
    }

    /**
     * Only VIDEO produces a video input stream; every other media type produces an audio input
     * stream.
     */
    private RCRTCInputStream createRTCInputStream(String userId, MediaResourceInfo resourceInfo) {
        if (resourceInfo.getType() == RCRTCMediaType.VIDEO) {
            return new RCVideoInputStreamImpl(userId, resourceInfo);
        } else {
            return new RCRTCAudioInputStreamImpl(userId, resourceInfo);
        }
    }

    /**
     * A user is created and registered in the current room only when missing; the report tag is a
     * switch-role tag when a role is given and the joined tag otherwise.
     */
    private RCRTCRemoteUser addRemoteUser(RCRTCRemoteUser remoteUser, UserState userState, RCRTCLiveRole liveRole) {
        final boolean isRole = liveRole != null;
        if (remoteUser == null) {
            remoteUser = new RCRemoteUserImpl(userState.getUserId(), "");
            addRemoteUser(mBaseRoom, remoteUser);
        }
        if (isRole) {
            ReportUtil.libStatus(getSwitchRoleTAG(liveRole), "uid|rid", remoteUser.getUserId(), mBaseRoom.getRoomId());
        } else {
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid|rid", remoteUser.getUserId(), mBaseRoom.getRoomId());
        }
        return remoteUser;
    }

    /**
     * Delegates to the matching implementation class; a null room or any other room type is
     * ignored.
     */
    private void addRemoteUser(RCRTCBaseRoom baseRoom, RCRTCRemoteUser remoteUser) {
        if (baseRoom != null) {
            if (baseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) baseRoom).addRemoteUser(remoteUser);
            } else if (baseRoom instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) baseRoom).addRemoteUser(remoteUser);
            }
        }
    }

    /**
     * Mirrors addRemoteUser: removal only reaches the two implementation classes, and null rooms
     * are ignored.
     */
    private void removeRemoteUser(RCRTCBaseRoom baseRoom, String userId) {
        if (baseRoom != null) {
            if (baseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) baseRoom).removeRemoteUser(userId);
            } else if (baseRoom instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) baseRoom).removeRemoteUser(userId);
            }
        }
    }

    /**
     * A stream counts as muted whenever its state is anything other than NORMAL. Only AUDIO and
     * VIDEO streams raise callbacks; other media types are only logged.
     */
    private void modifyListener(RCRTCRemoteUser finalRemoteUser, RCRTCInputStream inputStream) {
        FinLog.d(TAG, "remoteUser : " + finalRemoteUser.getUserId() + " , MediaTyp : "
                + inputStream.getMediaType().getDescription()
                + " , ResourceState :" + inputStream.getResourceState());
        if (inputStream.getMediaType().equals(RCRTCMediaType.AUDIO)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserMuteAudio(finalRemoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserMuteAudio((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            }
        } else if (inputStream.getMediaType().equals(RCRTCMediaType.VIDEO)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserMuteVideo(finalRemoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserMuteVideo((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            }
        }
    }

    /**
     * Type 1 maps to the audience tag and type 2 to the broadcaster tag; any other type gives
     * null.
     */
    private ReportUtil.TAG getSwitchRoleTAG(RCRTCLiveRole liveRole) {
        ReportUtil.TAG tag = null;
        if (liveRole.getType() == 1) {
            tag = ReportUtil.TAG.SWITCH_TO_AUDIENCE;
        } else if (liveRole.getType() == 2) {
            tag = ReportUtil.TAG.SWITCH_TO_BROADCASTER;
        }
        return tag;
    }

    /**
     * LEFT and OFFLINE each map to their report tag; any other state gives null.
     */
    private ReportUtil.TAG getTAG(UserState.State state) {
        ReportUtil.TAG tag = null;
        if (state == UserState.State.LEFT) {
            tag = ReportUtil.TAG.ONREMOTEUSERLEFT;
        } else if (state == UserState.State.OFFLINE) {
            tag = ReportUtil.TAG.ONREMOTEUSEROFFLINE;
        }
        return tag;
    }
}
