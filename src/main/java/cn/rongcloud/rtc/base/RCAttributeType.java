/*
 * Two attribute scopes, room and user, each mapped to a fixed integer by getValue.
 */
package cn.rongcloud.rtc.base;

public enum RCAttributeType {
    ROOM(1),
    USER(2);

    private final int value;

    RCAttributeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
