/*
 * Holds one chat message, which can only be created through its nested Builder because the
 * constructor is private. The Builder fills a single instance field by field, and build hands back
 * that same instance. Every string field starts as an empty string and each string setter turns
 * null into an empty string, so the getters never return null. After building, only the read flag,
 * deleted and failed can still change.
 */
package com.garronia.model;

import java.util.UUID;

/**
 * One chat message between the member and the shop. Type 1 text, 2 image, 3 location; sender 1
 * the member, 2 the shop; send status 0 pending, 1 delivered. Built with ChatMessage.Builder.
 */
public class ChatMessage {
    /**
     * Starts empty rather than null and is written as the id column when the message is stored.
     */
    private String id = "";
    private String msgId = "";
    private int messageType;
    private long created;
    private int isRead;
    private int sendStatus;
    private int sender;
    private String content = "";
    private String largePath = "";
    private String mediumPath = "";
    private String smallPath = "";
    private int imageWidth;
    private int imageHeight;
    private double latitude;
    private double longitude;
    private boolean deleted;
    private boolean failed;

    /**
     * Private so that instances come only from the Builder, which, as a nested class, can set the
     * fields directly.
     */
    private ChatMessage() {
    }

    public String getId() {
        return id;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getCreated() {
        return created;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public int getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public String getLargePath() {
        return largePath;
    }

    public String getMediumPath() {
        return mediumPath;
    }

    public String getSmallPath() {
        return smallPath;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public static class Builder {
        /**
         * Created once per Builder, so build returns this same object every time. A setter called
         * after build still changes the message already handed out, and two build calls give one
         * shared instance.
         */
        private final ChatMessage message = new ChatMessage();

        public Builder() {
        }

        /**
         * Shortcut for a new message of a known kind. It sets the same two fields as
         * setMessageType and setSender.
         */
        public Builder(int messageType, int sender) {
            message.messageType = messageType;
            message.sender = sender;
        }

        public Builder setId(String id) {
            // A null id becomes an empty string, so getId never yields null even for a row with no
            // id.
            message.id = id == null ? "" : id;
            return this;
        }

        public Builder setMsgId(String msgId) {
            message.msgId = msgId == null ? "" : msgId;
            return this;
        }

        /** Gives a new local message one fresh id, used both as its id and as its msg_id. */
        public Builder generateMsgId() {
            // A random UUID string, so ids from separate calls do not clash in practice. id and
            // msgId get the same value so the pending local copy can later be found by msg_id and
            // replaced.
            String generated = UUID.randomUUID().toString();
            message.id = generated;
            message.msgId = generated;
            return this;
        }

        public Builder setMessageType(int messageType) {
            message.messageType = messageType;
            return this;
        }

        public Builder setCreated(long created) {
            message.created = created;
            return this;
        }

        public Builder setIsRead(int isRead) {
            message.isRead = isRead;
            return this;
        }

        public Builder setSendStatus(int sendStatus) {
            message.sendStatus = sendStatus;
            return this;
        }

        public Builder setSender(int sender) {
            message.sender = sender;
            return this;
        }

        public Builder setContent(String content) {
            message.content = content == null ? "" : content;
            return this;
        }

        public Builder setLargePath(String largePath) {
            message.largePath = largePath == null ? "" : largePath;
            return this;
        }

        public Builder setMediumPath(String mediumPath) {
            message.mediumPath = mediumPath == null ? "" : mediumPath;
            return this;
        }

        public Builder setSmallPath(String smallPath) {
            message.smallPath = smallPath == null ? "" : smallPath;
            return this;
        }

        public Builder setImageWidth(int imageWidth) {
            message.imageWidth = imageWidth;
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            message.imageHeight = imageHeight;
            return this;
        }

        public Builder setLatitude(double latitude) {
            message.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            message.longitude = longitude;
            return this;
        }

        /**
         * No checks are made. Numeric fields that were never set stay 0, so a message built
         * without a type has type 0.
         */
        public ChatMessage build() {
            return message;
        }
    }
}
