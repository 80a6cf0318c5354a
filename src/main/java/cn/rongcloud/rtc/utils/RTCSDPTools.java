/*
 * Rewrites SDP text line by line. split breaks the text into non-empty lines, codecPayloads finds
 * a codec's payload types from its rtpmap lines, movePayloadsFirst and addFmtpParams edit the
 * m-line and fmtp lines, and join rebuilds the text. The two static track maps are shared
 * process-wide and are replaced whole on each reset, under a lock on the map itself. The rate
 * getters sum the configured rates of outgoing video streams, split into tiny and normal streams.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDP rewriting for the peer connection: codec preference, bitrate and stereo parameters, and the
 * track id to stream id maps of the last local and remote descriptions.
 */
public class RTCSDPTools {

    private static final String TAG = "RTCSDPTools";
    /**
     * Matches "a=msid:<stream id> <track id>"; group 1 is the stream id and group 2 the track id.
     */
    private static final Pattern MSID = Pattern.compile("^a=msid:(\\S+) (\\S+)");
    /**
     * The same pair in the per-SSRC form "a=ssrc:<n> msid:<stream id> <track id>".
     */
    private static final Pattern SSRC_MSID = Pattern.compile("^a=ssrc:\\d+ msid:(\\S+) (\\S+)");

    /**
     * Maps track id to stream id for the last local description; guarded by synchronizing on the
     * map.
     */
    private static final Map<String, String> localTrackIdMap = new HashMap<>();
    private static final Map<String, String> remoteTrackIdMap = new HashMap<>();

    private RTCSDPTools() {
    }

    public static void resetLocalUserIdTrackIdMap(String sdp) {
        resetTrackIdMap(localTrackIdMap, sdp);
    }

    public static void resetRemoteUserIdTrackIdMap(String sdp) {
        resetTrackIdMap(remoteTrackIdMap, sdp);
    }

    /**
     * A null sdp empties the map, and when a track id appears on several lines the last one wins.
     * Parsing happens before the lock is taken, so readers that lock the map see either the old or
     * the new contents, never a half-filled map.
     */
    private static void resetTrackIdMap(Map<String, String> map, String sdp) {
        Map<String, String> parsed = new HashMap<>();
        if (sdp != null) {
            for (String line : sdp.split("\r?\n")) {
                Matcher matcher = MSID.matcher(line);
                if (!matcher.find()) {
                    matcher = SSRC_MSID.matcher(line);
                    if (!matcher.find()) {
                        continue;
                    }
                }
                parsed.put(matcher.group(2), matcher.group(1));
            }
        }
        synchronized (map) {
            map.clear();
            map.putAll(parsed);
        }
    }

    /**
     * Moves the payload types of codec to the front of the audio (isAudio) or video m-line. For
     * video, a positive maxBitrate (kbps) becomes the section's b=AS line, and the fmtp lines of
     * the codec get x-google-max-bitrate / x-google-min-bitrate.
     */
    public static String preferRemoteCodec(String sdp, String codec, boolean isAudio, int maxBitrate,
                                           int minBitrate, int tinyMinBitrate, int tinyMaxBitrate) {
        if (sdp == null || codec == null) {
            return sdp;
        }
        List<String> lines = split(sdp);
        String media = isAudio ? "m=audio " : "m=video ";
        int mLine = -1;
        int end = lines.size();
        // end becomes the index of the next m= line after the chosen section, or the list size.
        // Earlier m= lines of other media are skipped, so only the first section of the requested
        // media is edited.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("m=")) {
                if (mLine >= 0) {
                    end = i;
                    break;
                }
                if (line.startsWith(media)) {
                    mLine = i;
                }
            }
        }
        if (mLine < 0) {
            FinLog.d(TAG, "preferRemoteCodec: no " + media.trim() + " section");
            return sdp;
        }
        // Payloads are searched only inside the section, so a same-named codec in another section
        // is untouched.
        List<String> payloads = codecPayloads(lines, mLine, end, codec);
        if (payloads.isEmpty()) {
            FinLog.d(TAG, "preferRemoteCodec: codec " + codec + " not found");
        } else {
            // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with payloads [98] becomes "m=video
            // 9 UDP/TLS/RTP/SAVPF 98 96 97".
            lines.set(mLine, movePayloadsFirst(lines.get(mLine), payloads));
        }
        // The bitrate edits run even when the codec was not found; with no payloads, only the b=AS
        // line changes.
        if (!isAudio && maxBitrate > 0) {
            boolean replaced = false;
            for (int i = mLine + 1; i < end; i++) {
                if (lines.get(i).startsWith("b=AS:")) {
                    lines.set(i, "b=AS:" + maxBitrate);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                // A new b=AS line goes after any c= or i= lines that follow the m-line. end grows
                // by one so later edits still reach the section's last line.
                int insertAt = mLine + 1;
                while (insertAt < end && (lines.get(insertAt).startsWith("c=") || lines.get(insertAt).startsWith("i="))) {
                    insertAt++;
                }
                lines.add(insertAt, "b=AS:" + maxBitrate);
                end++;
            }
            for (String payload : payloads) {
                StringBuilder params = new StringBuilder("x-google-max-bitrate=").append(maxBitrate);
                if (minBitrate > 0) {
                    params.append(";x-google-min-bitrate=").append(minBitrate);
                }
                // Example: max 1500 and min 300 add
                // "x-google-max-bitrate=1500;x-google-min-bitrate=300". addFmtpParams returns an
                // end one larger whenever it inserts a fresh fmtp line.
                end = addFmtpParams(lines, mLine, end, payload, params.toString());
            }
        }
        // Empty lines were dropped by split, and the result always ends with a separator.
        return join(lines, sdp);
    }

    /**
     * Sets the start bitrate (kbps) of codec: x-google-start-bitrate for video, maxaveragebitrate
     * (bps) for audio, plus stereo=1;sprop-stereo=1 for stereo audio.
     */
    public static String setStartBitrate(String codec, boolean isVideoCodec, String sdp, int bitrateKbps,
                                         boolean stereo) {
        if (sdp == null || codec == null) {
            return sdp;
        }
        List<String> lines = split(sdp);
        StringBuilder params = new StringBuilder();
        if (isVideoCodec) {
            if (bitrateKbps > 0) {
                params.append("x-google-start-bitrate=").append(bitrateKbps);
            }
        } else {
            if (bitrateKbps > 0) {
                // Audio takes bits per second: 32 kbps with stereo gives
                // "maxaveragebitrate=32000;stereo=1;sprop-stereo=1".
                params.append("maxaveragebitrate=").append(bitrateKbps * 1000);
            }
            if (stereo) {
                if (params.length() > 0) {
                    params.append(';');
                }
                params.append("stereo=1;sprop-stereo=1");
            }
        }
        // With nothing to add (no positive bitrate and, for audio, no stereo), the input is
        // returned unchanged.
        if (params.length() == 0) {
            return sdp;
        }
        // Unlike preferRemoteCodec, the whole description is searched, so every section carrying
        // the codec gets the parameters.
        List<String> payloads = codecPayloads(lines, 0, lines.size(), codec);
        if (payloads.isEmpty()) {
            FinLog.d(TAG, "setStartBitrate: codec " + codec + " not found");
            return sdp;
        }
        int end = lines.size();
        for (String payload : payloads) {
            end = addFmtpParams(lines, 0, end, payload, params.toString());
        }
        return join(lines, sdp);
    }

    public static int getTotalMaxBitRate(List<? extends IStreamResource> streams) {
        return sumRate(streams, false, true);
    }

    public static int getTotalMinBitRate(List<? extends IStreamResource> streams) {
        return sumRate(streams, false, false);
    }

    public static int getTinyMinBitrate(List<? extends IStreamResource> streams) {
        return sumRate(streams, true, false);
    }

    public static int getTinyMaxBitrate(List<? extends IStreamResource> streams) {
        return sumRate(streams, true, true);
    }

    /**
     * Counts only RCVideoOutStreamImpl entries whose TINY status matches tiny and that have a
     * video config; zero or negative rates add nothing. Example: a normal stream with max 1000 and
     * a tiny one with max 200 give 1000 for the total max and 200 for the tiny max. A null list
     * gives 0.
     */
    private static int sumRate(List<? extends IStreamResource> streams, boolean tiny, boolean max) {
        int total = 0;
        if (streams == null) {
            return total;
        }
        for (IStreamResource stream : streams) {
            if (!(stream instanceof RCVideoOutStreamImpl)) {
                continue;
            }
            RCVideoOutStreamImpl video = (RCVideoOutStreamImpl) stream;
            if ((video.getStreamType() == RCRTCStreamType.TINY) != tiny || video.getVideoConfig() == null) {
                continue;
            }
            int rate = max ? video.getVideoConfig().getMaxRate() : video.getVideoConfig().getMinRate();
            if (rate > 0) {
                total += rate;
            }
        }
        return total;
    }

    private static List<String> codecPayloads(List<String> lines, int from, int to, String codec) {
        List<String> payloads = new ArrayList<>();
        // The encoding name is matched case-insensitively up to the slash, so "vp8" matches
        // "a=rtpmap:96 VP8/90000" but not a longer name that starts with VP8. Payloads come back
        // in the order of their rtpmap lines.
        String wanted = codec.toLowerCase(Locale.US) + "/";
        for (int i = from; i < to; i++) {
            String line = lines.get(i);
            if (!line.startsWith("a=rtpmap:")) {
                continue;
            }
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            if (line.substring(space + 1).toLowerCase(Locale.US).startsWith(wanted)) {
                payloads.add(line.substring("a=rtpmap:".length(), space));
            }
        }
        return payloads;
    }

    private static String movePayloadsFirst(String mLine, List<String> payloads) {
        String[] parts = mLine.split(" ");
        // Three or fewer fields means the m-line lists no formats, so it is left as is.
        if (parts.length <= 3) {
            return mLine;
        }
        List<String> result = new ArrayList<>();
        Collections.addAll(result, parts[0], parts[1], parts[2]);
        // Moved payloads keep the order of their rtpmap lines, and payloads missing from the
        // m-line are not added. All other formats keep their relative order after them.
        for (String payload : payloads) {
            for (int i = 3; i < parts.length; i++) {
                if (parts[i].equals(payload)) {
                    result.add(payload);
                    break;
                }
            }
        }
        for (int i = 3; i < parts.length; i++) {
            if (!payloads.contains(parts[i])) {
                result.add(parts[i]);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String part : result) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Adds params to the fmtp line of payload (replacing keys already there), or adds an fmtp line
     * after its rtpmap line. Returns the new end index of the section.
     */
    private static int addFmtpParams(List<String> lines, int from, int end, String payload, String params) {
        // The trailing space in both prefixes keeps payload 9 from matching the lines for payload
        // 96.
        String fmtpPrefix = "a=fmtp:" + payload + " ";
        for (int i = from; i < end; i++) {
            String line = lines.get(i);
            if (line.startsWith(fmtpPrefix)) {
                lines.set(i, fmtpPrefix + mergeParams(line.substring(fmtpPrefix.length()), params));
                return end;
            }
        }
        String rtpmapPrefix = "a=rtpmap:" + payload + " ";
        // If the range has neither an fmtp nor an rtpmap line for the payload, nothing changes and
        // end is returned as is.
        for (int i = from; i < end; i++) {
            if (lines.get(i).startsWith(rtpmapPrefix)) {
                lines.add(i + 1, fmtpPrefix + params);
                return end + 1;
            }
        }
        return end;
    }

    private static String mergeParams(String existing, String added) {
        // LinkedHashMap keeps first-seen key order, and a key in added overwrites the existing
        // value but keeps its place. Example: "a=1;b=2" merged with "b=3;c=4" gives "a=1;b=3;c=4".
        // Parameters without '=' are kept as bare keys.
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (String source : new String[]{existing, added}) {
            for (String param : source.split(";")) {
                String item = param.trim();
                if (item.isEmpty()) {
                    continue;
                }
                int eq = item.indexOf('=');
                if (eq < 0) {
                    values.put(item, null);
                } else {
                    values.put(item.substring(0, eq), item.substring(eq + 1));
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(entry.getKey());
            if (entry.getValue() != null) {
                builder.append('=').append(entry.getValue());
            }
        }
        return builder.toString();
    }

    private static List<String> split(String sdp) {
        List<String> lines = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String join(List<String> lines, String original) {
        // Any CRLF in the input makes every output line end in CRLF; otherwise each line ends in
        // LF.
        String separator = original.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append(separator);
        }
        return builder.toString();
    }
}
