// Stand-in for the speech SDK's global settings: system info read by the agents created afterwards.
package com.iflytek.aiui;

import java.util.concurrent.ConcurrentHashMap;

public class AIUISetting {
    private static final ConcurrentHashMap<String, String> systemInfo = new ConcurrentHashMap<>();

    public static void setSystemInfo(String key, String value) {
        systemInfo.put(key, value);
    }

    static String getSystemInfo(String key) {
        return systemInfo.get(key);
    }
}
