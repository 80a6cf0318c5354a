/*
 * Shared constants held as interface fields, which makes each one implicitly public, static and
 * final. They cover keys prefixed KEY_, JSON field names prefixed JSON_KEY_, a default log tag,
 * inviter and invitee field names for paired rooms, cross-room and mixing keys, and two
 * role-switch codes.
 */
package cn.rongcloud.rtc.utils;

/**
 * RongRTC 中常量管理，所有常量在次类生成
 */

public interface RCConsts {
    String KEY_RC_CDN = "RC_CDN";
    String KEY_SESSION_ID = "RC_RTC_SESSIONID";
    int USER_IS_NOT_IN_SERVER = 45001;

    /**
     * The player classes are named as strings rather than class literals, so this interface
     * compiles without those classes present.
     */
    String PLAYER_CLASS_NAME = "cn.rongcloud.rtc.media.player.api.RCPlayerEngine";
    String NET_PLAYER_CLASS_NAME = "cn.rongcloud.rtc.media.player.api.ImplNetPlayer";

    String ROOMID = "roomId";
    String USERID = "userId";

    String JSON_KEY_CDN_URI = "url";
    String JSON_KEY_W = "w";
    String JSON_KEY_H = "h";
    String JSON_KEY_FPS = "fps";
    String JSON_KEY_BROADCAST = "broadcast";
    String JSON_KEY_ENABLE_INNER_CDN = "enableInnerCDN";

    String KEY_CDN_URIS = "cdn_uris";


    String JSON_KEY_DATA = "data";
    String JSON_KEY_RESULT_CODE = "resultCode";
    String JSON_KEY_REASON = "reason";
    String JSON_KEY_PULL_SAFE = "pull_safe";
    String JSON_KEY_PULL_URL = "pull_url";
    String JSON_KEY_PUSH_MODE = "push_mode";
    String JSON_KEY_MESSAGE = "message";


    String TAG_DEFAULT_TINY = "RongCloudRTC_tiny";



    // 双房间相关常量
    String INVITER_ROOMID = "inviterRoomId";
    String INVITER_USERID = "inviterUserId";
    String INVITEE_ROOMID = "inviteeRoomId";
    String INVITEE_USERID = "inviteeUserId";
    String INVITE_CONTENT = "inviteContent";
    String AGREE = "agree";
    String INVITE_INFO = "inviteInfo";
    String EXTRA = "extra";
    String INVITE_SESSIONID = "inviteSessionId";
    String INVITEE_TIMEOUTTIME = "inviteeTimeoutTime";
    String INVITER_USER_AUTOMIX = "inviterUserAutoMix";
    String INVITEE_USER_AUTOMIX = "inviteeUserAutoMix";
    String ANSWER_CODE = "answerCode";

    // 跨房间
    String MULTI_ROOM_KEY = "MultiRoomKey";
    String MULTI_ROOM_VALUE = "MultiRoomValue";

    // 混流
    String KEY_ANCHOR_LIST = "RC_ANCHOR_LIST";
    String KEY_ANCHOR_RES = "RC_RES_";

    /**
     * 跳转列表
     * 主播->观看
     */
    int SWITCH_TO_AUDIENCE = 1;
    /**
     * 观看->主播
     */
    int SWITCH_TO_BROADCASTER = 2;
}
