/*
 * Gives Glide loading through one small object. with binds a Glide RequestManager to the given
 * context once, and load and loadResource start requests on that same manager. The caller finishes
 * each returned builder itself, such as by calling into on a view.
 */
package image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Loads images into views through Glide: by URI (a file path or a content, file, http or
 * android.resource URI) or by drawable resource id.
 */
public class ImageLoader {
    private final RequestManager requests;

    private ImageLoader(RequestManager requests) {
        this.requests = requests;
    }

    /**
     * Each call makes a new loader. Glide ties the requests' lifetime to the context passed here.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public RequestBuilder<Drawable> load(String uri) {
        return requests.load(uri);
    }

    public RequestBuilder<Drawable> loadResource(int resId) {
        return requests.load(resId);
    }
}
