package com.ellazo.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera screen that scans an account's QR code; the result returns to the login screen.
 */
public class ActivityQRScanner extends CaptureActivity {
}
