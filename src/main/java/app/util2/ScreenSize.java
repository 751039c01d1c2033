package app.util2;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size of the screen in pixels.
 */
public class ScreenSize {
    private static final DisplayMetrics METRICS = Resources.getSystem().getDisplayMetrics();

    public static int width = METRICS.widthPixels;

    public static int height = METRICS.heightPixels;
}
