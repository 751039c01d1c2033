/*
 * Checks and requests runtime permissions, the overlay permission and the battery-optimization
 * exemption for activities and fragments. hasPermissionSet picks one of three permission arrays by
 * its two flags. It passes that array to hasPermissions, which checks each entry through
 * isPermissionGranted. Request methods return at once, and results come back through the caller's
 * onRequestPermissionsResult or onActivityResult with the given request code. The battery
 * exemption is partly tracked in AppConfig under IgnoringBattery, which requestIgnoreBattery
 * writes and isIgnoringBattery reads.
 */
package app.contact2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionHelper {

    static HashMap<String, Boolean> permissionCache =new HashMap<String, Boolean>() ;
    static boolean initialized=false;

     static final String[] phonePermissions=new String[] { Manifest.permission.CALL_PHONE,Manifest.permission.PROCESS_OUTGOING_CALLS};
    /**
     * Camera and microphone only. This is the set checked when the caller is not a call app,
     * including through hasDefaultPermissions.
     */
    public static String[] mediaPermissions = new String[] {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * Adds contacts and external storage to the media set. It is required only together with the
     * overlay check.
     */
    public static String[] fullPermissions = new String[] {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The call-app set without the overlay: media plus contacts, without storage.
     */
    public static String[] basicPermissions = new String[] {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS};

    public static boolean hasDefaultPermissions(Context context) {
        return hasPermissionSet(context,false,false);
    }
    /**
     * 悬浮窗口权限
     * 麦克风 录音权限
     * 相机
     * 读取及写入联系人
     */
    public static boolean hasPermissionSet(Context context, boolean hasOverlay,boolean isCallApp) {
        // hasOverlay alone has no effect, because with isCallApp false the media set is used. For
        // example, (true, true) needs the full set plus overlay, (false, true) needs the basic
        // set, and (true, false) needs only camera and microphone.
        if (isCallApp && hasOverlay) {
            if (!hasPermissions(context, fullPermissions) || !canDrawOverlays(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                return false;
            }
        } else if (isCallApp) {
            if (!hasPermissions(context, basicPermissions)) {
                return false;
            }
        } else {
            if (!hasPermissions(context, mediaPermissions)) {
                return false;
            }
        }
        return true;
    }
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities in the default category, the ones an implicit
        // startActivity can reach. A true result therefore means some activity can receive the
        // intent.
        return context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY).size()>0;
    }
    /**
     * 请求特定权限
     */
    public static void requestPermission(Activity activity, String permission, String tips,int requestCode) {
        ArrayList<String> requestPermissions = new ArrayList<>();
        // Nothing happens when the permission is already granted. The toast serves as a rationale
        // and is shown only when the system says one is due and tips is non-empty. The request is
        // made either way.
        if (!isPermissionGranted(activity, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                if (!TextUtils.isEmpty(tips)) {
                    Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
                }
            }
            ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        }
    }
    public static void requestPermissionFromFragment(Fragment fragment, String permission, String tips,int requestCode) {

        ArrayList<String> requestPermissions = new ArrayList<>();
        // Uses the platform fragment's own request, so the result reaches that fragment's
        // onRequestPermissionsResult rather than the activity's.
        if (!isPermissionGranted(fragment.getActivity(), permission)) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                if (!TextUtils.isEmpty(tips)) {
                    Toast.makeText(fragment.getActivity(), tips, Toast.LENGTH_LONG).show();
                }
            }
            fragment.requestPermissions( new String[] { permission }, requestCode);
        }
    }



    public static void requestOverlayPermission(Activity activity) {
        // Opens the overlay settings screen only when the permission is missing. Request code 88
        // lets the caller recognize the return in onActivityResult.
        if (!canDrawOverlays(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            startOverlaySettings(activity, 88);
        }
    }
    public static void startOverlaySettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI makes the settings screen show this app's switch directly.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

   /**
    * Shows a dialog that cannot be dismissed by tapping outside. Cancel only closes it. OK closes
    * it and opens this app's details page, where permissions can be granted by hand.
    */
   public static   void showSettingsDialog(boolean flag, final Activity activity, String messages)
    {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(activity).setCancelable(false).setTitle(activity.getResources().getString(R.string.string_tips)).setMessage(messages);
        alertdialogbuilder.setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();

            }
        });
        alertdialogbuilder.setPositiveButton(activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });

        alertdialogbuilder.show();
    }
    public static boolean requestIgnoreBattery(Activity activity) {
        String pkg = activity.getPackageName();
        // The exemption request exists from Android 6.0, and the activity is started only when
        // something handles it. The flag is then saved as true before any answer, so
        // isIgnoringBattery reports true afterwards. The method always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + pkg));
            if (isIntentResolvable(activity, intent)) {
                activity.startActivity(intent);
            }
            AppConfig.getInstance().putBoolean(activity, "IgnoringBattery", true);
        }

       return true;
    }
    /**
     * 判断权限是否已经赋予
     *
     * @param context    上下文
     * @return 是否已经赋予权限
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if(context==null){
            Log.d("testDangercePermission","testDangercePermission");
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 判断多个权限是否已经赋予
     *
     * @return 多个权限同时赋予结果
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        // Stops at the first missing permission. An empty list returns true.
        for (String permission : permissions) {
            if (!isPermissionGranted(context,  permission)) {
                return false;
            }
        }
        return true;
    }
    /**
     * 判断是否在电池优化忽略列表中
     * @return true  已经忽略
     */
    public static boolean isIgnoringBattery(Context context) {
        String pkg = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Short-circuits in order. Any version below 6.0 counts as exempt, then the saved flag is
        // read, and only then PowerManager is queried.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                AppConfig.getInstance().getBoolean(context, "IgnoringBattery", false) ||
                pm.isIgnoringBatteryOptimizations(pkg);

    }

    public static boolean canDrawOverlays(Context context, String permission) {
        // Only the overlay action string triggers a real check. Any other string, and any version
        // below 6.0, returns true. On 6.0 and later the outer test makes the first ternary branch
        // the one taken, so the result is Settings.canDrawOverlays.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (Settings.canDrawOverlays(context) ? true : canDrawOverlay0(context)) : true;
            }
            return true;
        }
        return true;

    }
    /***
     * 测试是否有悬浮窗权限，通过添加view进行测试
     */
    private static boolean canDrawOverlay0(Context context) {
        // Probes by adding a small wrap-content TextView window at (50, 50) and removing it at
        // once. The window uses the overlay type from 8.0 and the system alert type before it. A
        // refused add throws a RuntimeException, which is read as no permission.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 50;
        wmParams.y = 50;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.format = PixelFormat.RGBA_8888;
        TextView viewToAdd = new TextView(context);
        try {
            wm.addView(viewToAdd, wmParams);
            wm.removeViewImmediate(viewToAdd);
        } catch (RuntimeException ex) {
            return false;
        }
        return true;
    }

}
