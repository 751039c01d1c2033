/*
 * Single-method callback: an implementation receives a SwipeMenu and fills it.
 */
package com.ellazo.view;

/**
 * Fills the swipe menu of a SlideMenuListView row.
 */
public interface MenuCreator {
    void create(SwipeMenu menu);
}
