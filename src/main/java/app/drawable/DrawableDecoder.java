/*
 * Glide decoder that accepts every Drawable and wraps it unchanged, ignoring the requested width,
 * height and options; a null source yields a null resource.
 */
package app.drawable;

import com.bumptech.glide.load.engine.Resource;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public boolean handles(Drawable source, Options options) {
        return true;
    }

    @Override
    public Resource<Drawable> decode(
            Drawable source, int width, int height, Options options) {
        return DrawableResourceImpl.of(source);
    }
}
