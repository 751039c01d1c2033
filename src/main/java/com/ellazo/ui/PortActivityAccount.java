/*
 * Supplies AccountSettingFragment as the page this fragment host screen shows.
 */
package com.ellazo.ui;

/**
 * The account screen: do-not-disturb, voicemail, call rules, forwarding and sign-out.
 */
public class PortActivityAccount extends FragmentHostActivity {
    @Override
    BaseFragment createFragment() {
        return new AccountSettingFragment();
    }
}
