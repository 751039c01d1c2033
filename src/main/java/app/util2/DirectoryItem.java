/*
 * Has only an empty public constructor and no state.
 */
package app.util2;

/**
 * Common base of the directory entities (contacts, groups, extensions, queues, ring groups).
 * A plain data object, so it can be built on any thread.
 */
public class DirectoryItem {
    public DirectoryItem() {
    }
}
