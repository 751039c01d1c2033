/*
 * Requests the permissions as soon as the screen is created. After each answer it checks all of
 * them again, rather than reading the answer's results. While some are missing, a non-cancelable
 * dialog offers another request or leaving, and the screen finishes only through one of those
 * outcomes or full approval.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.openvox.voxcon.R;

import app.contact2.PermissionHelper;

/**
 * Asks for the given permissions. It returns RESULT_OK once all are granted, and result code 1
 * when the user chooses to leave the app instead.
 */
public class PortActivityPermission extends Activity {
    /**
     * Extra holding the String array of permissions, as set by requestPermissionsForResult.
     */
    static final String EXTRA_PERMISSIONS = "permissions";
    final int requestCode = 1;
    String[] permissions;

    /**
     * The caller's requestCode comes back in its onActivityResult; this screen's own request code
     * is the constant 1.
     */
    public static void requestPermissionsForResult(Activity activity, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PortActivityPermission.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] asked, int[] grantResults) {
        // The asked array and grantResults are ignored; the check covers every permission in the
        // extra.
        if (PermissionHelper.hasPermissions(this, permissions)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.string_tips)
                .setMessage(R.string.permission_need_tips)
                .setPositiveButton(R.string.permission_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(R.string.permission_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // the caller can tell a chosen exit apart.
                        setResult(1);
                        finish();
                    }
                }).show();
    }
}
