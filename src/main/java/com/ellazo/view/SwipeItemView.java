/*
 * Stacks the row's content and its menu in a FrameLayout and moves both with translationX, never
 * by layout. offset, from 0 to the menu's width, is the single state. setOffset clamps it and
 * places both views from it, and onSwipe drives it from touch. Direction 1 slides the content left
 * and brings the menu in from the right edge; -1 mirrors that. The position shown is kept in the
 * menu row.
 */
package com.ellazo.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A SlideMenuListView row: the adapter's row view with its swipe menu beside it. Dragged
 * sideways (direction 1: to the left, the menu on the right; -1: the other way) the row moves
 * to reveal the menu, which stays open when dragged past half its width.
 */
public class SwipeItemView extends FrameLayout {
    private final View contentView;
    private final SwipeMenuRow menuView;
    private int swipeDirection = 1;
    /**
     * Pixels the content has moved, from 0 when closed to the menu's width when open.
     */
    private int offset;
    private float downX;
    /**
     * Offset at touch down, so dragging an open menu continues from where it is rather than from
     * zero.
     */
    private int downOffset;

    public SwipeItemView(View contentView, SwipeMenuRow menuView) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        addView(contentView);
        // WRAP_CONTENT width makes the menu as wide as its items, and that width is the largest
        // offset allowed.
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    public View getMenuView() {
        return menuView;
    }

    public int getPosition() {
        return menuView.getPosition();
    }

    void setPosition(int position) {
        menuView.setPosition(position);
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /** A row whose menu is empty does not move. */
    public boolean getSwipEnable() {
        return menuView.getChildCount() > 0;
    }

    public boolean isMenuOpen() {
        // True as soon as the row has moved at all, not only when the menu is fully open.
        return offset > 0;
    }

    public void closeMenu() {
        setOffset(0);
    }

    /**
     * Follows a touch gesture: the row moves with the finger and, on release, the menu opens or
     * closes fully.
     */
    public boolean onSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = offset;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getSwipEnable()) {
                    // The offset follows the finger from the down point. With direction 1, down at
                    // x = 300 and a move to x = 200 give downOffset + 100; with -1, the sign
                    // flips, so a drag to the right opens the menu.
                    setOffset(downOffset + (int) ((downX - ev.getX()) * swipeDirection));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps at half the menu. With a 200 px menu, an offset of 120 gives 240 > 200, so
                // the menu opens to 200; an offset of 90 closes it. A cancel snaps the same way.
                setOffset(offset * 2 > menuView.getWidth() ? menuView.getWidth() : 0);
                break;
        }
        // Always reports the event as handled, even when the row cannot move.
        return true;
    }

    private void setOffset(int value) {
        // Clamped to 0 through the menu's width; a menu that is 0 wide keeps the row closed.
        offset = Math.max(0, Math.min(value, menuView.getWidth()));
        contentView.setTranslationX(-offset * swipeDirection);
        // With direction 1, a 1080 px row and offset 200, the menu sits at 880, flush right. With
        // -1, it moves from minus its width to 0 as the offset grows.
        menuView.setTranslationX(swipeDirection > 0 ? getWidth() - offset : offset - menuView.getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Widths are known only after layout, so the positions are reapplied from the kept offset
        // each time.
        setOffset(offset);
    }
}
