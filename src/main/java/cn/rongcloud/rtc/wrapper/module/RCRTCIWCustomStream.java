/*
 * Pairs a local video output stream with its stream kind, holding both unchanged after
 * construction. toString prints both for diagnostics.
 */
package cn.rongcloud.rtc.wrapper.module;

import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.wrapper.constants.RCRTCIWStreamType;

public class RCRTCIWCustomStream {

    private final RCRTCIWStreamType type;
    /**
     * Held by reference, so this object shares the engine's stream rather than owning a copy.
     */
    private final RCRTCVideoOutputStream stream;

    public RCRTCIWCustomStream(RCRTCIWStreamType type, RCRTCVideoOutputStream stream) {
        this.type = type;
        this.stream = stream;
    }

    public RCRTCIWStreamType getType() {
        return type;
    }

    public RCRTCVideoOutputStream getStream() {
        return stream;
    }

    @Override
    public String toString() {
        return "RCRTCIWCustomStream{type=" + type + ", stream=" + stream + '}';
    }
}
