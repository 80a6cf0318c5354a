/*
 * Subscription states, initial or subscribed, with no explicit values.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCSubscribeState {
    INIT,
    SUBSCRIBED
}
