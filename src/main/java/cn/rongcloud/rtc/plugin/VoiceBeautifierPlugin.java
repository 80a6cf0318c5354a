/*
 * Abstract contract for a captured-audio effect: init and unInit bracket its use with a Context,
 * and process handles each buffer.
 */
package cn.rongcloud.rtc.plugin;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Optional voice effect on captured audio, loaded by {@link PluginUtils}. process changes the
 * first size bytes of the buffer in place.
 */
public abstract class VoiceBeautifierPlugin {

    public abstract void init(Context context);

    public abstract void unInit();

    public abstract void process(ByteBuffer buffer, int size);
}
