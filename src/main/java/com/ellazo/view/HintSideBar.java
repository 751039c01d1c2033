/*
 * Builds a letter bubble and a ContactSideBar inside one FrameLayout and registers itself as the
 * bar's listener. Each touched letter therefore comes here first, shows in the bubble and is then
 * passed on to the outside listener. Release hides the bubble and is passed on the same way.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An A-Z index bar along the right edge with a bubble that shows the letter under the finger
 * while it is pressed. Letters and the release are passed on to the listener.
 */
public class HintSideBar extends FrameLayout implements ContactSideBar.OnTouchingLetterChangedListener {
    private final TextView hint;
    private ContactSideBar.OnTouchingLetterChangedListener listener;

    public HintSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels: at density 2, the 72 dp bubble becomes 144 px square and the 24
        // dp bar becomes 48 px wide.
        float density = getResources().getDisplayMetrics().density;
        hint = new TextView(context);
        hint.setTextSize(32);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0xCC455A64);
        hint.setTextColor(0xFFFFFFFF);
        // The bubble stays hidden until the first letter is touched.
        hint.setVisibility(GONE);
        addView(hint, new LayoutParams((int) (72 * density), (int) (72 * density), Gravity.CENTER));
        ContactSideBar bar = new ContactSideBar(context, null);
        // Because this view is the bar's only listener, the bubble is always updated before the
        // outside listener hears of a letter.
        bar.setOnTouchingLetterChangedListener(this);
        addView(bar, new LayoutParams((int) (24 * density), LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public void setOnChooseLetterChangedListener(ContactSideBar.OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLetterChanged(String letter) {
        hint.setText(letter);
        hint.setVisibility(VISIBLE);
        // An outside listener is optional; without one, the bar still drives the bubble.
        if (listener != null) {
            listener.onLetterChanged(letter);
        }
    }

    @Override
    public void onTouchUp() {
        // GONE, rather than INVISIBLE, takes the bubble out of layout until the next touch.
        hint.setVisibility(GONE);
        if (listener != null) {
            listener.onTouchUp();
        }
    }
}
