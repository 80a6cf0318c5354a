/*
 * Two API kinds, whose getValue gives 1 and 2.
 */
package cn.rongcloud.rtc.proto;

public enum APIType {
    OUTER_DATA(1),
    INNER_DATA(2);

    private final int value;

    APIType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
