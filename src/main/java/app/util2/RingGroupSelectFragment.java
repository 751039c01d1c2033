package app.util2;

/**
 * Common base of the directory entities (contacts, groups, extensions, queues, ring groups).
 * Despite its name it is a plain data object, not a Fragment, so it can be built on any thread.
 */
public class RingGroupSelectFragment {
    public RingGroupSelectFragment() {
    }
}
