/*
 * Loads a drawable by resource id, trying AppCompatResources first and falling back to
 * ResourcesCompat with a theme.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

public final class DrawableLoader {
    /**
     * Shared by all threads. Once the AppCompat classes fail to load it becomes false, and later
     * calls go straight to the compat path.
     */
    private static volatile boolean nativeDrawableEnabled = true;

    public static Drawable loadDrawable(Context context, int resid) {
        return loadDrawableWithTheme(context, resid, null);
    }

    public static Drawable loadDrawableWithTheme(Context context, int resid, Resources.Theme theme) {
        try {
            // The theme argument is not used on this path, only in the fallback.
            if (nativeDrawableEnabled) {
                return loadVectorDrawable(context, resid);
            }
        } catch (NoClassDefFoundError e) {
            nativeDrawableEnabled = false;
        } catch (Resources.NotFoundException e) {
            // fall back to the themed lookup below
        }
        // A null theme means the context's own theme, which is what loadDrawable relies on.
        return loadCompatDrawable(context, resid, theme == null ? context.getTheme() : theme);
    }

    private static Drawable loadCompatDrawable(Context context, int resid, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resid, theme);
    }

    private static Drawable loadVectorDrawable(Context context, int resid) {
        return AppCompatResources.getDrawable(context, resid);
    }

}
