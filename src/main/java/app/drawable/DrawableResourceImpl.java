package app.drawable;

import a1.u_2;

import android.graphics.drawable.Drawable;

/**
 * Resource wrapping a plain {@link Drawable}.
 */
final class DrawableResourceImpl extends DrawableResource<Drawable> {
    /**
     * A null drawable yields a null resource, not a wrapper.
     */
    static u_2<Drawable> of(Drawable drawable) {
        return drawable != null ? new DrawableResourceImpl(drawable) : null;
    }

    private DrawableResourceImpl(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void c() {
        // Do nothing.
    }

    @Override
    public Class<Drawable> d() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Four bytes per pixel, at least 1: 10x20 gives 800. An intrinsic size of -1 can make the
        // product negative, which clamps to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }
}
