/*
 * Reorders list rows by dragging. onInterceptTouchEvent takes a down event when the judge says it
 * lands on a row's move handle, and records that row in dragPosition. onTouchEvent then swaps the
 * dragged item with each row the finger enters, keeping dragPosition on it. On up or cancel it
 * ends the drag and asks the judge to persist the order. Without a judge, touches behave as in a
 * plain ListView.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A list whose rows are reordered by dragging: a touch the judge accepts starts a drag, the row
 * changes places with each row it is moved over, and the judge is told when it is dropped. The
 * adapter must be a DataListAdapter.
 */
public class DragListView extends ListView {
    private DragModeJudge judge;
    /**
     * The row the dragged item sits at now, or INVALID_POSITION while no drag is running.
     */
    private int dragPosition = INVALID_POSITION;

    /**
     * Decides where a drag may start and keeps the order after a drop.
     */
    public interface DragModeJudge {
        /**
         * Whether a drag starts at a touch on the row view at that position; x and y are screen
         * coordinates.
         */
        boolean isOverMoveHandle(View item, int position, int x, int y);

        /** The rows were dropped in a new order. */
        void persistPriorities();
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragModeJudgeMent(DragModeJudge judge) {
        this.judge = judge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && judge != null) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            View item = getChildAt(position - getFirstVisiblePosition());
            if (position != INVALID_POSITION
                    && judge.isOverMoveHandle(item, position, (int) ev.getRawX(), (int) ev.getRawY())) {
                dragPosition = position;
                // Intercepting the down event sends the rest of the gesture to onTouchEvent below
                // instead of to the row's children.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition) {
                    ListAdapter adapter = getAdapter();
                    if (adapter instanceof WrapperListAdapter) {
                        // ListView wraps the adapter when headers or footers are added, so the
                        // inner adapter is the one cast.
                        adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                    }
                    ((DataListAdapter<?>) adapter).swapItems(dragPosition, position);
                    // Dragging from row 2 across rows 3 and 4 gives swapItems(2, 3) and then
                    // swapItems(3, 4), leaving the item at row 4.
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                // A cancel also persists, so the swaps made up to that point are kept.
                judge.persistPriorities();
                break;
        }
        return true;
    }
}
