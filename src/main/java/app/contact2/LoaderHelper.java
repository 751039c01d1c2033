/*
 * Starts or restarts a LoaderManager loader from any thread. When the caller is not already on the
 * UI thread, the call is posted to the activity's UI thread. A null activity, manager or callback
 * makes either method a silent no-op.
 */
package app.contact2;

import android.app.Activity;
import android.app.LoaderManager;
import android.os.Bundle;
import android.os.Looper;

public class LoaderHelper {
    /**
     * 是否为主线程
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 安全的Thread实始化Looader
     */
    public static <D> void initLoaderSafely(final Activity activity, final LoaderManager loaderManager, final int loaderId, final Bundle args, final LoaderManager.LoaderCallbacks<D> callback) {
        if (activity == null || loaderManager == null || callback == null) {
            return;
        }
        // Off the main thread the init is queued with runOnUiThread and runs later, so the loader
        // may not exist yet when this method returns.
        if (!isMainThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderManager.initLoader(loaderId, args, callback);
                }
            });
        } else {
            loaderManager.initLoader(loaderId, args, callback);
        }
    }

    /**
     * Uses the same thread dispatch as initLoaderSafely, but restartLoader discards any loader
     * already under loaderId and starts a new one with args.
     */
    public static <D> void restartLoaderSafely(final Activity activity, final LoaderManager loaderManager, final int loaderId, final Bundle args, final LoaderManager.LoaderCallbacks<D> callback) {
        if (activity != null && loaderManager != null && callback != null) {
            if (!isMainThread()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaderManager.restartLoader(loaderId, args, callback);
                    }
                });
            } else {
                loaderManager.restartLoader(loaderId, args, callback);
            }
        }
    }
}
