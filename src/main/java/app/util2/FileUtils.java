/*
 * Builds the paths of the app's folders under its external files area, and first checks that
 * external storage is mounted. Every named folder comes from getExternalFilesDir, which returns an
 * empty string when storage is missing or Android gives no folder. getRecordDir turns that empty
 * string into null.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths of the app's files.
 */
public class FileUtils {
    /**
     * The app's external files folder of that type, or "" while external storage is unavailable.
     */
    public static String getExternalFilesDir(Context context, String type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        // Android creates the folder if needed, but it can still return null, for example when
        // storage goes away between the check and this call.
        File dir = context.getExternalFilesDir(type);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's own folder for voice messages, videos and photos, or "" while external storage
     * is unavailable.
     */
    public static String getBaseDir(Context context) {
        // A null type gives the root of the app's external files folder.
        return getExternalFilesDir(context, null);
    }

    /**
     * The folder of what the camera screen captures, or "".
     */
    public static String getMediaDir(Context context) {
        return getExternalFilesDir(context, Environment.DIRECTORY_DCIM);
    }

    /**
     * The folder of files received from others, or "".
     */
    public static String getRecvFilesDir(Context context) {
        return getExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The folder call recordings are written to, or null while external storage is unavailable.
     */
    public static String getRecordDir(Context context) {
        String dir = getExternalFilesDir(context, "record");
        // Only this getter turns the empty string into null, so its callers test for null, not for
        // empty.
        return dir.isEmpty() ? null : dir;
    }
}
