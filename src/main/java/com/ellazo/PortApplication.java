/*
 * Application subclass created once per process. onCreate publishes the instance and hands the
 * application context to ServiceLocator, while static Logger and Reporter objects send text to
 * logcat. A list of live screens lets logout finish all of them; screens must register with
 * addActivity for clearActivities to reach them. It also opens the call screen, and when calls end
 * it clears the call notification and the overlay.
 */
package com.ellazo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.ellazo.ui.PortIncallActivity;
import com.ellazo.view.OverlayManager;

import app.contact2.NotificationHelper;
import app.util2.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * The process singleton: logging, failure reports and the list of live screens.
 */
public class PortApplication extends Application {
    private static PortApplication instance;
    private static final Logger logger = new Logger();
    private static final Reporter reporter = new Reporter();
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        ServiceLocator.getInstance().setContext(this);
    }

    public static PortApplication getInstance() {
        return instance;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static Reporter getReporter() {
        return reporter;
    }

    public void log(String tag, String msg) {
        logger.log(tag, msg);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void logDebug(String tag, String msg) {
        logger.debug(tag, msg);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every live screen, newest first.
     */
    public void clearActivities() {
        // finish only asks each screen to close. The list is then emptied here, so a later
        // removeActivity from a closing screen removes nothing.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }
        activities.clear();
    }

    /**
     * Opens the call screen for that call, from any screen or from the service.
     */
    public void showCallView(int callId) {
        Intent intent = new Intent(this, PortIncallActivity.class);
        intent.putExtra("CALLID", callId);
        // NEW_TASK lets the screen start from the application context, which is not an activity;
        // SINGLE_TOP hands the intent to a call screen already on top instead of stacking a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The last call has ended: the call notification and the back-to-call button go.
     */
    public void onCallsEnded() {
        NotificationHelper.getInstance(this).cancelCallNotification(this);
        OverlayManager.getInstance().hide();
    }

    /**
     * Logging out: the back-to-call button and every in-app screen close.
     */
    public void cleanup() {
        OverlayManager.getInstance().hide();
        clearActivities();
    }

    public static class Logger {
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }

        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }
    }

    public static class Reporter {
        public void report(String title, String detail) {
            Log.e("PortApplication", title + ": " + detail);
        }
    }
}
