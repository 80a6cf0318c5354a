// Stand-in for the IM client SDK's RTC room member (io.rong.imlib.model), written from this project's callers.
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {
    private String uid;
    private Map<String, String> data;

    public RTCUser() {}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RTCUser{" + uid + ", " + data + "}";
    }
}
