/*
 * Receives each block of microphone audio read by the recording thread.
 */
package record;

public interface RecordListener {

    void onRecord(byte[] data);
}
