/*
 * Keeps an ordered, duplicate-free list guarded by its own monitor, and turns every change into an
 * ActionEvent sent through java.util.Observable. Each mutator changes the backing list inside a
 * synchronized block and publishes only after leaving it. When relaying is on, add attaches the
 * one shared itemObserver to Observable items, and remove and clear detach it again. As a result,
 * an item's own notifications surface as list-level updates only while the item belongs to the
 * list.
 */
package util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.util2.ActionEvent;

/**
 * An observable list that is also its own lock. Observers get an ActionEvent for each change:
 * ACTIONT_ADD and ACTIONT_REMOVE with the item as payload, ACTIONT_CLEAR with none. When the list
 * relays item changes, every item that is itself Observable is watched while it is in the list,
 * and each change it reports reaches the list's observers as ACTIONT_UPDATE with that item.
 */
public class SessionList<T> extends Observable {
    /**
     * The backing store, read or changed only while this object's monitor is held.
     */
    private final List<T> items = new ArrayList<T>();
    private final boolean relayItemChanges;
    /**
     * One observer instance is shared by all items, so deleteObserver detaches exactly what add
     * attached. The membership check drops reports from an item that was removed while it was
     * still notifying, and the publish happens outside the lock.
     */
    private final Observer itemObserver = new Observer() {
        @Override
        public void update(Observable item, Object data) {
            synchronized (SessionList.this) {
                if (!items.contains(item)) {
                    return;
                }
            }
            publish(new ActionEvent(SessionList.this, item, ActionEvent.ActionType.ACTIONT_UPDATE));
        }
    };

    public SessionList(boolean relayItemChanges) {
        this.relayItemChanges = relayItemChanges;
    }

    /**
     * A copy of the items, safe to iterate while the list changes.
     */
    public synchronized List<T> snapshot() {
        // Copied under the monitor, so the copy reflects one consistent moment of the list.
        return new ArrayList<T>(items);
    }

    /**
     * The items as a copy, like snapshot.
     */
    public List<T> getItems() {
        return snapshot();
    }

    /**
     * An item already in the list is not added twice, and then nothing is reported.
     */
    public void add(T item) {
        synchronized (this) {
            // contains compares with equals, so an equal but distinct object also counts as
            // already present.
            if (items.contains(item)) {
                return;
            }
            items.add(item);
            if (relayItemChanges && item instanceof Observable) {
                ((Observable) item).addObserver(itemObserver);
            }
        }
        // Published after the synchronized block ends; by the time observers run, another thread
        // may already have changed the list again.
        publish(new ActionEvent(this, item, ActionEvent.ActionType.ACTIONT_ADD));
    }

    /**
     * Reports only when the item was in the list.
     */
    public void remove(T item) {
        synchronized (this) {
            // List.remove(Object) drops the first equal element and reports whether one was found;
            // an absent item produces no event.
            if (!items.remove(item)) {
                return;
            }
            if (item instanceof Observable) {
                ((Observable) item).deleteObserver(itemObserver);
            }
        }
        publish(new ActionEvent(this, item, ActionEvent.ActionType.ACTIONT_REMOVE));
    }

    public void clear() {
        synchronized (this) {
            // Every item is detached before the list is emptied, so none keeps reporting into this
            // list.
            for (T item : items) {
                if (item instanceof Observable) {
                    ((Observable) item).deleteObserver(itemObserver);
                }
            }
            items.clear();
        }
        // Sent even when the list was already empty, with a null payload.
        publish(new ActionEvent(this, null, ActionEvent.ActionType.ACTIONT_CLEAR));
    }

    private void publish(ActionEvent event) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so the flag must
        // be raised before every event.
        setChanged();
        notifyObservers(event);
    }
}
