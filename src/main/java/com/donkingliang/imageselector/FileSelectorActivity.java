/*
 * Lets the user browse for files in a slide-up list of root folders and a list of the current
 * folder's entries, then return the chosen paths to the caller. onCreate reads the selection
 * limits from the launching intent and builds the views and listeners. It then builds the folder
 * list and then the file list, which opens the first root folder. FileAdapter reports each
 * selection change, which updates the count label and the confirm button. Confirming puts the
 * selected paths in a RESULT_OK intent and finishes. The back key first closes the folder list,
 * then climbs to parent folders until a root folder is shown.
 */
package com.donkingliang.imageselector;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapter.FileAdapter;
import adapter.FolderAdapter;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import entity.FileItem;
import app.util2.FileUtils;

public class FileSelectorActivity extends AppCompatActivity {

    private RecyclerView fileRecyclerView;
    private RecyclerView folderRecyclerView;
    private TextView confirmTextView;
    private TextView emptyView;
    private FrameLayout confirmButton;
    private TextView selectCountView;
    private TextView folderNameView;
    private View maskView;
    private boolean isSingleSelect;
    /**
     * Holds only the root folders, in the order loadFolders adds them; onKeyDown treats the
     * current folder as a root exactly when it is in this list.
     */
    private ArrayList<FileItem> folders = new ArrayList<>(2);
    /**
     * Zero, the default when the extra is absent, means the confirm label shows no upper bound;
     * the value is also handed to FileAdapter.
     */
    private int maxSelectCount;
    private ArrayList<String> selectedPaths;
    private LinearLayoutManager mFileLayoutManager;
    private FileAdapter fileAdapter;
    /**
     * Set only when at least one root folder was loaded; while false the folder button does
     * nothing.
     */
    private boolean hasFolders;
    /**
     * Flipped as soon as a show or hide animation starts, not when it ends, so a second tap during
     * the 300 ms slide reverses direction.
     */
    private boolean folderListShown;
    private TextView titleView;
    /**
     * Set only after a denial of the launch request (code 17) sends the user to settings; onStart
     * consumes it to ask once more.
     */
    private boolean permissionPending = false; //是否从系统授权页面返回

    /**
     * Null until switchFolder first runs; afterwards it is the folder whose entries the file list
     * shows.
     */
    FileItem currentFolder = null;


    //无访问权限状态下 显示修改信息
    private void showPermissionDialog(final boolean fromStart) {
        // The dialog cannot be dismissed by tapping outside, so the user must pick a button:
        // Cancel closes the picker, OK opens this app's settings page.
        new AlertDialog.Builder(FileSelectorActivity.this).setCancelable(false)
                .setTitle(R.string.string_tips)
                .setMessage("该相册需要赋予访问存储和拍照的权限，请到“Setting”>“Application”>“Permession”中配置权限。")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Finishing here without calling setResult leaves the caller with the
                        // default canceled result.
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openAppSettings();
                        if (fromStart) {
                            // Only the launch-time request marks the flag, so only that path
                            // re-requests on the next onStart after settings.
                            permissionPending = true;
                        }
                    }
                })
                .show();
    }
    //打开权限设置界面
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" scheme URI makes the settings screen open on this app's details page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }


    /**
     * 申请存储权限
     * */
    private void requestStoragePermission() {
        // Without mounted external storage no permission is requested, so no dialog appears at
        // all.
        if(!FileUtils.isExternalStorageMounted()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请WRITE_EXTERNAL_STORAGE权限
            int requestCode = 17;
            // Request code 17 is matched in onRequestPermissionsResult, where a denial shows the
            // dialog with fromStart true.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }


    private void hideFolderList() {
        // The guard makes repeated hides (mask tap, folder pick, back key) harmless once the list
        // is down.
        if (folderListShown) {
            maskView.setVisibility(View.GONE);
            // Slides the list down by its own height over 300 ms; it becomes GONE only in
            // onAnimationEnd so it stays visible while moving.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(folderRecyclerView, "translationY", 0,
                    folderRecyclerView.getHeight()).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    folderRecyclerView.setVisibility(View.GONE);
                }
            });
            animator.start();
            folderListShown = false;
        }
    }

    /**
     * Used by the confirm button and by a confirming result in onActivityResult.
     */
    private void confirmSelection() {
        if (fileAdapter == null) {
            return;
        }
        // Paths keep the adapter's order; with nothing selected the caller receives an empty list.
        List<FileItem> items = fileAdapter.getSelectFiles();
        ArrayList<String> paths = new ArrayList<>();
        for (FileItem file: items) {
            paths.add(file.getPath());
        }
        // The result must be set before finish so it reaches the caller; false marks the paths as
        // not coming from the camera.
        returnResult(paths, false);
        finish();
    }

    private void hideFolderListWithoutAnimation() {
        // Posted so it runs after layout, when getHeight is the measured height rather than 0;
        // this parks the list where showFolderList starts its slide.
        folderRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                folderRecyclerView.setTranslationY(folderRecyclerView.getHeight());
                folderRecyclerView.setVisibility(View.GONE);
            }
        });
    }


    private void initFolderList() {
        loadFolders();

        // folders is never null here; it is empty when neither directory path was available,
        // leaving hasFolders false.
        if (folders == null || folders.isEmpty()) {
            return;
        }
        hasFolders = true;
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        FolderAdapter adapter = new FolderAdapter(this, folders);
        adapter.setOnFolderSelectListener(new FolderAdapter.OnFolderSelectListener() {
            @Override
            public void onFolderSelect(FileItem folder) {
                folderNameView.setText(folder.getName());
                titleView.setText(folder.getName());
                switchFolder(folder);
                hideFolderList();
            }
        });
        folderRecyclerView.setAdapter(adapter);
    }

    private void initFileList() {
        mFileLayoutManager = new LinearLayoutManager(this);
        fileRecyclerView.setLayoutManager(mFileLayoutManager);
        // The adapter enforces the limits and reports the running select count through the
        // listener below.
        fileAdapter = new FileAdapter(this, maxSelectCount, isSingleSelect);
        fileRecyclerView.setAdapter(fileAdapter);
        //解决刷新的时候RecyclerView 闪烁的问题
        ((SimpleItemAnimator)fileRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Must run after initFolderList so folders is filled, and after fileAdapter exists, since
        // switchFolder returns early without it.
        if (folders != null && !folders.isEmpty()) {
            FileItem folder = folders.get(0);
            titleView.setText(folder.getName());
            folderNameView.setText(folder.getName());
            switchFolder(folder);
        }

        fileAdapter.setOnFileSelectListener(new FileAdapter.OnFileSelectListener() {
            @Override
            public void onFileSelect(FileItem file, boolean isSelected, int selectCount) {
                // The label is the string_select text followed directly by the count, for example
                // the text then "3" for three picks.
                selectCountView.setText(getString(R.string.string_select)  +selectCount );
                updateConfirmButton(selectCount);
            }
        });

        fileAdapter.setOnFolderClickListener(new FileAdapter.OnFolderClickListener() {
            @Override
            public void onFolderClick(FileItem folder, int position) {
                // Opening a subfolder only swaps the list contents; title and folder label keep
                // the root folder's name.
                switchFolder(folder);
            }
        });

    }

    private void initListeners() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        findViewById(R.id.btn_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no root folders the toggle is ignored, so the list never appears.
                if (hasFolders) {
                    if (folderListShown) {
                        hideFolderList();
                    } else {
                        showFolderList();
                    }
                }
            }
        });

        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFolderList();
            }
        });
    }

    private void initViews() {
        fileRecyclerView = findViewById(R.id.rv_files);
        folderRecyclerView = findViewById(R.id.rv_folder);
        confirmTextView = findViewById(R.id.tv_confirm);
        emptyView = findViewById(R.id.tv_empty);
        confirmButton = findViewById(R.id.btn_confirm);
        selectCountView = findViewById(R.id.tv_select);
        View previewBtn = findViewById(R.id.btn_preview);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        previewBtn.setVisibility(View.INVISIBLE);
        folderNameView = findViewById(R.id.tv_folder_name);
        maskView = findViewById(R.id.masking);
        titleView = findViewById(R.id.title);
    }

    private void loadFolders() {
        // Appends to folders rather than replacing them; each root gets a null first argument and
        // a resource display name, and a null result is skipped, so zero, one or two roots appear.
        String path = FileUtils.getExternalFilesDir(this, null);
        if (!TextUtils.isEmpty(path)) {
            FileItem sdCard = FileItem.create(null,
                    path, getString(R.string.string_sdcard));
            if (sdCard != null) {
                folders.add(sdCard);
            }
        }
        String recvPath = FileUtils.getRecvFilesDir(this);
        if(!TextUtils.isEmpty(recvPath)){
            FileItem recvFolder = FileItem.create(null,
                    recvPath, getString(R.string.string_portfile));
            if (recvFolder != null) {
                folders.add(recvFolder);
            }
        }
    }

    private void showFolderList() {
        if (!folderListShown) {
            maskView.setVisibility(View.VISIBLE);
            // The reverse of hideFolderList, from its own height up to 0; VISIBLE is set when the
            // animation starts so the list is seen sliding in.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(folderRecyclerView, "translationY",
                    folderRecyclerView.getHeight(), 0).setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    folderRecyclerView.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
            folderListShown = true;
        }
    }

    private void switchFolder(FileItem folder) {
        // A null folder is ignored, as is any call before initFileList creates the adapter.
        if (folder == null || fileAdapter == null) {
            return;
        }
        currentFolder = folder;
        // Scrolling to the top first makes each newly opened folder start at its first entry.
        fileRecyclerView.scrollToPosition(0);
        List<FileItem> images = folder.getChildren();
        if (images == null || images.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // The adapter is refreshed even when children are null or empty, while the empty label is
        // shown.
        fileAdapter.refresh(images);
    }

    private void returnResult(ArrayList<String> images, boolean isCameraImage) {
        Intent intent = new Intent();
        // The keys "select_result" and "is_camera_image" are what the caller reads back.
        intent.putStringArrayListExtra("select_result", images);
        intent.putExtra("is_camera_image", isCameraImage);
        setResult(RESULT_OK, intent);
    }

	private void updateConfirmButton(int count) {
        String sure = getString(R.string.string_sure);
        // Examples: count 0 disables the button with the plain label; multi-select count 2 with
        // max 9 gives the label plus "(2/9)", with max 0 plus "(2)"; single select keeps the plain
        // label.
        if (count == 0) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);

            if (!isSingleSelect) {
                if (maxSelectCount > 0) {
                    confirmTextView.setText(sure + "(" + count + "/" + maxSelectCount + ")");
                    return;
                }
                confirmTextView.setText(sure + "(" + count + ")");
                return;
            }
        }
        confirmTextView.setText(sure);
    }

    private void initStatusBar() {
        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#373c3d"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 18, an is_confirm of true ends picking with the current selection;
        // otherwise the list is redrawn and the button recounted from the adapter.
        if (requestCode == 18) {
            if (data != null && data.getBooleanExtra("is_confirm", false)) {
                confirmSelection();
            } else {
                fileAdapter.notifyDataSetChanged();
                List<FileItem> images = fileAdapter.getSelectFiles();
                updateConfirmButton(images.size());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        Intent data = getIntent();
        // Defaults: no limit shown on the confirm label, and multiple selection.
        maxSelectCount = data.getIntExtra("max_select_count", 0);
        isSingleSelect = data.getBooleanExtra("is_single", false);
        selectedPaths = data.getStringArrayListExtra("selected");

        // Views must be found before listeners and lists use them, and the folder list built
        // before the file list opens its first folder.
        initStatusBar();
        initViews();
        initListeners();
        initFolderList();
        initFileList();

        requestStoragePermission();
        hideFolderListWithoutAnimation();
        // The confirm button starts disabled because nothing is selected yet.
        updateConfirmButton(0);
    }

    /**
     * 按键处理：先收起文件夹列表，否则返回上级目录
     *
     * @param keyCode  按键键值
     * @param event    键盘事件
     * @return  是否监听该事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the folder list open, back only closes it and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && folderListShown) {
            hideFolderList();
            return true;
        }
        //不在根目录时返回上级目录
        if(keyCode == KeyEvent.KEYCODE_BACK && null != folders && currentFolder != null && !folders.contains(currentFolder)) {
            // A current folder outside the roots is a subfolder, so back opens its parent; at a
            // root the key falls through to default handling.
            switchFolder(currentFolder.getParent());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 17 is the launch request; a denial of code 18 shows the dialog without setting
        // permissionPending.
        int resquest = 17;
        if (requestCode == resquest ) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(true);
            }
        } else if (requestCode == resquest + 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(false);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (permissionPending) {
            // Cleared before requesting so the re-request happens once per return from settings
            // unless another denial sets it again.
            permissionPending = false;
            requestStoragePermission();
        }
    }
}
