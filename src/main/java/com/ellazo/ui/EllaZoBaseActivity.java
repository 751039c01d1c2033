/*
 * Base activity that fills in shared managers, checks whether dialing may go ahead, places
 * outgoing calls, and keeps a floating in-call overlay in step with the activity lifecycle.
 * onCreate gets the singletons and registers the activity with the application, or sends the user
 * to the login screen when the engine is not initialized; onDestroy clears those references again.
 * onResume registers the alter-view receiver and either brings an incoming call to the front or
 * decides whether to show or hide the overlay. onPause unregisters that receiver and makes the
 * same overlay decision. onActivityResult records that overlay permission was asked and, 15
 * seconds later, sends the broadcast so the receiver can show the overlay if permission is now
 * granted.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.Instrumentation;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.NetworkManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.SipCallManager;
import com.ellazo.manager.SubscriptionManager;
import com.ellazo.view.OverlayManager;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.PermissionHelper;
import app.contact2.PortSipEngine;
import common.PreferenceStore;
import app.contact2.SipAccount;
import exceptions.CallInProgressException;
import exceptions.TooManyCallsException;
import app.util2.PrefixRule;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class EllaZoBaseActivity extends AppCompatActivity
{
    /**
     * Shared managers are filled in onCreate and set to null in onDestroy, so subclasses and the
     * inner receiver may only use them between those two calls.
     */
    public PortApplication application;
    public SipCallManager sipCallManager;
    public NetworkManager networkManager;
    public PreferenceStore preferenceStore;
    public ContactRepository contactRepository;
    public CallManager callManager;
    public SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
    /**
     * Static, so the one map is shared by every activity and outlives any single instance; it is
     * created lazily by getFragmentMap.
     */
    private static Map<Integer, Fragment> fragmentMap;
    /**
     * When false, the overlay checks in onPause and onResume hide the overlay instead of showing
     * it or asking for permission, onResume does not bring an incoming call forward, and the
     * receiver does nothing.
     */
    boolean overlayAllowed = true;
    LoaderManager loaderManager;
    /**
     * Synchronized so two threads calling at once cannot each create and return a separate map.
     */
    public static synchronized Map<Integer, Fragment> getFragmentMap()
    {
        if (fragmentMap == null)
        {
            fragmentMap = new HashMap<Integer, Fragment>();
        }
        return fragmentMap;
    }
    
    /**
     * Returns true only for a non-empty number with a login state other than 0 or 2; otherwise it
     * shows one toast naming the reason and returns false. An empty number shows the input tip
     * without reading the login state at all.
     */
    boolean checkDialAllowed(String number)
    {
        int tip = 0;
        
        if (StringUtils.isEmpty(number))
        {
            tip = R.string.input_number_tips;
        }
        else
        {
            // 0: not logged in, 2: login still in progress
            final int regState = AccountManager.getInstance().getLoginState();
            switch (regState)
            {
                case 2:
                    tip = R.string.inlongin_tips;
                    break;
                case 0:
                    tip = R.string.please_login_tips;
                    break;
                default :
                    return true;
            }
        }
        
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        return false;
    }
    
    /**
     * Injects a synthetic back key press from a new thread, because sendKeyDownUpSync waits for
     * the event to be handled and must not run on the main thread; any failure is only printed.
     */
    protected void sendBackKey()
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Formats the number as a URI in the default account's domain, lets a matching prefix rule
     * rewrite it, and asks callManager to create and start the session. A session id of zero or
     * more opens the call view; a negative id opens an alert that shows that id as the failure
     * code. Too-many-calls and call-in-progress failures become toasts instead of propagating to
     * the caller.
     */
    public void makeInvite(final String number, final int callmode, final ContactType type, final int callType)
    {
        AccountManager.getInstance();
        if (TextUtils.isEmpty(number))
        {
            Toast.makeText(this, R.string.empty_numaber_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        
        try
        {
            SipAccount account = null;
            account = AccountManager.getDefaultAccount(this);
            String dest = SipUriUtils.formatUriForMessage(number, account.getDomain());
            PrefixRule rule = PrefixRule.find(this, account.getRowId(), dest);
            // With no matching rule the formatted destination is used unchanged.
            dest = rule == null ? dest : rule.applyRule(dest);
            CallSession call =
                callManager.createOutgoingCall(this, sipCallManager, null, -1, account.getUri(), dest, null, callmode, type, callType);
            call.startCall(this);
            if (call.getSessionId() > -1)
            {
                application.showCallView(call.getCallId());
            }
            else
            {
                PortActivityAlterDialog.startDialog(this.getApplicationContext(), call.getRemoteParty(), this.getString(R.string.invite_failue_code) + call.getSessionId(),
                    this.getString(R.string.invite_failue));
            }
        }
        catch (TooManyCallsException e)
        {
            Toast.makeText(this, R.string.toomanycalls, Toast.LENGTH_SHORT).show();
        }
        catch (CallInProgressException e)
        {
            Toast.makeText(this, R.string.call_in_progress_tips, Toast.LENGTH_SHORT).show();
        }
    }
    
    protected void setOverlayAllowed(boolean allowed)
    {
        this.overlayAllowed = allowed;
    }
    
    /**
     * Does nothing when the layout has no view with the toolbar id, so any subclass may call it
     * safely even without a toolbar.
     */
    protected void setupToolbar(String title)
    {
        final Toolbar toolbar = this.findViewById(R.id.toolBar);
        if (toolbar != null)
        {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitle(title);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            // 设置标题的外边距
            toolbar.setTitleMarginStart(0);
            // The toolbar has to be installed as the action bar first; only then does
            // getSupportActionBar return it for the up-button setting.
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The flag is stored before anything else so that later overlay checks stop requesting
        // permission. The alter-view broadcast is then posted 15 seconds later through the
        // handler, and onDestroy removes it if it is still pending.
        if (requestCode == 88)
        {
            // In case if permission granted, overlay icon will be added on top
            // of your activity on resume
            preferenceStore.putBoolean(this, "0jgso943jr", true);
            alterViewRunnable = new Runnable()
            {
                
                @Override
                public void run()
                {
                    final Intent intent = new Intent("com.openvox.app.action.ALTERVIEW");
                    // setPackage limits delivery to this app, which matches the not-exported
                    // registration in onResume.
                    intent.setPackage(getPackageName());
                    EllaZoBaseActivity.this.sendBroadcast(intent);
                }
            };
            handler.postDelayed(alterViewRunnable, 15000L);
        }
    }
    
    /**
     * Created in onCreate and used only for the delayed alter-view broadcast.
     */
    Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.loaderManager = this.getLoaderManager();
        this.application = (PortApplication)getApplicationContext();
        // With no initialized engine, the service is told to unregister, the login screen opens,
        // the tracked activities are cleared and this one finishes. finish only schedules the
        // close, so the setup below still runs.
        if (!PortSipEngine.getInstance().isInitialized())
        {
            final Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("com.openvox.app.action.UNREGIEST");
            PortSipService.start(this, intent);
            
            Intent loginIntent = new Intent(this, PortActivityLogin.class);
            loginIntent.setAction("com.openvox.app.action.UNREGIEST");
            startActivity(loginIntent);
            
            this.application.clearActivities();
            finish();
        }
        
        this.contactRepository = ContactRepository.getInstance();
        this.contactRepository.initLabelCache(this);
        networkManager = NetworkManager.getInstance();
        callManager = CallManager.getInstance();
        preferenceStore = PreferenceStore.getInstance();
        sipCallManager = SipCallManager.getInstance();
        // Tracked by the application until onDestroy removes it.
        this.application.addActivity(this);
        handler = new Handler();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.alterViewReceiver = null;
        this.application.removeActivity(this);
        this.contactRepository = null;
        this.sipCallManager = null;
        this.callManager = null;
        // The pending broadcast runnable is removed before the handler is dropped, so no broadcast
        // is sent on behalf of a destroyed activity.
        if (handler != null)
        {
            if (alterViewRunnable != null)
            {
                handler.removeCallbacks(alterViewRunnable);
            }
            
        }
        handler = null;
        alterViewRunnable = null;
        this.preferenceStore = null;
        this.application = null;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws, so these two calls must stay matched.
        unregisterReceiver(alterViewReceiver);
        final CallSession activeCall = this.callManager.findActiveSession();
        
        // The overlay is shown only while the active session is INCALL and overlays are allowed.
        // Without draw-over permission, the permission is requested only while the stored flag is
        // unset. In every other case the overlay is hidden.
        if (this.callManager.getSessionCount() > 0 && activeCall != null && activeCall.getState() == CallSession.CallState.INCALL && this.overlayAllowed)
        {
            
            if (!Settings.canDrawOverlays(this))
            {
                boolean overlayAsked = preferenceStore.getBoolean(this, "0jgso943jr", false);
                if (!overlayAsked)
                {
                    PermissionHelper.requestOverlayPermission(this);
                }
            }
            else
            {
                OverlayManager.getInstance().show(this);
            }
        }
        else
        {
            OverlayManager.getInstance().hide();
        }
    }
    
    Runnable alterViewRunnable;
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        this.alterViewReceiver = new AlterViewReceiver();
        // A fresh receiver is registered on each resume and is not exported, so only broadcasts
        // from this app reach it.
        registerReceiver(this.alterViewReceiver, new IntentFilter("com.openvox.app.action.ALTERVIEW"), RECEIVER_NOT_EXPORTED);
        final CallSession incomingCall = this.callManager.findIncomingSession();
        
        // An incoming call takes priority: its call view is shown, the overlay is hidden, and the
        // active-call check below is skipped.
        if (this.overlayAllowed && this.callManager.getSessionCount() > 0 && incomingCall != null && incomingCall.getState() == CallSession.CallState.INCOMING)
        {
            this.application.showCallView(incomingCall.getCallId());
            OverlayManager.getInstance().hide();
            return;
        }
        
        final CallSession activeCall = this.callManager.findActiveSession();
        // This is the same overlay decision as in onPause, so coming back to a screen during a
        // call shows the overlay again.
        if (this.callManager.getSessionCount() > 0 && activeCall != null && activeCall.getState() == CallSession.CallState.INCALL && this.overlayAllowed)
        {
            
            if (!Settings.canDrawOverlays(this))
            {
                boolean overlayAsked = preferenceStore.getBoolean(this, "0jgso943jr", false);
                if (!overlayAsked)
                {
                    PermissionHelper.requestOverlayPermission(this);
                }
            }
            else
            {
                OverlayManager.getInstance().show(this);
            }
        }
        else
        {
            OverlayManager.getInstance().hide();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    AlterViewReceiver alterViewReceiver;
    
    /**
     * Handles the broadcast posted after the permission screen. If any active session exists and
     * overlays are allowed, it shows the overlay when permission is now granted, or asks again
     * only while the stored flag is unset. Unlike onPause, it does not require the INCALL state
     * and never hides the overlay.
     */
    class AlterViewReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            
            if ("com.openvox.app.action.ALTERVIEW".equals(intent.getAction()))
            {
                if (EllaZoBaseActivity.this.callManager.getSessionCount() > 0 && EllaZoBaseActivity.this.callManager.findActiveSession() != null)
                {
                    if (EllaZoBaseActivity.this.overlayAllowed)
                    {
                        
                        if (!Settings.canDrawOverlays(EllaZoBaseActivity.this))
                        {
                            final boolean overlayAsked = preferenceStore.getBoolean(EllaZoBaseActivity.this, "0jgso943jr", false);
                            if (!overlayAsked)
                            {
                                PermissionHelper.requestOverlayPermission(EllaZoBaseActivity.this);
                            }
                        }
                        else
                        {
                            OverlayManager.getInstance().show(EllaZoBaseActivity.this);
                        }
                    }
                }
            }
        }
    }
}
