/*
 * Reports how an IPlayer prepare, restore or address switch ended.
 */
package cn.rongcloud.rtc.plugin.player;

public interface IPlayerPrepareListener {

    void onCompletion();

    void onError();
}
