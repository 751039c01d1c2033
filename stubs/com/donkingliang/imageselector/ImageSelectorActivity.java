/*
 * This picker queries the media store and starts the camera without asking for any runtime
 * permission. The library first checks the storage and camera permissions and requests them.
 */
package com.donkingliang.imageselector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.openvox.voxcon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the picture picker of the ImageSelector library (com.donkingliang:ImageSelector,
 * which no registry serves). It lists the device's pictures by name, newest first, with the
 * caller's ones already ticked, and returns the ticked paths under "select_result": one in single
 * mode, at most max_select_count otherwise (no limit when 0). With the camera on, its button takes
 * a photo and returns it alone with "is_camera_image" true. There is no full-screen preview.
 */
public class ImageSelectorActivity extends Activity {

    private static final int REQUEST_CAMERA = 16;

    private ListView listView;
    private final ArrayList<String> paths = new ArrayList<>();
    private boolean single;
    private int maxSelectCount;

    public static void openActivity(Fragment fragment, int requestCode, boolean useCamera, boolean multiSelect,
            boolean isViewImage, int maxSelectCount, ArrayList<String> selected) {
        Intent intent = new Intent(fragment.getActivity(), ImageSelectorActivity.class);
        intent.putExtra("use_camera", useCamera);
        intent.putExtra("is_single", !multiSelect);
        intent.putExtra("is_view_image", isViewImage);
        intent.putExtra("max_select_count", maxSelectCount);
        intent.putStringArrayListExtra("selected", selected);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        single = data.getBooleanExtra("is_single", false);
        maxSelectCount = data.getIntExtra("max_select_count", 0);
        ArrayList<String> selected = data.getStringArrayListExtra("selected");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (data.getBooleanExtra("use_camera", false)) {
            Button camera = new Button(this);
            camera.setText(R.string.image_select_camera);
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                }
            });
            root.addView(camera);
        }
        listView = new ListView(this);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> result = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        result.add(paths.get(i));
                    }
                }
                returnResult(result, false);
            }
        });
        root.addView(confirm);
        setContentView(root);

        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; selected != null && i < paths.size(); i++) {
            listView.setItemChecked(i, selected.contains(paths.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!single && maxSelectCount > 0 && listView.getCheckedItemCount() > maxSelectCount) {
                    listView.setItemChecked(position, false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
            return;
        }
        // without an output file the camera hands back its picture in the result
        Bitmap photo = data.getParcelableExtra("data");
        if (photo == null) {
            return;
        }
        File file = new File(getExternalFilesDir(null), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(file.getPath());
        returnResult(result, true);
    }

    private void returnResult(ArrayList<String> images, boolean isCameraImage) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("select_result", images);
        intent.putExtra("is_camera_image", isCameraImage);
        setResult(RESULT_OK, intent);
        finish();
    }
}
