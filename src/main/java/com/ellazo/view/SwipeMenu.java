package com.ellazo.view;

/**
 * The menu revealed by swiping a SlideMenuListView row, handed to its MenuCreator and to the
 * menu item clicks.
 */
public class SwipeMenu {
}
