/*
 * Defines error codes as an open set of value objects rather than an enum. Each predefined
 * constant is built by define, which also registers it in a map keyed by its integer value.
 * valueOf turns any integer into the registered instance, or into a new generic one that it
 * caches. Since equals is not overridden, codes compare by identity; this works because every
 * value maps to exactly one object.
 */
package cn.rongcloud.rtc.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RTCErrorCode {

    /**
     * Must stay declared before the constants: static initializers run in text order, so moving it
     * below them would leave CODES null at the first define and fail class initialization.
     * ConcurrentHashMap lets valueOf be called from several threads, and computeIfAbsent creates
     * at most one instance per value.
     */
    private static final Map<Integer, RTCErrorCode> CODES = new ConcurrentHashMap<>();

    /**
     * UnknownError (-1) is what AsyncResult.create substitutes for a null code.
     */
    public static final RTCErrorCode UnknownError = define("UnknownError", -1, "unknown error");
    public static final RTCErrorCode RongRTCCodeNotInRoom = define("RongRTCCodeNotInRoom", 40001, "user is not in the room");
    public static final RTCErrorCode RongRTCCodeTokenExpired = define("RongRTCCodeTokenExpired", 40002, "RTC token expired");
    public static final RTCErrorCode RongRTCCodeTokenNotInRoom = define("RongRTCCodeTokenNotInRoom", 40003, "RTC token does not belong to the room");
    public static final RTCErrorCode RongRTCCodeCDNCountReachToLimit = define("RongRTCCodeCDNCountReachToLimit", 40004, "CDN count has reached the limit");
    public static final RTCErrorCode RongRTCCodePublishStreamsHasReachedMaxCount = define("RongRTCCodePublishStreamsHasReachedMaxCount", 40005, "published streams have reached the maximum count");
    public static final RTCErrorCode ServiceNotOpened = define("ServiceNotOpened", 40006, "RTC service is not opened");
    public static final RTCErrorCode INCOMPATIBLE_WITH_PRIVATE_SERVER = define("INCOMPATIBLE_WITH_PRIVATE_SERVER", 40007, "incompatible with the private server");
    public static final RTCErrorCode RongRTCCodeParameterError = define("RongRTCCodeParameterError", 50001, "parameter error");
    public static final RTCErrorCode ILLEGALSTATE = define("ILLEGALSTATE", 50002, "illegal state");
    public static final RTCErrorCode RTC_INIT_TIMEOUT = define("RTC_INIT_TIMEOUT", 50003, "RTC init timeout");
    public static final RTCErrorCode RongRTCCodeSignalServerNotConnect = define("RongRTCCodeSignalServerNotConnect", 50004, "signal server is not connected");
    public static final RTCErrorCode RongRTCCodeVoIPNotAvailable = define("RongRTCCodeVoIPNotAvailable", 50005, "VoIP is not available");
    public static final RTCErrorCode InvalidProtocolMessageError = define("InvalidProtocolMessageError", 50006, "invalid protocol message");
    public static final RTCErrorCode JsonParseError = define("JsonParseError", 50007, "JSON parse error");
    public static final RTCErrorCode RongRTCCodeRTCTokenIsNull = define("RongRTCCodeRTCTokenIsNull", 50008, "RTC token is null");
    public static final RTCErrorCode RongRTCCodeRTCConnectionIsNull = define("RongRTCCodeRTCConnectionIsNull", 50009, "RTC connection is null");
    public static final RTCErrorCode RongRTCCodeSessionNegotiateOfferError = define("RongRTCCodeSessionNegotiateOfferError", 50010, "session negotiation failed creating the offer");
    public static final RTCErrorCode RongRTCCodeSessionNegotiateSetRemoteError = define("RongRTCCodeSessionNegotiateSetRemoteError", 50011, "session negotiation failed setting the remote description");
    public static final RTCErrorCode CREATE_ANSWER_FAILURE = define("CREATE_ANSWER_FAILURE", 50012, "create answer failed");
    public static final RTCErrorCode ConnectionAddStreamFailed = define("ConnectionAddStreamFailed", 50013, "connection failed to add the stream");
    public static final RTCErrorCode PublishMediaStreamIsNull = define("PublishMediaStreamIsNull", 50014, "published media stream is null");
    public static final RTCErrorCode RongRTCCodeSubscribeNotExistResources = define("RongRTCCodeSubscribeNotExistResources", 50015, "subscribed resources do not exist");
    public static final RTCErrorCode RECONNECT_ERROR = define("RECONNECT_ERROR", 50016, "reconnect failed");
    public static final RTCErrorCode CANCEL_OPERATOR = define("CANCEL_OPERATOR", 50017, "operation cancelled");
    public static final RTCErrorCode ROOM_TYPE_ERROR = define("ROOM_TYPE_ERROR", 50018, "room type error");
    public static final RTCErrorCode SAME_ROLE_ERROR = define("SAME_ROLE_ERROR", 50019, "already in this role");
    public static final RTCErrorCode LiveInfoIsNull = define("LiveInfoIsNull", 50020, "live info is null");
    public static final RTCErrorCode LIVEURLNOTINCURRENTROOM = define("LIVEURLNOTINCURRENTROOM", 50021, "live url is not in the current room");
    public static final RTCErrorCode MCU_PUBLISH_LIST_IS_NULL = define("MCU_PUBLISH_LIST_IS_NULL", 50022, "MCU publish list is null");
    public static final RTCErrorCode NOT_JOINED_MAIN_ROOM = define("NOT_JOINED_MAIN_ROOM", 50023, "main room not joined");
    public static final RTCErrorCode OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM = define("OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM", 50024, "other room id cannot be the main room id");
    public static final RTCErrorCode CANCELLED_INVITATION_DOES_NOT_EXIST = define("CANCELLED_INVITATION_DOES_NOT_EXIST", 50025, "cancelled invitation does not exist");
    public static final RTCErrorCode RESPONDING_INVITATION_DOES_NOT_EXIST = define("RESPONDING_INVITATION_DOES_NOT_EXIST", 50026, "responding invitation does not exist");
    public static final RTCErrorCode START_PRETEST_HARDWARE_FAILED = define("START_PRETEST_HARDWARE_FAILED", 50027, "start hardware pretest failed");
    public static final RTCErrorCode PLAYER_MODULE_NOT_FOUND = define("PLAYER_MODULE_NOT_FOUND", 50028, "player module not found");
    public static final RTCErrorCode PLAYER_MODULE_INIT_ERROR = define("PLAYER_MODULE_INIT_ERROR", 50029, "player module init error");
    public static final RTCErrorCode CAMERA_IS_RELEASED = define("CAMERA_IS_RELEASED", 51001, "camera is released");
    public static final RTCErrorCode NO_CAMERA_DEVICE = define("NO_CAMERA_DEVICE", 51002, "no camera device");
    public static final RTCErrorCode CAMERA_ID_NOT_AVAILABLE = define("CAMERA_ID_NOT_AVAILABLE", 51003, "camera id is not available");
    public static final RTCErrorCode OPEN_CAMERA_FAILED = define("OPEN_CAMERA_FAILED", 51004, "open camera failed");
    public static final RTCErrorCode STOP_CAMERA_FAILED = define("STOP_CAMERA_FAILED", 51005, "stop camera failed");
    public static final RTCErrorCode SCREEN_SHARE_NO_PERMISSION_ERROR = define("SCREEN_SHARE_NO_PERMISSION_ERROR", 52001, "no screen share permission");
    public static final RTCErrorCode SCREEN_SHARE_ALREADY_CAPTURE = define("SCREEN_SHARE_ALREADY_CAPTURE", 52002, "screen share is already capturing");

    private final String name;
    private final int value;
    private final String reason;

    /**
     * Instances come only from define or valueOf, which keeps one object per registered value.
     */
    private RTCErrorCode(String name, int value, String reason) {
        this.name = name;
        this.value = value;
        this.reason = reason;
    }

    private static RTCErrorCode define(String name, int value, String reason) {
        RTCErrorCode code = new RTCErrorCode(name, value, reason);
        // Values must be unique: put replaces the mapping, so a repeated value would make valueOf
        // return a different object than the earlier constant field.
        CODES.put(value, code);
        return code;
    }

    public static RTCErrorCode valueOf(int value) {
        // An unknown value gets a generic instance; for example, 12345 prints as
        // "RTCErrorCode(12345): error code 12345". That instance is cached, so later calls return
        // the same object and the map grows by one entry per distinct unknown value.
        return CODES.computeIfAbsent(value, v -> new RTCErrorCode("RTCErrorCode", v, "error code " + v));
    }

    public int getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // For example, ILLEGALSTATE prints as "ILLEGALSTATE(50002): illegal state".
        return name + "(" + value + "): " + reason;
    }
}
