/*
 * Turns list rows that are SwipeItemView into rows that slide sideways to show a menu. Touch
 * events pass first through onInterceptTouchEvent, then onTouchEvent. These share the start point,
 * the touched position, the current row and a state of rest, scroll or horizontal drag. During a
 * drag, events go to the row's onSwipe. Listeners hear of slide start and end, menu open and
 * close, and menu item clicks. setAdapter wraps any adapter so that menuCreator fills each row's
 * menu.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SlideMenuListView extends ListView {
	/**
	 * Rest until a move passes a slop; then scroll or horizontal drag, chosen once per gesture.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_X_DRAGGING = 1;
	private static final int TOUCH_STATE_SCROLL = 2;

	private float downX, downY;
	private int touchState;
	private int touchedPosition;
	private SwipeItemView currentSwipeView;
	/**
	 * Given unchanged to each row that is touched; its meaning is up to SwipeItemView.
	 */
	private int swipeDirection = 1;
	private MenuCreator menuCreator;
	private MenuItemClickListener menuItemClickListener;
	private MenuStateListener menuStateListener;

	private Interpolator openInterpolator;
	private Interpolator closeInterpolator;
	private SlideListener slideListener;

	/**
	 * Declared in dp and converted to pixels in place by initDefaults, e.g. 5 dp at density 2
	 * becomes 10 px.
	 */
	private int verticalTouchSlop = 5;
	private int horizontalTouchSlop = 3;

	public SlideMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must run only once, because it overwrites the dp values with pixel values.
		initDefaults();
	}

	private int dpToPx(int dp) {
		// The cast truncates, e.g. 3 dp at density 1.5 gives 4.5, which becomes 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, edges included. For
	 * example, a view at (100, 200) sized 50×40 contains a raw point at (150, 240).
	 */
	public static boolean isEventInView(View view, MotionEvent event) {
		int viewLeft = 0, viewTop = 0;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		viewLeft = location[0];
		viewTop = location[1];
		return !(event.getRawX() < viewLeft)
			&&!(event.getRawX() > viewLeft + view.getWidth())
			&&!(event.getRawY() < viewTop)
			&&!(event.getRawY() > viewTop + view.getHeight());
	}

	private void initDefaults() {
		horizontalTouchSlop = dpToPx(horizontalTouchSlop);
		verticalTouchSlop = dpToPx(verticalTouchSlop);
		touchState = TOUCH_STATE_REST;
	}

	public Interpolator getCloseInterpolator() {
		return closeInterpolator;
	}

	public Interpolator getOpenInterpolator() {
		return openInterpolator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// The superclass still sees the down, so normal list scrolling and clicks stay
			// possible.
			boolean result = super.onInterceptTouchEvent(ev);
			touchState = TOUCH_STATE_REST;

			touchedPosition = pointToPosition((int) x, (int) y);
			// getChildAt takes an index among visible children. A touch off any row gives position
			// -1, so the index is out of range, null comes back and the instanceof check fails.
			View view = getChildAt(touchedPosition - getFirstVisiblePosition());
			if (view instanceof SwipeItemView) {
				if(currentSwipeView!=null && currentSwipeView.isMenuOpen()){
					// A down outside the open menu is taken over before currentSwipeView is
					// replaced, so onTouchEvent can still close the old row's menu.
					if(!isEventInView(currentSwipeView.getMenuView(),ev)){
						return true;
					}
				}
				currentSwipeView = (SwipeItemView) view;
				currentSwipeView.setSwipeDirection(swipeDirection);
			}

			// an open menu on another item keeps the touch in this list
			if(currentSwipeView!=null && currentSwipeView.isMenuOpen()){
				if(view != currentSwipeView){
					result = true;
				}
			}

			// The down is forwarded so the row records where the swipe started.
			if (currentSwipeView != null) {
				currentSwipeView.onSwipe(ev);
			}

			return result;
		case MotionEvent.ACTION_MOVE:
			// Once either distance passes its slop, the gesture is taken over, and vertical wins.
			// With slops of 10 and 6 px, dy 12 and dx 8 gives scroll, while dy 4 and dx 8 gives a
			// drag. The state changes only from rest.
			float dy = Math.abs((y - downY));
			float dx = Math.abs((x - downX));
			if (Math.abs(dy) > verticalTouchSlop
					|| Math.abs(dx) > horizontalTouchSlop) {
				if (touchState == TOUCH_STATE_REST) {
					if (Math.abs(dy) > verticalTouchSlop) {
						touchState = TOUCH_STATE_SCROLL;
					} else if (dx > horizontalTouchSlop) {
						touchState = TOUCH_STATE_X_DRAGGING;
						if (slideListener != null) {
							slideListener.onSlideStart(touchedPosition);
						}
					}
				}
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Downs are always handled here; other events only while a row is tracked, and otherwise
		// ListView handles them alone.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				|| currentSwipeView != null) {
			int action = ev.getAction();
			int oldPosition = touchedPosition;
			float x = ev.getX();
			float y = ev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				touchState = TOUCH_STATE_REST;
				
				touchedPosition = pointToPosition((int) ev.getX(),
						(int) ev.getY());
				
				// A new down on the same row whose menu is open counts as a drag straight away, so
				// the row can move or close its menu.
				if (touchedPosition == oldPosition
						&& currentSwipeView != null
						&& currentSwipeView.isMenuOpen()) {
					touchState = TOUCH_STATE_X_DRAGGING;
					
					currentSwipeView.onSwipe(ev);
					return true;
				}
				View view = getChildAt(touchedPosition
						- getFirstVisiblePosition());

				// A down elsewhere while a menu is open closes it and consumes the down. With
				// currentSwipeView cleared, the synthetic cancel reaches only ListView, which
				// clears its pressed and click state. The listener then gets the old position.
				if (currentSwipeView != null && currentSwipeView.isMenuOpen()) {
					currentSwipeView.closeMenu();
					currentSwipeView = null;
					MotionEvent cancelEvent = MotionEvent.obtain(ev);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					onTouchEvent(cancelEvent);
					if (menuStateListener != null)
						menuStateListener.onMenuClose(oldPosition);
					return true;
				}
				if (view instanceof SwipeItemView) {
					currentSwipeView = (SwipeItemView) view;
					currentSwipeView.setSwipeDirection(swipeDirection);
				}
				if (currentSwipeView != null) {
					currentSwipeView.onSwipe(ev);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Header views are subtracted so the position matches the row's own getPosition;
				// moves off that row or on a row with swiping disabled are left to ListView.
				touchedPosition = pointToPosition((int) ev.getX(),
						(int) ev.getY()) - getHeaderViewsCount();
				if((currentSwipeView!= null)&&(currentSwipeView.getSwipEnable())&&(touchedPosition == currentSwipeView.getPosition()))
				{
					float dy = Math.abs((y - downY));
					float dx = Math.abs((x - downX));
					if (touchState == TOUCH_STATE_X_DRAGGING) {
						if (currentSwipeView != null) {
							currentSwipeView.onSwipe(ev);
						}

						// Clearing the selector state and passing a cancel to ListView stops the
						// row highlight and list scrolling while the row slides.
						getSelector().setState(new int[] { 0 });
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(ev);
						return true;
					} else if (touchState == TOUCH_STATE_REST) {
						if (Math.abs(dy) > verticalTouchSlop) {
							touchState = TOUCH_STATE_SCROLL;
						} else if (dx > horizontalTouchSlop) {
							touchState = TOUCH_STATE_X_DRAGGING;
							if (slideListener != null) {
								slideListener.onSlideStart(touchedPosition);
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchState == TOUCH_STATE_X_DRAGGING) {
					if (currentSwipeView != null) {
						// The row settles its final state in onSwipe. Comparing before and after
						// fires the listener only when open or closed actually changed.
						boolean isBeforeOpen = currentSwipeView.isMenuOpen();
						currentSwipeView.onSwipe(ev);
						boolean isAfterOpen = currentSwipeView.isMenuOpen();
						if (isBeforeOpen != isAfterOpen) {
							if (menuStateListener != null) {
								if (isAfterOpen) {
									menuStateListener.onMenuOpen(touchedPosition);
								} else {
									menuStateListener.onMenuClose(touchedPosition);
								}
							}
						}
						// After a closing swipe the row is forgotten, so onSlideEnd then receives
						// -1.
						if (!isAfterOpen) {
							touchedPosition = -1;
							currentSwipeView = null;
						}
					}
					if (slideListener != null) {
						slideListener.onSlideEnd(touchedPosition);
					}
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Every adapter is wrapped, so getAdapter() returns the SwipeMenuAdapter, not the one
		// passed in.
		SwipeMenuAdapter menuAdapter = new SwipeMenuAdapter(getContext(),
				adapter) {
		

			@Override
			public void onMenuItemClick(SwipeMenuRow row,
					SwipeMenu menu,int index) {
				boolean close = false;
				if (menuItemClickListener != null) {
					close = menuItemClickListener.onMenuItemClick(
							row.getPosition(), menu, index);
				}
				// A listener returning true keeps the menu open; false, or no listener, closes it.
				if (currentSwipeView != null && !close) {
					currentSwipeView.closeMenu();
				}
			}

			@Override
			public void onMenuCreate(SwipeMenu menu) {
				// Without a creator, menus stay as SwipeMenuAdapter builds them.
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
			}
		};
		super.setAdapter(menuAdapter);
	}

	public void setCloseInterpolator(Interpolator interpolator) {
		closeInterpolator = interpolator;
	}

	public void setMenuCreator(MenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(
			MenuItemClickListener onMenuItemClickListener) {
		this.menuItemClickListener = onMenuItemClickListener;
	}

	public void setOnMenuStateChangeListener(MenuStateListener menuStateListener) {
		this.menuStateListener = menuStateListener;
	}

	public void setOnSlideListener(SlideListener onSlideListener) {
		this.slideListener = onSlideListener;
	}

	public void setOpenInterpolator(Interpolator interpolator) {
		openInterpolator = interpolator;
	}

	public void setSwipeDirection(int swipeDirection) {
		this.swipeDirection = swipeDirection;
	}

	public interface MenuStateListener {
		void onMenuOpen(int position);

		void onMenuClose(int position);
	}

	public interface SlideListener {
		void onSlideEnd(int position);

		void onSlideStart(int position);
	}

	/**
	 * Return true to keep the menu open after the click.
	 */
	public interface MenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}
}
