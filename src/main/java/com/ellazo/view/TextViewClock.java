/*
 * Counts up from a start time. A self-reposting Runnable redraws the elapsed time every second,
 * but only while the view is attached. Setting the start time or attaching the view starts the
 * chain, and detaching stops it.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Shows the time passed since a moment (a call's connect time) as m:ss, or h:mm:ss past an hour,
 * and keeps counting once a second while it is attached to a window.
 */
public class TextViewClock extends TextView {
    Calendar startTime;

    /**
     * Posts itself again after each run, so one post keeps it ticking until removeCallbacks stops
     * it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showElapsed();
            postDelayed(this, 1000);
        }
    };

    public TextViewClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentTime(Calendar startTime) {
        this.startTime = startTime;
        // Pending ticks are removed first, so setting a new start never leaves two chains running.
        removeCallbacks(tick);
        showElapsed();
        // When the view is not attached, no tick is posted here; onAttachedToWindow starts one
        // later.
        if (isAttachedToWindow()) {
            postDelayed(tick, 1000);
        }
    }

    void showElapsed() {
        if (startTime == null) {
            return;
        }
        // A start time in the future counts as zero. 125 s shows as 2:05; 3725 s shows as 1:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - startTime.getTimeInMillis()) / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            setText(String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60));
        } else {
            setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (startTime != null) {
            removeCallbacks(tick);
            // post, not postDelayed, so the time is updated as soon as the view appears.
            post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain, so a detached view keeps no pending callbacks.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
