/*
 * Keeps one RadioButton checked among all buttons found at any depth below this layout. After
 * inflation, watchButtons walks the child tree, records the id of a checked button and makes this
 * group each button's change listener. onCheckedChanged then unchecks the previously checked
 * button, found by id, and reports the new id. Only buttons present when inflation finishes are
 * watched.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose buttons may sit anywhere below it, inside other layouts: checking one
 * unchecks the others.
 */
public class CustomRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CustomRadioGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private OnCheckedChangeListener listener;

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        watchButtons(this);
    }

    private void watchButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (button.isChecked()) {
                    // If the layout checks several buttons, the last one walked becomes the
                    // recorded one.
                    checkedId = button.getId();
                }
                button.setOnCheckedChangeListener(this);
            } else if (child instanceof ViewGroup) {
                watchButtons((ViewGroup) child);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Uncheck events and re-checks of the current button stop here. This includes the uncheck
        // caused below, so clearing the old button does not recurse.
        if (!isChecked || button.getId() == checkedId) {
            return;
        }
        int previous = checkedId;
        checkedId = button.getId();
        if (previous != View.NO_ID) {
            // The old button is found by id, so each button needs its own id.
            View old = findViewById(previous);
            if (old instanceof RadioButton) {
                ((RadioButton) old).setChecked(false);
            }
        }
        if (listener != null) {
            listener.onCheckedChanged(this, checkedId);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }
}
