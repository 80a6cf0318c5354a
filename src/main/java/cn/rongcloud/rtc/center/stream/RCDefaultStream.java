/*
 * Lets a default stream be reset for reuse after its room is left.
 */
package cn.rongcloud.rtc.center.stream;

interface RCDefaultStream {

    void resetStream();
}
