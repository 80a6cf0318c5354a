// Stand-in for the IM client SDK's message envelope (io.rong.imlib.model), written from this project's callers.
package io.rong.imlib.model;

/**
 * Read-only here: fields are set only through this constructor, with no setters and no static
 * obtain(targetId, type, content), both of which the SDK's Message has.
 */
public class Message {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String senderUserId;
    private String objectName;
    private MessageContent content;
    private String uId;
    private long sentTime;

    public Message() {}

    public Message(
            Conversation.ConversationType conversationType,
            String targetId,
            String senderUserId,
            String objectName,
            MessageContent content,
            String uId,
            long sentTime) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.objectName = objectName;
        this.content = content;
        this.uId = uId;
        this.sentTime = sentTime;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getUId() {
        return uId;
    }

    public long getSentTime() {
        return sentTime;
    }

    @Override
    public String toString() {
        return "Message{type=" + conversationType
                + ", targetId=" + targetId
                + ", sender=" + senderUserId
                + ", objectName=" + objectName
                + ", uId=" + uId
                + ", sentTime=" + sentTime + "}";
    }
}
