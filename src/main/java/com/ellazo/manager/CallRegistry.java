package com.ellazo.manager;

/**
 * Finds the history record of a call known under a key.
 */
public interface CallRegistry {
    /**
     * The record kept under key, or null when there is none.
     */
    CallRecord find(long key);
}
