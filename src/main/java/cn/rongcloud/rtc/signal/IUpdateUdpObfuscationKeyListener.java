/*
 * Callback handed a new key string. SignalManager's instance only logs that an update happened.
 */
package cn.rongcloud.rtc.signal;

public interface IUpdateUdpObfuscationKeyListener {
    void onUpdate(String key);
}
