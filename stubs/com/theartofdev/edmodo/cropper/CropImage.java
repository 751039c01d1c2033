/*
 * Stand-in for the image cropper library (com.theartofdev.edmodo:android-image-cropper), which no
 * registry here serves. Written from the app's own calls: the activity builder with the options
 * the app sets, start(Activity) for request code 203, and getActivityResult(Intent). The crop
 * screen (CropImageActivity) lets the user pick an image, shows it and, on the crop button, writes
 * the largest centred part of the asked aspect ratio, scaled into the asked size and cut to the
 * asked shape, to a PNG file whose Uri comes back in the result. The three toolbar styling
 * members are named from their use.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result the crop screen sent back, or null when it sent none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // The result extra here is a bare Uri, whereas the library stores a Parcelable
        // ActivityResult under this key that carries more than the Uri.
        Uri uri = data == null ? null : (Uri) data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri) {
            super(uri);
        }
    }

    /**
     * Collects the crop options; start opens the crop screen for a result.
     */
    public static final class ActivityBuilder {
        final Bundle options = new Bundle();

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString("guidelines", guidelines.name());
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            options.putCharSequence("title", title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            options.putString("shape", shape.name());
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putCharSequence("cropTitle", title);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            options.putInt("width", width);
            options.putInt("height", height);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putInt("aspectX", x);
            options.putInt("aspectY", y);
            return this;
        }

        /** Background colour resource of the crop screen's toolbar. */
        public ActivityBuilder setToolbarColor(int colorRes) {
            options.putInt("toolbarColor", colorRes);
            return this;
        }

        /** Drawable resource of the toolbar's back button. */
        public ActivityBuilder setToolbarNavigationIcon(int drawableRes) {
            options.putInt("navigationIcon", drawableRes);
            return this;
        }

        /** Colour resource and text size (sp) of the crop button's title. */
        public ActivityBuilder setCropMenuCropButtonTextStyle(int colorRes, int textSizeSp) {
            options.putInt("cropColor", colorRes);
            options.putInt("cropTextSize", textSizeSp);
            return this;
        }

        /**
         * Unlike the library's start, which validates the options first and throws
         * IllegalArgumentException on bad values such as an aspect ratio of zero or less, this
         * stub checks nothing before opening the screen.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_OPTIONS, options);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
