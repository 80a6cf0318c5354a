/*
 * Wraps RTC room signaling for the IM client: each request method turns its arguments into a
 * protobuf request, serializes it, sends it with IMLibRTCClient.RTCSignaling under a fixed signal
 * name, and converts the reply or core error code into RTC result callbacks. Before sending, every
 * serialized payload passes through protocolIllegalStateException, which rejects a null or empty
 * buffer with a parameter error so nothing goes out. Join and role-switch replies are unpacked
 * into a user list plus an array of token, session id and room data. Viewer joins chain a
 * key-value pull after the join, and the invitation methods also build JSON content strings. Most
 * paths log ReportUtil task, result and error entries, and the class holds no mutable state.
 */
package cn.rongcloud.rtc.signal;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proto.RcRtcPbConfig;
import cn.rongcloud.rtc.proto.RcRtcPbJoinRoom;
import cn.rongcloud.rtc.proto.RcRtcPbLiveAnswer;
import cn.rongcloud.rtc.proto.RcRtcPbLiveCancel;
import cn.rongcloud.rtc.proto.RcRtcPbLiveHangup;
import cn.rongcloud.rtc.proto.RcRtcPbLiveInvite;
import cn.rongcloud.rtc.proto.RcRtcPbPullKv;
import cn.rongcloud.rtc.proto.RcRtcPbQueryData;
import cn.rongcloud.rtc.proto.RcRtcPbQuitRoom;
import cn.rongcloud.rtc.proto.RcRtcPbSetData;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserResource;
import cn.rongcloud.rtc.proto.RcRtcPbSetUserState;
import cn.rongcloud.rtc.proto.RcRtcPbToken;
import cn.rongcloud.rtc.proto.RcRtcPbViewerJoinRoom;
import com.google.protobuf.InvalidProtocolBufferException;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRTCRoomEventListener;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from static constants the class has no fields, so every room id and callback is passed per
 * call. Results arrive through callbacks, except in rtcSetUserResource and syncGetRTCToken, which
 * return an AsyncResult.
 */
public class IMSignalWrapper {
  /**
   * Signal names passed as the second argument of RTCSignaling. Each request method pairs one of
   * them with its own protobuf payload, and the same name appears in protocol error reports for
   * that request.
   */
  private static final String USER_SET_DATA = "userSetData";
  private static final String TAG = "IMSignalWrapper";
  private static final String RTC_INVITE = "rtcInvite";
  private static final String RTC_INVITE_ANSWER = "rtcInviteAnswer";
  private static final String RTC_CANCEL_INVITE = "rtcCancelInvite";
  private static final String RTC_END_INVITE = "rtcEndInvite";
  private static final String RTC_QRY_DATA = "rtcQryData";
  private static final String QRY_SPEC_RTC_CONF = "qrySpecRtcConf";
  private static final String RTC_DEL_DATA = "rtcDelData";
  private static final String RTC_EXIT = "rtcRExit";
  private static final String RTC_USER_STATE = "rtcUserState";
  private static final String RTC_IDENTITY_CHANGE = "rtcIdentityChange";
  private static final String RTC_JOIN_DATA = "rtcRJoin_data";
  private static final String RTC_SET_DATA = "rtcSetData";
  private static final String RTC_TOKEN = "rtcToken";
  private static final String RTC_PULL_KV = "rtcPullKv";
  // Viewer
  private static final String VIEWER_JOIN = "viewerJoinR";
  /**
   * Signal used by viewerQuitRoom; it pairs with VIEWER_JOIN the way RTC_EXIT pairs with the
   * regular join.
   */
  private static final String VIEWER_EXIT = "viewerExitR";
  /**
   * Starting value for every request buffer. It is null, so if building or serializing the request
   * throws, the buffer stays null and protocolIllegalStateException rejects it instead of sending.
   */
  private static final byte[] EMPTY_ELEMENT_DATA = null;

  public IMSignalWrapper() {}

  /**
   * Joins the list into a JSON array string: for ["a","b"] the result is ["a","b"] as JSON text.
   * When RongRTCUtils.isEmpty reports the list empty, the result is the empty string rather than
   * "[]".
   */
  private String attributeListToString(List<String> list) {
    String result = "";
    if (!RongRTCUtils.isEmpty(list)) {
      JSONArray array = new JSONArray();
      for (String s : list) {
        array.put(s);
      }
      result = array.toString();
    }
    return result;
  }

  /**
   * Used only through syncGetRTCToken.
   */
  private void getToken(
      String roomId,
      int roomType,
      int liveType,
      final IRCRTCResultDataCallback<String> callback) {
    // Sends the room type and live type codes under the token signal for roomId. The reply's token
    // string goes to callback.onSuccess, an unparseable reply goes through
    // invalidProtocolException, and a core error is mapped to RTCErrorCode by its integer value.
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbToken.RCRTCPBTokenRequest req =
          RcRtcPbToken.RCRTCPBTokenRequest.newBuilder().setRoomType(roomType).setLiveType(liveType).build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The guard sits in finally so it sees the buffer whether or not the builder threw.
      // Returning from inside finally ends the method before RTCSignaling is reached, and the
      // guard has already delivered the failure to the callback.
      if (protocolIllegalStateException(roomId, RTC_TOKEN, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            roomId,
            RTC_TOKEN,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                try {
                  // mergeFrom throws InvalidProtocolBufferException on malformed bytes, which the
                  // catch below turns into InvalidProtocolMessageError. A reply without a token
                  // field yields the protobuf default empty string, not null, and that empty
                  // string is still passed to onSuccess.
                  String token = RcRtcPbToken.RCRTCPBTokenResponse.newBuilder().mergeFrom(bytes).build().getToken();
                  if (callback != null) {
                    callback.onSuccess(token);
                  }
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  invalidProtocolException(roomId, RTC_TOKEN, e.getMessage(), callback);
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                  // The core error is translated by looking up its integer value in RTCErrorCode.
                  // Most error paths in this class use the same value-based lookup.
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Shared failure path for replies that cannot be parsed. It writes an INVALID_PROTOCOL report
   * with the room, signal name and parser message, then fails the callback with
   * InvalidProtocolMessageError. A null callback only suppresses the callback, not the report.
   */
  private void invalidProtocolException(
      String roomId, String signalingName, String desc, IRCRTCFailedCallback callback) {
    ReportUtil.libError(
        ReportUtil.TAG.INVALID_PROTOCOL,
        "roomId|signalingName|desc",
        roomId,
        signalingName,
        desc);
    if (callback != null) {
      callback.onFailed(RTCErrorCode.InvalidProtocolMessageError);
    }
  }

  /**
   * Common join request used by joinRoom and joinOtherRoom. It sends the user's key/value pair
   * along with the room and media type codes, then decodes the reply into RTCUser objects and an
   * extra-parameter array. Failures are reported as IRongCoreEnum core error codes, because the
   * callback type is the IM join callback.
   */
  private void joinRTCRoom(
      final String roomId,
      RCRTCRoomType roomType,
      String key,
      String value,
      final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // Protobuf builders throw NullPointerException on a null string, so a null key or value
      // lands in the catch. The buffer then stays null, and the guard below fails the join with a
      // parameter error. joinRoom avoids this by passing empty strings.
      RcRtcPbJoinRoom.RCRTCPBKV kv = RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(key).setValue(value).build();

      // setSyncData is true only when the room type code equals 2. The room type and live type
      // codes both come from RCRTCRoomType.
      RcRtcPbJoinRoom.RCRTCPBJoinRequest req =
          RcRtcPbJoinRoom.RCRTCPBJoinRequest.newBuilder()
              .setRoomType(roomType.getRoomType())
              .setLiveType(roomType.getMediaType())
              .setUserData(kv)
              .setSyncData(roomType.getRoomType() == 2)
              .build();

      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The guard expects an RTC failure callback, so this adapter converts the RTCErrorCode back
      // into a core error code by the same integer value before calling onError.
      if (protocolIllegalStateException(
          roomId,
          RTC_JOIN_DATA,
          bytes,
          new IRCRTCFailedCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
              if (callBack != null) {
                callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue()));
              }
            }
          })) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            roomId,
            RTC_JOIN_DATA,
            true,
            bytes,
            new IRongCoreCallback.SyncCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] res) {
                // Both locals start as null and are filled only after the reply parses. A parse
                // failure therefore jumps straight to the catch without building any result.
                Map<String, String> roomDataMap = null;
                List<Object> exParams = null;
                try {
                  RcRtcPbJoinRoom.RCRTCPBJoinResponse response =
                      RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder().mergeFrom(res).build();
                  // Only non-empty values are added, so indices shift. For example, with token
                  // "t", an empty session id and room data {a=1}, the array is ["t", {a=1}].
                  // Consumers cannot rely on fixed positions or on a length of three.
                  exParams = new ArrayList<Object>(3);
                  String token = response.getToken();
                  String sessionId = response.getSessionId();
                  // The map is created only when the reply carries room data. A repeated key keeps
                  // the last value, because HashMap.put overwrites.
                  if (response.getRoomDataList().size() > 0) {
                    roomDataMap = new HashMap<>();
                    for (RcRtcPbJoinRoom.RCRTCPBKV roomData : response.getRoomDataList()) {
                      String key = roomData.getKey();
                      String value = roomData.getValue();
                      roomDataMap.put(key, value);
                    }
                  }
                  if (!TextUtils.isEmpty(token)) {
                    exParams.add(token);
                  }
                  if (!TextUtils.isEmpty(sessionId)) {
                    exParams.add(sessionId);
                  }
                  if (roomDataMap != null && roomDataMap.size() > 0) {
                    exParams.add(roomDataMap);
                  }
                  // Builds one RTCUser per user entry in the reply, in reply order. Each user gets
                  // the reply's user id and a map of that user's key/value data.
                  List<RTCUser> userList = new ArrayList<>();
                  RTCUser user;
                  for (RcRtcPbJoinRoom.RCRTCPBUserInfo userInfo : response.getUserDataList()) {
                    user = new RTCUser();
                    user.setUid(userInfo.getUserId());
                    HashMap<String, String> userDataMap = new HashMap<>();
                    for (RcRtcPbJoinRoom.RCRTCPBKV userData : userInfo.getUserDataList()) {
                      // Entries with an empty key or an empty value are dropped, so the user's map
                      // holds only complete pairs.
                      if (userData != null
                          && !TextUtils.isEmpty(userData.getKey())
                          && !TextUtils.isEmpty(userData.getValue())) {
                        userDataMap.put(userData.getKey(), userData.getValue());
                      }
                      user.setData(userDataMap);
                    }
                    userList.add(user);
                  }

                  if (callBack != null) {
                    // exParams.toArray() yields an Object[] in the order built above, and the user
                    // list goes alongside it.
                    callBack.onSuccess(userList, exParams.toArray());
                  }
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  // The server already answered the join, so the room is left (with no callback)
                  // before reporting the bad reply. The error then handed to callBack is always
                  // InvalidProtocolMessageError converted to a core code, whatever errorCode the
                  // adapter receives.
                  leaveRoom(roomId, null);
                  invalidProtocolException(
                      roomId,
                      RTC_JOIN_DATA,
                      e.getMessage(),
                      new IRCRTCFailedCallback() {
                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                          if (callBack != null) {
                            callBack.onError(
                                IRongCoreEnum.CoreErrorCode.valueOf(
                                    RTCErrorCode.InvalidProtocolMessageError.getValue()));
                          }
                        }
                      });
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callBack != null) {
                  // The core error is rebuilt from its integer value and passed on unchanged.
                  callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Returns the pair (message type name, encoded body) for content sent alongside a data change. A
   * null content yields ("", ""), which the request builders send as empty object name and
   * content.
   */
  private Pair<String, String> parseMessageContent(MessageContent content) {
    String objectName = "";
    String contentStr = "";
    if (content != null) {
      // The content's class must carry a MessageTag annotation. Otherwise getAnnotation returns
      // null and reading value() throws.
      MessageTag messageTag = content.getClass().getAnnotation(MessageTag.class);
      objectName = messageTag.value();
      // The encoded bytes become a String using the platform default charset, because the
      // String(byte[]) constructor is used without a charset.
      contentStr = new String(content.encode());
    }
    return Pair.create(objectName, contentStr);
  }

  /**
   * Returns true, after reporting and failing the callback, when the serialized request is
   * unusable. Callers must return immediately on true. An empty buffer counts as unusable just
   * like a null one left by a failed build.
   */
  private boolean protocolIllegalStateException(
      String roomId, String signalingName, byte[] data, IRCRTCFailedCallback callBack) {
    // Both the null buffer left by a failed build and a zero-length buffer take this branch; the
    // failure code passed on is RongRTCCodeParameterError.
    if (data == null || data.length == 0) {
      ReportUtil.libError(
          ReportUtil.TAG.INVALID_PROTOCOL,
          "roomId|signalingName|desc",
          roomId,
          signalingName,
          "Did not write as much data as expected.");
      if (callBack != null) {
        callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return true;
    }
    return false;
  }

  /**
   * Builds the exit request carrying roomId. Unlike the other senders it passes the caller's raw
   * byte callback straight to RTCSignaling, so leaveRoom and sendleaveOtherRoomMessage decide how
   * to interpret the reply.
   */
  private void quitRoom(String roomId, final IRongCoreCallback.ResultCallback<byte[]> callBack) {
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbQuitRoom.RCRTCPBQuitRoom req = RcRtcPbQuitRoom.RCRTCPBQuitRoom.newBuilder().setRoomId(roomId).build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The adapter turns the guard's RTCErrorCode into a core error code by value, because
      // callBack is an IM ResultCallback.
      if (protocolIllegalStateException(
          roomId,
          RTC_EXIT,
          bytes,
          new IRCRTCFailedCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
              if (callBack != null) {
                callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue()));
              }
            }
          })) {
        return;
      }
    }
    IMLibRTCClient.getInstance().RTCSignaling(roomId, RTC_EXIT, true, bytes, callBack);
  }

  /**
   * Shared writer behind setAttributeValue (outer data) and rtcPutInnerData (inner data). Empty or
   * null key or value fails at once with a parameter error, before any message content is parsed
   * or anything is reported.
   */
  private void rtcSetData(
      String roomId,
      int dataType,
      APIType apiType,
      String key,
      String value,
      MessageContent messageContent,
      IRCRTCResultCallback callback) {
    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    // The message content is encoded here so the server can emit a notification message together
    // with the data change.
    Pair<String, String> pair = parseMessageContent(messageContent);
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // The key goes into the keys field as a single string. The object name and content are empty
      // strings when no message content was given.
      RcRtcPbSetData.RCRTCPBSetData req =
          RcRtcPbSetData.RCRTCPBSetData.newBuilder()
              .setDataType(dataType)
              .setApiType(apiType.getValue())
              .setKeys(key)
              .setValue(value)
              .setObjectName(pair.first != null ? pair.first : "")
              .setContent(pair.second != null ? pair.second : "")
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, RTC_SET_DATA, bytes, callback)) {
        return;
      }
    }
    // This request and the delete request pass false as the third RTCSignaling argument, where the
    // other requests pass true. The reply bytes are ignored, and success carries no data.
    IMLibRTCClient.getInstance()
        .RTCSignaling(roomId, RTC_SET_DATA, false, bytes, new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Cancels an outgoing cross-room invitation. It builds a JSON description of the inviter and
   * invitee rooms and users, then sends it with the invitation session id on the main room under
   * the cancel signal, with ReportUtil task, result and error entries around the call.
   */
  public void cancelRequestJoinOtherRoom(
      String otherRoomId,
      String otherRoomUserId,
      String mainRoomId,
      String mainRoomUserId,
      final String inviteSessionId,
      String extra,
      final IRCRTCResultCallback callback) {
    String inviteInfo = "";
    // The main room and user fill the inviter fields and the other room and user fill the invitee
    // fields. putOpt skips null values, and extra is added only when non-empty.
    JSONObject inviteInfoJB = new JSONObject();
    try {
      inviteInfoJB.putOpt("inviterRoomId", mainRoomId);
      inviteInfoJB.putOpt("inviterUserId", mainRoomUserId);
      inviteInfoJB.putOpt("inviteeRoomId", otherRoomId);
      inviteInfoJB.putOpt("inviteeUserId", otherRoomUserId);
      if (!TextUtils.isEmpty(extra)) {
        inviteInfoJB.putOpt("extra", extra);
      }
      inviteInfo = inviteInfoJB.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // JSONObject text is at least "{}", so inviteInfo stays empty only when building the JSON
    // threw. That case fails with a parameter error before any request is built.
    if (TextUtils.isEmpty(inviteInfo)) {
      ReportUtil.libError(
          ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
          RongRTCUtils.append("inviteSessionId", "code"),
          inviteSessionId,
          RTCErrorCode.RongRTCCodeParameterError);
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    ReportUtil.libTask(
        ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
        RongRTCUtils.append("inviteSessionId", "inviteInfo"),
        inviteSessionId,
        inviteInfo);
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // A null invitee id, room id or session id makes the protobuf setter throw. The buffer then
      // stays null, and the guard fails the call with a parameter error.
      RcRtcPbLiveCancel.RCRTCPBLiveCancel req =
          RcRtcPbLiveCancel.RCRTCPBLiveCancel.newBuilder()
              .setInviteeUserId(otherRoomUserId)
              .setInviteeRoomId(otherRoomId)
              .setInviteInfo(inviteInfo)
              .setInviteSessionId(inviteSessionId)
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(mainRoomId, RTC_CANCEL_INVITE, bytes, callback)) {
        return;
      }
    }
    // The cancel is signaled on mainRoomId, the caller's own room, not on the invitee's room.
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            mainRoomId,
            RTC_CANCEL_INVITE,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {

              @Override
              public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(
                    ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(
                    ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteSessionId", "code"),
                    inviteSessionId,
                    code.getValue());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Deletes the listed attribute keys of the given type. It reuses the query-data request message
   * with OUTER_DATA as the API type and sends it under the delete signal, optionally with a
   * notification message built by parseMessageContent.
   */
  public void deleteAttributes(
      String roomId,
      RCAttributeType dataType,
      List<String> keys,
      MessageContent messageContent,
      IRCRTCResultCallback callback) {
    // A null or empty key list becomes an empty array, so the request carries no keys at all. The
    // reply bytes are ignored, and success carries no data.
    String[] kv = new String[0];
    if (keys != null && keys.size() > 0) {
      kv = new String[keys.size()];
      keys.toArray(kv);
    }
    Pair<String, String> pair = parseMessageContent(messageContent);
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbQueryData.RCRTCPBQueryDataRequest req =
          RcRtcPbQueryData.RCRTCPBQueryDataRequest.newBuilder()
              .setApiType(APIType.OUTER_DATA.getValue())
              .setDataType(dataType.getValue())
              .addAllKeys(Arrays.asList(kv))
              .setObjectName(pair.first != null ? pair.first : "")
              .setContent(pair.second != null ? pair.second : "")
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, RTC_DEL_DATA, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance().RTCSignaling(
            roomId,
            RTC_DEL_DATA,
            false,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Ends a cross-room connection. It builds a JSON description of both rooms and the user, then
   * sends it on mainRoomId under the end-invite signal with the session id and the keys to remove.
   */
  public void finishOtherRoom(
      final String otherRoomId,
      final String otherRoomGuid,
      String mainRoomId,
      String inviteSessionId,
      String userId,
      String[] keys,
      final IRCRTCResultCallback callback) {
    // 组装invalidInfo
    String content = "";
    // The JSON maps mainRoomId to inviteeRoomId and otherRoomId to inviterRoomId. otherRoomGuid is
    // added as extra only when non-empty.
    JSONObject invalidInfoJB = new JSONObject();
    try {
      invalidInfoJB.putOpt("inviteeRoomId", mainRoomId);
      invalidInfoJB.putOpt("inviterRoomId", otherRoomId);
      invalidInfoJB.putOpt("userId", userId);
      if (!TextUtils.isEmpty(otherRoomGuid)) {
        invalidInfoJB.putOpt("extra", otherRoomGuid);
      }
      content = invalidInfoJB.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The task report is written before validation; Arrays.toString prints "null" when keys is
    // null.
    ReportUtil.libTask(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|keys", otherRoomId, mainRoomId, Arrays.toString(keys));

    // As with the other JSON builders, content is empty only when a JSONException was thrown.
    if (TextUtils.isEmpty(content)) {
      ReportUtil.libError(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|code", otherRoomId, mainRoomId, RTCErrorCode.RongRTCCodeParameterError.getValue());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // Arrays.asList throws on a null keys array, and the protobuf setters throw on null strings.
      // Either way the buffer stays null, and the guard fails the call with a parameter error.
      RcRtcPbLiveHangup.RCRTCPBLiveHangup req =
          RcRtcPbLiveHangup.RCRTCPBLiveHangup.newBuilder()
              .setOtherRoomId(otherRoomId)
              .setInviteSessionId(inviteSessionId)
              .setContent(content)
              .addAllKey(Arrays.asList(keys))
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(mainRoomId, RTC_END_INVITE, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
            .RTCSignaling(
                    mainRoomId,
                    RTC_END_INVITE,
                    true,
                    bytes,
                    new IRongCoreCallback.ResultCallback<byte[]>() {
                      @Override
                      public void onSuccess(byte[] bytes) {
                        ReportUtil.libRes(ReportUtil.TAG.FINISHOTHERROOM, mainRoomId);
                        if (callback != null) {
                          callback.onSuccess();
                        }
                      }

                      @Override
                      public void onError(IRongCoreEnum.CoreErrorCode code) {
                        ReportUtil.libError(ReportUtil.TAG.FINISHOTHERROOM, "roomId|mainRoomId|code", otherRoomId, mainRoomId, code.getValue());
                        if (callback != null) {
                          callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                        }
                      }
                    });
  }

  /**
   * Queries attributes of dataType in roomId, restricted to keys when the list is non-empty. The
   * reply's entries become a HashMap, and a repeated key keeps its last value.
   */
  public void getAttributes(
      String roomId,
      RCAttributeType dataType,
      List<String> keys,
      APIType apiType,
      final IRCRTCResultDataCallback<Map<String, String>> callback) {
    // dataType and apiType are dereferenced in this report, so both must be non-null before
    // anything else runs.
    ReportUtil.libTask(ReportUtil.TAG.GETATTRIBUTE, "roomId|RCAttributeType|apiType", roomId, dataType.getValue(), apiType.getValue());
    String[] kv = new String[0];
    if (keys != null && keys.size() > 0) {
      kv = new String[keys.size()];
      keys.toArray(kv);
    }
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbQueryData.RCRTCPBQueryDataRequest req =
          RcRtcPbQueryData.RCRTCPBQueryDataRequest.newBuilder()
              .setApiType(apiType.getValue())
              .setDataType(dataType.getValue())
              .addAllKeys(Arrays.asList(kv))
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, RTC_QRY_DATA, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            roomId,
            RTC_QRY_DATA,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {

              @Override
              public void onSuccess(byte[] bytes) {
                try {
                  RcRtcPbQueryData.RCRTCPBQueryDataResponse queryDataResponse =
                      RcRtcPbQueryData.RCRTCPBQueryDataResponse.newBuilder().mergeFrom(bytes).build();
                  // The map is presized to the entry count, and the whole map is written to the
                  // result report before the callback receives it.
                  int mapSize = queryDataResponse.getMapList().size();
                  Map<String, String> map = new HashMap<>(mapSize);
                  for (RcRtcPbQueryData.RCRTCPBQueryDataResponse.RCRTCPBQryDataMap mapData : queryDataResponse.getMapList()) {
                    String k = mapData.getKey();
                    String v = mapData.getValue();
                    map.put(k, v);
                  }
                  ReportUtil.libRes(ReportUtil.TAG.GETATTRIBUTE, "queryDataResponse", map.toString());
                  if (callback != null) {
                    callback.onSuccess(map);
                  }
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  invalidProtocolException(roomId, RTC_QRY_DATA, e.getMessage(), callback);
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.GETATTRIBUTE, "code", code.getValue());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Asks for a device-specific RTC configuration by model, OS version, timestamp and SDK version.
   * The server's config string is returned unparsed through the callback.
   */
  public void getRTCConfig(
      String model,
      String osVersion,
      long timestamp,
      String sdkVersion,
      final IRCRTCResultDataCallback<String> callback) {
    ReportUtil.libTask(ReportUtil.TAG.RTCCONFIG, "model|osVersion|timestamp|sdkVersion", model, osVersion, timestamp, sdkVersion);
    // Only the three strings are validated; any timestamp value, including zero or negative, is
    // sent as is.
    if (TextUtils.isEmpty(model)
        || TextUtils.isEmpty(osVersion)
        || TextUtils.isEmpty(sdkVersion)) {
      ReportUtil.libError(ReportUtil.TAG.RTCCONFIG, "errorCode", RTCErrorCode.RongRTCCodeParameterError.getValue());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbConfig.RCRTCPBConfigRequest req =
          RcRtcPbConfig.RCRTCPBConfigRequest.newBuilder()
              .setDeviceModel(model)
              .setOsVersion(osVersion)
              .setTimestamp(timestamp)
              .setSdkVersion(sdkVersion)
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // This request belongs to no room, so the guard and protocol error reports use an empty room
      // id while RTCSignaling itself gets null.
      if (protocolIllegalStateException("", QRY_SPEC_RTC_CONF, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            null,
            QRY_SPEC_RTC_CONF,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                try {
                  RcRtcPbConfig.RCRTCPBConfigResponse response =
                      RcRtcPbConfig.RCRTCPBConfigResponse.newBuilder().mergeFrom(bytes).build();
                  String config = response.getConfig();
                  ReportUtil.libRes(ReportUtil.TAG.RTCCONFIG, "config", config);
                  if (callback != null) {
                    callback.onSuccess(config);
                  }
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  invalidProtocolException("", QRY_SPEC_RTC_CONF, e.getMessage(), callback);
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.RTCCONFIG, "errorCode", code.getValue());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Reads the current user id from RongCoreClient each time; nothing is cached here.
   */
  public String getUserId() {
    return RongCoreClient.getInstance().getCurrentUserId();
  }

  public String getVoIPInfo() {
    return IMLibRTCClient.getInstance().getVoIPInfo();
  }

  /**
   * Joins a second room with a key/value pair attached to the user, delegating to joinRTCRoom and
   * adding JOINOTHERROOM reports. Results and errors pass through unchanged apart from the core
   * error being rebuilt from its value.
   */
  public void joinOtherRoom(
      final String otherRoomId,
      RCRTCRoomType roomType,
      final String key,
      final String value,
      final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
    ReportUtil.libTask(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|uid|roomType|liveType|key|value", otherRoomId,
            RongCoreClient.getInstance().getCurrentUserId(), roomType.getRoomType(), roomType.getMediaType());

    joinRTCRoom(
        otherRoomId,
        roomType,
        key,
        value,
        new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
          @Override
          public void onSuccess(List<RTCUser> userList, Object[] objects) {
            // Only the size of the extra-parameter array is reported, for example "length : 2", so
            // the token itself never reaches the report.
            ReportUtil.libRes(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|exParams|code", otherRoomId, objects == null ? "null" : "length : " + objects.length, 0);
            if (callBack != null) {
              callBack.onSuccess(userList, objects);
            }
          }

          @Override
          public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code|desc", otherRoomId, errorCode.getValue(), errorCode.getMessage());
            if (callBack != null) {
              callBack.onError(
                  IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue()));
            }
          }
        });
  }

  /**
   * Joins the caller's own room through joinRTCRoom with no user data. openMKMode plays no part in
   * the request.
   */
  public void joinRoom(
      String roomId,
      RCRTCRoomType roomType,
      boolean openMKMode,
      final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
    ReportUtil.libTask(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|uid|roomType|liveType", roomId,
            RongCoreClient.getInstance().getCurrentUserId(), roomType.getRoomType(), roomType.getMediaType());
    // Empty strings, not null, are passed so the protobuf key/value setters accept them and the
    // join request can be built.
    joinRTCRoom(
        roomId,
        roomType,
        "",
        "",
        new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
          @Override
          public void onSuccess(List<RTCUser> userList, Object[] objects) {
            ReportUtil.libRes(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|code", roomId, 0);
            if (callBack != null) {
              callBack.onSuccess(userList, objects);
            }
          }

          @Override
          public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.JOINRTCROOMANDGETDATA, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());
            if (callBack != null) {
              callBack.onError(
                  IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue()));
            }
          }
        });
  }

  /**
   * Leaves roomId through quitRoom and maps the raw result to an RTC callback. Success ignores the
   * reply bytes, and a core error is converted by value. Both outcomes are also logged through
   * FinLog.
   */
  public void leaveRoom(String roomId, final IRCRTCResultCallback callBack) {
    quitRoom(
        roomId,
        new IRongCoreCallback.ResultCallback<byte[]>() {

          @Override
          public void onSuccess(byte[] bytes) {
            FinLog.d(TAG, "exitRTCRoom success ");
            if (callBack != null) {
              callBack.onSuccess();
            }
          }

          @Override
          public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
            FinLog.e(TAG, "exitRTCRoom error = " + errorCode);
            if (callBack != null) {
              callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
            }
          }
        });
  }

  /**
   * Pulls the room's key/value store and returns it as a map. viewerJoinRoom relies on it to
   * finish a viewer join, treating any failure here as a failed join.
   */
  public void pullKV(String roomId, final IRCRTCResultDataCallback<Map<String, String>> callback) {
    ReportUtil.libTask(ReportUtil.TAG.PULL_KV, "roomId|uid", roomId, getUserId());

    // An empty room id is rejected and reported before any request is built.
    if (TextUtils.isEmpty(roomId)) {
      ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError, "roomId is empty.");
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    byte[] data = EMPTY_ELEMENT_DATA;
    try {
      // The room id travels inside the payload, and the timestamp is always 0 on this request.
      RcRtcPbPullKv.RCRTCPBPullKVRequest req =
          RcRtcPbPullKv.RCRTCPBPullKVRequest.newBuilder()
              .setRoomId(roomId) // 房间id
              .setTimestamp(0L)
              .build(); // 请求时候传0
      data = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // This signal is sent with a null room id, so the guard and the signaling call both receive
      // null while roomId rides in the payload.
      if (protocolIllegalStateException(null, RTC_PULL_KV, data, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            null,
            RTC_PULL_KV,
            true,
            data,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                try {
                  RcRtcPbPullKv.RCRTCPBPullKVResponse pullKVResponse =
                      RcRtcPbPullKv.RCRTCPBPullKVResponse.newBuilder().mergeFrom(bytes).build();
                  if (pullKVResponse != null) {
                    ReportUtil.libRes(ReportUtil.TAG.PULL_KV, "roomId|response", roomId, pullKVResponse.toString());
                    if (callback != null) {
                      // The map is built only when a callback exists to receive it. Entries are
                      // copied in reply order, and a repeated key keeps the last value.
                      Map<String, String> map = new HashMap<>(pullKVResponse.getEntriesCount());
                      for (RcRtcPbPullKv.RCRTCPBKVEntity entry : pullKVResponse.getEntriesList()) {
                        String k = entry.getKey();
                        String v = entry.getValue();
                        map.put(k, v);
                      }
                      callback.onSuccess(map);
                    }
                  } else {
                    ReportUtil.libError(
                        ReportUtil.TAG.PULL_KV,
                        "roomId|code|desc",
                        roomId,
                        RTCErrorCode.RongRTCCodeParameterError.getValue(),
                        "The return value of pull kV is null."
                    );
                    if (callback != null) {
                      callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    }
                  }
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  invalidProtocolException(roomId, RTC_PULL_KV, e.getMessage(), callback);
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|code|desc", roomId, code.getValue(), code.getMessage());
                if (callback != null) {
                  // Uses the error's code field rather than getValue() to look up the
                  // RTCErrorCode.
                  callback.onFailed(RTCErrorCode.valueOf(code.code));
                }
              }
            });
  }

  /**
   * Sends a cross-room invitation from mainRoomId to a user in otherRoomId under the invite
   * signal. inviteInfo is passed through verbatim as a caller-built string, unlike the cancel
   * path, which builds its own JSON.
   */
  public void requestJoinOtherRoom(
      final String otherRoomId,
      final String otherRoomUserId,
      String mainRoomId,
      int timeoutTime,
      final String inviteSessionId,
      final String inviteInfo,
      final IRCRTCResultCallback callback) {
    ReportUtil.libTask(ReportUtil.TAG.REQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "inviteInfo"), inviteSessionId, inviteInfo);
    // Starting with a zero-length buffer has the same effect as null: if the build throws, the
    // guard sees length 0 and fails the call.
    byte[] bytes = new byte[0];
    try {
      RcRtcPbLiveInvite.RCRTCPBLiveInvite req =
          RcRtcPbLiveInvite.RCRTCPBLiveInvite.newBuilder()
              .setInviteeRoomId(otherRoomId)
              .setInviteeUserId(otherRoomUserId)
              .setTimeoutTime(timeoutTime)
              .setInviteSessionId(inviteSessionId)
              .setInviteInfo(inviteInfo)
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(mainRoomId, RTC_INVITE, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            mainRoomId,
            RTC_INVITE,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.REQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.REQUESTJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "code"), inviteSessionId, code.getValue());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Answers a cross-room invitation on the local room. Accepting also sends a PKInfo JSON value
   * and the multi-room key so the pairing can be recorded; rejecting sends only the descriptive
   * JSON content with answer code 0.
   */
  public void responseJoinOtherRoom(
      final String inviterRoomId,
      final String inviterUserId,
      boolean agree,
      final String extra,
      boolean autoMix,
      final String localRoomId,
      InviteInfo inviteInfo,
      String multiRoomKey,
      final String inviteSessionId,
      final IRCRTCResultCallback callback) {
    // 组装content
    String value = "";
    // value stays empty on rejection and holds the PKInfo JSON, with both users' auto-mix flags
    // and the session id, on acceptance.
    if (agree) {
      PKInfo pkInfo =
          new PKInfo(
              inviterUserId,
              inviterRoomId,
              inviteInfo.getInviterUserAutoMix(),
              inviteInfo.getInviteeUserId(),
              localRoomId,
              autoMix,
              inviteSessionId);
      value = pkInfo.getJSON();
    }
    String content = "";
    JSONObject contentJB = new JSONObject();
    try {
      // inviteInfo is read here on both accept and reject, so it must never be null.
      contentJB.putOpt("inviteeUserId", inviteInfo.getInviteeUserId());
      contentJB.putOpt("inviteeRoomId", localRoomId);
      contentJB.putOpt("inviterRoomId", inviterRoomId);
      contentJB.putOpt("inviterUserId", inviterUserId);
      contentJB.putOpt("inviteeUserAutoMix", autoMix);
      if (!TextUtils.isEmpty(extra)) {
        contentJB.putOpt("extra", extra);
      }
      // The multi-room entries are added only on acceptance. putOpt drops MultiRoomKey when
      // multiRoomKey is null.
      if (agree) {
        contentJB.putOpt("MultiRoomKey", multiRoomKey);
        contentJB.putOpt("MultiRoomValue", value);
      }
      content = contentJB.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ReportUtil.libTask(ReportUtil.TAG.RESPONSEJOINOTHERROOM, RongRTCUtils.append("inviteSessionId", "key", "value", "content"), inviteSessionId, multiRoomKey, value, content);

    // As in the other JSON builders, content is empty only when a JSONException was thrown; then
    // the answer fails with a parameter error.
    if (TextUtils.isEmpty(content)) {
      ReportUtil.libError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId|code", inviteSessionId, RTCErrorCode.RongRTCCodeParameterError.getValue());
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // Answer code 1 means agree and 0 means reject. setKey throws on a null multiRoomKey even
      // when rejecting, which leaves the buffer null and fails the answer with a parameter error.
      RcRtcPbLiveAnswer.RCRTCPBLiveAnswer req =
          RcRtcPbLiveAnswer.RCRTCPBLiveAnswer.newBuilder()
              .setAnswerCode(agree ? 1 : 0) // 0拒绝  1同意
              .setInviterUserId(inviterUserId)
              .setInviterRoomId(inviterRoomId)
              .setInviteSessionId(inviteSessionId)
              .setContent(content)
              .setKey(multiRoomKey)
              .setValue(value)
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The answer is signaled on localRoomId, not on inviterRoomId.
      if (protocolIllegalStateException(localRoomId, RTC_INVITE_ANSWER, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            localRoomId,
            RTC_INVITE_ANSWER,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId|code", inviteSessionId, code.getValue());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
              }
            });
  }

  /**
   * Writes inner data by delegating to rtcSetData with APIType.INNER_DATA, so the same empty
   * key/value rule applies.
   */
  public void rtcPutInnerData(
      String roomId, int dataType, String key, String value, MessageContent messageContent, final IRCRTCResultCallback callback) {
    rtcSetData(roomId, dataType, APIType.INNER_DATA, key, value, messageContent, callback);
  }

  /**
   * Publishes the user's resource entries and notification content on roomId under the
   * user-set-data signal. The outcome goes both to callback and to the AsyncResult returned from
   * the SyncIMResultCallback.
   */
  public AsyncResult rtcSetUserResource(
      String roomId,
      RTCStatusDate[] valueInfo,
      String objectName,
      RTCStatusDate[] content,
      boolean isLocalEcho,
      final IRCRTCResultCallback callback) {
    // The wrapper receives the caller's callback and the local-echo flag; its result is returned
    // on every path below.
    SyncIMResultCallback syncCallback = new SyncIMResultCallback<>(callback, isLocalEcho);
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbSetUserResource.RCRTCPBSetUserResource.Builder req = RcRtcPbSetUserResource.RCRTCPBSetUserResource.newBuilder();
      req.setObjectName(objectName);
      // valueInfo and content must be non-null arrays. Iterating a null array throws, which leaves
      // the buffer null and sends the call down the guard's failure path.
      for (RTCStatusDate item : valueInfo) {
        req.addValueInfo(
            RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey(item.getKey()).setValue(item.getValue()).build());
      }
      for (RTCStatusDate item : content) {
        req.addContent(
            RcRtcPbSetUserResource.RCRTCPBValueInfo.newBuilder().setKey(item.getKey()).setValue(item.getValue()).build());
      }
      bytes = req.build().toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The guard reports the failure to the caller's callback directly, not through syncCallback,
      // yet the method still returns syncCallback's result.
      if (protocolIllegalStateException(roomId, USER_SET_DATA, bytes, callback)) {
        return syncCallback.getResult();
      }
    }
    // syncCallback is the signaling callback here, so the reply feeds the AsyncResult that is
    // returned right after.
    IMLibRTCClient.getInstance().RTCSignaling(roomId, USER_SET_DATA, true, bytes, syncCallback);
    return syncCallback.getResult();
  }

  /**
   * Sends an ordinary IM message into the RTC room conversation for roomId. No protobuf or signal
   * name is involved, and the IM send callback is passed through untouched.
   */
  public void sendIMSignal(
      String roomId,
      MessageContent content,
      IRongCoreCallback.ISendMessageCallback callback) {

    // The two empty string arguments are sent as is, so the message carries no extra text beyond
    // its content.
    RongCoreClient.getInstance().sendMessage(
            Conversation.ConversationType.RTC_ROOM,
            roomId,
            content,
            "",
            "",
            callback);
  }

  /**
   * Leaves the other room through the same exit request as leaveRoom, adding LEAVEOTHERROOM task,
   * result and error reports around it.
   */
  public void sendleaveOtherRoomMessage(String otherRoomId, final IRCRTCResultCallback callBack) {
    ReportUtil.libTask(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId", otherRoomId);
    quitRoom(
        otherRoomId,
        new IRongCoreCallback.ResultCallback<byte[]>() {
          @Override
          public void onSuccess(byte[] bytes) {
            ReportUtil.libRes(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|code", otherRoomId, 0);
            if (callBack != null) {
              callBack.onSuccess();
            }
          }

          @Override
          public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|code|desc", otherRoomId, errorCode.getValue(), errorCode.getMessage());
            if (callBack != null) {
              callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
            }
          }
        });
  }

  /**
   * Writes one outer attribute through rtcSetData with APIType.OUTER_DATA and the type's integer
   * value, so empty key or value fails with a parameter error.
   */
  public void setAttributeValue(
      String roomId,
      RCAttributeType dataType,
      String key,
      String value,
      MessageContent messageContent,
      IRCRTCResultCallback callback) {
    rtcSetData(roomId, dataType.getValue(), APIType.OUTER_DATA, key, value, messageContent, callback);
  }

  /**
   * 注册IM监听
   */
  public void setRTCRoomEventListener(final SignalEventListener signalEventListener) {
    // Registers a stub that forwards every raw event byte array to the given listener. With a null
    // listener the stub stays registered but drops events, and decoding the bytes is left entirely
    // to the listener.
    IMLibRTCClient.getInstance().SetRTCRoomEventListener(new IRTCRoomEventListener.Stub() {
      @Override
      public void OnEventReceived(byte[] bytes) {
        if (signalEventListener != null) {
          signalEventListener.OnEventReceived(bytes);
        }
      }
    });
  }

  /**
   * Sends the user's state string on roomId under the user-state signal. The reply bytes are
   * ignored, and success carries no data.
   */
  public void setRTCUserState(String roomId, String state, final IRCRTCResultCallback callback) {
    // An empty or null state fails with a parameter error, without writing any report.
    if (TextUtils.isEmpty(state)) {
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbSetUserState.RCRTCPBSetUserState req = RcRtcPbSetUserState.RCRTCPBSetUserState.newBuilder().setState(state).build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, RTC_USER_STATE, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance().RTCSignaling(
            roomId,
            RTC_USER_STATE,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                  // As in pullKV, the error's code field is used for the RTCErrorCode lookup.
                  callback.onFailed(RTCErrorCode.valueOf(code.code));
                }
              }
            });
  }

  /**
   * 房间身份切换, 返回新房间token
   */
  public void switchRole(
          String roomId,
          int changeType,
          RCRTCRoomType roomType,
          String key,
          String value,
          final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
    // Switches the user's identity in roomId. It sends a join-style request with the same room,
    // media and sync fields as joinRTCRoom plus changeType, under the identity-change signal. The
    // reply has the join reply format and is unpacked the same way, so callers receive a fresh
    // token and user list.
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbJoinRoom.RCRTCPBKV kv = RcRtcPbJoinRoom.RCRTCPBKV.newBuilder().setKey(key).setValue(value).build();

      // The identity change type is the only field that differs from the plain join request.
      RcRtcPbJoinRoom.RCRTCPBJoinRequest req =
              RcRtcPbJoinRoom.RCRTCPBJoinRequest.newBuilder()
                      .setRoomType(roomType.getRoomType())
                      .setLiveType(roomType.getMediaType())
                      .setUserData(kv)
                      .setSyncData(roomType.getRoomType() == 2)
                      .setIdentitychangeType(changeType)
                      .build();

      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The adapter converts the guard's RTCErrorCode into a core error code by value, matching
      // the join callback type.
      if (protocolIllegalStateException(
              roomId,
              RTC_IDENTITY_CHANGE,
              bytes,
              new IRCRTCFailedCallback() {
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                  if (callBack != null) {
                    callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(errorCode.getValue()));
                  }
                }
              })) {
        return;
      }
    }
    IMLibRTCClient.getInstance().RTCSignaling(
                    roomId,
                    RTC_IDENTITY_CHANGE,
                    true,
                    bytes,
                    new IRongCoreCallback.SyncCallback<byte[]>() {
                      @Override
                      public void onSuccess(byte[] res) {
                        Map<String, String> roomDataMap = null;
                        List<Object> exParams = null;
                        try {
                          // Parsed exactly like a join reply: the extra array holds the non-empty
                          // token, the non-empty session id and non-empty room data, in that
                          // order, and each user keeps only complete key/value pairs.
                          RcRtcPbJoinRoom.RCRTCPBJoinResponse response =
                                  RcRtcPbJoinRoom.RCRTCPBJoinResponse.newBuilder().mergeFrom(res).build();
                          exParams = new ArrayList<Object>(3);
                          String token = response.getToken();
                          String sessionId = response.getSessionId();
                          if (response.getRoomDataList().size() > 0) {
                            roomDataMap = new HashMap<>();
                            for (RcRtcPbJoinRoom.RCRTCPBKV roomData : response.getRoomDataList()) {
                              String key = roomData.getKey();
                              String value = roomData.getValue();
                              roomDataMap.put(key, value);
                            }
                          }
                          if (!TextUtils.isEmpty(token)) {
                            exParams.add(token);
                          }
                          if (!TextUtils.isEmpty(sessionId)) {
                            exParams.add(sessionId);
                          }
                          if (roomDataMap != null && roomDataMap.size() > 0) {
                            exParams.add(roomDataMap);
                          }
                          List<RTCUser> userList = new ArrayList<>();
                          RTCUser user;
                          for (RcRtcPbJoinRoom.RCRTCPBUserInfo userInfo : response.getUserDataList()) {
                            user = new RTCUser();
                            user.setUid(userInfo.getUserId());
                            HashMap<String, String> userDataMap = new HashMap<>();
                            for (RcRtcPbJoinRoom.RCRTCPBKV userData : userInfo.getUserDataList()) {
                              if (userData != null
                                      && !TextUtils.isEmpty(userData.getKey())
                                      && !TextUtils.isEmpty(userData.getValue())) {
                                userDataMap.put(userData.getKey(), userData.getValue());
                              }
                              user.setData(userDataMap);
                            }
                            userList.add(user);
                          }

                          if (callBack != null) {
                            callBack.onSuccess(userList, exParams.toArray());
                          }
                        } catch (InvalidProtocolBufferException e) {
                          e.printStackTrace();
                          // On an unparseable reply the user leaves roomId before the protocol
                          // error is reported, and the callback receives
                          // InvalidProtocolMessageError as a core error code.
                          leaveRoom(roomId, null);
                          invalidProtocolException(
                                  roomId,
                                  RTC_JOIN_DATA,
                                  e.getMessage(),
                                  new IRCRTCFailedCallback() {
                                    @Override
                                    public void onFailed(RTCErrorCode errorCode) {
                                      if (callBack != null) {
                                        callBack.onError(
                                                IRongCoreEnum.CoreErrorCode.valueOf(
                                                        RTCErrorCode.InvalidProtocolMessageError.getValue()));
                                      }
                                    }
                                  });
                        }
                      }

                      @Override
                      public void onError(IRongCoreEnum.CoreErrorCode code) {
                        if (callBack != null) {
                          callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(code.getValue()));
                        }
                      }
                    });
  }

  /**
   * Synchronous token fetch over getToken. The calling thread hands itself to AsyncResult, the
   * callback stores either the token string or an RTCErrorCode, and the result is then read back
   * with waitForGetResult.
   */
  public AsyncResult<String> syncGetRTCToken(
          final String roomId, final int roomType, final int liveType) {
    ReportUtil.libTask(ReportUtil.TAG.GETRTCTOKEN, "roomId|roomType|mediaType", roomId, roomType, liveType);
    // The result object is created before the request so the callback can store into it even if it
    // fires before waitForGetResult is called.
    final AsyncResult.TemporaryResult result = AsyncResult.create(Thread.currentThread());
    getToken(
        roomId,
        roomType,
        liveType,
        new IRCRTCResultDataCallback<String>() {
          @Override
          public void onSuccess(String token) {
            // the token itself is not reported
            ReportUtil.libRes(ReportUtil.TAG.GETRTCTOKEN, "code|token", 0, TextUtils.isEmpty(token) ? "" : "******");
            // The report masks the token as "******", or "" when it is empty, and only the real
            // token is stored.
            result.setAndNotify(token);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.GETRTCTOKEN, "code|desc", errorCode.getValue(), errorCode.getReason());
            // On failure the stored value is an RTCErrorCode instead of a string, so readers of
            // the AsyncResult must tell the two outcomes apart.
            result.setAndNotify(RTCErrorCode.valueOf(errorCode.getValue()));
          }
        });
    return result.waitForGetResult();
  }

  /**
   * @param roomType 决定观众加入音频直播还是音视频直播
   * @param callback 成功时返回 [token, kv map]
   */
  public void viewerJoinRoom(
      final String roomId,
      RCRTCRoomType roomType,
      final IRCRTCResultDataCallback<Object[]> callback) {
    // roomType is dereferenced in this report, so it must be non-null before the meeting check
    // below.
    ReportUtil.libTask(ReportUtil.TAG.VIEWERJOINROOM, "roomId|uid|roomType|mediaType", roomId, getUserId(), roomType.getRoomType(), roomType.getMediaType());
    // Viewers can join only live rooms; a MEETING room type fails with a parameter error before
    // any request is built.
    if (roomType == RCRTCRoomType.MEETING) {
      ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError, "Wrong room type");
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
      }
      return;
    }
    // The protobuf room type is always live broadcast. The broadcast type is AUDIO only for
    // LIVE_AUDIO and VIDEO for every other accepted room type.
    RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType type = RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType.VIDEO;
    RcRtcPbViewerJoinRoom.RCRTCPBRoomType rcrtcpbRoomType =
        RcRtcPbViewerJoinRoom.RCRTCPBRoomType.LIVE_BROADCAST; // 音视频直播
    if (roomType == RCRTCRoomType.LIVE_AUDIO) {
      type = RcRtcPbViewerJoinRoom.RCRTCPBBroadcastType.AUDIO;
    }

    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomRequest req =
          RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomRequest.newBuilder()
              .setRoomType(rcrtcpbRoomType)
              .setBroadcastType(type)
              .build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, VIEWER_JOIN, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            roomId,
            VIEWER_JOIN,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {
              @Override
              public void onSuccess(byte[] bytes) {
                // The join result is reported as success before the reply is parsed, so a later
                // token or key-value failure appears as a separate error report.
                ReportUtil.libRes(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code", roomId, 0);
                try {
                  RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse response =
                      RcRtcPbViewerJoinRoom.RCRTCPBViewerJoinRoomResponse.newBuilder().mergeFrom(bytes).build();
                  String token = response.getToken();
                  // A join reply without a token cannot be used, so the viewer is removed from the
                  // room with no callback, and the join fails with a parameter error.
                  if (TextUtils.isEmpty(token)) {
                    viewerQuitRoom(roomId, null);
                    ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "The token received is empty.");
                    if (callback != null) {
                      callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    }
                    return;
                  }
                  // The join completes only after the room's key/value store has been pulled, so
                  // the caller receives both pieces in one callback.
                  pullKV(
                      roomId,
                      new IRCRTCResultDataCallback<Map<String, String>>() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                          // 返回token、kv
                          if (callback != null) {
                            // The success array always has two elements: index 0 is the token
                            // string and index 1 is the pulled map.
                            callback.onSuccess(new Object[] {token, map});
                          }
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                          // A failed pull undoes the join by quitting as a viewer, then forwards
                          // the pull's error code, rebuilt by value.
                          viewerQuitRoom(roomId, null);
                          ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getReason());
                          if (callback != null) {
                            callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                          }
                        }
                      });
                } catch (InvalidProtocolBufferException e) {
                  e.printStackTrace();
                  // A malformed join reply is reported as a protocol error without quitting the
                  // room, unlike the empty-token and failed-pull paths.
                  invalidProtocolException(roomId, VIEWER_JOIN, e.getMessage(), callback);
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.VIEWERJOINROOM, "roomId|code|desc", roomId, code.getValue(), code.getMessage());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.code));
                }
              }
            });
  }

  /**
   * 旁观者退房
   */
  public void viewerQuitRoom(String roomId, final IRCRTCResultCallback callback) {
    // Leaves roomId as a viewer. It sends the same room-id payload as quitRoom under the viewer
    // exit signal, with VIEWERQUITROOM reports. viewerJoinRoom calls it with a null callback to
    // undo a partial join.
    ReportUtil.libTask(ReportUtil.TAG.VIEWERQUITROOM, "roomId|uid", roomId, getUserId());
    byte[] bytes = EMPTY_ELEMENT_DATA;
    try {
      // The payload carries only the room id; a null roomId makes the setter throw, and the guard
      // then fails the call with a parameter error.
      RcRtcPbQuitRoom.RCRTCPBQuitRoom req = RcRtcPbQuitRoom.RCRTCPBQuitRoom.newBuilder().setRoomId(roomId).build();
      bytes = req.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (protocolIllegalStateException(roomId, VIEWER_EXIT, bytes, callback)) {
        return;
      }
    }
    IMLibRTCClient.getInstance()
        .RTCSignaling(
            roomId,
            VIEWER_EXIT,
            true,
            bytes,
            new IRongCoreCallback.ResultCallback<byte[]>() {

              @Override
              public void onSuccess(byte[] bytes) {
                ReportUtil.libRes(ReportUtil.TAG.VIEWERQUITROOM, "roomId|code", roomId, 0);
                if (callback != null) {
                  callback.onSuccess();
                }
              }

              @Override
              public void onError(IRongCoreEnum.CoreErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.VIEWERQUITROOM, "roomId|code|desc", roomId, code.getValue(), code.getMessage());
                if (callback != null) {
                  callback.onFailed(RTCErrorCode.valueOf(code.code));
                }
              }
            });
  }
}
