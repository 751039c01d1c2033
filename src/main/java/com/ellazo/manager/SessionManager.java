package com.ellazo.manager;

/**
 * Places a call again on behalf of a RetryTask.
 */
public interface SessionManager {
    /**
     * Retries the call known under key with the given call id. Returns 0 when the retry was
     * started, another value when it was not.
     */
    int retry(long key, String callId);
}
