/*
 * Video event codes; the only constant defined marks an interruption.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCVideoEventCode {
    IN_INTERRUPTION
}
