/*
 * Helpers that tolerate null: isNullOrEmpty treats null as empty, and toString gives the text
 * "null" instead of throwing.
 */
package cn.rongcloud.rtc.wrapper.utils;

import java.util.Collection;

public class RCCollections {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String toString(Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }
}
