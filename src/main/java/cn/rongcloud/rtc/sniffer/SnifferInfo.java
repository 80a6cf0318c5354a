/*
 * Holds the reachable hosts a probe found. The constructor copies the given list and turns null
 * into an empty one.
 */
package cn.rongcloud.rtc.sniffer;

import java.util.ArrayList;
import java.util.List;

public class SnifferInfo {
    private final List<String> orderedHosts;

    public SnifferInfo(List<String> orderedHosts) {
        this.orderedHosts = orderedHosts == null ? new ArrayList<String>() : new ArrayList<>(orderedHosts);
    }

    public List<String> getOrderedHosts() {
        return orderedHosts;
    }
}
