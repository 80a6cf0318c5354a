/*
 * Player plug-in contract: prepare, restore and switchPlaybackAddress each take a URL and report
 * the outcome through IPlayerPrepareListener.
 */
package cn.rongcloud.rtc.plugin.player;

import cn.rongcloud.rtc.api.stream.RCRTCVideoView;

public interface IPlayer {

    void prepare(String url, RCRTCVideoView view, int fps, int startPosition, IPlayerPrepareListener listener);

    void start();

    void pause();

    void restore(String url, IPlayerPrepareListener listener);

    void switchPlaybackAddress(String url, int fps, IPlayerPrepareListener listener);

    void release();
}
