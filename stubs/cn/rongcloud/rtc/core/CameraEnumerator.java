// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
