/*
 * Holds three fixed int constants, assigned once in the static initializer.
 */
package app.resids;

public final class ResIds {
    public static final int titleId;
    public static final int subtitleId;
    public static final int iconId;

    static {
        titleId = 2131296849;
        subtitleId = 2131297419;
        iconId = 2131297577;
    }
}
