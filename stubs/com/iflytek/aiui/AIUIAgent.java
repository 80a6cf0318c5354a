// Stand-in for the speech SDK's agent and the speech cloud behind it. The agent connects on its own thread,
// takes the commands by the numbers the app sends (2 write audio, 7 wake up, 27 text to speech) and reports
// events the way the SDK does. Recognition and meaning results are what the cloud would send: the host of a run
// hands them to deliverResult.
package com.iflytek.aiui;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIUIAgent {
    private static final int SAMPLES_PER_CHAR = 1600;
    private static volatile AIUIAgent current;

    private final String config;
    private final String sn;
    private final AIUIListener listener;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private volatile long audioBytes;
    private volatile String lastTtsParams;
    private int resultId;

    private AIUIAgent(String config, AIUIListener listener) {
        this.config = config;
        this.sn = AIUISetting.getSystemInfo("sn");
        this.listener = listener;
    }

    public static AIUIAgent createAgent(Context context, String config, AIUIListener listener) {
        final AIUIAgent agent = new AIUIAgent(config, listener);
        current = agent;
        agent.thread.execute(new Runnable() {
            @Override
            public void run() {
                agent.emit(new AIUIEvent(13, 0, 0, "", new Bundle()));
                agent.emit(new AIUIEvent(3, 2, 0, "", new Bundle()));
            }
        });
        return agent;
    }

    public void sendMessage(final AIUIMessage message) {
        thread.execute(new Runnable() {
            @Override
            public void run() {
                switch (message.msgType) {
                    // Written audio is only counted here; the speech SDK streams it to its cloud
                    // for recognition, while in this stub recognition and meaning results come
                    // only through deliverResult.
                    case 2:
                        audioBytes += message.data == null ? 0 : message.data.length;
                        break;
                    case 7:
                        emit(new AIUIEvent(4, 0, 0, "", new Bundle()));
                        emit(new AIUIEvent(3, 3, 0, "", new Bundle()));
                        break;
                    case 27:
                        lastTtsParams = message.params;
                        synthesize(new String(message.data, StandardCharsets.UTF_8));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void destroy() {
        thread.shutdown();
        if (current == this) {
            current = null;
        }
    }

    public static AIUIAgent getCurrent() {
        return current;
    }

    public String getConfig() {
        return config;
    }

    public String getSn() {
        return sn;
    }

    public long getAudioBytes() {
        return audioBytes;
    }

    public String getLastTtsParams() {
        return lastTtsParams;
    }

    public void deliverResult(final String sub, final String payloadJson) {
        thread.execute(new Runnable() {
            @Override
            public void run() {
                emitResult(sub, payloadJson.getBytes(StandardCharsets.UTF_8), 2, 0, 100);
            }
        });
    }

    public static byte[] pcmOf(String text) {
        byte[] pcm = new byte[text.length() * SAMPLES_PER_CHAR * 2];
        for (int c = 0; c < text.length(); c++) {
            double frequency = 200 + text.charAt(c) % 400;
            for (int i = 0; i < SAMPLES_PER_CHAR; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / 16000));
                int at = (c * SAMPLES_PER_CHAR + i) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    /**
     * The speech SDK's text to speech returns spoken audio from its cloud; this stub returns a
     * sine tone per character instead: 0.1 s of 16 kHz 16-bit little-endian samples, for example
     * 265 Hz for 'A' (200 + 65).
     */
    private void synthesize(String text) {
        byte[] pcm = pcmOf(text);
        int chunks = Math.max(2, text.length());
        int size = (pcm.length + chunks - 1) / chunks;
        for (int i = 0; i < chunks; i++) {
            int from = Math.min(pcm.length, i * size);
            int to = Math.min(pcm.length, from + size);
            byte[] chunk = new byte[to - from];
            System.arraycopy(pcm, from, chunk, 0, chunk.length);
            int dts = i == 0 ? 0 : (i == chunks - 1 ? 2 : 1);
            emitResult("tts", chunk, dts, i, (i + 1) * 100 / chunks);
        }
    }

    private void emitResult(String sub, byte[] payload, int dts, int frameId, int percent) {
        String cntId = String.valueOf(resultId++);
        try {
            JSONObject content = new JSONObject().put("cnt_id", cntId).put("dts", dts)
                    .put("frame_id", frameId).put("cancel", "0");
            JSONObject data = new JSONObject().put("params", new JSONObject().put("sub", sub))
                    .put("content", new JSONArray().put(content));
            Bundle bundle = new Bundle();
            bundle.putByteArray(cntId, payload);
            bundle.putString("sid", "sid-" + cntId);
            bundle.putInt("percent", percent);
            emit(new AIUIEvent(1, 0, 0, new JSONObject().put("data", new JSONArray().put(data)).toString(), bundle));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void emit(AIUIEvent event) {
        listener.onEvent(event);
    }
}
