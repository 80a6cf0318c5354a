/*
 * Single-method callback; implementors put their work in syncActions.
 */
package cn.rongcloud.rtc.base;

public interface RCRTCSyncCallBack {
    void syncActions();
}
