/*
 * Drives the file picker activity under Robolectric with a small tree of real files in the app's
 * external folders: a root with two files and a docs folder, plus a downloads folder listed as
 * received files. Rows are found by their text after forcing a layout, then clicked, and the main
 * looper is idled so each click's effects land before the assertions. The tests cover the pick
 * count on the send button, going up a folder with Back, single-pick replacement, the returned
 * path list, and the denied-permission dialog that leads to app settings.
 */
package com.donkingliang.imageselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.openvox.voxcon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorActivityTest {

    /**
     * Set fresh by files() before each test; root is the app's external files folder and received
     * its downloads subfolder.
     */
    Application app;
    File root;
    File received;

    @Before
    public void files() throws Exception {
        // Storage is marked mounted before the external folders are asked for, so the folders
        // below are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        root = app.getExternalFilesDir(null);
        received = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs and createNewFile must both report true, so a leftover or failed file stops the
        // test in setup rather than at a later assertion.
        assertTrue(new File(root, "docs").mkdirs());
        for (File f : new File[] {new File(root, "a.txt"), new File(root, "b.txt"), new File(root, "docs/c.txt"),
                new File(received, "r.txt")}) {
            assertTrue(f.createNewFile());
        }
    }

    /**
     * Multi-pick with the given limit.
     */
    ActivityController<FileSelectorActivity> open(int max) {
        return open(max, false);
    }

    /**
     * The extras carry the limit and the single flag. setup() takes the activity through create,
     * start and resume, so the list is filled before the test touches it.
     */
    ActivityController<FileSelectorActivity> open(int max, boolean single) {
        Intent intent = new Intent(app, FileSelectorActivity.class).putExtra("max_select_count", max)
                .putExtra("is_single", single);
        return Robolectric.buildActivity(FileSelectorActivity.class, intent).setup();
    }

    @Test
    public void filesPickedAcrossFoldersComeBackAsTheirPaths() {
        // Granted before the activity starts, so its file list can load without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileSelectorActivity activity = open(2).get();
        TextView confirm = activity.findViewById(R.id.tv_confirm);
        // With nothing picked, the send button starts disabled.
        assertFalse(activity.findViewById(R.id.btn_confirm).isEnabled());

        click(activity, R.id.rv_files, "docs");
        click(activity, R.id.rv_files, "c.txt");
        // The label shows picks over the limit: one of two.
        assertEquals("Send(1/2)", confirm.getText().toString());
        // Back goes up a folder, the pick stays
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        click(activity, R.id.rv_files, "a.txt");
        click(activity, R.id.rv_files, "b.txt");
        assertEquals("Send(2/2)", confirm.getText().toString());

        // the folder drawer opens the received files
        activity.findViewById(R.id.btn_folder).performClick();
        // In the folder drawer, the downloads folder is listed under this name.
        click(activity, R.id.rv_folder, "Received files");
        assertEquals("Received files", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(row(activity, R.id.rv_files, "r.txt") != null);

        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // With a limit of 2, the third pick (b.txt) is not added, so the result keeps c.txt and
        // a.txt as full paths in pick order.
        assertEquals(Arrays.asList(new File(root, "docs/c.txt").getPath(), new File(root, "a.txt").getPath()),
                result.getStringArrayListExtra("select_result"));
        // The lookup defaults to true, so this passes only when the activity puts false
        // explicitly.
        assertFalse(result.getBooleanExtra("is_camera_image", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inSingleModeAPickReplacesTheLastOne() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Limit 0 with single mode on.
        FileSelectorActivity activity = open(0, true).get();
        click(activity, R.id.rv_files, "a.txt");
        click(activity, R.id.rv_files, "b.txt");
        // In single mode the label carries no count.
        assertEquals("Send", ((TextView) activity.findViewById(R.id.tv_confirm)).getText().toString());
        activity.findViewById(R.id.btn_confirm).performClick();
        // The second tap replaced the first, so only b.txt is returned.
        assertEquals(Arrays.asList(new File(root, "b.txt").getPath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("select_result"));
    }

    @Test
    public void onlyTheBackKeyGoesUpAFolder() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileSelectorActivity activity = open(0).get();
        click(activity, R.id.rv_files, "docs");
        // Volume-down must not leave the folder, so c.txt is still listed.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(row(activity, R.id.rv_files, "c.txt") != null);
    }

    @Test
    public void aDeniedStoragePermissionShowsOneDialogLeadingToSettingsAndIsAskedAgainOnReturn() {
        // Opened without the storage permission, so the activity asks for it on start with request
        // code 17.
        ActivityController<FileSelectorActivity> controller = open(0);
        FileSelectorActivity activity = controller.get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(17, first.requestCode);

        // the system's permission screen answers no
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started permission screen is answered with a denial, which is delivered back to the
        // activity as a result.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, first.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // A denial shows exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the positive button's handler runs and starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Returning from settings through the restart path makes the activity ask again, so the
        // last request is a new object.
        controller.pause().stop().restart().start().resume();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // the other request's denial shows its dialog once too
        activity.onRequestPermissionsResult(18, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** the row of that list showing that name, laid out as on screen; null when none */
    static View row(Activity activity, int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        // Forced visible and laid out at 480 by up to 2000 pixels, because a RecyclerView creates
        // its child rows only during layout; rows below that height are not found.
        list.setVisibility(View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the whole row, so a click reaches the row's handler rather than only its
            // text.
            if (hasText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void click(Activity activity, int listId, String name) {
        // When no row matches, row returns null and this throws NullPointerException, failing the
        // test at the click.
        row(activity, listId, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares against the CharSequence directly, so styled text also
            // matches; nested groups are searched depth-first.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
