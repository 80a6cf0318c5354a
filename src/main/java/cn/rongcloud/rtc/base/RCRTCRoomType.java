/*
 * Room kinds, each a pair of room code and media code. Both live kinds share room code 2 and
 * differ only in media code, 1 versus 0, so getRoomType alone cannot tell them apart.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCRoomType {
    MEETING(0, 1),
    LIVE_AUDIO_VIDEO(2, 1),
    LIVE_AUDIO(2, 0);

    private final int roomType;
    private final int mediaType;

    RCRTCRoomType(int roomType, int mediaType) {
        this.roomType = roomType;
        this.mediaType = mediaType;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getMediaType() {
        return mediaType;
    }
}
