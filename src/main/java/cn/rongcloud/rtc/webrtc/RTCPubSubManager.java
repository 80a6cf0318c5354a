/*
 * Drives publishing, unpublishing, subscribing and live-stream subscription over one peer
 * connection by pairing local SDP offers with signaling requests. Each public asynchronous method
 * wraps a sync method in a PubSubTask that carries the caller's callback, then hands it to
 * mTaskQueue. The sync methods return AsyncResult values and stop at the first failed step. Most
 * flows go through syncExchangeRemoteSDP: create and set a local offer, send it with the full
 * publish and subscribe lists, check the connection again, apply the answer, then copy local
 * resource state onto the server's publish list. Publishing and unpublishing then write user
 * attributes that describe the resources.
 */
package cn.rongcloud.rtc.webrtc;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.ReConnectTool;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.task.PubSubTask;
import cn.rongcloud.rtc.webrtc.task.PubSubTaskQueue;

import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RTCPubSubManager {

    /**
     * Log tag for every FinLog and Log call in this class.
     */
    private static final String TAG = "RTCPubSubManager";

    /**
     * Receives every PubSubTask built by the public methods. It is set to null by release(), after
     * which offerTask and clearTask do nothing.
     */
    private PubSubTaskQueue mTaskQueue;
    /**
     * Creates local media streams and binds tracks to resources before they are added to the
     * connection.
     */
    private PeerConnectionFactoryHolder mFactoryManager;
    /**
     * The shared peer connection. It is read through isAllowPubSub before each flow and set to
     * null by release().
     */
    private RTCConnectionHolder mRTCConnection;
    private RTCStatusReportManager mReportManager;
    /**
     * Local user id, written into the RCRTCLiveInfoImpl built for non-meeting rooms.
     */
    private String mUserId;
    /**
     * Upper bound compared with the connection's published stream count before each stream is
     * added in syncPublishStreams.
     */
    private int mMaxStreamCount;

    public RTCPubSubManager(RTCConnectionHolder connection, String userId,
                            PeerConnectionFactoryHolder factoryManager,
                            int publishStreamMaxCount,
                            RTCStatusReportManager reportManager) throws NullPointerException {
        mRTCConnection = connection;
        mUserId = userId;
        mFactoryManager = factoryManager;
        mMaxStreamCount = publishStreamMaxCount;
        mTaskQueue = new PubSubTaskQueue();
        mReportManager = reportManager;
    }

    /**
     * Reuses a MediaStream the connection already holds for this id and creates one only when none
     * exists. This lets several resources with the same stream id share one MediaStream, and
     * removeStreams later disposes it only when its last track is gone.
     */
    private MediaStream getAndCreateLocalMediaStream(String streamId) {
        MediaStream mediaStream = mRTCConnection.getMediaStream(streamId);
        if (mediaStream != null) {
            return mediaStream;
        }
        return mFactoryManager.createLocalMediaStream(streamId);
    }

    /**
     * Turns a successful SDP exchange into the pair returned to publish and reconnect callers: the
     * server publish list plus live info. Live info is built only for non-MEETING rooms, and a
     * MEETING room gets a null second element.
     */
    private AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> getExchangeSDPDataResult
            (String roomId, RCRTCRoomType roomType, AsyncResult<ExchangeSDPDataResult>
                    sdpDataResultAsyncResult, List<MediaResourceInfo> publishList) {
        AsyncResult.TemporaryResult
                <Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>
                temp = AsyncResult.create();
        // Non-meeting rooms need the server's live info. A null object gives LiveInfoIsNull, and a
        // JSON read error gives JsonParseError instead of a partial result.
        if (roomType != RCRTCRoomType.MEETING) {
            JSONObject rtcReportInfo = sdpDataResultAsyncResult.getData().getLiveInfo();
            if (rtcReportInfo != null) {
                try {
                    String liveUrl = null;
                    // liveUrl stays null when the key is absent, while configUrl is read with
                    // optString so a missing key does not throw.
                    if (rtcReportInfo.has("liveUrl")) {
                        liveUrl = rtcReportInfo.getString("liveUrl");
                    }
                    temp.setAndNotify(Pair.create(publishList, new RCRTCLiveInfoImpl
                            (roomId, liveUrl, mUserId, rtcReportInfo.optString("configUrl"))));
                } catch (Exception e) {
                    FinLog.e(TAG, e.getMessage());
                    temp.setAndNotify(RTCErrorCode.JsonParseError);
                }
            } else {
                temp.setAndNotify(RTCErrorCode.LiveInfoIsNull);
            }

        } else {
            temp.setAndNotify(Pair.create(publishList, null));
        }
        return temp.getResult();
    }


    /**
     * Publishing and subscribing are allowed only while the connection exists, reports itself
     * available, and a factory is present. After release() or freedPeerConnection() this returns
     * false.
     */
    private boolean isAllowPubSub() {
        return mRTCConnection != null && mRTCConnection.isAvailable() && mFactoryManager != null;
    }

    /**
     * Treats null and empty the same, so callers need no separate null check.
     */
    private boolean isEmpty(List list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * Rolls back a failed publish by detaching the tracks of the streams being published, when the
     * connection is still usable. The error code is passed through unchanged. roomId is not used.
     */
    private AsyncResult onPublishFailed(String roomId, RTCErrorCode code, List<? extends IStreamResource> pubStreams) {
        if (isAllowPubSub()) {
            removeStreams(pubStreams, mRTCConnection);
        }
        return AsyncResult.create(code).getResult();
    }


    /**
     * For each resource, removes its track from the MediaStream with its stream id, and removes
     * and disposes that stream only once it has no tracks left. For example, a stream holding
     * audio and video keeps living when only the video resource is passed. Resources whose stream
     * id the connection does not know are skipped.
     */
    private void removeStreams(List<? extends IStreamResource> pubStreams, RTCConnectionHolder connection) {
        for (IStreamResource localResource : pubStreams) {
            MediaStream mediaStream = connection.getMediaStream(localResource.getStreamId());
            MediaStreamTrack track = localResource.getTrack();
            if (mediaStream != null) {
                if (track != null) {
                    mediaStream.removeTrack(track);
                }
                if (mediaStream.getAllTrackSize() == 0) {
                    connection.removeStream(mediaStream);
                    mediaStream.dispose();
                }
            }
        }
    }

    /**
     * Core renegotiation step shared by publish, subscribe, unsubscribe, unpublish, resize and
     * reconnect. It returns the server's exchange data, with each publish entry's resource state
     * copied from the matching local resource.
     */
    private AsyncResult<ExchangeSDPDataResult> syncExchangeRemoteSDP(final boolean forceSendOffer,
                                                                     List<? extends IStreamResource> allPubStreams,
                                                                     List<? extends IStreamResource> allSubStreams,
                                                                     MediaCommonParams commonParams) {
        // The connection is captured locally so the rest of the method keeps using the same holder
        // even if release() sets the field to null meanwhile.
        RTCConnectionHolder connection = mRTCConnection;
        if (!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // The offer is limited to the summed maximum bitrate of every published stream, not only
        // the ones changing in this call.
        int maxBitRate = RTCSDPTools.getTotalMaxBitRate(allPubStreams);
        // forceSendOffer is passed through. Reconnect always sets it to true, while publish from
        // publishStreams and the other flows set it to false.
        AsyncResult<SessionDescription> sdpSetResult = connection.syncCreateAndSetOffer(commonParams.roomId, forceSendOffer, maxBitRate);
        if (sdpSetResult.isFailed()) {
            return AsyncResult.convert(sdpSetResult);
        }
        // Both full lists go to the server, so each exchange describes the complete publish and
        // subscribe set rather than a delta.
        AsyncResult<ExchangeSDPDataResult> sdpDataResult = SignalManager.getInstance().syncSendSDPOffer(
                commonParams.roomId, sdpSetResult.getData(), commonParams.clientSessionId, allPubStreams,
                allSubStreams, commonParams.roomType, commonParams.autoMixJSONInfo, commonParams.role);

        if (sdpDataResult.isFailed()) {
            return AsyncResult.convert(sdpDataResult);
        }

        // Checked again after the signaling round trip, because the connection may have been
        // released or become unavailable while waiting. Applying the answer then would act on a
        // dead connection.
        if (!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        // The answer is applied with bitrate bounds derived from all published streams, covering
        // both the normal and the tiny stream limits.
        AsyncResult remoteResult = connection.syncSetRemoteDescription(
                sdpDataResult.getData().getSdp(), maxBitRate,
                RTCSDPTools.getTotalMinBitRate(allPubStreams),
                RTCSDPTools.getTinyMinBitrate(allPubStreams),
                RTCSDPTools.getTinyMaxBitrate(allPubStreams));

        if (remoteResult.isFailed()) {
            return AsyncResult.convert(remoteResult);
        }
        // Matches each local resource to the first server entry with the same tag and media type
        // and copies its resource state. For example, local audio and video resources with one tag
        // map to the server's audio and video entries separately. Server entries with no local
        // match keep their own state.
        List<MediaResourceInfo> publishList = sdpDataResult.getData().getPublishList();
        for (IStreamResource localResource : allPubStreams) {
            for (MediaResourceInfo publish : publishList) {
                if (TextUtils.equals(publish.getTag(), localResource.getTag()) &&
                        publish.getType() == localResource.getMediaType()) {
                    publish.setRCRTCResourceState(localResource.getResourceState());
                    break;
                }
            }
        }
        return AsyncResult.convert(sdpDataResult);
    }

    /**
     * Renegotiates, then reports a resolution change for all published streams. The resolution
     * signal is sent only if the SDP exchange succeeded.
     */
    private AsyncResult syncExchangeVideoSize(List<? extends IStreamResource> allPubStreams, final List<IStreamResource> allSubStreams,
                                              MediaCommonParams commonParams) {
        AsyncResult<ExchangeSDPDataResult> sdpDataResult = syncExchangeRemoteSDP(false, allPubStreams, allSubStreams, commonParams);
        if (sdpDataResult.isFailed()) {
            return sdpDataResult;
        }
        return SignalManager.getInstance().syncResolutionChanged(commonParams.roomId,
                commonParams.roomType, commonParams.clientSessionId, allPubStreams);
    }


    /**
     * Reconnect path: forces a new offer, then resends the source message built from the server's
     * publish and MCU lists. The force flag is passed only to that message. It returns the same
     * pair as a publish.
     */
    private AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncReConnected(final boolean force,
                                                                                      List<? extends IStreamResource> allPubStreams,
                                                                                      List<? extends IStreamResource> allSubStreams,
                                                                                      MediaCommonParams commonParams) {
        AsyncResult<ExchangeSDPDataResult> sdpDataResult = syncExchangeRemoteSDP(true, allPubStreams, allSubStreams, commonParams);
        if (sdpDataResult.isFailed()) {
            return AsyncResult.convert(sdpDataResult);
        }
        List<MediaResourceInfo> publishList = sdpDataResult.getData().getPublishList();
        AsyncResult sourceResult = ReConnectTool.sendSourceMessage(commonParams.roomId, force, publishList, allPubStreams, sdpDataResult.getData().getMcuPublishList());
        if (sourceResult.isFailed()) {
            return AsyncResult.convert(sourceResult);
        }
        return getExchangeSDPDataResult(commonParams.roomId, commonParams.roomType, sdpDataResult, publishList);
    }

    /**
     * Writes the user attributes for a publish. These are the full uris list, the MCU uris, and,
     * in the plain push case, the CDN uris. A total-content entry lists the resources published in
     * this call plus any republished ones, preceded by an unpublish entry when ResourceTools
     * reports stale resources.
     */
    private AsyncResult syncSendIMSignal(String roomId, List<? extends IStreamResource> allPubStreams, List<? extends IStreamResource> curPubStreams,
                                         List<MediaResourceInfo> publish, List<MediaResourceInfo> mcuPublish,
                                         String pullUrl, int pushMode, int broadcast) {
        // getUnpubJSON compares the server list with all local streams. A non-null result carries
        // both the entries to unpublish and the entries to republish.
        ResourceTools.RepublishInfo republishInfo = ResourceTools.getUnpubJSON(publish, allPubStreams);
        String publishJson = ReConnectTool.mediaResourceInfoListToJson(publish);
        ArrayList<MediaResourceInfo> currentPublishList = new ArrayList<>();
        // Keeps only the server entries matching the streams published in this call, by media type
        // and tag. For example, publishing just an audio resource picks the audio entry even when
        // the server also lists video with the same tag.
        if (!isEmpty(curPubStreams)) {
            for (IStreamResource localResource : curPubStreams) {
                for (MediaResourceInfo publishRes : publish) {
                    if (localResource.getMediaType() == publishRes.getType() &&
                            TextUtils.equals(localResource.getTag(), publishRes.getTag())) {
                        currentPublishList.add(publishRes);
                        break;
                    }
                }
            }
        }

        FinLog.d(TAG, "syncSendIMSignal. pushMode : " + pushMode +
                " , broadcast : " + broadcast + " , pullUrl : " + pullUrl);

        RTCStatusDate[] userStatusDate;
        RTCStatusDate[] totalStatusDate;
        // The cdn_uris attribute is written only when pushMode and broadcast are both 0. In that
        // case it is also stored as a room attribute, so the value is set on the room as well as
        // the user.
        if (pushMode == 0 && broadcast == 0) {
            RTCStatusDate uris = ResourceTools.getStatusDate("uris", publishJson);
            RTCStatusDate mcu_uris = ResourceTools.getStatusDate("mcu_uris",
                    ReConnectTool.mediaResourceInfoListToJson(mcuPublish));
            String cdnUris = ResourceTools.getCdnUris(pullUrl, false);
            RTCStatusDate cdn_uris = ResourceTools.getStatusDate("cdn_uris", cdnUris);
            userStatusDate = new RTCStatusDate[]{uris, mcu_uris, cdn_uris};
            SignalManager.getInstance().rtcPutInnerData(roomId, RCAttributeType.ROOM, "cdn_uris", cdnUris, null, null);
        } else {
            RTCStatusDate uris = ResourceTools.getStatusDate("uris", publishJson);
            RTCStatusDate mcu = ResourceTools.getStatusDate("mcu_uris", ReConnectTool.mediaResourceInfoListToJson(mcuPublish));
            userStatusDate = new RTCStatusDate[]{uris, mcu};
        }
        // Both branches build at least two user entries, so indexes 0 and 1 always exist here.
        FinLog.d(TAG, "syncSendIMSignal: uris=" + userStatusDate[0].getValue() +
                " , mcu_uris=" + userStatusDate[1].getValue());
        if (republishInfo != null) {
            FinLog.e(TAG, "publishResource()->needUnpub:" + republishInfo.getUnpub_JSON());
            RTCStatusDate unpub = ResourceTools.getStatusDate("RCRTC:UnpublishResource", republishInfo.getUnpub_JSON());
            // Republished entries join the current ones, so one PublishResource entry covers both.
            if (republishInfo.getRepubList().size() > 0) {
                currentPublishList.addAll(republishInfo.getRepubList());
            }
            RTCStatusDate publishRes = ResourceTools.getStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(currentPublishList, true, ""));
            totalStatusDate = new RTCStatusDate[]{unpub, publishRes};
        } else {
            RTCStatusDate publishRes = ResourceTools.getStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(currentPublishList, true, ""));
            totalStatusDate = new RTCStatusDate[]{publishRes};
        }
        return SignalManager.getInstance().
                syncRTCSetUserResource(roomId, userStatusDate, "RCRTC:TotalContentResources", totalStatusDate);
    }

    /**
     * Unpublish flow: detaches the tracks first so the new offer no longer carries them,
     * renegotiates, then writes user attributes with an UnpublishResource entry for the removed
     * streams. The publish statistics are reported and the server's remaining publish list is
     * returned only after the attribute write succeeds.
     */
    private AsyncResult<List<MediaResourceInfo>> syncUnpublishedStreams(List<? extends IStreamResource> allPubStreams,
                                                                        List<? extends IStreamResource> allSubStreams,
                                                                        final List<? extends IStreamResource> curUnpublishStreams,
                                                                        final MediaCommonParams<List<MediaResourceInfo>> commonParams) {
        Log.i(TAG, "syncUnpublishedStreams");
        if (!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // Must run before the SDP exchange. Otherwise the offer would still describe the tracks
        // being unpublished.
        removeStreams(curUnpublishStreams, mRTCConnection);

        AsyncResult<ExchangeSDPDataResult> sdpDataResult = syncExchangeRemoteSDP(false, allPubStreams, allSubStreams, commonParams);
        if (sdpDataResult.isFailed()) {
            return AsyncResult.convert(sdpDataResult);
        }
        List<MediaResourceInfo> publish = sdpDataResult.getData().getPublishList();
        String publishJSON = ReConnectTool.mediaResourceInfoListToJson(publish);
        FinLog.d(TAG, "publish = " + publishJSON);
        ResourceTools.RepublishInfo republishInfo = ResourceTools.getUnpubJSON(publish, allPubStreams);

        int pushMode = sdpDataResult.getData().getPushMode();
        int broadcast = sdpDataResult.getData().getBroadcast();
        String pullUrl = sdpDataResult.getData().getPullUrl();

        FinLog.d(TAG, "syncUnpublishedStreams->pushMode : " + pushMode +
                " , broadcast : " + broadcast + " , pullUrl : " + pullUrl);

        RTCStatusDate[] userStatusDate;
        RTCStatusDate[] toatalStatusDate;
        // Unlike publishing, only uris and, in the plain push case, cdn_uris are written here. No
        // mcu_uris entry and no room attribute are set.
        if (pushMode == 0 && broadcast == 0) {
            RTCStatusDate uris = ResourceTools.getStatusDate("uris", publishJSON);
            String cdnUris = ResourceTools.getCdnUris(pullUrl, false);
            RTCStatusDate cdn_uris = ResourceTools.getStatusDate("cdn_uris", cdnUris);
            userStatusDate = new RTCStatusDate[]{uris, cdn_uris};
        } else {
            RTCStatusDate uris = ResourceTools.getStatusDate("uris", publishJSON);
            userStatusDate = new RTCStatusDate[]{uris};
        }

        // Unpublish entries are built directly from the local resources, because the server's
        // answer no longer lists them.
        List<MediaResourceInfo> unPublishLists = new ArrayList<>();
        for (IStreamResource localResource : curUnpublishStreams) {
            unPublishLists.add(new MediaResourceInfo(localResource));
        }


        // When stale resources exist, they are unpublished together with this call's streams, and
        // the resources to republish are listed in a second PublishResource entry.
        if (republishInfo != null) {
            toatalStatusDate = new RTCStatusDate[2];
            unPublishLists.addAll(republishInfo.getNeedUnpublist());
            RTCStatusDate unPublishDate =
                    ResourceTools.getStatusDate("RCRTC:UnpublishResource", ResourceTools.getURIS(unPublishLists, true, ""));
            RTCStatusDate publishDate =
                    ResourceTools.getStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(republishInfo.getRepubList(), true, ""));
            toatalStatusDate[0] = unPublishDate;
            toatalStatusDate[1] = publishDate;
        } else {
            RTCStatusDate unPublishDate =
                    ResourceTools.getStatusDate("RCRTC:UnpublishResource", ResourceTools.getURIS(unPublishLists, true, ""));
            toatalStatusDate = new RTCStatusDate[]{unPublishDate};
        }


        AsyncResult sdpSetResult = SignalManager.getInstance().syncRTCSetUserResource(
                commonParams.roomId, userStatusDate, "RCRTC:TotalContentResources", toatalStatusDate);
        if (sdpSetResult.isFailed()) {
            return sdpSetResult;
        }

        RongRtcStatMagr.instance.reportPublish(false, curUnpublishStreams);
        return AsyncResult.create(publish).getResult();
    }


    /**
     * Subscribes to a live stream with a forced offer that has no room id and no bitrate limit. It
     * returns the server's MCC publish list on success. Room checks apply only when both
     * rtmpLiveUrl and roomId are non-empty, which only the subscribeLiveUrl path can supply.
     */
    public AsyncResult syncSubscribeLiveStream(
            final String rtmpLiveUrl,
            final RCRTCAVStreamType avStreamType,
            final List<? extends IStreamResource> allSubStreams,
            final String serverSessionId, final String clientSessionId, String roomId
    ) {
        long startTime = System.currentTimeMillis();
        FinLog.i(TAG, "subscribeLiveResources() run -- " + rtmpLiveUrl);
        RTCConnectionHolder connection = mRTCConnection;
        if (!isAllowPubSub()) {
            FinLog.i(TAG, "subscribeLiveResources() run -- onFailed RongRTCCodeRTCConnectionIsNull");
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // An empty room id and a bitrate of 0 are passed because this offer is not tied to publish
        // limits.
        AsyncResult<SessionDescription> sdpSetResult = connection.syncCreateAndSetOffer("", true, 0);
        if (sdpSetResult.isFailed()) {
            return sdpSetResult;
        }

        FinLog.d(TAG, "subscribeLiveSDP onLocalSdpSetSuccess ");

        AsyncResult<SubscribeLiveDataResult> subLiveResult = SignalManager.getInstance().syncSubscribeLive(
                sdpSetResult.getData(), rtmpLiveUrl, avStreamType, allSubStreams, serverSessionId, clientSessionId);
        if (subLiveResult.isFailed()) {
            return subLiveResult;
        }
        SubscribeLiveDataResult subLiveResponse = subLiveResult.getData();

        // When a URL is checked against a room, the response must name the same room and carry a
        // non-empty MCC list. Otherwise the answer is rejected before it is applied to the
        // connection.
        if (!TextUtils.isEmpty(rtmpLiveUrl) && !TextUtils.isEmpty(roomId)) {
            if (!TextUtils.equals(roomId, subLiveResponse.getRoomId())) {
                return AsyncResult.create(RTCErrorCode.LIVEURLNOTINCURRENTROOM).getResult();
            }
            if (RongRTCUtils.isEmpty(subLiveResponse.getMccPublishList())) {
                return AsyncResult.create(RTCErrorCode.MCU_PUBLISH_LIST_IS_NULL).getResult();
            }
        }

        // All four bitrate bounds are 0, matching the unlimited offer above.
        AsyncResult remoteSDPResult = connection.syncSetRemoteDescription(subLiveResponse.getSdp(), 0, 0, 0, 0);
        if (remoteSDPResult.isFailed()) {
            return remoteSDPResult;
        }


        long endTime = System.currentTimeMillis();
        FinLog.i(TAG, "subscribeLiveSDP onSuccess() costTime = " + (endTime - startTime));
        return AsyncResult.create(subLiveResponse.getMccPublishList()).getResult();
    }

    /**
     * Publish flow: attaches each new resource's track to its MediaStream on the connection,
     * renegotiates with all published streams, checks the MCU list for non-meeting rooms, then
     * writes the user attributes. Any failure after the tracks are attached goes through
     * onPublishFailed, which detaches the tracks of curTobePubStreams. On success it returns the
     * server publish list with live info.
     */
    public AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncPublishStreams(final boolean forceSendOffer, MediaCommonParams commonParams,
                                                                                List<? extends IStreamResource> allPubStreams,
                                                                                List<? extends IStreamResource> curTobePubStreams,
                                                                                List<? extends IStreamResource> allSubStreams) {
        if (!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // Publishing with nothing new is a parameter error, not a no-op.
        if (isEmpty(curTobePubStreams)) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
        }

        for (IStreamResource localResource : curTobePubStreams) {
            // The count is checked before each stream is added and rejects only when it is already
            // greater than mMaxStreamCount. For example, with a limit of 3 the check passes at a
            // count of 3 and fails at 4.
            if (mRTCConnection.getPublishedStreamSize() > mMaxStreamCount) {
                return AsyncResult.create(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount).getResult();
            }
            MediaStream localMediaStream = getAndCreateLocalMediaStream(localResource.getStreamId());
            // The track is bound to the resource before use, so getTrack below returns the track
            // to attach and encrypt.
            mFactoryManager.bindingTrack(localResource);

            if (!mRTCConnection.addStream(localMediaStream)) {
                return AsyncResult.create(RTCErrorCode.ConnectionAddStreamFailed).getResult();
            }

            // Preserved local video goes through addPreservedTrack, and every other track through
            // addTrack.
            if (localResource instanceof ILocalVideoStreamResource) {
                boolean preserved = ((ILocalVideoStreamResource) localResource).isPreserved();
                if (preserved) {
                    localMediaStream.addPreservedTrack((VideoTrack) localResource.getTrack());
                } else {
                    localMediaStream.addTrack(localResource.getTrack());
                }
            } else {
                localMediaStream.addTrack(localResource.getTrack());
            }
            // A tiny stream is bound for encryption under its base stream id
            String streamId = localMediaStream.getId();
            // For example, an id of the form base followed by TINY and more text is cut to base.
            // An id without TINY is used as is.
            if (streamId.contains(RCTinyVideoOutStream.TINY)) {
                streamId = localMediaStream.getId().substring(0,
                        localMediaStream.getId().indexOf(RCTinyVideoOutStream.TINY));
            }
            mRTCConnection.bindStreamEncryption(localResource.getTrack(), streamId);
        }

        AsyncResult<ExchangeSDPDataResult> sdpDataResult = syncExchangeRemoteSDP(forceSendOffer, allPubStreams, allSubStreams, commonParams);
        if (sdpDataResult.isFailed()) {
            return onPublishFailed(commonParams.roomId, sdpDataResult.getErrorCode(), curTobePubStreams);
        }
        // Non-meeting rooms need a non-empty MCU publish list from the server, even when the
        // exchange itself succeeded.
        if (commonParams.roomType != RCRTCRoomType.MEETING &&
                RongRTCUtils.isEmpty(sdpDataResult.getData().getMcuPublishList())) {
            return onPublishFailed(commonParams.roomId, RTCErrorCode.MCU_PUBLISH_LIST_IS_NULL, curTobePubStreams);
        }

        List<MediaResourceInfo> allMediaResourceInfo = sdpDataResult.getData().getPublishList();
        FinLog.i(TAG, "publish-exchangeRemoteSDP success");
        AsyncResult sendIMSignalResult = syncSendIMSignal(commonParams.roomId, allPubStreams, curTobePubStreams,
                allMediaResourceInfo, sdpDataResult.getData().getMcuPublishList(),
                sdpDataResult.getData().getPullUrl(),
                sdpDataResult.getData().getPushMode(),
                sdpDataResult.getData().getBroadcast());
        if (sendIMSignalResult.isFailed()) {
            return onPublishFailed(commonParams.roomId, sendIMSignalResult.getErrorCode(), curTobePubStreams);
        }
        RongRtcStatMagr.instance.reportPublish(true, curTobePubStreams);
        return getExchangeSDPDataResult(commonParams.roomId, commonParams.roomType, sdpDataResult, allMediaResourceInfo);
    }


    /**
     * Queues a non-forced publish. The result, a pair of publish list and live info, goes to
     * commonParams.callback.
     */
    public void publishStreams(List<? extends IStreamResource> allPubStreams,
                               final List<? extends IStreamResource> curTobePubStreams,
                               List<? extends IStreamResource> allSubStreams,
                               final MediaCommonParams commonParams) {

        offerTask(new PubSubTask(commonParams.callback) {

            @Override
            public AsyncResult handleTask() {
                return syncPublishStreams(false, commonParams, allPubStreams, curTobePubStreams, allSubStreams);
            }
        });
    }

    /**
     * Queues the reconnect flow. isRejoin becomes the force flag of the resent source message,
     * while the offer itself is always forced.
     */
    public void reConnected(final boolean isRejoin,
                            final List<? extends IStreamResource> allPubStreams,
                            final List<? extends IStreamResource> allSubStreams,
                            final MediaCommonParams<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {

            @Override
            public AsyncResult handleTask() {
                return syncReConnected(isRejoin, allPubStreams, allSubStreams, commonParams);
            }
        });
    }

    /**
     * Queues a bare SDP exchange, whose ExchangeSDPDataResult goes to the callback.
     */
    public void exchangeRemoteSDP(final boolean forceSendOffer,
                                  final List<? extends IStreamResource> allPubStreams,
                                  final List<? extends IStreamResource> allSubStreams,
                                  final MediaCommonParams<ExchangeSDPDataResult> commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {
            @Override
            public AsyncResult handleTask() {
                return syncExchangeRemoteSDP(forceSendOffer, allPubStreams, allSubStreams, commonParams);
            }
        });
    }

    /**
     * Queues renegotiation followed by a resolution-change signal for all published streams.
     */
    public void exchangeVideoSize(List<? extends IStreamResource> allPubStreams,
                                  List<IStreamResource> allSubStreams,
                                  final MediaCommonParams commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {
            @Override
            public AsyncResult handleTask() {
                return syncExchangeVideoSize(allPubStreams, allSubStreams, commonParams);
            }
        });
    }

    /**
     * Live subscription without a URL. The room id is null, so the room and MCC list checks are
     * skipped.
     */
    public void subscribeLiveStream(final List<? extends IStreamResource> allSubStreams,
                                    final String serverSessionId, final String clientSessionId,
                                    final RCRTCAVStreamType avStreamType,
                                    IRCRTCResultCallback result) {
        offerTask(new PubSubTask(result) {

            @Override
            public AsyncResult handleTask() {
                return syncSubscribeLiveStream(null, avStreamType, allSubStreams,
                        serverSessionId, clientSessionId, null);
            }
        });
    }

    /**
     * Live subscription by URL only. With no room id, no subscribe streams and no session ids, the
     * room checks are skipped.
     */
    public void subscribeLiveStream(final String rtmpLiveUrl,
                                    final RCRTCAVStreamType avStreamType,
                                    IRCRTCResultCallback result) {
        offerTask(new PubSubTask(result) {

            @Override
            public AsyncResult handleTask() {
                return syncSubscribeLiveStream(rtmpLiveUrl, avStreamType,
                        null, null, null, null);
            }
        });
    }

    /**
     * Live subscription by URL with rtcLiveId passed as the room id. The server's room must
     * therefore match it, and its MCC list must be non-empty.
     */
    public void subscribeLiveUrl(final String rtmpLiveUrl,
                                 final RCRTCAVStreamType avStreamType, final String rtcLiveId,
                                 final List<? extends IStreamResource> allSubStreams,
                                 final String serverSessionId, final String clientSessionId,
                                 final IRCRTCResultDataCallback callback) {
        offerTask(new PubSubTask(callback) {

            @Override
            public AsyncResult handleTask() {
                return syncSubscribeLiveStream(rtmpLiveUrl, avStreamType, allSubStreams,
                        serverSessionId, clientSessionId, rtcLiveId);
            }
        });
    }

    /**
     * Subscribing is a renegotiation in which currentSubStreams serves as the subscribe list sent
     * with the offer.
     */
    public void subscribeStreams(List<? extends IStreamResource> allPubStreams, List<? extends IStreamResource> currentSubStreams,
                                 final MediaCommonParams commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {

            @Override
            public AsyncResult handleTask() {
                return syncExchangeRemoteSDP(false, allPubStreams, currentSubStreams, commonParams);
            }
        });
    }

    /**
     * Renegotiates with allSubStreams as the full subscription set. currentUnsubStreams and
     * needExchange are not used.
     */
    public void unsubscribeStreams(List<? extends IStreamResource> allPubStreams,
                                   List<? extends IStreamResource> allSubStreams,
                                   List<? extends IStreamResource> currentUnsubStreams,
                                   final boolean needExchange,
                                   final MediaCommonParams commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {
            @Override
            public AsyncResult handleTask() {
                return syncExchangeRemoteSDP(false, allPubStreams, allSubStreams, commonParams);
            }
        });
    }

    /**
     * Queues the unpublish flow. The server's remaining publish list goes to the callback.
     */
    public void unpublishedStreams(final List<? extends IStreamResource> allPubStreams,
                                   final List<? extends IStreamResource> allSubStreams,
                                   final List<? extends IStreamResource> curUnpublishedStreams,
                                   final MediaCommonParams<List<MediaResourceInfo>> commonParams) {
        offerTask(new PubSubTask(commonParams.callback) {

            @Override
            public AsyncResult handleTask() {
                return syncUnpublishedStreams(allPubStreams, allSubStreams, curUnpublishedStreams, commonParams);
            }
        });
    }

    /**
     * Guarded because release() sets the queue to null.
     */
    public void clearTask() {
        if (mTaskQueue != null) {
            mTaskQueue.clearTask();
        }
    }

    /**
     * Stops the queue, handing it a runnable that resets SignalManager, and then drops both the
     * queue and the connection. After this, offerTask and clearTask do nothing, and isAllowPubSub
     * is false for any task that still runs.
     */
    public void release() {
        mTaskQueue.stop(new Runnable() {
            @Override
            public void run() {
                SignalManager.getInstance().reset();
            }
        });
        mTaskQueue = null;
        mRTCConnection.release();
        mRTCConnection = null;
    }

    /**
     * Releases the peer connection but keeps the holder. Later flows depend on isAvailable() to
     * refuse work, unlike release(), which nulls the field.
     */
    public void freedPeerConnection() {
        if (mRTCConnection != null) {
            mRTCConnection.release();
        }
    }

    /**
     * Tasks offered after release() are silently dropped, so their callbacks are not invoked from
     * here.
     */
    public void offerTask(PubSubTask task) {
        if (mTaskQueue != null) {
            mTaskQueue.offerTask(task);
        }
    }

}
