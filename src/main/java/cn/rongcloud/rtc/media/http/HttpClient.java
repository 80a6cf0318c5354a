/*
 * Small HTTP client that runs each request on a cached thread pool and reports a body or a failure
 * code through ResultCallback. execute opens an HttpURLConnection, sends headers and an optional
 * UTF-8 body, and reads a 2xx body as UTF-8 text. It calls back on the pool thread, never the
 * caller's. Failure codes are the HTTP status for non-2xx replies and -1 for any exception.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.utils.FinLog;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final HttpClient DEFAULT = new HttpClient();

    /**
     * Used for both the connect and the read timeout in milliseconds. It is read as each request
     * starts, so a change affects later requests.
     */
    public int CONNECT_TIME_OUT = 10 * 1000;

    /**
     * Cached pool: each request gets an idle or new thread, so requests run in parallel with no
     * ordering between them.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public interface ResultCallback {
        void onResponse(String result);

        void onFailure(int statusCode);
    }

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    public void request(final Request request, final ResultCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    private void execute(Request request, ResultCallback callback) {
        HttpURLConnection connection = null;
        String result = null;
        int failCode = 0;
        try {
            // The URL is trimmed of surrounding whitespace before it is parsed.
            connection = (HttpURLConnection) new URL(request.url.trim()).openConnection();
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(CONNECT_TIME_OUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.method);
            boolean hasContentType = false;
            for (String[] header : request.headers) {
                // Headers with a null name or value are skipped. The rest are added, so a repeated
                // name is sent more than once.
                if (header[0] == null || header[1] == null) {
                    continue;
                }
                // The name match ignores case, so any spelling of a caller's content-type header
                // suppresses the JSON default below.
                if ("Content-Type".equalsIgnoreCase(header[0])) {
                    hasContentType = true;
                }
                connection.addRequestProperty(header[0], header[1]);
            }
            // A body is sent only when present, and for any method except GET.
            if (request.body != null && !"GET".equalsIgnoreCase(request.method)) {
                byte[] data = request.body.getBytes(StandardCharsets.UTF_8);
                if (!hasContentType) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                connection.setDoOutput(true);
                // Fixed-length streaming uses the byte count, not the character count. For
                // example, a 3-character body with one two-byte character is sent as 4 bytes.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 reads the body; any other status is kept as failCode and its body is
            // not read.
            if (code >= 200 && code < 300) {
                try (InputStream in = connection.getInputStream()) {
                    result = read(in);
                }
            } else {
                FinLog.e(TAG, "request failed: " + request.url + " , code: " + code);
                failCode = code;
            }
        } catch (Exception e) {
            FinLog.e(TAG, "request error: " + request.url + " , " + e.getMessage());
            // Any exception, such as a malformed URL or a timeout, becomes -1.
            failCode = -1;
        } finally {
            // disconnect runs on every path, including after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The callback runs only after the connection is closed; a null callback makes the request
        // fire-and-forget.
        if (callback == null) {
            return;
        }
        // failCode 0 means success. A 2xx reply never sets it, so onResponse gets the body text.
        if (failCode != 0) {
            callback.onFailure(failCode);
        } else {
            callback.onResponse(result);
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and decodes all bytes at once, so a multi-byte
     * character split across chunks still decodes correctly.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
