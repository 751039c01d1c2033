/*
 * Concrete resource for any Drawable, with a rough estimate of its size in bytes.
 */
package app.drawable;

import com.bumptech.glide.load.engine.Resource;

import android.graphics.drawable.Drawable;

/**
 * Resource wrapping a plain {@link Drawable}.
 */
final class DrawableResourceImpl extends DrawableResource<Drawable> {
    static Resource<Drawable> of(Drawable drawable) {
        return drawable != null ? new DrawableResourceImpl(drawable) : null;
    }

    private DrawableResourceImpl(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Estimates four bytes per pixel of intrinsic size, with a floor of 1. A 100x50 drawable
        // gives 20000, while one reporting -1 for a single side gives a negative product and so 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }
}
