/*
 * Notified once init has built a working microphone recorder.
 */
package record;

public interface RecordStartCallback {

    void onReady();
}
