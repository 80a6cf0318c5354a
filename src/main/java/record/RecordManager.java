/*
 * Wraps one AudioRecord that captures 16 kHz mono 16-bit microphone PCM and hands each block it
 * reads to the current listener on a background thread. init builds the recorder and reports
 * readiness. startRecord launches the read loop, which ends when stopRecord clears the volatile
 * flag; stopRecord then joins the thread before stopping the recorder. release stops the loop and
 * frees the recorder. startRecord refuses to run before init and while a loop is already running.
 */
package record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Process-wide microphone recorder: 16 kHz mono 16-bit PCM, the rate the speech write commands name.
 */
public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final int SAMPLE_RATE = 16000;
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final RecordManager mInstance = new RecordManager();

    private AudioRecord audioRecord;
    /**
     * Minimum buffer size in bytes from getMinBufferSize, which is also the size of each read, so
     * no frame handed out is longer than this.
     */
    private int bufferSize;
    private volatile boolean recording = false;
    private volatile RecordListener recordListener;
    private Thread recordThread;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        return mInstance;
    }

    public void init(Context context, RecordStartCallback callback) {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // When the recorder did not initialize, returns without calling the callback, so a caller
        // waiting on onReady hears nothing.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "录音初始化失败");
            return;
        }
        if (callback != null) {
            callback.onReady();
        }
    }

    public void setRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }

    public synchronized boolean startRecord() {
        // Refuses a start before init and a second start while the loop runs, returning false
        // rather than throwing.
        if (audioRecord == null || recording) {
            return false;
        }
        audioRecord.startRecording();
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // The volatile flag is checked on each pass, so the loop ends at most one read
                // after stopRecord clears it.
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // Reads the listener once into a local, so a concurrent
                    // setRecordListener(null) between the check and the call cannot cause a null
                    // dereference.
                    RecordListener listener = recordListener;
                    if (read > 0 && listener != null) {
                        // Copies only the bytes read into a new array, so the listener may keep
                        // the frame while the shared buffer is reused; for example, a read of 640
                        // bytes gives a 640-byte frame.
                        byte[] frame = new byte[read];
                        System.arraycopy(buffer, 0, frame, 0, read);
                        listener.onRecord(frame);
                    }
                }
            }
        }, "RecordThread");
        recordThread.start();
        return true;
    }

    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }
        // Clears the flag before joining so the loop can exit, and stops the recorder only after
        // the join so it is not stopped under a read in progress.
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; the recorder is still stopped
            // afterwards.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
    }

    public boolean isRecording() {
        return recording;
    }

    public int getAudioSessionId() {
        // Returns 0 before init and after release.
        return audioRecord == null ? 0 : audioRecord.getAudioSessionId();
    }

    public void release() {
        // Stops the loop first so it is not reading from a released recorder.
        stopRecord();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
