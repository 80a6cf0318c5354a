// Stand-in for the IM client SDK's RTC key-value pair (io.rong.imlib.model), written from this project's callers.
package io.rong.imlib.model;

public class RTCStatusDate {
    private String key;
    private String value;

    public RTCStatusDate(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "RTCStatusDate{" + key + "=" + value + "}";
    }
}
