package app.drawable;

import a1.q_2;
import a1.u_2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import m1.c_2;
import v1.h_2;

public abstract class DrawableResource<T extends Drawable>
        implements u_2<T>, q_2 {
    protected final T drawable;

    /**
     * Setters and subclasses read the same instance that get() copies from.
     */
    public DrawableResource(T drawable) {
        this.drawable = (T) h_2.d(drawable);
    }

    @Override
    public void a() {
        // Only BitmapDrawable and c_2 yield a bitmap to prepare; anything else returns early.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof c_2) {
            bitmap = ((c_2) drawable).e();
        } else {
            return;
        }
        bitmap.prepareToDraw();
    }

    @Override
    public final T get() {
        // A fresh copy keeps callers from sharing mutable state with the held drawable; without a
        // constant state the same instance is returned.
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
