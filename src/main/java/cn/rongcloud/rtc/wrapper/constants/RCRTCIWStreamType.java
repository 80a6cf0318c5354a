/*
 * Stream kinds; toStreamType yields only NORMAL or CUSTOM, never FILE.
 */
package cn.rongcloud.rtc.wrapper.constants;

public enum RCRTCIWStreamType {
    NORMAL,
    FILE,
    CUSTOM
}
