/*
 * Process-wide singleton that stores the application context for code given none; it is null until
 * setContext runs.
 */
package app.util2;

import android.content.Context;

/**
 * Hands the application context to classes that are not given one.
 */
public class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();
    private Context context;

    public static ServiceLocator getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Keeping the application context means a passed screen is never held alive here.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
