// Stand-in for the IM client SDK's RTC room event listener (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

public interface IRTCRoomEventListener {

    void OnEventReceived(byte[] data);

    abstract class Stub implements IRTCRoomEventListener {
        public Stub() {}
    }
}
