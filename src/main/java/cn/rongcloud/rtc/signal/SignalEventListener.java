/*
 * Receives raw room event payloads as bytes. SignalManager passes the listener straight to the IM
 * signal wrapper.
 */
package cn.rongcloud.rtc.signal;

public interface SignalEventListener {
    void OnEventReceived(byte[] data);
}
