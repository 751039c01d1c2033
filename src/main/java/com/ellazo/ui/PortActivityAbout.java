/*
 * Shows the about screen by setting its layout when created; there is no other state, menu or
 * behavior here.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.os.Bundle;

import com.openvox.voxcon.R;

/**
 * The about screen: the app's name and version.
 */
public class PortActivityAbout extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
