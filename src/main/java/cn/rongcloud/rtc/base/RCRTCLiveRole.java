/*
 * Live-room roles, audience or broadcaster, each with a fixed integer type.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCLiveRole {
    AUDIENCE(1),
    BROADCASTER(2);

    private final int type;

    RCRTCLiveRole(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
