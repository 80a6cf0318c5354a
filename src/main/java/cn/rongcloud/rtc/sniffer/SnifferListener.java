/*
 * Receives a probe's outcome: either the reachable hosts or a failure.
 */
package cn.rongcloud.rtc.sniffer;

public interface SnifferListener {
    void onSuccess(SnifferInfo info);

    void onFailed();
}
