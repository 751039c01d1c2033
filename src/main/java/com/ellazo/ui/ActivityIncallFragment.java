/*
 * Drives the in-call screen for SIP calls: it keeps one current CallSession and, on each refresh,
 * lays out caller details, the video renderers and one of four bottom bars (incoming, outgoing,
 * in-call action pager, DTMF dialpad) chosen from that session's state. Refreshes run as
 * refreshTask on mainHandler, posted from call-list observer updates, two app broadcasts, touches,
 * clicks and onResume, and refreshCallUi rebuilds the screen from currentCall each time. Bars and
 * action views are inflated lazily, cached in fields and swapped into bottomBarContainer, which a
 * five-second timer empties again while video is shown. Caller contact data arrives through one
 * cursor loader restarted per call id, and the wake lock, receivers, observer and renderers are
 * taken and released in paired lifecycle callbacks.
 */
package com.ellazo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.view.CallControlsView;
import com.ellazo.view.CustomRadioGroup;
import com.ellazo.view.MyGridLayout;
import com.ellazo.view.RoundedImageView;
import com.ellazo.view.TextViewClock;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;

import app.adapter.AudioDeviceAdapter;
import app.adapter.ViewListPagerAdapter;
import app.contact2.AppConfig;
import app.contact2.Contact;
import app.contact2.ContactRepository;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.PermissionHelper;
import app.contact2.PortSipEngine;
import dialog.AlertHelper;
import app.contact.ContactExtension;
import app.contact.ContactExtensionGuard;
import app.util2.ActionEvent;
import app.util2.CallMediaType;
import app.util2.DimenUtils;
import app.util2.FileUtils;
import app.util2.SipUriUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance serves as listener for its buttons, checkboxes, view pager, call-session list,
 * dialog, cursor loader and speaker control, so the onClick and onCheckedChanged switches route
 * purely by the id of the view that fired.
 */
public class ActivityIncallFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, ViewPager.OnPageChangeListener, Observer, DialogInterface.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener, CallControlsView.OnSpeakerActionListener
{

    /**
     * Selects which set of action buttons setupActionGrid lays out; refreshCallUi only ever passes
     * AUDIO_MODE or VIDEO_MODE, and MODE_NONE is the value callMode holds before the first layout.
     */
    enum CallMode
    {
        AUDIO_MODE, VIDEO_MODE, CONFERENCE_MODE, MODE_NONE
    }

    /**
     * Engine used directly for call statistics, media updates and both kinds of transfer (refer
     * and attendedRefer).
     */
    PortSipEngine sipClient;
    /**
     * The session every button, bar and refresh acts on; set in onCreateView and moved only by
     * update() and by tapping the second line, so most handlers read whatever it holds at click
     * time.
     */
    CallSession currentCall;
    /**
     * Destination field of the transfer dialog while it is open; set to null when a dialog button
     * is pressed or the focused call terminates, so onActivityResult writes a picked number only
     * into a live dialog.
     */
    EditText numberInput;

    private AudioDeviceReceiver audioDeviceReceiver = new AudioDeviceReceiver();
    AlterViewReceiver alterViewReceiver;

    /**
     * Static, so it is shared by every instance of this fragment; onResume clears it and
     * onDestroyView sets it again.
     */
    static boolean paused = true;
    /**
     * Each bar is inflated on first use by its getter and then reused; showBottomBar keeps at most
     * one of them inside bottomBarContainer at a time.
     */
    private LinearLayout incomingBar, calloutBar, bottomBarIncall, bottomBarContainer, dtmfBar;
    private ViewPager viewPager;
    private ViewListPagerAdapter pagerAdapter;
    Context appContext = null;
    Drawable defaultAvatar;

    /**
     * Toggled by a double tap on the remote video area, together with the window fullscreen flag
     * and the remote scaling type.
     */
    boolean isFullscreen;
    private LinearLayout remoteContainer;
    private LinearLayout localContainer;

    /**
     * Shows the far-end video, and during an outgoing ringing call it also serves as the local
     * camera preview; released in onDestroyView.
     */
    private PortSIPVideoRenderer remoteRenderer = null;
    private PortSIPVideoRenderer localRenderer = null;
    /**
     * Shows the screen-share stream when the session has one; tapping it flips the session's share
     * mode and forces a refresh.
     */
    private PortSIPVideoRenderer shareRenderer = null;
    /**
     * Pages of the action pager, each a GridLayout of up to columnsPerPage cells; rebuilt by
     * setupActionGrid and read by pagerAdapter.
     */
    private ArrayList<View> pagerViews;

    /**
     * Created lazily by updateWakeLock and held only while video or a conference is running;
     * released on pause.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Passed to every DTMF send; onCreateView sets it to 0 when the stored setting is 0 and to 1
     * for any other value.
     */
    private int dtmfType = 1;
    private boolean inbandDtmf = true;
    /**
     * Read in onActivityCreated; when true, an incoming-direction call in a ringing stage binds
     * its video to remoteRenderer before it is answered.
     */
    private boolean earlyMedia;

    /**
     * Maps each action id to its pager cell; filled once in onCreateView and the same views are
     * detached and re-added to fresh grid pages on each layout.
     */
    HashMap<Integer, View> actionViews;
    private LayoutInflater inflater = null;
    /**
     * Directory handed to startRecord on auto-recording after answer and to notifyMediaChange.
     */
    private String recordPath = null;
    /**
     * Idle time after the last touch or click before hideBarTask runs.
     */
    private final int hideDelayMs = 5000;
    private Runnable hideBarTask = null;
    private Runnable refreshTask = null;
    private Runnable networkStatsTask = null;
    private Handler mainHandler;
    private ImageView networkButton;
    private TextView networkDetailText;
    /**
     * Photo per contact, keyed by id and type; a null photo is cached too, so a contact without
     * one is not looked up again for this fragment's lifetime.
     */
    private HashMap<String, Bitmap> avatarCache = new HashMap<>();
    /**
     * The list object given to audioDeviceAdapter; it is refilled in place with clear and addAll
     * rather than replaced, so the adapter keeps seeing current devices after
     * notifyDataSetChanged.
     */
    private List<PortSipEnumDefine.AudioDevice> audioDevices = new ArrayList<>();
    /**
     * Used only for the in-call speaker icon when the pager is first wired; later icon updates
     * read the device from callManager instead.
     */
    private PortSipEnumDefine.AudioDevice currentAudioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;

    AudioDeviceAdapter audioDeviceAdapter;
    /**
     * singleLineView shows one caller; multiLinesView shows two lines when more than one session
     * exists.
     */
    private View singleLineView, multiLinesView;

    /**
     * Identifies the single loader this fragment initialises and restarts, so restarting replaces
     * the previous caller query.
     */
    final int cursorLoaderId = 45538;

    /**
     * Entry i labels element i of the 15-element array filled by getAudioStatistics; entries 3 and
     * 11 get a percent sign when shown.
     */
    String[] audioStatLabels =
            {
                    "sent bytes",
                    "sent packets",
                    "sent but lost packet",
                    "sent/lost packets",
                    "round-trip time(ms)",
                    "Audio codec",
                    "sent jitter(ms)",
                    "sent audio level",
                    "received bytes",
                    "received packets",
                    "received but lost packets",
                    "received/lost received",
                    "Received Audio codec type",
                    "received jitter(ms)",
                    "received audio level"
            };

    /**
     * Entry i labels element i of the 20-element video array; updateNetworkStats shows the first
     * 15 of them.
     */
    String[] videoStatLabels =
            {
                    "sent bytes",
                    "sent packets",
                    "sent but lost packet",
                    "sent/lost",
                    "round-trip time(ms)",
                    "Video codec type",
                    "Frame width",
                    "Frame height",
                    "Bitrate",
                    "Frame rate ",
                    "received bytes",
                    "received packets",
                    "droped packet",
                    "received/lost",
                    "Video codec",
                    "Frame width for received",
                    "Frame height for received",
                    "Bitrate for received",
                    "Framerate for received",
                    "sent bytes"
            };

    /**
     * While true, showBottomBar dismisses the speaker popup but leaves the current bar unchanged.
     */
    boolean layoutFrozen = false;

    /**
     * The open transfer dialog, if any; replaced each time the transfer action is pressed and
     * dismissed when the focused call terminates.
     */
    Dialog transferDialog = null;
    /**
     * Request code matched in onActivityResult to the number picker started from the transfer
     * dialog.
     */
    final int pickNumberRequestCode = 4721;

    CallMode callMode = CallMode.MODE_NONE;
    /**
     * Speaker-button helper bound to the callout and in-call speaker buttons; dismissed whenever a
     * bar is shown or hidden so its popup does not outlive the button.
     */
    CallControlsView callControls = null;

    /**
     * Offsets are in multiples of the view's own size: this one starts one full height above the
     * final position and ends at it; the next three mirror it for leaving upward and for entering
     * and leaving at the bottom.
     */
    Animation
            slideInFromTop
            = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    Animation
            slideOutToTop
            = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

    Animation
            slideInFromBottom
            = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    Animation
            slideOutToBottom
            = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

    final int paginationPadding = 16;

    /**
     * Number of action cells per pager page; also drives page padding and the third-page
     * indicator.
     */
    int columnsPerPage = 4;

    /**
     * Echo line of the dialpad; sendDtmf appends each digit it sends, and it stays null until the
     * dialpad bar is first built.
     */
    TextView dtmfText;

    boolean isDragging = false;
    /**
     * Copies of the last touch-up and touch-down on the remote view, compared with the next
     * touch-down to detect a double tap.
     */
    MotionEvent prevTouchUp;
    MotionEvent touchDown;

    /**
     * Longest gap, in milliseconds, between a touch-up and the next touch-down that still counts
     * as a double tap.
     */
    int tapTimeoutMs = 500;

    private int spareCounter = 0;

    /**
     * Builds the outgoing-call bar: hang-up goes to onClick, mute to onCheckedChanged, and the
     * speaker button to callControls; needs callControls and audioDeviceAdapter, which
     * onCreateView creates first.
     */
    void createCalloutBar()
    {
        calloutBar = (LinearLayout) inflater.inflate(R.layout.view_callout_bottombar, null);
        calloutBar.findViewById(R.id.fragment_dialing_hanup).setOnClickListener(this);
        ImageButton
                calloutSpeakerButton
                = calloutBar.findViewById(R.id.fragment_callout_speaker);
        callControls.bindSpeaker(calloutSpeakerButton, audioDeviceAdapter, this);

        CheckBox calloutMuteButton = calloutBar.findViewById(R.id.fragment_callout_mute);
        calloutMuteButton.setOnCheckedChangeListener(this);

    }

    /**
     * Builds the dialpad bar; setupDialpad wires every key to onClick and finds dtmfText inside
     * it.
     */
    void createDtmfBar()
    {
        dtmfBar = (LinearLayout) inflater.inflate(R.layout.view_incall_dtmf, null);
        View dtmfView = dtmfBar.findViewById(R.id.view_dtmf);
        dtmfView.setOnClickListener(this);
        dtmfBar.findViewById(R.id.fragment_dialing_digits_back).setOnClickListener(this);
        setupDialpad(dtmfBar);
    }

    /**
     * Only inflates the layout; getIncallBar then calls setupPager to wire the pager and buttons
     * in it.
     */
    void createIncallBar()
    {
        bottomBarIncall = (LinearLayout) inflater.inflate(R.layout.view_incall_bottombar, null);
    }

    /**
     * Builds the ringing bar whose audio-answer, video-answer and reject buttons all route to
     * onClick.
     */
    void createIncomingBar()
    {
        incomingBar = (LinearLayout) inflater.inflate(R.layout.view_incoming_bottombar, null);
        incomingBar.findViewById(R.id.fragment_incoming_audiocall).setOnClickListener(this);
        incomingBar.findViewById(R.id.fragment_incoming_videocall).setOnClickListener(this);
        incomingBar.findViewById(R.id.fragment_incoming_hanup).setOnClickListener(this);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    /**
     * Any orientation other than portrait, including undefined, is treated as landscape by every
     * caller.
     */
    public boolean isPortrait()
    {
        Configuration cfg = getResources().getConfiguration();
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        else
            return false;
    }

    /**
     * Builds the caller query from the loader arguments; with no bundle, as on the first init,
     * both ids stay -1 so the query matches no remote row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        int remoteId = -1;
        // currentCallId records which call this query belongs to so that onLoadFinished can find
        // the session again; only the most recent request's id is kept.
        currentCallId = -1;
        if (null != bundle)
        {
            currentCallId = bundle.getInt("CALLID", -1);
            CallSession session = activity.callManager.findSessionByLine(currentCallId);
            if (null != session)
            {
                remoteId = session.getCallRecord().getRemoteId();
            }
        }

        // Selects the remote row whose _id equals the session's remote id, passed as a string
        // argument.
        return new CursorLoader(activity, PortDatabase.RemoteColumns.contentUri, null,
                "_id=?", new String[]{"" + remoteId}, null);
    }

    int currentCallId = 0;

    /**
     * Attaches the contact found for the loaded remote row to the session and asks it to redraw;
     * nothing happens if that call's session is gone.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        int contactId = -1;
        // System contacts are the default type when the cursor has no rcontact_type column.
        int contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();

        CallSession session = activity.callManager.findSessionByLine(currentCallId);
        if (null != session)
        {
            if (CursorUtils.isUsable(cursor))
            {
                contactId = cursor.getInt(cursor.getColumnIndex("rcontact_id"));
                if (cursor.getColumnIndex("rcontact_type") >= 0)
                {
                    contactType = cursor.getInt(cursor.getColumnIndex("rcontact_type"));
                }

                cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.getString(cursor.getColumnIndex("remote_uri"));
            }

            Contact contact = null;
            // Ids of zero or below, and types other than system or local, leave contact null, and
            // null is still stored on the session below.
            if (contactId > 0)
            {
                if (contactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal())
                    contact = ContactRepository.getSystemContact(activity, contactId);
                else if (contactType == ContactType.CONTACT_TYPE_LOCAL.ordinal())
                    contact = ContactRepository.getLocalContact(activity, contactId);
            }

            session.setContact(contact);
            session.refreshDisplay();

        }

    }

    /**
     * Highlights the indicator dot at the selected page index and resets every other dot, so the
     * dot count in the layout must cover the page count.
     */
    @Override
    public void onPageSelected(int position)
    {
        LinearLayout indicate = getIncallBar().findViewById(R.id.avcall_pager_indicate);
        for (int i = 0; i < indicate.getChildCount(); i++)
        {
            ImageView view = (ImageView) indicate.getChildAt(i);
            int image = position == i ? R.drawable.indicate_current_selector : R.drawable.indicate_default_selector;
            view.setImageResource(image);
        }

    }

    /**
     * Re-reads the device list, then decides by its size: more than two devices returns true
     * without switching; exactly two toggles the manual device; fewer than two changes nothing and
     * returns false.
     */
    @Override
    public boolean onSpeakerLongClick(View v, View speakerView, int keycode)
    {
        audioDevices.clear();
        List<PortSipEnumDefine.AudioDevice> newDevices = AudioDeviceAdapter.orderedDevices(activity.callManager.getAvailableDevices());
        audioDevices.clear();
        audioDevices.addAll(newDevices);
        audioDeviceAdapter.notifyDataSetChanged();

        if (audioDevices.size() > 2)
        {
            return true;
        }

        if (audioDevices.size() == 2)
        {
            PortSipEnumDefine.AudioDevice manualAudioDevice = activity.callManager.getCurrentAudioDevice();

            // toggle device
            int index = audioDevices.indexOf(manualAudioDevice);
            PortSipEnumDefine.AudioDevice device = (index == 1) ? audioDevices.get(0) : audioDevices.get(1);
            activity.callManager.setManualAudioDevice(device);
        }

        return false;
    }

    /**
     * Position must be inside the current device list; an out-of-range position is ignored instead
     * of throwing.
     */
    @Override
    public void onAudioDeviceSelected(View view, int id, int position)
    {
        if (audioDevices != null && audioDevices.size() > position)
        {
            PortSipEnumDefine.AudioDevice device = audioDevices.get(position);
            activity.callManager.setManualAudioDevice(device);
        }
    }

    /**
     * Registered on the image inside each action cell; onActionClicked uses the image's parent id,
     * so the image must stay a direct child of the cell whose id was set in createActionView.
     */
    class ActionClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            onActionClicked(v);
        }
    }

    /**
     * For a call with video the status block moves below the minimise button, aligned left with
     * left-aligned text and no avatar; otherwise it is centred with the avatar shown.
     */
    void layoutCallStatus(boolean inCall)
    {
        View view = getView().findViewById(R.id.fragment_dialing_callstatus);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (inCall)
        {
            lp.addRule(RelativeLayout.BELOW, R.id.fragment_dialing_min);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            getView().findViewById(R.id.fragment_dialing_avatar)
                    .setVisibility(View.GONE);

            lp1.gravity = Gravity.LEFT;

            // The same lp object is reused for every setMargins call and applied only once at the
            // end, so the margins that reach the status block are those of the last setMargins in
            // each branch.
            lp.setMargins((int) getResources().getDimension(
                    R.dimen.fragment_marginLeft), 0, 0, 0);
            view.findViewById(R.id.fragment_dialing_name).setLayoutParams(lp1);

            lp.setMargins(
                    (int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_number_marginTop), 0, 0);
            view.findViewById(R.id.fragment_dialing_number).setLayoutParams(lp1);

            lp.setMargins(
                    (int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_time_marginTop), 0, 0);
            view.findViewById(R.id.fragment_dialing_time).setLayoutParams(lp1);

            lp.setMargins(
                    (int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_stage_marginTop), 0, 0);

        }
        else
        {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            getView().findViewById(R.id.fragment_dialing_avatar)
                    .setVisibility(View.VISIBLE);

            lp1.gravity = Gravity.CENTER;
            view.findViewById(R.id.fragment_dialing_name).setLayoutParams(lp1);

            lp.setMargins(
                    0,
                    (int) getResources().getDimension(R.dimen.fragment_dialing_number_marginTop), 0, 0);
            view.findViewById(R.id.fragment_dialing_number).setLayoutParams(lp1);

            lp.setMargins(
                    0,
                    (int) getResources().getDimension(R.dimen.fragment_dialing_time_marginTop), 0, 0);
            view.findViewById(R.id.fragment_dialing_time).setLayoutParams(lp1);

            lp.setMargins(
                    0,
                    (int) getResources().getDimension(R.dimen.fragment_dialing_stage_marginTop), 0, 0);

        }
        view.findViewById(R.id.fragment_dialing_stage).setLayoutParams(lp1);

        view.setLayoutParams(lp);

    }

    /**
     * True only for a running conference that is not audio-only, that is a video conference.
     */
    synchronized boolean isInConference()
    {

        return activity.sipCallManager.isConferenceActive()
                && !activity.sipCallManager.isAudioConference();
    }

    /**
     * Runs its wiring once; later calls see a non-null viewPager and return, which is why
     * getIncallBar calls it only right after creating the bar.
     */
    private void setupPager(View bottomBar)
    {

        if (viewPager == null)
        {
            viewPager = bottomBar.findViewById(R.id.vPager);
            // The touch listener lets onTouch reset the hide timer and block horizontal paging in
            // landscape.
            viewPager.setOnTouchListener(this);
            bottomBar.findViewById(R.id.fragment_incall_hanup)
                    .setOnClickListener(this);

            CheckBox muteButton = (CheckBox) bottomBar
                    .findViewById(R.id.fragment_incall_mute);
            muteButton.setOnCheckedChangeListener(this);

            ImageButton
                    incallSpeakerButton
                    = bottomBar.findViewById(R.id.fragment_incall_speaker);

            incallSpeakerButton.setOnClickListener(this);

            AudioDeviceAdapter.setDeviceIcon(incallSpeakerButton, currentAudioDevice, true);

            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * True for a two-party call with both audio and video active and no conference; any null
     * reached inside is caught and reported as false.
     */
    private synchronized boolean isVideoCallActive(CallSession session)
    {
        boolean isVideoCall = false;
        try
        {
            if (!activity.sipCallManager.isConferenceActive()
                    && (null != session && session.isAudioActive()) && session.isVideoActive())
            {
                isVideoCall = true;
            }
        }
        catch (NullPointerException npe)
        {
        }
        return isVideoCall;
    }

    /**
     * Creates the screen lock once, then holds it while a conference or a video call is running
     * and releases it otherwise, so calling this after any media change keeps the lock in step.
     */
    private synchronized void updateWakeLock()
    {
        PowerManager pm = (PowerManager) getActivity().getSystemService(
                Context.POWER_SERVICE);

        if (pm != null && wakeLock == null)
        {
            // The flags keep the screen bright, turn it on when acquired, and keep it lit briefly
            // after release.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
        }

        if (wakeLock != null)
        {
            if (activity.sipCallManager.isConferenceActive()
                    || (null != currentCall && currentCall.isVideoActive()))
            {
                if (!wakeLock.isHeld())
                {
                    wakeLock.acquire();
                }
            }
            else
            {
                if (wakeLock.isHeld())
                {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * A view can have only one parent, so each cached action view is removed from its old grid
     * page before setupActionGrid adds it to a new one.
     */
    private void detachActionViews()
    {
        for (View view : actionViews.values())
        {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Each cell comes from the same item layout and carries the action id as its own id, which is
     * how onActionClicked tells the actions apart.
     */
    private View createActionView(LayoutInflater inflater, int viewId, ActionClickListener clickListener)
    {
        View view = inflater.inflate(R.layout.viewpager_item, null);
        view.setId(viewId);
        View image = view.findViewById(R.id.viewpager_item_image);
        image.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Creates all nine action cells once; setupActionGrid picks which of them are placed on pages
     * for the current mode.
     */
    private void createActionViews(LayoutInflater inflater)
    {
        ActionClickListener actionClickListener = new ActionClickListener();

        View audioVideoView = createActionView(inflater, R.id.action_audiovideo, actionClickListener);
        actionViews.put(R.id.action_audiovideo, audioVideoView);

        View recordView = createActionView(inflater, R.id.action_record, actionClickListener);
        actionViews.put(R.id.action_record, recordView);

        View transferView = createActionView(inflater, R.id.action_transfer,
                actionClickListener);
        actionViews.put(R.id.action_transfer, transferView);

        View digitsView = createActionView(inflater, R.id.action_digits, actionClickListener);
        actionViews.put(R.id.action_digits, digitsView);

        View switchCameraView = createActionView(inflater, R.id.action_switchcamera,
                actionClickListener);
        actionViews.put(R.id.action_switchcamera, switchCameraView);

        View closeCameraView = createActionView(inflater, R.id.action_closecamera,
                actionClickListener);
        actionViews.put(R.id.action_closecamera, closeCameraView);

        View holdView = createActionView(inflater, R.id.action_hold, actionClickListener);
        actionViews.put(R.id.action_hold, holdView);

        View addConferenceView = createActionView(inflater, R.id.action_add_conference,
                actionClickListener);
        actionViews.put(R.id.action_add_conference, addConferenceView);

        View openDoorView = createActionView(inflater, R.id.action_opendoor, actionClickListener);
        actionViews.put(R.id.action_opendoor, openDoorView);
    }

    private View getActionView(int key)
    {

        return actionViews.get(key);
    }

    /**
     * Besides building the bar, re-checks the contact's guard extension on each call: a non-empty
     * door password shows the open-door row and routes its click to onClick; otherwise the row is
     * hidden. Requires currentCall to be non-null.
     */
    private LinearLayout getCalloutBar()
    {

        if (calloutBar == null)
        {
            createCalloutBar();
        }
        if (currentCall.hasCallRecord())
        {
            CallRecord callRecord = currentCall.getCallRecord();
            if (null != callRecord)
            {
                int contactId = callRecord.getRcontactId();
                ContactType contactType = callRecord.getContactType();
                ContactExtension
                        contactExtension
                        = ChatStore.getContactExtension(getContext(), contactId, contactType, 1, ContactExtension.ExtensionType.GUARD);
                View linearLayout = calloutBar.findViewById(R.id.ll_extension);
                if (null != contactExtension && !TextUtils.isEmpty(((ContactExtensionGuard) contactExtension).getDoorPwd()))
                {
                    View openDoor = calloutBar.findViewById(R.id.action_opendoor);
                    openDoor.setClickable(true);
                    setActionButton(openDoor, R.drawable.calling_opendoor_selector, R.string.extension_opendoor);
                    linearLayout.setVisibility(View.VISIBLE);
                    openDoor.setOnClickListener(this::onClick);
                }
                else
                {
                    linearLayout.setVisibility(View.GONE);
                }

            }
        }
        return calloutBar;
    }

    private LinearLayout getDtmfBar()
    {
        if (dtmfBar == null)
        {
            createDtmfBar();
        }
        return dtmfBar;
    }

    /**
     * Creating and wiring happen together here, so code that needs the pager or indicator calls
     * this getter first.
     */
    private LinearLayout getIncallBar()
    {
        if (bottomBarIncall == null)
        {
            createIncallBar();
            setupPager(bottomBarIncall);
        }
        return bottomBarIncall;
    }

    private LinearLayout getIncomingBar()
    {
        if (incomingBar == null)
        {
            createIncomingBar();
        }
        return incomingBar;
    }

    /**
     * Builds all shared state before any refresh can run: engine, avatars, speaker control, device
     * list, action views and pager adapter, then the layout, the three tasks and both receivers.
     */
    @Override
    @SuppressLint("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        appContext = activity;
        recordPath = FileUtils.getRecordDir(activity);
        sipClient = PortSipEngine.getInstance();
        defaultAvatar = getResources().getDrawable(R.drawable.head_portrait);

        callControls = new CallControlsView(getActivity());

        // The device list must be filled before the adapter is built on it, since the adapter
        // holds the same list.
        audioDevices.clear();
        List<PortSipEnumDefine.AudioDevice> newDevices = AudioDeviceAdapter.orderedDevices(activity.callManager.getAvailableDevices());
        audioDevices.clear();
        audioDevices.addAll(newDevices);
        audioDeviceAdapter = new AudioDeviceAdapter(getActivity(), audioDevices);

        actionViews = new HashMap<Integer, View>();

        pagerViews = new ArrayList<View>();
        pagerAdapter = new ViewListPagerAdapter(pagerViews);

        this.inflater = inflater;

        createActionViews(inflater);

        View returnView = inflater.inflate(R.layout.activity_fragment_dialing, null);
        remoteRenderer = returnView.findViewById(R.id.remote_render);
        remoteRenderer.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);

        localRenderer = returnView.findViewById(R.id.local_render);

        shareRenderer = returnView.findViewById(R.id.share_render);
        shareRenderer.setOnClickListener(this::onClick);

        singleLineView = returnView.findViewById(R.id.single_line);
        multiLinesView = returnView.findViewById(R.id.multi_lines);

        networkButton = returnView.findViewById(R.id.fragment_dialing_network);
        networkDetailText = returnView.findViewById(R.id.fragment_dialing_networkdetail);
        networkButton.setOnClickListener(this::onClick);

        // The session is chosen in order of preference: an incoming one first, then the first
        // listed, then the active one; it can stay null if none exist.
        currentCall = activity.callManager.findIncomingSession();
        if (null == currentCall)
        {
            currentCall = activity.callManager.findFirstSession();
        }

        if (null == currentCall)
        {
            currentCall = activity.callManager.findActiveSession();
        }

        // Each task checks that the activity is still alive because it may run after the activity
        // starts finishing while still queued on mainHandler.
        hideBarTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing())
                {
                    hideBottomBar();
                }
            }
        };

        networkStatsTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing())
                {
                    updateNetworkStats(currentCall);
                }
            }
        };

        refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing())
                {
                    refreshCallUi(currentCall);
                }
            }
        };

        alterViewReceiver = new AlterViewReceiver();
        // Registered as not exported, so only broadcasts from this app reach it; unregistered in
        // onDestroyView.
        getActivity().registerReceiver(alterViewReceiver, new IntentFilter("com.openvox.app.action.ALTERVIEW"), Context.RECEIVER_NOT_EXPORTED);

        // Needs mainHandler, which onCreate creates before onCreateView runs; it also shows the
        // bar for the current state because the container starts empty.
        resetHideTimer();

        View remote = returnView.findViewById(R.id.fragment_dialing_remote);
        remote.setOnTouchListener(this);
        View minButton = returnView.findViewById(R.id.fragment_dialing_min);
        minButton.setOnClickListener(this);

        View addCallButton = returnView.findViewById(R.id.fragment_dialing_addcall);
        addCallButton.setOnClickListener(this);

        bottomBarContainer = returnView.findViewById(R.id.fragment_bottombar_container);

        remoteContainer = returnView.findViewById(R.id.fragment_dialing_remote);
        localContainer = returnView.findViewById(R.id.fragment_dialing_local);
        remoteContainer.setOnClickListener(this);

        // Any stored value other than 0 selects type 1.
        int dtmfSetting = activity.preferenceStore.getInt(getActivity(), "h5h4h", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
        if (dtmfSetting == 0)
        {
            dtmfType = 0;
        }
        else
        {
            dtmfType = 1;
        }

        inbandDtmf = activity.preferenceStore.getBoolean(getActivity(), "li8kkiu", false);

        // Paired with the unregister call in onDestroyView.
        getActivity().registerReceiver(audioDeviceReceiver, new IntentFilter("com.openvox.app.action.AUDIODEVICE"), Context.RECEIVER_NOT_EXPORTED);
        return returnView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Undoes onCreateView and onViewCreated: pending refresh and hide tasks, both receivers, the
     * three renderers and the call-list observer.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.removeCallbacks(hideBarTask);

        getActivity().unregisterReceiver(audioDeviceReceiver);

        paused = true;
        if (localRenderer != null)
        {
            localRenderer.release();
        }
        if (remoteRenderer != null)
        {
            remoteRenderer.release();
        }
        if (null != shareRenderer)
        {
            shareRenderer.release();
        }

        getActivity().unregisterReceiver(alterViewReceiver);

        appContext = null;
        PortApplication.getLogger().log("screen-flash", "onDestroyView--->>");

        // Stops update() from posting refreshes into a fragment that no longer has views.
        activity.callManager.createSessionList().deleteObserver(this);

    }

    /**
     * Also removes networkStatsTask, which onDestroyView leaves queued.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.removeCallbacks(hideBarTask);
        mainHandler.removeCallbacks(networkStatsTask);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
    }

    /**
     * Stops refreshes and hides while in the background and detaches local video so the camera
     * output has no renderer.
     */
    @Override
    public synchronized void onPause()
    {
        super.onPause();
        // The screen wake lock is never kept across a pause. updateWakeLock in onResume
        // reacquires it when needed.
        releaseWakeLock();
        PortApplication.getLogger().log("activityIncall", "onPause");
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.removeCallbacks(hideBarTask);

        CallManager.getInstance().setLocalVideoRenderer(null);
        activity.sipCallManager.resetLocalVideo();
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /**
     * Sizes the local preview box from the chosen video resolution, keeping its long side at 88dp
     * and its short side scaled by the resolution's aspect ratio.
     */
    private void resizeLocalPreview(CallSession session)
    {
        WindowManager windowManager = activity.getWindowManager();
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        // Size the local preview window to the aspect ratio of the selected video resolution.
        int selectedVideoSize = AppConfig.getInstance().getInt(appContext, "eurowquroqw", appContext.getResources().getInteger(R.integer.prefrence_video_resolution_default));
        int selectedVideoSizeValue = appContext.getResources().getIntArray(R.array.videoresolution_value)[selectedVideoSize];

        // The selected resolution is stored packed in one int: height in the upper 16 bits and
        // width in the lower 16, so masking and shifting recovers each.
        int hei = (selectedVideoSizeValue & 0xffff0000) >> 16;
        int wid = (selectedVideoSizeValue & 0x0000ffff);

        // Whichever side is smaller is divided by the larger, so ratio never exceeds 1 in either
        // orientation of the resolution.
        float ratio = (float) hei > (float) wid ? (float) wid / (float) hei : (float) hei / (float) wid;
        int minWindow = DimenUtils.dpToPx(activity, 88);
        // maxWindow is never larger than minWindow, because ratio is at most 1. If 88dp is 176px,
        // a 0.75 ratio gives 132px, and the preview's long side stays at 88dp.
        int maxWindow = (int) (ratio * minWindow);

        LinearLayout layout = getView().findViewById(R.id.fragment_dialing_local);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (isPortrait())
        {
            // In portrait, width < height.
            params.height = minWindow;
            params.width = maxWindow;
        }
        else
        {
            // In landscape, width > height.
            params.height = maxWindow;
            params.width = minWindow;
        }

        // With screen sharing the box is made twice as tall to make room for the extra renderer.
        if (null != session && session.isScreenShared())
        {
            params.height = params.height * 2;
        }

        layout.setLayoutParams(params);
    }

    /**
     * The refresh is delayed by 200 ms rather than run at once; the wake lock is re-evaluated
     * because onPause released it.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        updateWakeLock();
        mainHandler.postDelayed(refreshTask, 200);
    }

    /**
     * Every touch restarts the hide timer; the remote video area handles double taps, the pager
     * blocks horizontal moves in landscape, and a touch-up on any other listened view posts a
     * refresh.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        resetHideTimer();
        int viewId = view.getId();
        if (viewId != R.id.fragment_dialing_remote)
        {
            if (viewId != R.id.vPager)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    mainHandler.post(refreshTask);
                }
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                // consume
                return !isPortrait();
            }

        }
        else
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                isDragging = true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                // A tap counts only after a complete down and up have been seen, so the first
                // touch-down ever just records itself.
                if (prevTouchUp != null && touchDown != null && isTap(touchDown, prevTouchUp, motionEvent))
                {
                    if (isFullscreen)
                    {
                        isFullscreen = false;
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        remoteRenderer.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);
                    }
                    else
                    {
                        isFullscreen = true;
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        remoteRenderer.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_BALANCED);
                    }

                    // The second tap is consumed and not stored, so a third tap starts a fresh
                    // double-tap sequence.
                    return true;
                }
                // obtain makes a copy because the framework may reuse the event object after this
                // callback returns.
                touchDown = MotionEvent.obtain(motionEvent);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                prevTouchUp = MotionEvent.obtain(motionEvent);
                isDragging = false;
            }

        }
        return false;
    }

    /**
     * The local and share renderers are put on top so their surfaces draw over the remote video
     * surface, then the fragment starts observing the call list and draws the current call once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        remoteRenderer.setZOrderOnTop(false);
        localRenderer.setZOrderOnTop(true);
        shareRenderer.setZOrderOnTop(true);

        updateWakeLock();

        activity.callManager.createSessionList().addObserver(this);

        refreshCallUi(currentCall);

    }

    /**
     * Looks up both speaker buttons inside the container, since only the bar currently shown is
     * there; a button of a bar not shown is skipped through the null checks.
     */
    void refreshSpeakerButtons()
    {
        ImageButton incallSpeakerButton = bottomBarContainer.findViewById(R.id.fragment_incall_speaker);
        PortSipEnumDefine.AudioDevice audioDevice = activity.callManager.getCurrentAudioDevice();
        if (null != incallSpeakerButton)
        {
            AudioDeviceAdapter.setDeviceIcon(incallSpeakerButton, audioDevice, true);
        }

        ImageButton calloutSpeakerButton = bottomBarContainer.findViewById(R.id.fragment_callout_speaker);
        if (null != calloutSpeakerButton)
        {
            AudioDeviceAdapter.setDeviceIcon(calloutSpeakerButton, audioDevice, true);
        }

    }

    /**
     * Every action cell is drawn through this helper, which sets the icon and the title from
     * resource ids.
     */
    private void setActionButton(View actionView, int imageId, int titleId)
    {
        ((ImageView) actionView.findViewById(R.id.viewpager_item_image))
                .setImageResource(imageId);
        ((TextView) actionView.findViewById(R.id.viewpager_item_title))
                .setText(titleId);

    }

    /**
     * Flags are checked in order add-call, new conference, release conference; if all are false
     * the button keeps its current look.
     */
    void setAddConferenceButton(View actionView, boolean canAddCall, boolean newConference, boolean releaseConference)
    {
        int imageId = -1;
        int titleId = -1;

        if (canAddCall)
        {
            imageId = R.drawable.calling_add_selector;
            titleId = R.string.add_call;
        }
        else if (newConference)
        {
            imageId = R.drawable.calling_confrence_selector;
            titleId = R.string.create_conference;
        }
        else if (releaseConference)
        {
            imageId = R.drawable.calling_unconfrence_selector;
            titleId = R.string.destory_conference;
        }
        else
        {
            return;
        }

        setActionButton(actionView, imageId, titleId);

    }

    /**
     * A true value offers switching to video, so callers pass the negation of whether video is
     * shown now.
     */
    void setAudioVideoButton(View actionView, boolean toVideo)
    {

        int imageId = -1;
        int titleId = -1;

        if (toVideo)
        {
            imageId = R.drawable.calling_video_selector;
            titleId = R.string.changeto_video;
        }
        else
        {
            imageId = R.drawable.calling_audio_selector;
            titleId = R.string.changeto_audio;
        }

        setActionButton(actionView, imageId, titleId);

    }

    /**
     * True selects the close-camera icon and title; callers pass whether local video is on, so the
     * button always offers the opposite of the current camera state.
     */
    void setCameraButton(View actionView, boolean isCameraClosed)
    {
        int imageId = -1;
        int titleId = -1;
        if (isCameraClosed)
        {
            imageId = R.drawable.calling_closecamera_selector;
            titleId = R.string.close_camera;
        }
        else
        {
            imageId = R.drawable.calling_opencamera_selector;
            titleId = R.string.open_camera;
        }
        setActionButton(actionView, imageId, titleId);
    }

    /**
     * A held call shows the resume action and an active call shows the hold action.
     */
    void setHoldButton(View actionView, boolean onHold)
    {
        int imageId = -1;
        int titleId = -1;
        if (onHold)
        {
            imageId = R.drawable.calling_resume_selector;
            titleId = R.string.resume_call;
        }
        else
        {
            imageId = R.drawable.calling_hold_selector;
            titleId = R.string.hold_call;
        }
        setActionButton(actionView, imageId, titleId);
    }

    /**
     * While recording the button offers stop; otherwise it offers start.
     */
    void setRecordButton(View recordButton, boolean isRecording)
    {
        int imageId = -1;
        int titleId = -1;

        if (isRecording)
        {
            imageId = R.drawable.calling_record_stop_selector;
            titleId = R.string.stop_record;
        }
        else
        {
            imageId = R.drawable.calling_record_start_selector;
            titleId = R.string.start_record;
        }
        setActionButton(recordButton, imageId, titleId);
    }

    /**
     * Puts exactly one bar into bottomBarContainer: dismisses the speaker popup, detaches the bar
     * from any old parent, clears the container and adds the bar with layout params chosen for it.
     */
    private synchronized void showBottomBar(LinearLayout bottomBar)
    {
        try
        {
            hideCallControls();

            if (layoutFrozen)
            {
                return;
            }

            // Clearing the old parent is needed because the bar is cached and may still be
            // attached; adding it again while attached would throw.
            if (bottomBar.getParent() != null)
            {
                ViewGroup parent = (ViewGroup) bottomBar.getParent();
                parent.removeAllViews();
            }

            bottomBarContainer.removeAllViews();

            LinearLayout.LayoutParams lp = null;

            // Only the dialpad bar contains the back key, so its presence identifies that bar and
            // triggers the orientation-specific grid layout.
            if (bottomBar.findViewById(R.id.fragment_dialing_digits_back) != null)
            {
                MyGridLayout grid = bottomBar.findViewById(R.id.fragment_dialing_digits);
                if (isPortrait())
                {
                    // When the screen is in Portrait,To keep the height square.
                    lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    grid.setLayoutStandard(MyGridLayout.LayoutStandard.PORT);
                }
                else
                {
                    // When the screen is in Landscape,To keep the width square.
                    lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.LEFT;
                    grid.setLayoutStandard(MyGridLayout.LayoutStandard.LAND);
                }
                grid.setLayoutParams(lp);
            }
            else
            {
                lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            bottomBarContainer.addView(bottomBar, lp);

        }
        catch (IllegalStateException isExcept)
        {
        }

    }

    // Two touches close together in time and place count as a double tap.
    private boolean isTap(MotionEvent down, MotionEvent previousUp, MotionEvent nextDown)
    {
        // Example: a touch-up at 1000 ms and the next touch-down at 1400 ms passes this check; the
        // distance test then needs the squared offset under 10000, so dx 60 and dy 70 (3600 + 4900
        // = 8500) count, while dx 80 and dy 70 (11300) do not.
        if (nextDown.getEventTime() - previousUp.getEventTime() > tapTimeoutMs)
        {
            return false;
        }

        int dx = (int) previousUp.getX() - (int) nextDown.getX();
        int dy = (int) previousUp.getY() - (int) nextDown.getY();

        if ((dx * dx) + (dy * dy) < 10000)
        {
            return true;
        }

        return false;

    }

    /**
     * Rebuilds the pager pages from scratch for the given mode, then sets every button's state
     * from currentCall; it is called from refreshCallUi on every in-call refresh.
     */
    private synchronized void setupActionGrid(CallMode mode)
    {
        getIncallBar();
        boolean portrait = isPortrait();

        pagerViews.clear();

        detachActionViews();
        LinkedList<Integer> shownActionIds = new LinkedList<Integer>();
        // Audio mode yields six actions: audio/video, digits, add-conference, hold, record,
        // transfer; video mode inserts close-camera and switch-camera after digits, giving eight.
        shownActionIds.add(0, R.id.action_audiovideo);
        shownActionIds.add(1, R.id.action_digits);

        if (mode == CallMode.VIDEO_MODE)
        {
            shownActionIds.add(2, R.id.action_closecamera);
            shownActionIds.add(3, R.id.action_switchcamera);
        }

        // The next insert position follows the entries already present, 4 after the two camera
        // actions and 2 without them.
        int i = (mode == CallMode.VIDEO_MODE) ? 4 : 2;

        shownActionIds.add(i++, R.id.action_add_conference);
        shownActionIds.add(i++, R.id.action_hold);
        shownActionIds.add(i++, R.id.action_record);
        shownActionIds.add(i++, R.id.action_transfer);

        // If the open-door action is in the list, the first three entries shift forward one place
        // and open-door takes the fourth slot, the end of the first page.
        if (shownActionIds.contains(R.id.action_opendoor))
        {
            for (int j = 0; j < 3; j++)
            {
                shownActionIds.set(j, shownActionIds.get(j + 1));
            }
            shownActionIds.set(3, R.id.action_opendoor);
        }

        View thirdPageIndicator = getIncallBar().findViewById(R.id.avcall_pager_indicate_third);
        // Integer division: six actions give (6 + 3) / 4 = 2 and eight give 11 / 4 = 2, so the
        // indicator hides; it shows only from nine actions, where 12 / 4 = 3.
        boolean showThirdPageIndicator = (shownActionIds.size() + 3) / columnsPerPage > 2;
        if (showThirdPageIndicator)
        {
            thirdPageIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            thirdPageIndicator.setVisibility(View.GONE);
        }

        i = 0;
        GridLayout grid = null;
        for (Integer actionId : shownActionIds)
        {
            // A new grid page starts at every multiple of columnsPerPage, so with four columns the
            // sixth audio action lands on page two, column one.
            int cellIndex = i % columnsPerPage;

            if (cellIndex == 0)
            {
                grid = (GridLayout) LayoutInflater.from(activity).inflate(R.layout.viewpager, null);
                grid.setBackgroundColor(0x5D1E);
                pagerViews.add(grid);
            }
            addGridCell(grid, portrait, 0, cellIndex, getActionView(actionId));
            i++;
        }

        if (pagerViews.size() > 0)
        {
            grid = (GridLayout) pagerViews.get(pagerViews.size() - 1); //last grid

            // The last page is padded with blank cells up to columnsPerPage columns so its real
            // cells keep the same width as on full pages; for six actions the second page gets two
            // blanks.
            while (grid.getColumnCount() < columnsPerPage)
            {
                addGridCell(grid, portrait, 0, grid.getColumnCount(), new TextView(activity));
            }

        }

        getIncallBar().findViewById(R.id.avcall_pager_indicate).setVisibility(View.VISIBLE);

        callMode = mode;

        // With no current call the pages are still rebuilt and callMode updated, but no button
        // reflects call state.
        if (null == currentCall)
        {
            return;
        }

        CheckBox muteButton = bottomBarIncall.findViewById(R.id.fragment_incall_mute);
        muteButton.setChecked(currentCall.isMuted());
        ImageButton
                incallSpeakerButton
                = bottomBarIncall.findViewById(R.id.fragment_incall_speaker);
        AudioDeviceAdapter.setDeviceIcon(incallSpeakerButton, activity.callManager.getCurrentAudioDevice(), true);
        // Binding here attaches the speaker popup to the in-call bar's button after each layout.
        callControls.bindSpeaker(incallSpeakerButton, audioDeviceAdapter, this);

        setAudioVideoButton(getActionView(R.id.action_audiovideo),
                !shouldShowVideo(currentCall));

        setHoldButton(getActionView(R.id.action_hold), currentCall.isHeld());

        setRecordButton(getActionView(R.id.action_record), currentCall.isRecording());

        // The add-conference cell shows release while a conference runs, create when several
        // sessions exist, and add-call for a single session.
        if (activity.sipCallManager.isConferenceActive())
        {
            setAddConferenceButton(getActionView(R.id.action_add_conference), false, false, true);
        }
        else if (activity.callManager.getSessionCount() > 1)
        {
            setAddConferenceButton(getActionView(R.id.action_add_conference), false, true, false);
        }
        else
        {
            setAddConferenceButton(getActionView(R.id.action_add_conference), true, false, false);
        }

        // The action views are not hidden in the code here, so this branch normally applies and
        // also refreshes the switch-camera label.
        if (getActionView(R.id.action_switchcamera).getVisibility() == View.VISIBLE)
        {
            setActionButton(getActionView(R.id.action_switchcamera), R.drawable.calling_switchcamera_selector, R.string.switch_camera);
            setCameraButton(getActionView(R.id.action_closecamera), currentCall.isLocalVideoOn());
        }
        else if (shouldShowVideo(currentCall))
        {

            setCameraButton(getActionView(R.id.action_closecamera), currentCall.isLocalVideoOn());
        }

        // Switching between audio and video is disabled during a conference.
        if (activity.sipCallManager.isConferenceActive())
        {
            getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(false);
        }
        else
        {
            getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(true);
        }

        setActionButton(getActionView(R.id.action_digits), R.drawable.calling_dtmf_selector, R.string.show_dialpad);
        setActionButton(getActionView(R.id.action_transfer), R.drawable.calling_transfer_selector, R.string.transfer_call);
        // The adapter is refreshed last, after pagerViews holds the new pages.
        pagerAdapter.refreshViews();

    }

    /**
     * Video is shown for a two-party video call, a video conference, or a screen share; the
     * session must be non-null unless a video conference is running, since the last test calls it
     * directly.
     */
    boolean shouldShowVideo(CallSession session)
    {
        return isVideoCallActive(session) || isInConference() || session.isScreenShared();
    }

    /**
     * Zero width and height with a weight of 1 on both specs make cells share the grid space
     * equally instead of sizing to their content.
     */
    private void addGridCell(GridLayout grid, boolean isPortrait,
                             int row, int column, View view)
    {
        GridLayout.Spec rowSpec = GridLayout.spec(row, 1f);
        GridLayout.Spec colSpec = GridLayout.spec(column, 1f);

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec,
                colSpec);

        lp.height = 0;
        lp.width = 0;

        grid.addView(view, lp);
    }

    /**
     * Sends only the first character of dtmfInfo and echoes the whole string into the dialpad
     * text; empty input sends nothing.
     */
    synchronized void sendDtmf(String dtmfInfo)
    {
        PortApplication.getLogger().log("sendDtmf", "dtmfInfo " + dtmfInfo);

        if (TextUtils.isEmpty(dtmfInfo))
        {
            return;
        }

        boolean dtmfSent = false;

        if (activity.sipCallManager.isConferenceActive())
        {
            // In a conference the digit goes to every call and is echoed without checking a
            // result, since sendDtmfAll reports none.
            activity.callManager.sendDtmfAll(dtmfType, dtmfInfo.charAt(0), inbandDtmf);

            if (null == dtmfText)
            {
                return;
            }

            dtmfSent = true;
        }
        else
        {
            if (null != currentCall)
            {
                // Outside a conference the digit is echoed only if the current call reports it was
                // sent.
                dtmfSent = currentCall.sendDtmf(dtmfType, dtmfInfo.charAt(0), inbandDtmf);
            }
            if (null == dtmfText || !dtmfSent)
            {
                return;
            }
        }

        dtmfText.append(dtmfInfo);
    }

    /**
     * Sends every character of the string to the current call one by one, without echoing them;
     * openDoor uses it for the stored password.
     */
    synchronized void sendDtmfString(String dtmfInfo)
    {
        if (TextUtils.isEmpty(dtmfInfo))
        {
            return;
        }
        for (int i = 0; i < dtmfInfo.length(); i++)
        {
            if (null != currentCall)
            {
                currentCall.sendDtmf(dtmfType, dtmfInfo.charAt(i), inbandDtmf);

            }
        }
    }

    /**
     * Wires the back key and all keypad cells to onClick and keeps the echo line in dtmfText for
     * sendDtmf.
     */
    private void setupDialpad(View view)
    {
        View keyBack = view.findViewById(R.id.fragment_dialing_digits_back);
        keyBack.setOnClickListener(this);

        MyGridLayout dialpad = view.findViewById(R.id.fragment_dialing_digits);
        bindDialpadKeys(dialpad);

        int count = dialpad.getChildCount();

        for (int i = 0; i < count; i++)
        {
            View child = dialpad.getChildAt(i);
            child.setOnClickListener(this);
        }

        dtmfText = view.findViewById(R.id.fragment_dialing_digits_message);

    }

    /**
     * Cell i gets label i from the two string arrays, so both arrays need at least as many entries
     * as the keypad has children; the number label is also the text sendDtmf sends when the key is
     * pressed.
     */
    private void bindDialpadKeys(MyGridLayout dialpad)
    {
        int count = dialpad.getChildCount();
        String[] keynumber = this.getResources().getStringArray(R.array.keynumber_values);
        String[] keyletter = this.getResources().getStringArray(R.array.keyletter_values);
        for (int i = 0; i < count; i++)
        {
            View child = dialpad.getChildAt(i);
            child.setOnClickListener(this);
            TextView keynum = child.findViewById(R.id.keynumber);
            TextView keychar = child.findViewById(R.id.keyletter);
            keynum.setText(keynumber[i]);
            keychar.setText(keyletter[i]);
        }

    }

    /**
     * Initialising the loader with null arguments makes the first query match no row; real caller
     * lookups come later from requestCallerInfo.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LoaderHelper.initLoaderSafely(activity, loaderManager, cursorLoaderId, null, this);
        earlyMedia = activity.preferenceStore.getBoolean(getActivity(), "dsfhfa", getResources().getBoolean(R.bool.prefrence_earlymedia_default));
    }

    /**
     * Skips the lookup once the session has its caller info; otherwise restarts the single loader
     * with this call's id, replacing any query still running.
     */
    void requestCallerInfo(CallSession session)
    {
        if (session.isInfoLoaded())
        {
            return;
        }

        int callId = session.getCallId();
        Bundle loaderArgs = new Bundle();
        loaderArgs.putInt("CALLID", callId);
        LoaderHelper.restartLoaderSafely(activity, loaderManager, cursorLoaderId, loaderArgs, this);
    }

    /**
     * Puts the number picked for a transfer into the dialog's destination field, if the dialog is
     * still open and the result is non-empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickNumberRequestCode)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String pickedNumber = data.getStringExtra("number");
                if (!StringUtils.isEmpty(pickedNumber))
                {
                    if (null != numberInput)
                    {
                        numberInput.setText(pickedNumber);
                    }
                }
            }
        }
    }

    /**
     * Both mute checkboxes share this path: during a conference every call is muted or unmuted,
     * otherwise only the current one.
     */
    @Override
    public synchronized void onCheckedChanged(CompoundButton compoundButton,
                                              boolean enabled)
    {
        int id = compoundButton.getId();

        if (id == R.id.fragment_callout_mute || id == R.id.fragment_incall_mute)
        {
            if (activity.sipCallManager.isConferenceActive())
            {
                activity.callManager.setMutedForAll(enabled);
            }
            else
            {
                currentCall.setMuted(enabled);

            }

        }
    }

    /**
     * Either dialog button ends the transfer input, so the destination field reference is dropped.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_POSITIVE:
                numberInput = null;
                break;
            default:
        }

    }

    /**
     * Handles every plain click: restarts the hide timer, then dispatches by view id; hang-up,
     * reject and most actions return at once, while the back key and second-line tap finish
     * through break.
     */
    @Override
    public synchronized void onClick(View view)
    {
        resetHideTimer();
        int id = view.getId();
        switch (id)
        {
            case R.id.fragment_dialing_digits_back:
                currentCall.setDialpadVisible(false);
                showBottomBar(getIncallBar());
                break;

            case R.id.dtmf_number0:
            case R.id.dtmf_number1:
            case R.id.dtmf_number2:
            case R.id.dtmf_number3:
            case R.id.dtmf_number4:
            case R.id.dtmf_number5:
            case R.id.dtmf_number6:
            case R.id.dtmf_number7:
            case R.id.dtmf_number8:
            case R.id.dtmf_number9:
            case R.id.dtmf_numberstar:
            case R.id.dtmf_numbersharp:
                // The digit sent is the text on the key's number label, as set by bindDialpadKeys.
                sendDtmf(((TextView) view.findViewById(R.id.keynumber)).getText().toString());
                break;

            case R.id.fragment_incall_hanup:
            case R.id.fragment_dialing_hanup:
                if (null != currentCall)
                {
                    currentCall.hangUp(activity);
                }

                return;

            case R.id.fragment_incoming_hanup:
                if (null != currentCall)
                {
                    currentCall.reject(activity);
                }

                return;

            case R.id.fragment_dialing_min:
                getActivity().finish();
                return;

            case R.id.transfer_dest_selector:
                Intent intent = new Intent();
                intent.setClass(activity, PortActivityPhoneNumberSelect.class);
                startActivityForResult(intent, pickNumberRequestCode);
                return;

            case R.id.fragment_dialing_addcall:
                Intent intent1 = new Intent(activity, PortActivityMain.class);
                activity.startActivity(intent1);
                return;

            // An accept result of 0 counts as success: other calls are held and recording starts
            // when the stored setting, defaulting to the record resource, is on; the screen is
            // refreshed whatever the result.
            case R.id.fragment_incoming_audiocall:
                if (null != currentCall)
                {
                    if (currentCall.accept(activity, null, false) == 0)
                    {
                        boolean isRecord = getResources().getBoolean(R.bool.prefrence_record_default);
                        activity.callManager.holdOtherSessions(currentCall);
                        isRecord = activity.preferenceStore.getBoolean(getActivity(), "ytryrey", isRecord);
                        if (isRecord)
                        {
                            currentCall.startRecord(getActivity(), recordPath);
                        }

                    }
                    refreshCallUi(currentCall);

                }
                return;

            case R.id.fragment_incoming_videocall:
                if (null != currentCall)
                {
                    if (currentCall.accept(activity, null, true) == 0)
                    {
                        activity.callManager.holdOtherSessions(currentCall);
                        boolean isRecord = getResources().getBoolean(R.bool.prefrence_record_default);
                        isRecord = activity.preferenceStore.getBoolean(getActivity(), "ytryrey", isRecord);
                        if (isRecord)
                        {
                            currentCall.startRecord(getActivity(), recordPath);
                        }
                    }
                    refreshCallUi(currentCall);

                }
                return;
            case R.id.action_opendoor:
                openDoor();
                return;

            // Switching lines holds the current call, makes the other session current and resumes
            // it before redrawing.
            case R.id.second_line:
                currentCall.hold();
                currentCall = activity.callManager.findOtherSession(currentCall);
                currentCall.resume();
                refreshCallUi(currentCall);
                break;

            case R.id.share_render:
                if (null != currentCall)
                {
                    currentCall.setShareMode(!currentCall.isShareMode());
                    refreshCallUi(currentCall);
                }
                return;

            // Toggles the statistics panel; showing it starts the updateNetworkStats loop and
            // hiding it removes the next queued run.
            case R.id.fragment_dialing_network:
                if (networkDetailText.getVisibility() == View.VISIBLE)
                {
                    networkDetailText.setVisibility(View.GONE);
                    mainHandler.removeCallbacks(networkStatsTask);
                }
                else
                {
                    networkDetailText.setVisibility(View.VISIBLE);

                    mainHandler.post(networkStatsTask);
                }
                return;

            default:
        }

    }

    /**
     * Sends the contact's stored password as DTMF: the door password on an outgoing call, the
     * visitor password on an incoming one; nothing is sent without a guard extension or when the
     * password is empty.
     */
    private void openDoor()
    {
        if (null != currentCall)
        {
            CallRecord callRecord = currentCall.getCallRecord();
            ContactExtension contactExtension = null;
            if (null != callRecord)
            {
                int contactId = callRecord.getRcontactId();
                ContactType contactType = callRecord.getContactType();
                contactExtension = ChatStore.getContactExtension(getContext(), contactId, contactType, 1, ContactExtension.ExtensionType.GUARD);
            }
            String psw = null;
            if (null != contactExtension)
            {
                if (null != currentCall && currentCall.isCallout())
                {
                    psw = ((ContactExtensionGuard) contactExtension).getDoorPwd();
                }
                else
                {
                    psw = ((ContactExtensionGuard) contactExtension).getVisitorPwd();
                }
            }
            if (!TextUtils.isEmpty(psw))
            {
                sendDtmfString(psw);
            }
        }
    }

    /**
     * Redraws the statistics text and reposts itself every 2000 ms while the call is in early
     * media or in call; in any other state it hides the panel and does not repost, which ends the
     * loop.
     */
    private synchronized void updateNetworkStats(CallSession session)
    {
        if (null == session)
        {
            return;
        }

        switch (session.getState())
        {
            case EARLY_MEDIA:
            case INCALL:
                networkDetailText.setVisibility(View.VISIBLE);
                int r = 0;
                int[] audioStats = new int[15];
                String statsValue = "Audio:\n";
                r = sipClient.getAudioStatistics(session.getSessionId(), audioStats);
                // A return value of 0 means the array was filled; otherwise that section shows
                // only its heading.
                if (r == 0)
                {
                    for (int i = 0; i < 15; i++)
                    {
                        String extras = (i == 3 || i == 11) ? "%" : "";

                        statsValue += audioStatLabels[i] + ":" + audioStats[i] + extras + "\n";
                    }
                }
                statsValue += "\n\nVideo:\n";
                int[] videoStats = new int[20];
                r = sipClient.getVideoStatistics(session.getSessionId(), videoStats);
                if (r == 0)
                {
                    for (int i = 0; i < 15; i++)
                    {
                        String extras = (i == 3 || i == 13) ? "%" : "";

                        statsValue += videoStatLabels[i] + ":" + videoStats[i] + extras + "\n";
                    }
                }
                networkDetailText.setText(statsValue);
                mainHandler.postDelayed(networkStatsTask, 2000);
                break;
            default:
                networkDetailText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Fills the caller panel for currentCall; each flag shows or hides one element, and dismiss
     * hides the whole panel.
     */
    private synchronized void updateCallInfo(boolean dismiss, boolean showAvatar, boolean showName, boolean showNumber, boolean showStage, boolean showTimer, String statusText)
    {
        CallRecord currentRecord = currentCall.getCallRecord();
        PortApplication.getLogger().log("activityIncall", "eventid=" + currentRecord.getRecordId());

        // The record is reloaded from storage by id to get current contact data, falling back to
        // the in-memory record when the load finds nothing.
        CallRecord callRecord = CallRecord.loadById(activity, currentRecord.getRecordId());
        if (callRecord == null)
        {
            callRecord = currentCall.getCallRecord();
            PortApplication.getLogger().log("activityIncall", "eventid failed =" + callRecord.getRecordId());
        }
        int contactId = callRecord.getRcontactId();
        ContactType contactType = callRecord.getContactType();

        if (dismiss)
        {
            PortApplication.getLogger().log("activityIncall", "hideAll");

            getView().findViewById(R.id.fragment_dialing_callstatus).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.fragment_dialing_avatar)
                    .setVisibility(View.INVISIBLE);
            return;
        }
        else
        {

            String displayName = callRecord.getDisplayName();
            PortApplication.getLogger().log("activityIncall", "disName=" + displayName + "contactId =" + contactId + "contactType" + contactType);
            // The name is resolved in order: the record's display name, then the linked contact's
            // name when a contact is linked, then the user part taken from the remote URI when
            // still empty.
            if (contactId > 0 && contactType != ContactType.NONE)
            {
                Contact contact = ContactRepository.loadContactWithFields(appContext, contactId, contactType);

                if (null != contact)
                {
                    displayName = contact.resolveName();
                }
            }
            PortApplication.getLogger().log("activityIncall", "222");

            if (TextUtils.isEmpty(displayName))
            {
                displayName = SipUriUtils.extractUri(callRecord.getRemoteUri());
            }

            if (showAvatar)
            {

                getView().findViewById(R.id.fragment_dialing_avatar)
                        .setVisibility(View.VISIBLE);
                RoundedImageView imageView = getView().findViewById(R.id.user_avatar_image);
                TextView avatarTextView = getView().findViewById(R.id.user_avatar_text);

                float textSize = (int) getResources().getDimension(R.dimen.fragment_dailing_useravatar_textsize);
                avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // The cache is checked with containsKey so that a stored null photo also counts as
                // a hit.
                String key = contactId + "-" + contactType;
                Bitmap bitmap = avatarCache.get(key);
                if (!avatarCache.containsKey(key))
                {
                    bitmap = ContactRepository.getPhoto(activity, contactId, contactType);
                    avatarCache.put(key, bitmap);
                    PortApplication.getLogger().log("activityIncall", "key =" + key);
                }
                if (null != bitmap)
                {
                    PortApplication.getLogger().log("updateStatus", "photoUri =");

                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    avatarTextView.setVisibility(View.GONE);
                }
                else
                {
                    PortApplication.getLogger().log("updateStatus", "textimage ");

                    imageView.setVisibility(View.GONE);
                    avatarTextView.setVisibility(View.VISIBLE);
                    // Without a photo, the initials of the resolved name are shown instead.
                    avatarTextView.setText(StringUtils.getInitials(displayName));
                }
            }
            else
            {
                getView().findViewById(R.id.fragment_dialing_avatar)
                        .setVisibility(View.INVISIBLE);
            }

            getView().findViewById(R.id.fragment_dialing_callstatus).setVisibility(View.VISIBLE);

            TextView remoteName = getView().findViewById(R.id.fragment_dialing_name);
            if (showName)
            {
                remoteName.setVisibility(View.VISIBLE);
                remoteName.setText(displayName);
            }
            else
            {
                remoteName.setVisibility(View.INVISIBLE);
            }

            TextView remoteStatus = getView().findViewById(R.id.fragment_dialing_number);

            if (showNumber)
            {
                remoteStatus.setVisibility(View.VISIBLE);
                remoteStatus.setText(SipUriUtils.extractUri(callRecord.getRemoteUri()));
            }
            else
            {
                remoteStatus.setVisibility(View.GONE);
            }

            TextView stageText = getView().findViewById(
                    R.id.fragment_dialing_stage);
            // With showStage the stage line always shows, blank when there is no text; without it,
            // the line still appears whenever a status text such as remote hold is passed.
            if (showStage)
            {
                stageText.setText(TextUtils.isEmpty(statusText) ? "" : statusText);
                stageText.setVisibility(View.VISIBLE);
            }
            else
            {
                if (StringUtils.isEmpty(statusText))
                {
                    stageText.setVisibility(View.GONE);
                }
                else
                {
                    stageText.setText(statusText);
                    stageText.setVisibility(View.VISIBLE);
                }

            }

            TextViewClock timeText = getView().findViewById(R.id.fragment_dialing_time);
            if (showTimer)
            {
                timeText.setCurrentTime(currentCall.getConnectTime());
                timeText.setVisibility(View.VISIBLE);
            }
            else
            {
                timeText.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Redraws the whole screen for a session by state: in-call and early media get video, caller
     * lines and the pager or dialpad; ringing states get the callout bar; incoming gets the answer
     * bar; terminated only cleans up. Null sessions are ignored.
     */
    synchronized void refreshCallUi(CallSession session)
    {
        if (null == session)
        {
            return;
        }
        try
        {

            // The preview box is resized first so every branch sees the size for the current
            // orientation and share state.
            resizeLocalPreview(session);
            activity.callManager.createSessionList();
            int sessionCount = activity.callManager.getSessionCount();
            long sessionId = session.getSessionId();
            boolean isLocalVideoOn = session.isLocalVideoOn();
            String statusText = null;

            LinearLayout targetBar = null;
            switch (session.getState())
            {
                case INCALL:
                case EARLY_MEDIA:

                    if (shouldShowVideo(session))
                    {
                        layoutCallStatus(true);
                    }
                    else
                    {
                        layoutCallStatus(false);
                    }

                    View minView = getView().findViewById(R.id.fragment_dialing_min);
                    minView.setEnabled(true);

                    View addCallButton = getView().findViewById(R.id.fragment_dialing_addcall);
                    addCallButton.setEnabled(true);

                    // In video, the local preview appears for a video conference or when the
                    // session's local video is on, and video is sent only while neither side holds
                    // the call.
                    if (shouldShowVideo(session))
                    {
                        localContainer.setVisibility(View.VISIBLE);

                        if (isInConference()
                                || session.isLocalVideoOn())
                        {
                            localRenderer.setVisibility(View.VISIBLE);
                            activity.sipCallManager.openLocalVideo(localRenderer);
                            activity.sipCallManager.sendVideo(sessionId, isLocalVideoOn && !session.isHeld() && !session.isOnHold());
                        }
                        else
                        {
                            activity.sipCallManager.resetLocalVideo();
                            localRenderer.setVisibility(View.GONE);
                        }

                        // For a live video call or conference, a screen share goes to
                        // shareRenderer in share mode or to remoteRenderer otherwise, and the
                        // share view hides when there is none.
                        if (isInConference()
                                || (session.isAudioActive() && session.isVideoActive()))
                        {
                            if (session.isScreenShared())
                            {
                                shareRenderer.setVisibility(View.VISIBLE);
                                activity.sipCallManager.setRemoteScreenWindow(sessionId, session.isShareMode() ? shareRenderer : remoteRenderer);

                            }
                            else
                            {
                                activity.sipCallManager.closeScreenWindow(sessionId);
                                shareRenderer.setVisibility(View.GONE);
                            }

                        }
                        else
                        {
                            if (session.isScreenShared())
                            {
                                activity.sipCallManager.setRemoteScreenWindow(sessionId, remoteRenderer);
                            }
                            else
                            {
                                activity.sipCallManager.closeScreenWindow(sessionId);
                            }

                            shareRenderer.setVisibility(View.GONE);
                        }

                        // In a conference, remote video goes to the local renderer slot of
                        // callManager; in a two-party video call it is bound per session; a shown
                        // screen share without video falls back to audio mode.
                        CallMode newCallMode;

                        if (isInConference())
                        {
                            activity.callManager.setLocalVideoRenderer((session.isScreenShared() && !session.isShareMode()) ? shareRenderer : remoteRenderer);
                            newCallMode = CallMode.VIDEO_MODE;
                        }
                        else
                        {
                            if (session.isAudioActive() && session.isVideoActive())
                            {
                                activity.callManager.setVideoRendererForCall(session.getSessionId(), (session.isScreenShared() && !session.isShareMode()) ? shareRenderer : remoteRenderer);

                                newCallMode = CallMode.VIDEO_MODE;
                            }
                            else
                            {
                                newCallMode = CallMode.AUDIO_MODE;
                            }
                        }

                        setupActionGrid(newCallMode);
                        remoteContainer.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        // For audio. just unbind any rendering target.
                        activity.callManager.setVideoRendererForCall(sessionId, null);

                        setupActionGrid(CallMode.AUDIO_MODE);
                        remoteContainer.setVisibility(View.INVISIBLE);
                        localContainer.setVisibility(View.INVISIBLE);
                        localRenderer.setVisibility(View.INVISIBLE);
                    }

                    // With more than one session the two-line view replaces the single caller
                    // panel and the avatar.
                    if (sessionCount > 1)
                    {
                        multiLinesView.setVisibility(View.VISIBLE);
                        singleLineView.setVisibility(View.GONE);

                        getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.GONE);

                        TextViewClock firstTimeText = multiLinesView.findViewById(R.id.first_line_connecttime);
                        Calendar connectTime = session.getConnectTime();

                        String displayName = session.getDisplayName();
                        CallSession secondary = activity.callManager.findOtherSession(session);

                        firstTimeText.setCurrentTime(connectTime);
                        firstTimeText.setVisibility(View.VISIBLE);
                        TextView firstRemoteText = multiLinesView.findViewById(R.id.first_line_remote);
                        // Names are cut to 16 characters, so a 20-character name shows only its
                        // first 16.
                        firstRemoteText.setText(displayName.length() > 16 ? displayName.substring(0, 16) : displayName);

                        if (null != secondary)
                        {
                            View secondLine = multiLinesView.findViewById(R.id.second_line);
                            secondLine.setOnClickListener(this);

                            firstTimeText = multiLinesView.findViewById(R.id.second_line_connecttime);
                            connectTime = secondary.getConnectTime();
                            displayName = secondary.getDisplayName();
                        }

                        firstTimeText.setCurrentTime(connectTime);
                        firstTimeText.setVisibility(View.VISIBLE);

                        firstRemoteText = multiLinesView.findViewById(R.id.second_line_remote);
                        firstRemoteText.setText(displayName.length() > 16 ? displayName.substring(0, 16) : displayName);

                    }
                    else
                    {
                        // One session shows the single panel, with the avatar and number hidden
                        // for a video call and a remote-hold status when the far end holds.
                        multiLinesView.setVisibility(View.GONE);
                        singleLineView.setVisibility(View.VISIBLE);

                        TextViewClock timeText = getView().findViewById(R.id.fragment_dialing_time);
                        timeText.setCurrentTime(session.getConnectTime());
                        if (isVideoCallActive(session))
                        {
                            if (session.isOnHold())
                            {
                                statusText = getString(R.string.remote_hold);
                            }
                            updateCallInfo(false, false, true, false, false, true, statusText);

                        }
                        else
                        {
                            if (session.isOnHold())
                            {
                                statusText = getString(R.string.remote_hold);
                            }
                            updateCallInfo(false, true, true, true, false, true, statusText);
                        }

                    }

                    // The dialpad stays open across refreshes because the session remembers
                    // whether it was shown.
                    targetBar = session.isDialpadShown() ? getDtmfBar() : getIncallBar();
                    break;

                // Ringing stages disable minimise and add-call, fetch caller info, and choose the
                // callout bar.
                case INPROGRESS:
                case REMOTE_RINGING:
                case TRIING:
                    layoutCallStatus(false);

                    requestCallerInfo(session);

                    minView = getView().findViewById(R.id.fragment_dialing_min);
                    minView.setEnabled(false);

                    addCallButton = getView().findViewById(R.id.fragment_dialing_addcall);
                    addCallButton.setEnabled(false);

                    if (session.isAudioActive())
                    {
                        activity.callManager.setVideoRendererForCall(session.getSessionId(), null);
                        localContainer.setVisibility(View.INVISIBLE);

                        // On an outgoing video call, the local camera previews in remoteRenderer;
                        // on an incoming one with early media, the far-end video goes there
                        // instead.
                        if (session.isCallout())
                        {
                            remoteRenderer.setVisibility(View.VISIBLE);
                            activity.sipCallManager.openLocalVideo(remoteRenderer);
                            activity.sipCallManager.sendVideo(sessionId, true);
                        }
                        else if (earlyMedia)
                        {
                            remoteRenderer.setVisibility(View.VISIBLE);
                            activity.callManager.setVideoRendererForCall(session.getSessionId(), remoteRenderer);
                        }
                        updateCallInfo(false, false, true, true, true, false, getString(R.string.tring));
                    }
                    else
                    {
                        activity.sipCallManager.resetLocalVideo();
                        remoteContainer.setVisibility(View.INVISIBLE);
                        localContainer.setVisibility(View.INVISIBLE);
                        localRenderer.setVisibility(View.INVISIBLE);
                        updateCallInfo(false, true, true, true, true, false, getString(R.string.tring));
                    }
                    targetBar = getCalloutBar();

                    break;

                // The video-answer button appears only when the incoming call offers video.
                case INCOMING:
                    layoutCallStatus(false);
                    localContainer.setVisibility(View.INVISIBLE);

                    requestCallerInfo(session);

                    if (session.isAudioActive())
                    {
                        if (session.isCallout())
                        {
                            activity.sipCallManager.openLocalVideo(remoteRenderer);
                        }
                        else
                        {
                            CallManager.getInstance().setVideoRendererForCall(session.getSessionId(), remoteRenderer);
                        }
                    }

                    minView = getView().findViewById(R.id.fragment_dialing_min);
                    minView.setEnabled(false);

                    addCallButton = getView().findViewById(R.id.fragment_dialing_addcall);
                    addCallButton.setEnabled(false);

                    updateCallInfo(false, true, true, true, true, false, getString(R.string.tring));
                    if (session.isVideoActive())
                    {
                        getIncomingBar().findViewById(R.id.fragment_incoming_videocall).setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        getIncomingBar().findViewById(R.id.fragment_incoming_videocall).setVisibility(View.GONE);
                    }
                    targetBar = getIncomingBar();

                    break;

                // A terminated call shows no bar: the transfer input is dropped and its dialog
                // dismissed when the focused session has also terminated, and local video is reset
                // before returning.
                case TERMINATED:
                    layoutCallStatus(false);

                    CallSession focused = activity.callManager.getFocusedSession();

                    if (null != focused)
                    {
                        if (focused.getState() == CallSession.CallState.TERMINATED)
                        {
                            numberInput = null;
                            if (transferDialog != null)
                            {
                                transferDialog.dismiss();
                            }

                        }
                    }

                    activity.sipCallManager.resetLocalVideo();
                    return;

                default:
                    return;

            }

            showBottomBar(targetBar);

        }
        catch (NullPointerException npe)
        {
            PortApplication.getLogger().log("updateStatus", npe.toString());
        }
    }

    /**
     * Sessions offered in the attended-transfer spinner, in the same order as its labels, so a
     * spinner position indexes straight into this list; transferTargetId holds the chosen one's id
     * or -1.
     */
    LinkedList<CallSession> transferCandidates = new LinkedList<CallSession>();
    long transferTargetId = -1;

    /**
     * Handles taps on pager actions; the action is identified by the id of the tapped image's
     * parent cell, and nothing happens without a current call.
     */
    public synchronized void onActionClicked(View actionButton)
    {
        if (null == currentCall)
        {
            return;
        }
        resetHideTimer();

        View parentView = (View) actionButton.getParent();

        int buttonId = parentView.getId();
        switch (buttonId)
        {
            case R.id.action_hold:
                boolean isOnHold = false;

                // In a conference the hold button follows the conference's local-video-enabled
                // flag instead of a single call's hold state: it holds every call, and the second
                // press resumes them into the conference.
                if (activity.sipCallManager.isConferenceActive())
                {
                    if (activity.sipCallManager.isLocalVideoEnabled())
                    {
                        activity.callManager.joinConference();
                        activity.sipCallManager.setLocalVideoEnabled(false);

                    }
                    else
                    {
                        activity.sipCallManager.setLocalVideoEnabled(true);
                        activity.callManager.holdOtherSessions(null);
                    }

                    isOnHold = activity.sipCallManager.isLocalVideoEnabled();
                }
                else
                {
                    if (currentCall.isHeld())
                    {
                        currentCall.resume();
                    }
                    else
                    {
                        currentCall.hold();
                    }

                    isOnHold = currentCall.isHeld();
                }

                setHoldButton(parentView, isOnHold);
                break;

            case R.id.action_opendoor:
                openDoor();
                break;

            // The dialpad bar is shown before the session records it, so a later refresh keeps the
            // dialpad open.
            case R.id.action_digits:
                showBottomBar(getDtmfBar());
                currentCall.setDialpadVisible(true);
                break;

            case R.id.action_add_conference:

                // With a conference running, the button ends all calls and the conference and
                // redraws; with several sessions it creates a video conference for a video call or
                // an audio one otherwise; with a single call it returns to the main screen to add
                // another.
                if (activity.sipCallManager.isConferenceActive())
                {
                    activity.callManager.holdOtherSessions(currentCall);
                    activity.callManager.endAllCalls();
                    activity.sipCallManager.destroyConference();
                    setAddConferenceButton(parentView, false, true, false);
                    getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(true);
                    remoteContainer.setVisibility(View.INVISIBLE);
                    refreshCallUi(currentCall);
                }
                else
                {
                    if (activity.callManager.getSessionCount() > 1)
                    {
                        CallSession session = currentCall;
                        if (session != null
                                && session.isAudioActive()
                                && session.isVideoActive())
                        {
                            // The per-call video binding is cleared before the conference takes
                            // over both renderers.
                            activity.callManager.setVideoRendererForCall(-1L, null);
                            activity.sipCallManager.createVideoConference(remoteRenderer, localRenderer, 352, 288);
                        }
                        else
                        {
                            activity.sipCallManager.createAudioConference();
                        }

                        activity.callManager.joinConference();
                        setAddConferenceButton(parentView, false, false, true);
                        refreshCallUi(currentCall);
                    }
                    else
                    {
                        getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(true);
                        setAddConferenceButton(parentView, true, false, false);

                        // Only when conference mode is accepted does the screen open the main
                        // activity and finish itself.
                        if (activity.callManager.setConferenceEnabled(true))
                        {

                            Intent intent = new Intent(getActivity(), PortActivityMain.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    }

                }
                break;

            // An empty record directory shows the storage-permission dialog instead of recording.
            case R.id.action_record:
                String recordDir = FileUtils.getRecordDir(getActivity());

                if (!TextUtils.isEmpty(recordDir))
                {
                    if (currentCall.isRecording())
                    {
                        currentCall.stopRecord();
                        setRecordButton(parentView, false);
                    }
                    else
                    {
                        currentCall.startRecord(getActivity(), recordDir);
                        setRecordButton(parentView, true);
                    }

                }
                else
                {
                    PermissionHelper.showSettingsDialog(false, getActivity(), getString(R.string.storage_permission_need));

                }
                break;

            // Flips between front and back camera, drawing the new camera into localRenderer.
            case R.id.action_switchcamera:
                activity.sipCallManager.displayLocalVideo(!activity.sipCallManager.isFrontCamera(),
                        localRenderer);
                break;

            // Requests the opposite media through updateCall; only a result of 0 changes the
            // session state, and the media type passed to notifyMediaChange is the one in force
            // afterwards, unchanged when the request fails.
            case R.id.action_audiovideo:
                if (currentCall.isAudioActive() && currentCall.isVideoActive())
                {
                    CallMediaType newMediaType = CallMediaType.AudioVideo;

                    if (0 == sipClient.updateCall(currentCall.getSessionId(), true, false))
                    {
                        currentCall.setMediaState(false, false);
                        currentCall.setVideoState(false);
                        newMediaType = CallMediaType.Audio;
                    }

                    currentCall.notifyMediaChange(getActivity(), newMediaType.ordinal(), recordPath);

                }
                else
                {
                    CallMediaType newMediaType = CallMediaType.Audio;

                    if (0 == sipClient.updateCall(currentCall.getSessionId(), true, true))
                    {
                        currentCall.setMediaState(true, false);
                        currentCall.setVideoState(true);
                        newMediaType = CallMediaType.AudioVideo;
                    }

                    currentCall.notifyMediaChange(getActivity(), newMediaType.ordinal(), recordPath);

                }

                break;

            // The camera toggles only in a two-party video call or a video conference, flipping
            // local video and the button label together.
            case R.id.action_closecamera:
                if ((!activity.sipCallManager.isConferenceActive()
                        && (null != currentCall && currentCall.isAudioActive()))
                        && currentCall.isVideoActive()
                        || (activity.sipCallManager.isConferenceActive() && !activity.sipCallManager.isAudioConference()))
                {
                    if (currentCall.isLocalVideoOn())
                    {
                        currentCall.setMediaState(false, true);
                        setCameraButton(parentView, false);

                    }
                    else
                    {
                        currentCall.setMediaState(true, true);
                        setCameraButton(parentView, true);
                    }
                }

                break;

            // Makes the current call the focused one and, if conference mode can be switched off,
            // opens a transfer dialog; attended transfer is offered only when more than one
            // session exists.
            case R.id.action_transfer:
                activity.callManager.setFocusedSession(currentCall);

                if (activity.callManager.setConferenceEnabled(false))
                {
                    if (transferDialog != null && transferDialog.isShowing())
                        transferDialog.dismiss();
                    transferDialog = AlertHelper.createDialog(getActivity(), null);
                    numberInput = transferDialog.findViewById(R.id.et_normal_transfer);
                    transferDialog.findViewById(R.id.transfer_dest_selector).setOnClickListener(this);

                    if (activity.callManager.getSessionCount() > 1)
                    {
                        transferDialog.findViewById(R.id.ll_attend_transfer).setVisibility(View.VISIBLE);
                        transferDialog.findViewById(R.id.rb_normal_transfer).setVisibility(View.VISIBLE);
                        transferDialog.findViewById(R.id.rb_attach_transfer).setVisibility(View.VISIBLE);
                        CustomRadioGroup rg = transferDialog.findViewById(R.id.rg_transfer);

                        rg.setOnCheckedChangeListener(new CustomRadioGroup.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CustomRadioGroup group, int checkedId)
                            {
                                switch (checkedId)
                                {
                                    case R.id.rb_attach_transfer:
                                        transferDialog.findViewById(R.id.ll_attend_transfer).setEnabled(true);
                                        transferDialog.findViewById(R.id.ll_normal_transfer).setEnabled(false);
                                        transferDialog.findViewById(R.id.et_normal_transfer).setEnabled(false);
                                        transferDialog.findViewById(R.id.sp_attend_transfer).setEnabled(true);
                                        break;
                                    case R.id.rb_normal_transfer:
                                        transferDialog.findViewById(R.id.ll_normal_transfer).setEnabled(true);
                                        transferDialog.findViewById(R.id.ll_attend_transfer).setEnabled(false);
                                        transferDialog.findViewById(R.id.et_normal_transfer).setEnabled(true);
                                        transferDialog.findViewById(R.id.sp_attend_transfer).setEnabled(false);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        });

                        Spinner
                                destinations
                                = transferDialog.findViewById(R.id.sp_attend_transfer);

                        // Every session except the current one becomes a candidate, with a label
                        // of display name and remote number.
                        List<CallSession> callTypes = activity.callManager.createSessionList().getItems();
                        transferCandidates.clear();

                        List<String> strings = new ArrayList<>();
                        for (CallSession session : callTypes)
                        {
                            if (session.getSessionId() == currentCall.getSessionId())
                            {
                                continue;
                            }
                            strings.add(session.getDisplayName() + "(" + session.getRemoteNumber() + ")");
                            transferCandidates.add(session);
                        }
                        ArrayAdapter localAdapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, strings);
                        destinations.setAdapter(localAdapter);

                        destinations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                            {
                                CallSession candidate = transferCandidates.get(position);
                                if (candidate != null)
                                {
                                    transferTargetId = candidate.getSessionId();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent)
                            {

                            }
                        });

                        // Selecting position 0 makes the first candidate the default target before
                        // the user picks.
                        destinations.setSelection(0);

                    }
                    else
                    {
                        transferDialog.findViewById(R.id.rb_attach_transfer).setVisibility(View.GONE);
                        transferDialog.findViewById(R.id.rb_normal_transfer).setVisibility(View.GONE);
                        transferDialog.findViewById(R.id.ll_attend_transfer).setVisibility(View.GONE);
                    }

                    transferDialog.findViewById(R.id.transfer_ok).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            transferDialog.dismiss();

                            CustomRadioGroup rg = transferDialog.findViewById(R.id.rg_transfer);

                            // Attended transfer refers the focused call to the chosen session;
                            // blind transfer refers it to the typed address if it is a SIP address
                            // or plain user name. A missing target or an invalid address falls
                            // through to the error toast.
                            if (rg.getCheckedRadioButtonId() == R.id.rb_attach_transfer)
                            {
                                CallSession callType = activity.callManager.getFocusedSession();

                                CallSession targetSession = activity.callManager.findSessionByPeerId(transferTargetId);

                                if (null != targetSession)
                                {
                                    if (transferTargetId > -1
                                            && null != callType
                                            && callType.getSessionId() > -1)
                                    {
                                        sipClient.attendedRefer(callType.getSessionId(), targetSession.getSessionId(), targetSession.getRemoteNumber());
                                    }
                                    return;
                                }
                            }
                            else
                            {
                                EditText editText = transferDialog.findViewById(R.id.et_normal_transfer);
                                String dest = editText.getText().toString();

                                if (SipUriUtils.isSipAddress(dest)
                                        || SipUriUtils.isPlainUser(dest))
                                {
                                    CallSession session = activity.callManager.getFocusedSession();
                                    if (null != session && session.getSessionId() > -1)
                                    {
                                        sipClient.refer(session.getSessionId(), dest);
                                    }
                                    return;
                                }
                            }

                            Toast.makeText(getActivity(), R.string.please_inputorselect_correct_dest, Toast.LENGTH_LONG).show();
                        }
                    });

                    transferDialog.findViewById(R.id.transfer_cancel).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            transferDialog.dismiss();
                        }
                    });

                }

                break;

            default:
                break;
        }

    }

    /**
     * Runs when the hide timer fires: only the in-call or dialpad bar is removed, and only while
     * video is shown, so audio calls and the ringing bars stay on screen.
     */
    private synchronized void hideBottomBar()
    {

        if (bottomBarContainer.findViewById(R.id.fragment_incall_bottombar) != null
                || bottomBarContainer.findViewById(R.id.view_dtmf) != null)
        {

            hideCallControls();

            if (shouldShowVideo(currentCall))
            {
                bottomBarContainer.removeAllViews();
            }

        }

    }

    private void hideCallControls()
    {
        if (callControls != null)
        {
            callControls.dismiss();
        }
    }

    /**
     * Cancels the pending hide, brings back the right bar if the container was emptied, and
     * schedules the next hide hideDelayMs later.
     */
    private void resetHideTimer()
    {
        mainHandler.removeCallbacks(hideBarTask);
        if (bottomBarContainer != null
                && bottomBarContainer.getChildCount() == 0)
        {
            showBottomBarForState();
        }
        mainHandler.postDelayed(hideBarTask, hideDelayMs);
    }

    /**
     * Picks the bar for currentCall's state, as refreshCallUi does, except that TRIING and all
     * other states return without a bar.
     */
    private synchronized void showBottomBarForState()
    {
        if (null == currentCall)
        {
            return;
        }

        LinearLayout targetView = null;
        switch (currentCall.getState())
        {
            case INCALL:
            case EARLY_MEDIA:
                targetView = (currentCall.isDialpadShown()) ? getDtmfBar()
                        : getIncallBar();
                break;
            case INPROGRESS:
            case REMOTE_RINGING:
                targetView = getCalloutBar();
                break;
            case INCOMING:
                targetView = getIncomingBar();
                break;
            default:
                return;
        }
        showBottomBar(targetView);
    }

    /**
     * Any matching broadcast only posts a refresh, so the redraw runs on the main thread.
     */
    class AlterViewReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.openvox.app.action.ALTERVIEW".equals(intent.getAction()))
            {
                mainHandler.post(refreshTask);
            }
        }

    }

    /**
     * On a device change the list is refilled in place, the adapter notified and both speaker
     * icons redrawn.
     */
    class AudioDeviceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if ("com.openvox.app.action.AUDIODEVICE".equals(intent.getAction()))
            {

                audioDevices.clear();
                List<PortSipEnumDefine.AudioDevice> newDevices = AudioDeviceAdapter.orderedDevices(activity.callManager.getAvailableDevices());
                audioDevices.clear();
                audioDevices.addAll(newDevices);

                if (null != audioDeviceAdapter)
                {
                    audioDeviceAdapter.notifyDataSetChanged();
                }
                refreshSpeakerButtons();
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int scrollState)
    {
    }

    /**
     * mainHandler is created here, before onCreateView posts to it, and is tied to the thread
     * running onCreate.
     */
    @Override
    public void onCreate(Bundle savedBundle)
    {
        mainHandler = new Handler();
        super.onCreate(savedBundle);
        PortApplication.getLogger().log("activityIncall", "onCreate");
    }

    /**
     * Reacts to call-list changes: a null argument or UPDATE posts a refresh; ADD makes a new call
     * current without posting a refresh; REMOVE moves off a removed current call and posts a
     * refresh. Any null met is swallowed.
     */
    @Override
    public synchronized void update(Observable observable, Object data)
    {
        CallSession otherSession = null;
        try
        {
            if (null == data)
            {
                mainHandler.post(refreshTask);
                return;
            }

            if (data instanceof ActionEvent)
            {
                ActionEvent actionEvent = (ActionEvent) data;
                Object payload = actionEvent.getPayload();
                ActionEvent.ActionType actionType = actionEvent.getActionType();
                if (null == actionType)
                {
                    return;
                }

                switch (actionType)
                {
                    case ACTIONT_ADD:

                        if (null != payload && payload instanceof CallSession)
                        {
                            CallSession telCall = (CallSession) payload;

                            // An added call with the same call id as the current one is ignored.
                            if (null == currentCall
                                    || (null != currentCall && telCall.getCallId() != currentCall.getCallId()))
                            {
                                currentCall = telCall;
                            }
                            else
                            {
                                return;
                            }

                        }

                        break;

                    case ACTIONT_REMOVE:

                        if (null != payload && payload instanceof CallSession)
                        {
                            CallSession telCall = (CallSession) payload;
                            // When the removed call is the current one, or none is set, the
                            // current call moves to a remaining session.
                            // A refresh is posted in every case.
                            if (null == currentCall
                                    || (null != currentCall && telCall.getCallId() == currentCall.getCallId()))
                            {
                                otherSession = activity.callManager.findOtherSession(telCall);
                                if (otherSession != null)
                                {
                                    currentCall = otherSession;
                                }
                            }
                        }

                        // The refresh is posted to mainHandler because the notification may come
                        // from another thread.
                        mainHandler.post(refreshTask);

                        break;

                    case ACTIONT_UPDATE:

                        mainHandler.post(refreshTask);

                        break;

                    default:

                        return;
                }
            }
        }
        catch (NullPointerException e)
        {

        }

    }

}
