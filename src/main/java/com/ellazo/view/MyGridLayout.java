/*
 * Measures every child to one square key size and places the children in row-major order, three
 * per row. The rows are derived from the child count, and the block is centred in the space left
 * over. setLayoutStandard switches whether width or height decides the key size and asks for a new
 * layout. onLayout relies on onMeasure having given every child the same size.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of dial keys, three to a row, in the order of its children. Keys stay square: in
 * portrait the width sets the key size and the height follows, unless the given height is
 * smaller; in landscape the height does. The keys are centred in the room they leave.
 */
public class MyGridLayout extends ViewGroup {
    static final int COLUMNS = 3;

    public enum LayoutStandard {
        PORT, LAND
    }

    LayoutStandard layoutStandard = LayoutStandard.PORT;

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutStandard(LayoutStandard layoutStandard) {
        this.layoutStandard = layoutStandard;
        requestLayout();
    }

    /**
     * Ceiling division: 10 children give (10 + 2) / 3 = 4 rows, and 9 give 3.
     */
    int rows() {
        return (getChildCount() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least one row, so an empty grid does not divide by zero below.
        int rows = Math.max(rows(), 1);
        int key;
        if (layoutStandard == LayoutStandard.PORT) {
            key = MeasureSpec.getSize(widthMeasureSpec) / COLUMNS;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                // Example: width 1080, height at most 1200, 12 keys in 4 rows. Width gives 360 and
                // height gives 300, so the keys are 300 px.
                key = Math.min(key, MeasureSpec.getSize(heightMeasureSpec) / rows);
            }
        } else {
            // In landscape the width is not consulted; the height shared among the rows alone sets
            // the key size.
            key = MeasureSpec.getSize(heightMeasureSpec) / rows;
        }
        // EXACTLY on both axes forces every child to the same square, whatever size it asks for.
        int keySpec = MeasureSpec.makeMeasureSpec(key, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(keySpec, keySpec);
        }
        // resolveSize keeps an EXACTLY size and caps at an AT_MOST one. Here rows() is used
        // without the minimum of one, so an empty grid asks for zero height.
        setMeasuredDimension(resolveSize(key * COLUMNS, widthMeasureSpec), resolveSize(key * rows(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int startLeft = 0;
        int startTop = 0;
        if (getChildCount() > 0) {
            // Half of the unused width and height goes before the block. With a 1080 px wide view
            // and 300 px keys, startLeft is (1080 - 900) / 2 = 90. The first child stands for all,
            // since all were measured alike.
            startLeft = (r - l - COLUMNS * getChildAt(0).getMeasuredWidth()) / 2;
            startTop = (b - t - rows() * getChildAt(0).getMeasuredHeight()) / 2;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = startLeft + (i % COLUMNS) * child.getMeasuredWidth();
            int top = startTop + (i / COLUMNS) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
