// Stand-in for the native media engine (cn.rongcloud.rtc.core), written from this project's callers.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> preservedVideoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            return !audioTracks.contains(track) && audioTracks.add((AudioTrack) track);
        }
        if (track instanceof VideoTrack) {
            return !videoTracks.contains(track) && videoTracks.add((VideoTrack) track);
        }
        return false;
    }

    public boolean addPreservedTrack(VideoTrack track) {
        return track != null && !preservedVideoTracks.contains(track) && preservedVideoTracks.add(track);
    }

    public boolean removeTrack(MediaStreamTrack track) {
        return audioTracks.remove(track) | videoTracks.remove(track) | preservedVideoTracks.remove(track);
    }

    public int getAllTrackSize() {
        return audioTracks.size() + videoTracks.size() + preservedVideoTracks.size();
    }

    List<MediaStreamTrack> allTracks() {
        List<MediaStreamTrack> tracks = new ArrayList<>();
        tracks.addAll(audioTracks);
        tracks.addAll(videoTracks);
        tracks.addAll(preservedVideoTracks);
        return tracks;
    }

    /**
     * This only empties the three lists and leaves every track live, while the native engine's
     * dispose also disposes each track.
     */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
        preservedVideoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
