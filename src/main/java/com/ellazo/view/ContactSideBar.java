/*
 * A vertical index bar of the letters A to Z plus "#" that reports the letter under the user's
 * finger to a listener. The touch position is mapped to a letter slot, and a grey background is
 * drawn while the bar is pressed.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.openvox.voxcon.R;

public class ContactSideBar extends View {
    /**
     * Touch mapping and drawing both divide the view's height by this array's length, so changing
     * it changes both.
     */
    public static String[] LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private boolean touching;
    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();

    public interface OnTouchingLetterChangedListener {
        void onLetterChanged(String str);

        void onTouchUp();
    }

    public ContactSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps the touch height to a slot by its share of the view height. With a height of 540
        // and y at 270, i is (270 / 540) * 27 = 13.5, truncated to 13, which is "N". Positions
        // past either end give indexes that the range checks below drop.
        int i = (int) ((event.getY() / getHeight()) * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // A press reports its letter even if nothing is set to listen for moves.
                if (i > -1 && i < LETTERS.length && this.listener != null) {
                    this.listener.onLetterChanged(LETTERS[i]);
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (this.listener != null) {
                    this.listener.onTouchUp();
                }
                break;
            // Moves report each in-range letter but return before invalidate, because the pressed
            // background does not change during a drag.
            case MotionEvent.ACTION_MOVE:
                if (i <= -1 || i >= LETTERS.length) {
                    return true;
                }
                if (this.listener != null) {
                    this.listener.onLetterChanged(LETTERS[i]);
                }
                return true;
            default:
                return true;
        }
        // Reached only on down and up, and redraws so the background appears or disappears with
        // the touching flag.
        invalidate();
        return true;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touching) {
            canvas.drawColor(Color.parseColor("#CFCFCF"));
        }
        int height = getHeight();
        int width = getWidth();
        // Each letter gets an equal integer slice, and its baseline sits at the bottom of that
        // slice. With a height of 540 each slice is 20 pixels, so "A" sits at 20 and "#" at 540.
        int singleHeight = height / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            this.paint.setColor(getResources().getColor(R.color.ellazo_color_darkgray));
            this.paint.setAntiAlias(true);
            this.paint.setTextSize(24.0f);
            canvas.drawText(LETTERS[i], (width / 2) - (this.paint.measureText(LETTERS[i]) / 2.0f), (singleHeight * i) + singleHeight, this.paint);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }
}
