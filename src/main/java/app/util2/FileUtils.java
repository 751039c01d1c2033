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
        File dir = context.getExternalFilesDir(type);
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * The folder call recordings are written to, or "" while external storage is unavailable.
     */
    public static String getRecordDir(Context context) {
        return getExternalFilesDir(context, "record");
    }
}
