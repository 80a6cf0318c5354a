/*
 * Result codes for the wrapper API; each carries a fixed int, with SUCCESS as 0 and every failure
 * a distinct negative value.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWErrorCode {
    SUCCESS(0),
    PARAM_ERROR(-1),
    ENGINE_DESTROYED(-2),
    LOCAL_USER_NOT_IN_RTC_ROOM(-3),
    REMOTE_USER_NOT_IN_RTC_ROOM(-4),
    STREAM_NOT_FIND(-5),
    CUSTOM_FILE_OPEN_ERROR(-6);

    private final int code;

    RCRTCIWErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
