/*
 * Supplies BalanceSettingFragment as the page this fragment host screen shows.
 */
package com.ellazo.ui;

/**
 * The balance screen: the settings entries with the account's balance line.
 */
public class PortActivityBalance extends FragmentHostActivity {
    @Override
    BaseFragment createFragment() {
        return new BalanceSettingFragment();
    }
}
