// Stand-in for the optional CDN player plug-in that PluginUtils loads by name (RCConsts.PLAYER_CLASS_NAME).
package cn.rongcloud.rtc.media.player.api;

import android.util.Log;

import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens a pull URL over HTTP on its own thread (a reply other than 200 is an error) and plays it:
 * started, paused, restored, switched to another address. Stays usable after release().
 */
public class RCPlayerEngine implements IPlayer {
    private static final String TAG = "RCPlayerEngine";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cdn-player");
        t.setDaemon(true);
        return t;
    });
    private volatile String url;
    private volatile String content;
    private volatile boolean playing;

    /**
     * The view, frame rate and start position are ignored, and the address is only fetched as text
     * over HTTP, whereas the player plug-in this imitates plays the stream into the given view.
     */
    @Override
    public void prepare(String url, RCRTCVideoView view, int fps, int startPosition, IPlayerPrepareListener listener) {
        open(url, false, listener);
    }

    @Override
    public void start() {
        playing = url != null;
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public void restore(String url, IPlayerPrepareListener listener) {
        open(url == null ? this.url : url, true, listener);
    }

    @Override
    public void switchPlaybackAddress(String url, int fps, IPlayerPrepareListener listener) {
        open(url, playing, listener);
    }

    @Override
    public void release() {
        playing = false;
        url = null;
        content = null;
    }

    public String getUrl() {
        return url;
    }

    /** The body the pull URL answered with. */
    public String getContent() {
        return content;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void open(final String address, final boolean play, final IPlayerPrepareListener listener) {
        executor.execute(() -> {
            String body = address == null ? null : get(address);
            if (body == null) {
                if (listener != null) {
                    listener.onError();
                }
                return;
            }
            url = address;
            content = body;
            playing = play;
            if (listener != null) {
                listener.onCompletion();
            }
        });
    }

    private static String get(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "open " + address + ": " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "open " + address + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
