/*
 * Turns one touch into either a photo request or a recording. A delayed Runnable marks the start
 * of recording; a release before it runs cancels it and counts as a tap. recording and recordStart
 * are shared between that Runnable and the release handling, and onDraw colours the inner circle
 * from recording.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The round capture button: a tap asks for a photo; a press held for LONG_PRESS_MS starts a
 * recording, which its release stops with the seconds recorded. Red while recording.
 */
public class VideoPress extends View {

    public interface OnRecordListener {
        void onPhotoRequested();

        void onRecordStarted();

        void onRecordStopped(int seconds);
    }

    private static final long LONG_PRESS_MS = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRecordListener listener;
    private boolean recording;
    private long recordStart;

    private final Runnable startRecording = new Runnable() {
        @Override
        public void run() {
            // Runs only when the finger is still down after LONG_PRESS_MS; an earlier release
            // removes it first.
            recording = true;
            recordStart = SystemClock.uptimeMillis();
            invalidate();
            if (listener != null) {
                listener.onRecordStarted();
            }
        }
    };

    public VideoPress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recording starts 500 ms after the touch begins, unless the finger lifts or the
                // gesture is cancelled first.
                postDelayed(startRecording, LONG_PRESS_MS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startRecording);
                if (recording) {
                    recording = false;
                    invalidate();
                    // Rounded to the nearest second: 2400 ms gives (2400 + 500) / 1000 = 2, and
                    // 2600 ms gives 3.
                    int seconds = (int) ((SystemClock.uptimeMillis() - recordStart + 500) / 1000);
                    if (listener != null) {
                        listener.onRecordStopped(seconds);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onPhotoRequested();
                }
                break;
        }
        // Consuming ACTION_DOWN is what makes the later UP and CANCEL events arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The outer white circle fills the shorter side, and the inner circle is drawn at 70% of
        // that radius.
        float radius = Math.min(cx, cy);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(recording ? Color.RED : Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius * 0.7f, paint);
    }
}
