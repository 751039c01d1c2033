/*
 * Hosts a SubscribeFragment through FragmentHostActivity, which asks createFragment for the
 * screen's content.
 */
package com.ellazo.ui;

/**
 * The requests to see our presence: accept, reject, delete.
 */
public class PortActivitySubscribe extends FragmentHostActivity {
    @Override
    BaseFragment createFragment() {
        return new SubscribeFragment();
    }
}
