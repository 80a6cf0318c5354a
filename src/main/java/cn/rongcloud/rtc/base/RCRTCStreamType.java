/*
 * Normal or tiny stream, coded 1 and 2; valueOf maps 2 to TINY and every other integer, including
 * 0, to NORMAL.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCStreamType {
    NORMAL(1),
    TINY(2);

    private final int value;

    RCRTCStreamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RCRTCStreamType valueOf(int value) {
        return value == TINY.value ? TINY : NORMAL;
    }
}
