/*
 * Makes a 22-character random id by encoding the 16 bytes of a random UUID, high half first, in
 * URL-safe Base64 without padding.
 */
package cn.rongcloud.rtc.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public class UUID22 {

    private UUID22() {
    }

    public static String getUUID22() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }
}
