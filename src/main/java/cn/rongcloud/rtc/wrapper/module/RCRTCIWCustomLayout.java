/*
 * Immutable placement of one stream in a custom live mix layout. It names the stream by kind, user
 * and tag, and places it by position and size. toCustomLayout reads only the user id and the
 * rectangle.
 */
package cn.rongcloud.rtc.wrapper.module;

import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;

public class RCRTCIWCustomLayout {

    /**
     * Neither type nor tag is read by toCustomLayout; picking the matching stream is left to the
     * caller.
     */
    private final RCRTCIWStreamType type;
    private final String userId;
    private final String tag;
    /**
     * x, y, width and height go unchanged into the engine's CustomLayout, so they must already be
     * in the units it expects.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public RCRTCIWCustomLayout(RCRTCIWStreamType type, String userId, String tag,
            int x, int y, int width, int height) {
        this.type = type;
        this.userId = userId;
        this.tag = tag;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public RCRTCIWStreamType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getTag() {
        return tag;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "RCRTCIWCustomLayout{type=" + type + ", userId='" + userId + "', tag='" + tag
                + "', x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + '}';
    }
}
