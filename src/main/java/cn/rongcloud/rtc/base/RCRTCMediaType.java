/*
 * The two media kinds, each paired with an integer value and a lowercase text description returned
 * by getDescription.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCMediaType {
    AUDIO(0, "audio"),
    VIDEO(1, "video");

    private final int value;
    private final String description;

    RCRTCMediaType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

}
