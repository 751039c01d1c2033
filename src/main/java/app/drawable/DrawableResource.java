/*
 * Base Glide resource around a non-null Drawable. When Glide initializes it, it prepares the
 * bitmap of bitmap-backed drawables for drawing.
 */
package app.drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource<T extends Drawable>
        implements Resource<T>, Initializable {
    protected final T drawable;

    public DrawableResource(T drawable) {
        // checkNotNull throws for null, which is why DrawableResourceImpl.of filters out null
        // before constructing.
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public void initialize() {
        // Only BitmapDrawable and GifDrawable yield a bitmap to prepare; anything else returns early.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof GifDrawable) {
            bitmap = ((GifDrawable) drawable).getFirstFrame();
        } else {
            return;
        }
        bitmap.prepareToDraw();
    }

    @Override
    public final T get() {
        // Each call returns a new drawable built from the constant state, so callers don't share
        // mutable state such as bounds or alpha. A drawable without a constant state is returned
        // itself and is shared.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        } else {
            @SuppressWarnings("unchecked")
            T result = (T) constantState.newDrawable();
            return result;
        }
    }
}
