package app.drawable;

import a1.u_2;

import android.graphics.drawable.Drawable;

import x0.j_2;
import x0.k_2;

/**
 * Accepts every source and wraps it unchanged; width, height and options are ignored.
 */
public class DrawableDecoder implements k_2<Drawable, Drawable> {
    @Override
    public boolean b(Drawable source, j_2 options) {
        return true;
    }

    @Override
    public u_2<Drawable> a(
            Drawable source, int width, int height, j_2 options) {
        return DrawableResourceImpl.of(source);
    }
}
