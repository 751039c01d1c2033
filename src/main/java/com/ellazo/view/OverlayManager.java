/*
 * Shows a "back to call" button in its own window through the WindowManager, and can hide it
 * again. One shared instance keeps the button and the manager that added it. show and hide are
 * synchronized on that instance, and a non-null button marks the shown state. A tap looks up the
 * active call, removes the button and opens that call's screen.
 */
package com.ellazo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.openvox.voxcon.R;

/**
 * The floating "back to call" button shown over other screens while a call goes on. The caller
 * has checked the overlay permission.
 */
public class OverlayManager implements View.OnClickListener {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final OverlayManager instance = new OverlayManager();
    private WindowManager windowManager;
    private View button;

    public static OverlayManager getInstance() {
        return instance;
    }

    public synchronized void show(Activity activity) {
        // Only one button exists at a time; show while it is shown does nothing.
        if (button != null) {
            return;
        }
        // The application context is used, so the button holds no reference to the activity, which
        // may finish while the button stays.
        Context context = activity.getApplicationContext();
        TextView view = new TextView(context);
        view.setText(R.string.overlay_back_to_call);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(this);
        // TYPE_APPLICATION_OVERLAY places the window above other apps. FLAG_NOT_FOCUSABLE leaves
        // key input to the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
        // The button is recorded only after addView returns, so a failed add leaves the manager in
        // the not-shown state.
        button = view;
    }

    public synchronized void hide() {
        if (button != null) {
            // windowManager is always set whenever button is non-null, because show assigns it
            // before adding the view.
            windowManager.removeView(button);
            button = null;
        }
    }

    public boolean isShown() {
        return button != null;
    }

    /**
     * Opens the call screen on the call in progress.
     */
    @Override
    public void onClick(View view) {
        // The session is found before the button goes. The button is removed even when no call is
        // active, and then no screen is opened.
        CallSession call = CallManager.getInstance().findActiveSession();
        hide();
        if (call != null) {
            PortApplication.getInstance().showCallView(call.getCallId());
        }
    }
}
