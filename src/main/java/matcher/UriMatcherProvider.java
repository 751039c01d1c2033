/*
 * Builds one shared UriMatcher for the provider's URIs when the class loads, and hands it out to
 * the code that matches incoming URIs. Each name in the list gets two consecutive codes, so the
 * codes follow the list's order. The last few paths are added with fixed codes that carry on after
 * that run.
 */
package matcher;

import android.content.UriMatcher;

/**
 * The URI codes of the content provider with authority com.openvox.app.data: for each table or
 * view one code for the whole and one for a row, whose _id is the second path segment.
 */
public class UriMatcherProvider {
    public static final String AUTHORITY = "com.openvox.app.data";
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"account", "newhistory", "message", "version", "remote", "session",
                "view_session", "view_history", "callrule", "records", "subscribe"};
        // Worked through: "account/#" gets 13362 and "account" gets 13363, then "newhistory/#"
        // gets 13364. Eleven names use 22 codes, 13362 to 13383, so the fixed codes below start at
        // 13384 without a clash.
        int code = 13362;
        for (String path : paths) {
            // The "#" segment matches only digits, so a row URI with a non-numeric last segment
            // gets NO_MATCH.
            matcher.addURI(AUTHORITY, path + "/#", code++);
            matcher.addURI(AUTHORITY, path, code++);
        }
        matcher.addURI(AUTHORITY, "view_history_noGroup", 13384);
        matcher.addURI(AUTHORITY, "cextension/#", 13385);
        matcher.addURI(AUTHORITY, "cextension", 13386);
        matcher.addURI(AUTHORITY, "tpaccount/#", 13387);
        matcher.addURI(AUTHORITY, "tpaccount", 13388);
    }

    public static UriMatcher getUriMatcher() {
        return matcher;
    }
}
