/*
 * Converts dp and sp to pixels with the display metrics of the context's resources; sp results
 * also follow the user's font scale.
 */
package app.util2;

import android.content.Context;
import android.util.TypedValue;

/**
 * Conversions from density-independent units to pixels of the current display.
 */
public class DimenUtils {
    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
