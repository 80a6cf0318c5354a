/*
 * Audio event codes; the only constant defined marks an interruption.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCAudioEventCode {
    IN_INTERRUPTION
}
