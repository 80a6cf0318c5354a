/*
 * Exposes the audio-route component as a singleton backed by RTCAudioRouteManagerImpl. The
 * component is set up with init and torn down with unInit.
 */
package cn.rongcloud.rtc.api;

import android.content.Context;

import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;

/**
 * Audio output routing. Until init is called the engine switches the speaker directly.
 */
public abstract class RCRTCAudioRouteManager {

    public static RCRTCAudioRouteManager getInstance() {
        return RTCAudioRouteManagerImpl.getInstance();
    }

    public abstract void init(Context context);

    public abstract void unInit();

    public abstract boolean hasInit();
}
