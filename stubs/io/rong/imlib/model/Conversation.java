// Stand-in for the IM client SDK's conversation model (io.rong.imlib.model), written from this project's callers.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE,
        RTC_ROOM
    }
}
