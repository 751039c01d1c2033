/*
 * Linear search helper: find walks the collection in its own iteration order and passes each item,
 * null items included, to the caller's Predicate, stopping at the first item it accepts.
 */
package util;

import java.util.Collection;

/**
 * Searches over collections.
 */
public class CollectionUtils {

    /**
     * A test applied to one item of a collection.
     */
    public interface Predicate<T> {
        boolean evaluate(T item);
    }

    /**
     * The first item, in iteration order, that the predicate accepts, or null when none does or
     * the collection is null.
     */
    public static <T> T find(Collection<T> items, Predicate<? super T> predicate) {
        // A null collection counts as empty. A null predicate is only dereferenced once an item is
        // reached, so an empty collection still returns null.
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (predicate.evaluate(item)) {
                return item;
            }
        }
        // A null result cannot be told apart from an accepted null item.
        return null;
    }
}
