/*
 * Host set-up for every test run (surefire listener): installs the device parts that Robolectric
 * lacks before any test starts, as the system does when a device boots.
 */
package com.ellazo.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class HostListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        // Runs once per test run, before the first test starts, so every test class finds the
        // provider installed and the PBX certificate trusted.
        KeyStoreStandIn.install();
        PbxHost.trustServer();
    }
}
