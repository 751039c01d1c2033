/*
 * Display width and height in pixels, taken from the system resources once when the class first
 * loads and kept in static fields.
 */
package app.util2;

import android.content.res.Resources;

/**
 * Size of the device's display in pixels, read once when the class loads.
 */
public class ScreenSize {
    public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int height = Resources.getSystem().getDisplayMetrics().heightPixels;
}
