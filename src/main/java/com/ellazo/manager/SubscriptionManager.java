/*
 * Keeps two in-memory maps for presence watchers on one shared instance: requests still awaiting
 * an answer, and watchers already accepted. A request is written to the subscribe table, and its
 * engine subscription id is held in the pending map under a key derived from the inserted row.
 * Answering removes that entry, and binding ties the engine id to a contact. Every method locks
 * the same instance, so calls from different threads see one state.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ellazo.database.PortDatabase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watchers of our presence. A request is stored as a row of table subscribe and stays pending,
 * under the row id + 5000, until it is accepted or rejected; an accepted one is kept under the
 * contact made for the watcher.
 */
public class SubscriptionManager {
    private static final SubscriptionManager instance = new SubscriptionManager();
    private final Map<Integer, Long> pending = new HashMap<Integer, Long>();
    private final Map<Integer, Long> subscribers = new LinkedHashMap<Integer, Long>();

    public static SubscriptionManager getInstance() {
        return instance;
    }

    /**
     * A watcher asks for our presence (the engine's subscribe event): a request row, pending
     * under its engine subscription id.
     */
    public synchronized void addSubscribe(Context context, long subscribeId, String fromDisplayName, String from,
                                          String subject) {
        ContentValues values = new ContentValues();
        values.put("subdisname", fromDisplayName);
        values.put("subremote", from);
        values.put("subdesc", subject);
        values.put("subid", subscribeId);
        values.put("subtime", System.currentTimeMillis());
        Uri row = context.getContentResolver().insert(PortDatabase.SubscribeColumns.contentUri, values);
        if (row != null) {
            // The key is the new row id plus 5000, so row 12 gives key 5012. If the insert returns
            // no row, nothing becomes pending.
            pending.put((int) ContentUris.parseId(row) + 5000, subscribeId);
        }
    }

    /**
     * The engine subscription pending under key (request row id + 5000), or null.
     */
    public synchronized Long getSubscribeId(int key) {
        return pending.get(key);
    }

    /**
     * The request of that row is answered: it is no longer pending.
     */
    public synchronized void removeSubscribe(int rowId) {
        // Takes the plain row id and adds the offset itself, unlike getSubscribeId, which takes
        // the key already offset by 5000.
        pending.remove(rowId + 5000);
    }

    public synchronized void bindContact(Long subscribeId, int contactId) {
        subscribers.put(contactId, subscribeId);
    }

    /**
     * Accepted watchers: contact id to engine subscription id.
     */
    public synchronized Map<Integer, Long> getPresenceSubscribers() {
        // Returns a copy, so callers can iterate while bindContact runs. Entries come in order of
        // first binding, because putting an existing contact again keeps its place in a
        // LinkedHashMap.
        return new LinkedHashMap<Integer, Long>(subscribers);
    }
}
