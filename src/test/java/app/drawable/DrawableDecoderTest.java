/*
 * Robolectric checks of DrawableLoader and DrawableDecoder. The loader inflates a drawable
 * resource, optionally with a theme. The decoder wraps the drawable in a Glide Resource holding a
 * copy made from its constant state. That copy's size comes from its intrinsic dimensions rather
 * than the requested width and height. Missing or null sources are covered in the second test.
 */
package app.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.openvox.voxcon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableDecoderTest {

    @Test
    public void loadsADrawableAndDecodesItIntoAResource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Drawable drawable = DrawableLoader.loadDrawable(context, R.drawable.ic_qrcode);
        assertTrue(drawable instanceof GradientDrawable);

        DrawableDecoder decoder = new DrawableDecoder();
        // The decoder accepts this drawable under default Options.
        assertTrue(decoder.handles(drawable, new Options()));
        // A 10x10 request, yet the reported size below follows the drawable's own 36x36 bounds: 36
        // * 36 * 4 = 5184 bytes.
        Resource<Drawable> resource = decoder.decode(drawable, 10, 10, new Options());
        assertSame(GradientDrawable.class, resource.getResourceClass());
        // a copy from the constant state, the shape's 36dp square at 4 bytes a pixel (mdpi)
        assertNotSame(drawable, resource.get());
        assertEquals(36, resource.get().getIntrinsicWidth());
        assertEquals(36 * 36 * 4, resource.getSize());
        // Released once the checks are done.
        resource.recycle();
    }

    @Test
    public void themedLoadAndMissingSources() {
        Context context = RuntimeEnvironment.getApplication();
        // The themed variant also inflates the same resource.
        assertNotNull(DrawableLoader.loadDrawableWithTheme(context, R.drawable.ic_qrcode, context.getTheme()));
        // a missing resource falls back to the compat lookup, which fails too
        assertThrows(Resources.NotFoundException.class, () -> DrawableLoader.loadDrawable(context, 0x7f02ffff));
        // A null source yields null instead of throwing.
        assertNull(new DrawableDecoder().decode(null, 1, 1, new Options()));
    }
}
