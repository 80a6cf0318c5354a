/*
 * Common base for the wrappers. It holds the engine holder and exposes the engine and listener
 * from it, falling back to null or to a do-nothing listener when nothing is there.
 */
package cn.rongcloud.rtc.wrapper.core.wrapper;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.wrapper.core.IRTCEngineForInternal;
import cn.rongcloud.rtc.wrapper.listener.IRCRTCIWListener;

public abstract class RTCBaseWrapper {

    /**
     * An empty subclass: every listener method has an empty body, so events sent to it are simply
     * discarded.
     */
    private static final IRCRTCIWListener EMPTY_LISTENER = new IRCRTCIWListener() {
    };

    protected final IRTCEngineForInternal rtcWrapper;

    protected RTCBaseWrapper(IRTCEngineForInternal engine) {
        this.rtcWrapper = engine;
    }

    protected RCRTCEngine getEngine() {
        // Returns null when there is no holder, so callers must check the result.
        return rtcWrapper == null ? null : rtcWrapper.getRTCEngine();
    }

    /**
     * Never returns null, so callers can fire events without checking; with no listener set, the
     * events go to EMPTY_LISTENER and are lost.
     */
    public IRCRTCIWListener getListener() {
        IRCRTCIWListener listener = rtcWrapper == null ? null : rtcWrapper.getListener();
        return listener != null ? listener : EMPTY_LISTENER;
    }
}
