/*
 * Full-screen call screen that shows over the lock screen, keeps the display on, sends volume keys
 * to the voice-call stream, and turns the base overlay off while it is visible. It observes the
 * session list and finishes once no sessions remain; accept intents, whether at creation or
 * through onNewIntent, answer the session on the given line. A proximity listener is registered in
 * onResume and removed in onPause. It writes the sensor value into the window brightness, and
 * dispatchTouchEvent drops touches while that value is zero or less.
 */
package com.ellazo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.openvox.voxcon.R;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import app.contact2.NotificationHelper;
import common.PreferenceStore;

import java.util.Observable;
import java.util.Observer;

public class PortIncallActivity extends EllaZoBaseActivity implements Observer
{
    
    Window window;
    
    SensorManager sensorManager;
    
    final int initialFlag = 0;
    CallSession currentCall = null;
    /**
     * Added to the window in onCreate so the call screen wakes and unlocks the device and stays on
     * for the whole call.
     */
    final int incallWindowFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    
    /**
     * Starts positive so that touches pass through until the proximity sensor first reports a
     * value.
     */
    float screenBrightness = 10;
    
    private void registerSensor()
    {
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    private void unregisterSensor()
    {
        sensorManager.unregisterListener(proximityListener);
    }
    
    private SensorEventListener proximityListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent event)
        {
            // The proximity reading is used directly as the window brightness, so a reading of 0
            // sets the darkest brightness and also makes dispatchTouchEvent swallow touches.
            screenBrightness = event.values[0];
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = screenBrightness;
            window.setAttributes(lp);
            
        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            
        }
    };
    
    // touches are ignored while the proximity sensor reports the phone is close
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (screenBrightness > 0)
            return super.dispatchTouchEvent(ev);
        else
            return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        window = getWindow();
        this.window.addFlags(this.incallWindowFlags);
        setContentView(R.layout.mainview);
        this.activityContext = this;
        // Runs the observer check once before registering, so an activity started with no sessions
        // finishes at once.
        update(null, null);
        this.callManager.createSessionList().addObserver(this);
        
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Keeps the base class from floating the overlay over the call screen itself; onPause
        // turns it back on.
        setOverlayAllowed(false);
        Intent in = getIntent();
        if (in != null)
        {
            // If the line id matches no session and no sessions exist at all, the activity
            // finishes; if other sessions exist, it stays open.
            if ("com.openvox.app.action.ACCEPT".equals(in.getAction()))
            {
                int callId = in.getIntExtra("CALLID", -1);
                boolean video = in.getBooleanExtra("video", false);
                NotificationHelper.getInstance(this).cancelCallNotification(this);
                CallSession call = CallManager.getInstance().findSessionByLine(callId);
                if (call != null)
                {
                    call.accept(this, null, video);
                }
                else if (CallManager.getInstance().getSessionCount() == 0)
                {
                    finish();
                }
            }
        }
        
        NotificationHelper.getInstance(this).cancelCallNotification(this);
        if (CallManager.getInstance().getSessionCount() < 1)
        {
            Intent loginActivity = new Intent(this, PortActivityLogin.class);
            startActivity(loginActivity);
        }
    }
    
    Context activityContext;
    
    @Override
    protected synchronized void onDestroy()
    {
        // Must run before super.onDestroy, which sets callManager to null and would leave this
        // call without it.
        this.callManager.createSessionList().deleteObserver(this);
        this.setVolumeControlStream(AudioManager.STREAM_RING);
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            if ("com.openvox.app.action.ACCEPT".equals(intent.getAction()))
            {
                int callId = intent.getIntExtra("CALLID", -1);
                boolean video = intent.getBooleanExtra("video", false);
                NotificationHelper.getInstance(this).cancelCallNotification(this);
                CallSession call = CallManager.getInstance().findSessionByLine(callId);
                if (call != null)
                {
                    call.accept(this, null, video);
                }
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        // Set before super.onPause so that the base overlay check inside it already sees overlays
        // allowed when leaving this screen.
        setOverlayAllowed(true);
        super.onPause();
        
        // Stored flag is true only between this screen's onResume and onPause.
        PreferenceStore.getInstance().putBoolean(this, "3fjsmvia", false);
        this.unregisterSensor();
    }
    
    @Override
    protected void onResume()
    {
        // Cleared before super.onResume so the base class hides the overlay and does not reopen
        // the call view over this screen.
        this.setOverlayAllowed(false);
        
        super.onResume();
        
        // Prefers an incoming session, then an active one; with neither, the activity finishes.
        if ((this.currentCall = this.callManager.findIncomingSession()) == null)
        {
            if ((this.currentCall = this.callManager.findActiveSession()) == null)
            {
                finish();
            }
        }
        if (currentCall != null)
        {
            if (this.currentCall.isHeld())
            {
                currentCall.setHeld(true);
                currentCall.setHeld(false);
            }
        }
        
        this.registerSensor();
        PreferenceStore.getInstance().putBoolean(this, "3fjsmvia", true);
    }
    
    @Override
    public synchronized void update(Observable observable, Object data)
    {
        // When the last session ends, the application is told before the activity finishes; a
        // destroyed activity is left alone.
        if (!isDestroyed())
        {
            if (this.callManager.getSessionCount() < 1)
            {
                application.onCallsEnded();
                finish();
                return;
            }
        }
    }
}
