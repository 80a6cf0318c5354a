/*
 * Resource states, disabled or normal, mapped to the integers 0 and 1 by getValue.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCResourceState {
    DISABLED(0),
    NORMAL(1);

    private final int value;

    RCRTCResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
