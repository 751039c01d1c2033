/*
 * Wraps one chat session for a list row; the session is fixed at construction and is never
 * replaced.
 */
package contact;

import com.ellazo.manager.ChatSession;

/**
 * One row of the conversation list: a chat session.
 */
public class SessionItem {
    private final ChatSession session;

    public SessionItem(ChatSession session) {
        this.session = session;
    }

    public ChatSession getSession() {
        return session;
    }
}
