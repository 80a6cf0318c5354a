/*
 * Three network states: none, Wi-Fi or mobile.
 */
package cn.rongcloud.rtc.utils;

public enum NetState {
    NONE,
    WIFI,
    MOBILE
}
