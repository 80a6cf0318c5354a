/*
 * Writes raw PCM audio bytes to "<name>.pcm" in an "ARTCRecord" folder on external storage. The
 * constructor opens the file and keeps its FileOutputStream and FileChannel. Both write overloads
 * append through that channel, and close releases them. When opening failed, or after close, the
 * channel is null and writes do nothing. I/O errors are only logged and never reach the caller.
 */
package cn.rongcloud.rtc.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * PCM 文件写入
 */

public class PCMFileWriter {

    private FileChannel channel;
    private FileOutputStream fos;
    private byte[] localFrame;

    public PCMFileWriter(String name) {
        createFileToSDCard(name);
    }

    private void createFileToSDCard(String name) {
        File baseDir, file;
        try {
            baseDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "ARTCRecord");
            // The result of mkdir is ignored; if the folder is still missing, createNewFile throws
            // and the catch below leaves channel null.
            baseDir.mkdir();
            file = new File(baseDir.getAbsoluteFile(), name + ".pcm");
            // A file left by an earlier writer with the same name is removed, so each writer
            // starts from an empty file.
            if (file.exists()) file.delete();

            file.createNewFile();
            fos = new FileOutputStream(file);
            channel = fos.getChannel();
            Log.d(getClass().getSimpleName(), "dev create file success " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "dev create file failed");
        }

    }

    public void close() {
        try {
            if (channel != null) channel.close();
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            // Nulling the fields turns any later write into a no-op instead of a write to a closed
            // channel.
            localFrame = null;
            channel = null;
            fos = null;
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "dev close file failed");
        }

    }

    public void write(ByteBuffer byteBuffer) {
        try {
            if (channel != null) {
                // The frame follows each buffer's limit, so shorter and longer buffers are both
                // written whole.
                if (localFrame == null || localFrame.length != byteBuffer.limit()) localFrame = new byte[byteBuffer.limit()];
                ((Buffer) byteBuffer).rewind();
                // The rewind before the read copies from index 0 whatever the caller's position
                // was. The rewind after it leaves the buffer at position 0, so the caller can read
                // it again.
                byteBuffer.get(localFrame, 0, localFrame.length);
                ((Buffer) byteBuffer).rewind();
                ByteBuffer buffer = ByteBuffer.wrap(localFrame);
                channel.write(buffer);
            }
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "dev write file failed");
        }

    }

    public void write(byte[] data) {
        try {
            if (channel != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                channel.write(byteBuffer);
            }
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), "dev write file failed");
        }

    }

}
