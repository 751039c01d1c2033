/*
 * Stand-in for the image cropper library's CropImageView (see CropImage): shows the picked image
 * and cuts the crop out of it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public enum Guidelines {
        OFF
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    /**
     * The cropped picture, stored in the file the Uri names.
     */
    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private Bitmap source;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * The largest centred part of the image with the aspect ratio (none below 1 keeps the whole
     * image), scaled to fit inside width x height (0 keeps its size); OVAL leaves the corners
     * outside the inscribed oval transparent.
     */
    Bitmap getCroppedImage(int width, int height, int aspectX, int aspectY, CropShape shape) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        int left = (source.getWidth() - w) / 2;
        int top = (source.getHeight() - h) / 2;
        float scale = width > 0 && height > 0 ? Math.min((float) width / w, (float) height / h) : 1f;
        int outWidth = Math.max(1, Math.round(w * scale));
        int outHeight = Math.max(1, Math.round(h * scale));
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (shape == CropShape.OVAL) {
            Path oval = new Path();
            oval.addOval(new RectF(0, 0, outWidth, outHeight), Path.Direction.CW);
            canvas.clipPath(oval);
        }
        canvas.drawBitmap(source, new Rect(left, top, left + w, top + h), new Rect(0, 0, outWidth, outHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }
}
