/*
 * Checks whether a server host accepts a TCP connection, on one background thread shared by every
 * request. snifferServer queues a task that probes the single host and logs the cost. It then
 * reports a SnifferInfo holding that host when the connect succeeded, or calls onFailed when it
 * did not; the listener is called on the worker thread.
 */
package cn.rongcloud.rtc.sniffer;

import android.text.TextUtils;
import cn.rongcloud.rtc.utils.FinLog;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SnifferManager {
    private static final String TAG = "SnifferManager";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final SnifferManager INSTANCE = new SnifferManager();

    private ExecutorService mExecutor;

    private SnifferManager() {}

    public static SnifferManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls create a single executor. snifferServer calls it
     * itself, so an explicit call is optional.
     */
    public synchronized void init() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public void snifferServer(final String host, final SnifferListener listener) {
        init();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> hosts = new ArrayList<>();
                long cost = probe(host);
                if (cost >= 0) {
                    hosts.add(host);
                }
                FinLog.i(TAG, "snifferServer host: " + host + " , cost: " + cost);
                if (listener == null) {
                    return;
                }
                if (hosts.isEmpty()) {
                    listener.onFailed();
                } else {
                    listener.onSuccess(new SnifferInfo(hosts));
                }
            }
        });
    }

    /**
     * Returns the connect time in milliseconds, or -1 for an empty or unparsable host, a missing
     * host name, or a failed or timed-out connect.
     */
    private long probe(String host) {
        if (TextUtils.isEmpty(host)) {
            return -1;
        }
        String name;
        int port;
        try {
            URI uri = new URI(host.contains("://") ? host.trim() : "https://" + host.trim());
            name = uri.getHost();
            port = uri.getPort();
            if (port <= 0) {
                port = "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
            }
        } catch (Exception e) {
            return -1;
        }
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), CONNECT_TIMEOUT);
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            FinLog.e(TAG, "probe failed: " + host + " , " + e.getMessage());
            return -1;
        }
    }
}
