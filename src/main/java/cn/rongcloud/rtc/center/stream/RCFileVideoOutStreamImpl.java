/*
 * Start first validates the file and reads its duration. It then runs a thread that reports the
 * start, waits out the duration and reports completion. stop interrupts that thread, which then
 * ends without reporting completion. start and stop synchronize on the stream, and a non-null
 * sender marks a run in progress.
 */
package cn.rongcloud.rtc.center.stream;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.File;

/**
 * A local video stream sent from a media file. Sending starts once the stream is published and
 * lasts the file's duration (repeated while loop is set); the send listener hears of the start,
 * the end and a file that cannot be opened.
 */
public class RCFileVideoOutStreamImpl extends RCVideoOutStreamImpl implements RCRTCFileVideoOutputStream {

    private static final String TAG = "RCFileVideoOutStreamImpl";

    private final String path;
    private final boolean loop;
    /**
     * Volatile because it is set from the app's thread and read on the sender thread.
     */
    private volatile IRCRTCOnStreamSendListener sendListener;
    /**
     * Non-null only while a run is in progress; read and written under the stream's lock.
     */
    private Thread sender;

    public RCFileVideoOutStreamImpl(Context context, String path, boolean loop, boolean mute, String tag,
                                    String userId, RCRTCConfigImpl config,
                                    RCMicOutputStreamImpl micOutputStream) {
        super(tag, userId);
        this.path = path;
        this.loop = loop;
    }

    @Override
    public void setOnSendListener(IRCRTCOnStreamSendListener listener) {
        sendListener = listener;
    }

    @Override
    public synchronized void start() {
        super.start();
        // super.start runs on every call, but a second start during a run does not create a second
        // thread.
        if (sender != null) {
            return;
        }
        final File file = new File(path);
        // A missing path, a directory or an unreadable file reports onFailed and leaves sender
        // null, so a later start tries again.
        if (!file.isFile() || !file.canRead()) {
            FinLog.e(TAG, "cannot open file: " + path);
            IRCRTCOnStreamSendListener listener = sendListener;
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        // The duration is read on the calling thread, before the sender thread exists.
        final long durationMs = readDuration(file);
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                send(durationMs);
            }
        }, TAG);
        sender.start();
    }

    private void send(long durationMs) {
        IRCRTCOnStreamSendListener listener = sendListener;
        if (listener != null) {
            listener.onStart(this);
        }
        try {
            do {
                // Clamped to at least 1 ms, so a zero duration still waits once. For example, a
                // duration of 0 without loop completes after 1 ms; with loop, the wait repeats
                // until stop interrupts it.
                Thread.sleep(Math.max(durationMs, 1));
            } while (loop);
        } catch (InterruptedException e) {
            // An interrupt from stop returns here, so onComplete is never sent for a stopped run.
            return;
        }
        // Read again, so a listener set during the run is the one told of completion.
        listener = sendListener;
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    private long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is a millisecond string. A missing value gives 0, and a
            // malformed one throws NumberFormatException, which is caught below and also gives 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "readDuration: " + e.getMessage());
            return 0;
        } finally {
            try {
                // A failure to release is ignored, so the duration already read is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (sender != null) {
            // Clearing the field lets the next start create a new thread.
            sender.interrupt();
            sender = null;
        }
    }

    @Override
    public void release() {
        // Stopping first ends the sender thread before the superclass releases the stream.
        stop();
        super.release();
    }
}
