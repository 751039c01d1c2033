package com.ellazo.manager;

/**
 * One chat message.
 */
public class ChatMessage {
    /**
     * Send state; its ordinal is stored in message.mStatus, so the order stays fixed.
     */
    public enum MessageStatus {
        PROCESSING, SUCCESS, Failed
    }
}
