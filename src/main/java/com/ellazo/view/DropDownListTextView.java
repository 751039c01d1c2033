/*
 * Auto-complete text field that draws a prefix in its left padding. setPreSuffix widens the
 * padding by the prefix's measured width and onDraw paints the prefix there. The two text helpers
 * add the prefix to the typed text or strip it from it. setAlwaysFilter can make the drop-down
 * ignore the typed text.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Text field with a drop-down list that, like TextViewWithSuffix, draws a prefix before its text
 * without making it part of getText().
 */
public class DropDownListTextView extends AppCompatAutoCompleteTextView {
    private String preSuffix = "";
    private int leftPadding;
    private int preSuffixWidth;
    private boolean alwaysFilter = true;

    public DropDownListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreSuffix(CharSequence suffix, boolean spaced) {
        preSuffix = (suffix == null) ? "" : suffix.toString();
        // Taking off the previous prefix width gets back the base padding. With padding 10 and a
        // 30 px prefix the padding is 40, and a new 20 px prefix then gives 10 + 20 = 30.
        leftPadding = getPaddingLeft() - preSuffixWidth;
        // With spaced set, the width includes one trailing space, so the typed text starts a space
        // after the prefix.
        String suffixText = (spaced && !TextUtils.isEmpty(preSuffix)) ? preSuffix + " " : preSuffix;
        preSuffixWidth = (int) getPaint().measureText(suffixText);
        setPadding(leftPadding + preSuffixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    public String getTextWithPreSuffix() {
        return preSuffix + getText().toString();
    }

    public void setTextRemovePreSuffix(CharSequence text) {
        if (!TextUtils.isEmpty(preSuffix) && text != null && text.toString().startsWith(preSuffix)) {
            // Only a leading copy of the prefix is removed; any other text is set unchanged.
            text = text.toString().substring(preSuffix.length());
        }
        setText(text);
    }

    /**
     * With false, the list is not narrowed by the typed text and shows all its items.
     */
    public void setAlwaysFilter(boolean alwaysFilter) {
        this.alwaysFilter = alwaysFilter;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(alwaysFilter ? text : "", keyCode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(preSuffix)) {
            // The prefix is drawn at the base padding with the field's own paint and baseline, so
            // it lines up with the typed text.
            canvas.drawText(preSuffix, leftPadding, getBaseline(), getPaint());
        }
    }
}
