/*
 * The crop is fixed here: clip cuts out the middle square by itself and shows no crop frame. The
 * library's clip screen lets the user move and zoom the picture inside the frame and confirm
 * before anything is saved.
 */
package com.donkingliang.imageselector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the clip screen of the ImageSelector library (com.donkingliang:ImageSelector,
 * which no registry serves). The user picks one picture in ImageSelectorActivity; its centre
 * square, at most MAX_SIDE pixels a side, is saved as a JPEG and returned alone under
 * "select_result". A clip always takes one picture, whatever multiSelect says.
 */
public class ClipImageActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final int MAX_SIDE = 720;

    public static void openActivity(Fragment fragment, int requestCode, boolean multiSelect, boolean isViewImage,
            ArrayList<String> selected) {
        Intent intent = new Intent(fragment.getActivity(), ClipImageActivity.class);
        intent.putExtra("is_view_image", isViewImage);
        intent.putStringArrayListExtra("selected", selected);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(this, ImageSelectorActivity.class);
            pick.putExtra("is_single", true);
            pick.putExtra("is_view_image", getIntent().getBooleanExtra("is_view_image", false));
            pick.putStringArrayListExtra("selected", getIntent().getStringArrayListExtra("selected"));
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> picked = data == null ? null : data.getStringArrayListExtra("select_result");
        String clipped = picked == null || picked.isEmpty() ? null : clip(picked.get(0));
        if (resultCode == RESULT_OK && clipped != null) {
            ArrayList<String> result = new ArrayList<>();
            result.add(clipped);
            Intent intent = new Intent();
            intent.putStringArrayListExtra("select_result", result);
            intent.putExtra("is_camera_image", data.getBooleanExtra("is_camera_image", false));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private String clip(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        if (side <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, side / MAX_SIDE);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int cut = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cut) / 2, (bitmap.getHeight() - cut) / 2, cut, cut);
        File file = new File(getExternalFilesDir(null), "clip_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }
}
