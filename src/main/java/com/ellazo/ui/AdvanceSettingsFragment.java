/*
 * Shows an advanced call settings screen and keeps each control in step with a persisted value in
 * AppGlobals.SettingsStore. onViewCreated runs initViews, which reads every stored value (or its
 * resource default) into toggles, seek bars, the RTP port field and the list-choice labels, and
 * only then attaches the listeners. Toggle, seek bar and focus handlers write each change straight
 * to the store. List choices and the call ringtone go through startActivityForResult, using the
 * clicked view id as the request code so onActivityResult can pick the matching key. The stored
 * settings are pushed to the engine as a batch in onDestroyView, and onResume re-checks
 * notification readiness to show or hide the message-ring row.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.contact2.CursorUtils;
import app.contact2.NotificationHelper;
import app.contact2.PermissionHelper;
import app.contact2.PortSipEngine;
import app.util2.FileUtils;
import app.util2.StringUtils;

import com.openvox.voxcon.R;
import com.ellazo.view.CursorEndEditTextView;

import java.util.Map;

/**
 * Settings fragment that acts as its own click, check, focus and seek bar listener, so each
 * handler dispatches on the id of the view that fired it.
 */
public class AdvanceSettingsFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Per-group enable flags; they all start true and nothing in this class reassigns them, so
     * initViews enables every option group.
     */
    boolean audioEnabled = true;
    boolean videoEnabled  = true;
    boolean sipEnabled  = true;
    boolean srtpEnabled = true;
    boolean dtmfEnabled = true;

    /**
     * System default ringtone and notification URIs, filled in onCreateView; they are only the
     * fallback when no ringtone is stored, and stay null if reading them throws SecurityException.
     */
    Uri ringtoneUri;
    Uri imRingtoneUri;

    /**
     * Reads every setting into the inflated layout. It uses both the passed view and getView();
     * the two refer to the same root because getView() is set once onCreateView returns, before
     * onViewCreated calls this.
     */
    private void initViews(View view){
        view.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_fps).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_srtp).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_resolution).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_imring).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_callring).setOnClickListener(this);

        // The group enablers run before any value is loaded; each one looks up its views through
        // getView(), so this method must not run before the view exists.
        setSipOptionsEnabled(sipEnabled);
        setAudioOptionsEnabled(audioEnabled);
        setVideoOptionsEnabled(videoEnabled);
        setDtmfOptionsEnabled(dtmfEnabled);
        setSrtpOptionsEnabled(srtpEnabled);

        CursorEndEditTextView rtp = view.findViewById(R.id.activity_main_fragment_setting_advance_rtp);

        // The stored port is an int, turned into text for the field; it is saved back only when
        // the field loses focus, see onFocusChange.
        int rtpport = AppGlobals.SettingsStore.getInt(getActivity(),
                        "foidsafoja",
                        getResources().getInteger(R.integer.prefrence_rtpport_default));

        rtp.setOnFocusChangeListener(this);
        rtp.setTextCursorEnd(rtpport+"");


        // Here the listener is attached before setChecked, unlike the other toggles, so if the
        // stored value differs from the layout state onCheckedChanged runs and writes back the
        // value just read.
        ToggleButton aec_toggle = view.findViewById(R.id.activity_main_fragment_setting_advance_aec_switch);
        aec_toggle.setOnCheckedChangeListener(this);
        boolean isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                                                "nvweqiw",
                                                getResources().getBoolean(R.bool.prefrence_aec_default));
        aec_toggle.setChecked(isOn);

        ToggleButton cng_toggle = view.findViewById(R.id.activity_main_fragment_setting_advance_cng_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                                    "afssafdf",
                                    getResources().getBoolean(R.bool.prefrence_cng_default));
        cng_toggle.setChecked(isOn);
        cng_toggle.setOnCheckedChangeListener(this);

        ToggleButton nr_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_nr_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "43vv43ew",
                getResources().getBoolean(R.bool.prefrence_nr_default));
        nr_switch.setChecked(isOn);
        nr_switch.setOnCheckedChangeListener(this);

        ToggleButton vad_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_vad_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "fewfaf",
                getResources().getBoolean(R.bool.prefrence_vad_default));
        vad_switch.setChecked(isOn);
        vad_switch.setOnCheckedChangeListener(this);

        ToggleButton agc_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_agc_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "sdgdsgs",
                getResources().getBoolean(R.bool.prefrence_agc_default));
        agc_switch.setChecked(isOn);
        agc_switch.setOnCheckedChangeListener(this);

        ToggleButton mobiledata_switch = view.findViewById(R.id.fragment_setting_advance_dialer_mobiledata_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "ofjsidf",
                getResources().getBoolean(R.bool.prefrence_voipcall_default));
        mobiledata_switch.setChecked(isOn);
        mobiledata_switch.setOnCheckedChangeListener(this);

        // The message-ring row is shown only when system notifications are ready and the in-app
        // ring switch is on; if the system side is not ready this leaves the row as the layout set
        // it, and onResume settles it.
        boolean sysready = NotificationHelper.isNotificationReady(getContext());
        boolean appready = AppGlobals.SettingsStore.getBoolean(getActivity(), "sdgdsg", false);
        if (sysready && appready) {
            getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_ll).setVisibility(View.VISIBLE);
        } else if (sysready && !appready){
            getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_ll).setVisibility(View.GONE);
        }

        // Input and output gain are percentages, 100 by default, and the seek bars allow 0 to 300;
        // for example a stored 150 sets progress 150 and the label "150%".
        int value_in = AppGlobals.SettingsStore.getInt(getActivity(),
                "4reifdjk8",
                100);
        int value_out = AppGlobals.SettingsStore.getInt(getActivity(),
                "4389dfkn",
                100);

        SeekBar fgc_in_seekbar = view.findViewById(R.id.activity_main_fragment_setting_advance_audio_fgc_seekin);
        // setMax comes before setProgress so a stored value above the default maximum of 100 is
        // not clamped.
        fgc_in_seekbar.setMax(300);
        fgc_in_seekbar.setProgress(value_in);
        // The listener is attached after setProgress, so loading the stored value does not write
        // it back through onProgressChanged.
        fgc_in_seekbar.setOnSeekBarChangeListener(this);
        TextView in_tips = getView().findViewById(R.id.fgc_in_tips);
        in_tips.setText(value_in + "%");

        SeekBar fgc_out_seekbar = view.findViewById(R.id.activity_main_fragment_setting_advance_audio_fgc_seekout);
        fgc_out_seekbar.setMax(300);
        fgc_out_seekbar.setProgress(value_out);
        fgc_out_seekbar.setOnSeekBarChangeListener(this);
        TextView out_tips = getView().findViewById(R.id.fgc_out_tips);
        out_tips.setText(value_out + "%");

        ToggleButton dtmf_backtone_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "li8kkiu",
                getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default));
        dtmf_backtone_switch.setChecked(isOn);
        dtmf_backtone_switch.setOnCheckedChangeListener(this);

        ToggleButton video_nack_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_video_nack_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "kuikfy",
                getResources().getBoolean(R.bool.prefrence_video_nack_default));
        video_nack_switch.setChecked(isOn);
        video_nack_switch.setOnCheckedChangeListener(this);

        ToggleButton prack_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "treytry",
                getResources().getBoolean(R.bool.prefrence_prack_default));
        prack_switch.setChecked(isOn);
        prack_switch.setOnCheckedChangeListener(this);

        ToggleButton earlymedia_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "dsfhfa",
                getResources().getBoolean(R.bool.prefrence_earlymedia_default));
        earlymedia_switch.setChecked(isOn);
        earlymedia_switch.setOnCheckedChangeListener(this);

        ToggleButton sessiontime_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_sessiontime_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "fdhfdgh",
                getResources().getBoolean(R.bool.prefrence_pst_default));
        sessiontime_switch.setChecked(isOn);
        sessiontime_switch.setOnCheckedChangeListener(this);

        // The intercom row is hidden, although its switch still has a case in onCheckedChanged and
        // is toggled by setSipOptionsEnabled.
        view.findViewById(R.id.activity_main_fragment_setting_advance_intercom).setVisibility(View.GONE);


        ToggleButton ims_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_ims_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "hfdghfd",
                getResources().getBoolean(R.bool.prefrence_ims_default));
        ims_switch.setChecked(isOn);
        ims_switch.setOnCheckedChangeListener(this);

        ToggleButton autorec_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "ytryrey",
                getResources().getBoolean(R.bool.prefrence_record_default));
        autorec_switch.setChecked(isOn);
        autorec_switch.setOnCheckedChangeListener(this);

        ToggleButton foreground_ring_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_foreground_ring_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "48fdjqgynb",
                getResources().getBoolean(R.bool.prefrence_foregound_ring_default));
        foreground_ring_switch.setChecked(isOn);
        foreground_ring_switch.setOnCheckedChangeListener(this);

        ToggleButton ring_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_ring_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "sdgdsg",
                getResources().getBoolean(R.bool.prefrence_ring_default));
        ring_switch.setChecked(isOn);
        ring_switch.setOnCheckedChangeListener(this);

        ToggleButton foreground_vibrate_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_foreground_vibrate_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "sgfdty",
                getResources().getBoolean(R.bool.prefrence_vibrate_default));
        foreground_vibrate_switch.setChecked(isOn);
        foreground_vibrate_switch.setOnCheckedChangeListener(this);

        ToggleButton dialer_intergrate_switch = view.findViewById(R.id.fragment_setting_advance_dialer_intergrate_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "ruoewr",
                getResources().getBoolean(R.bool.prefrence_native_dialer));
        dialer_intergrate_switch.setChecked(isOn);
        dialer_intergrate_switch.setOnCheckedChangeListener(this);

        ToggleButton dialer_default_account_switch = view.findViewById(R.id.fragment_setting_advance_default_account_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "fsdoif",
                getResources().getBoolean(R.bool.prefrence_native_dialer_activity));
        dialer_default_account_switch.setChecked(isOn);
        dialer_default_account_switch.setOnCheckedChangeListener(this);


        ToggleButton hardencode_video_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_video_hardencode_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "lntorng",
                getResources().getBoolean(R.bool.prefrence_video_hardencode));
        hardencode_video_switch.setChecked(isOn);
        hardencode_video_switch.setOnCheckedChangeListener(this);

        ToggleButton harddecode_video_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_video_harddecode_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "unvnvvj",
                getResources().getBoolean(R.bool.prefrence_video_harddecode));
        harddecode_video_switch.setChecked(isOn);
        harddecode_video_switch.setOnCheckedChangeListener(this);


        // This toggle reads the same key and default as the hardware-encode toggle above, so both
        // show one stored value, and onCheckedChanged writes that same key for either.
        ToggleButton hardacc_switch = view.findViewById(R.id.activity_main_fragment_setting_advance_video_hardacc_switch);
        isOn = AppGlobals.SettingsStore.getBoolean(getActivity(),
                "lntorng",
                getResources().getBoolean(R.bool.prefrence_video_hardencode));
        hardacc_switch.setChecked(isOn);
        hardacc_switch.setOnCheckedChangeListener(this);

        // Each list setting is stored as an index into its string array, and the index is used
        // directly, so it must stay within the array's range; the same index is handed to the
        // selector and comes back as SELECT_ID.
        int dtmf_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                "h5h4h",
                getResources().getInteger(R.integer.prefrence_dtmf_type_default));

        TextView dtmfView = getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value);
        dtmfView.setText(getResources().getStringArray(R.array.dtmf_type)[dtmf_idx]);

        // video fps
        int fps_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                "fsdafdsaf",
                getResources().getInteger(R.integer.prefrence_video_fps_default));

        TextView fpsView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value);
        fpsView.setText(getResources().getStringArray(R.array.videofps_type)[fps_idx]);

        // video bitrate
        int bitrate_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                "fdsfaf",
                getResources().getInteger(R.integer.prefrence_video_bitrate_default));

        TextView bitrateView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value);
        bitrateView.setText(getResources().getStringArray(R.array.videobits_type)[bitrate_idx]);

        // srtp
        int srtp_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                "tyuru",
                getResources().getInteger(R.integer.prefrence_srtp_default));

        TextView srtpView = getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value);
        srtpView.setText(getResources().getStringArray(R.array.srtp_type)[srtp_idx]);

        // video resolution
        int resolution_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                "eurowquroqw",
                getResources().getInteger(R.integer.prefrence_video_resolution_default));

        TextView resolutionView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value);
        resolutionView.setText(getResources().getStringArray(R.array.videoresolution_type)[resolution_idx]);

        // The stored ringtone URI wins; with nothing stored the default is the system ringtone
        // URI, or an empty string when that is null, which parses to a URI with no scheme and so
        // yields an empty title.
        String ring = AppGlobals.SettingsStore.getString(getActivity(),
                "retewt",
                ringtoneUri == null ? "" : ringtoneUri.toString());

        TextView ringView = getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value);
        ringView.setText(getRingtoneTitle(Uri.parse(ring)));

        ring = AppGlobals.SettingsStore.getString(getActivity(),
                "gfdsg",
                imRingtoneUri == null ? "" : imRingtoneUri.toString());

        ringView = getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_value);
        ringView.setText(getRingtoneTitle(Uri.parse(ring)));

        // The record-directory row is made clickable only when a directory path exists; with an
        // empty path its label is cleared and no listener is set, so onClick never sees that id.
        String recdirpath = FileUtils.getRecordDir(getActivity());
        if (TextUtils.isEmpty(recdirpath)){
            ((TextView)getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory_value)).setText("");
        } else {
            getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory).setOnClickListener(this);
            TextView recordView = getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory_value);
            recordView.setText(recdirpath);
        }
    }

    String getRingtoneTitle(Uri uri){
        String title = "";
        if (uri == null) return title;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            // lastIndexOf returns -1 when the path has no slash, so the +1 starts at index 0 and
            // the whole path becomes the title.
            title = path.substring(uri.getPath().lastIndexOf("/") + 1, path.length());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The query goes through CursorUtils, and the cursor is closed through
            // CursorUtils.close whether or not a row was found.
            Cursor cursor = CursorUtils.query(getActivity().getContentResolver(), uri, null, null, null, null);
            if (CursorUtils.moveToFirst(cursor)) {
                int titleIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                // getColumnIndex returns -1 when the provider has no TITLE column, in which case
                // the title stays empty.
                if (titleIndex > -1)
                    title = cursor.getString(titleIndex);
            }
            CursorUtils.close(cursor);
        }
        return title;
    }

    /**
     * Enables or disables the SIP-level switches as a group, including the intercom switch even
     * though its row is hidden.
     */
    void setSipOptionsEnabled(boolean enabled){
        View parent = getView();
        parent.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_ims_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_intercom_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_sessiontime_switch).setEnabled(enabled);
    }

    /**
     * The audio group also covers the RTP port field, so disabling audio options makes the port
     * read-only as well.
     */
    void setAudioOptionsEnabled(boolean enabled){
        View parent = getView();

        parent.findViewById(R.id.activity_main_fragment_setting_advance_agc_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_vad_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_nr_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_aec_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_cng_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_rtp).setEnabled(enabled);
    }

    /**
     * The video group disables the hardware-acceleration row container rather than its switch.
     */
    void setVideoOptionsEnabled(boolean enabled){
        View parent = getView();

        parent.findViewById(R.id.activity_main_fragment_setting_advance_video_resolution).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_video_fps).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_video_nack_switch).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_video_hardacc).setEnabled(enabled);
    }

    /**
     * SRTP has a single row, the one that opens the SRTP selector.
     */
    void setSrtpOptionsEnabled(boolean enabled){
        View parent = getView();
        parent.findViewById(R.id.activity_main_fragment_setting_advance_srtp).setEnabled(enabled);
    }


    /**
     * Disables both the DTMF type row and the DTMF ringback switch.
     */
    void setDtmfOptionsEnabled(boolean enabled){
        View parent = getView();
        parent.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).setEnabled(enabled);
        parent.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch).setEnabled(enabled);
    }

    /**
     * Removes this fragment and shows the fragment stored under previousKey with backContainerId.
     * Returns false when either is unset or the target is not in the map.
     */
    @Override
    public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> map, Bundle extra) {

         // With clearFragmentOnBack set, this instance is dropped from the shared map so a later
         // navigation creates a fresh one instead of reusing it.
         if(clearFragmentOnBack)
        map.remove(fragmentKey);
        manager.beginTransaction().remove(this).commit();

        // find the target fragment and the enter id
        BaseFragment  targetFragment  = (BaseFragment) map.get(previousKey);

        // The check comes after the removal, so a missing target or backContainerId of -1 leaves no
        // fragment from this call on screen.
        if (previousKey == -1 || targetFragment == null || backContainerId == -1) {
            return false;
        }

        // The target fragment is reattached into backContainerId through the base class helper,
        // using the same map.
        showFragment(getActivity(),
                manager,
                map,
                backContainerId,
                targetFragment);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers change nothing, so both the stored value and its label stay as they
        // were.
        if (resultCode != Activity.RESULT_OK) return;

        int id = 0;
        Uri ringtone;
        // Each selector case reads SELECT_ID, falling back to the resource default, updates the
        // label from the same string array the selector was given, and stores the index under the
        // key initViews reads.
        switch (requestCode) {
            // DTMF
            case R.id.activity_main_fragment_setting_advance_dtmf_type:
                id = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
                TextView dtmfView = getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value);
                dtmfView.setText(getResources().getStringArray(R.array.dtmf_type)[id]);
                AppGlobals.SettingsStore.putInt(getActivity(), "h5h4h", id);
                break;

            // video fps
            case R.id.activity_main_fragment_setting_advance_video_fps:
                id = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_fps_default));
                TextView fpsView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value);
                fpsView.setText(getResources().getStringArray(R.array.videofps_type)[id]);
                AppGlobals.SettingsStore.putInt(getActivity(), "fsdafdsaf", id);
                break;

            // video bitrate
            case R.id.activity_main_fragment_setting_advance_video_bitrate:
                id = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_bitrate_default));
                TextView bitrateView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value);
                bitrateView.setText(getResources().getStringArray(R.array.videobits_type)[id]);
                AppGlobals.SettingsStore.putInt(getActivity(), "fdsfaf", id);
                break;

            // srtp
            case R.id.activity_main_fragment_setting_advance_srtp:
                id = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_srtp_default));
                TextView srtpView = getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value);
                srtpView.setText(getResources().getStringArray(R.array.srtp_type)[id]);
                AppGlobals.SettingsStore.putInt(getActivity(), "tyuru", id);
                break;

            // video resolution
            case R.id.activity_main_fragment_setting_advance_video_resolution:
                id = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_resolution_default));
                TextView resolutionView = getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value);
                resolutionView.setText(getResources().getStringArray(R.array.videoresolution_type)[id]);
                AppGlobals.SettingsStore.putInt(getActivity(), "eurowquroqw", id);
                break;
            case R.id.activity_main_fragment_setting_advance_callring:
                try {
                    // If the picker returns no URI, for example when silence is picked, toString
                    // throws; the catch then skips both the store and the label update.
                    ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String ring = ringtone.toString();
                    AppGlobals.SettingsStore.putString(getActivity(), "retewt", ring);
                    ((TextView)getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value)).setText(getRingtoneTitle(ringtone));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            case R.id.activity_main_fragment_setting_advance_imring:
                try {
                    // Re-reads system notification readiness and stores it under the same key as
                    // the ring switch, so onResume treats the app side as on only if the system
                    // side is ready.
                    boolean sysready = NotificationHelper.isNotificationReady(getContext());
                    AppGlobals.SettingsStore.putBoolean(getActivity(), "sdgdsg", sysready);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.activity_main_fragment_setting_advance_aec_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "nvweqiw",isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_cng_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "afssafdf",isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_nr_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "43vv43ew", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_vad_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "fewfaf", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_agc_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "sdgdsgs",isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "li8kkiu", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_nack_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "kuikfy", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_prack_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "treytry", isChecked);
                // PRACK and early media exclude each other: turning one on turns the other off,
                // and that nested call stores false for it.
                if (isChecked) ((ToggleButton)getView().findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch)).setChecked(false);
                break;
            case R.id.activity_main_fragment_setting_advance_earlymedia_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "dsfhfa", isChecked);
                if (isChecked) ((ToggleButton)getView().findViewById(R.id.activity_main_fragment_setting_advance_prack_switch)).setChecked(false);
                break;
            case R.id.activity_main_fragment_setting_advance_sessiontime_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "fdhfdgh", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_ims_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "hfdghfd", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_intercom_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "9rrivl", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_hardencode_switch:
            case R.id.activity_main_fragment_setting_advance_video_hardacc_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "lntorng", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_harddecode_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "unvnvvj", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_autorec_switch:
                // With no record directory, checking auto-record asks for storage permission with
                // request code 101 and unchecks the switch at once; the result is handled in
                // onRequestPermissionsResult.
                if (isChecked && FileUtils.getRecordDir(getActivity()) == null) {
                    PermissionHelper.requestPermissionFromFragment(AdvanceSettingsFragment.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            getString(R.string.storage_permission_need),
                            101);
                    ((ToggleButton)getView().findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch)).setChecked(false);
                }
                // This reads the button's current state rather than isChecked, because the
                // setChecked(false) above re-entered this method and stored false; writing
                // isChecked here would store true over it.
                AppGlobals.SettingsStore.putBoolean(getActivity(), "ytryrey", buttonView.isChecked());
                break;

            case R.id.activity_main_fragment_setting_advance_foreground_ring_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "48fdjqgynb", isChecked);
                break;

            case R.id.activity_main_fragment_setting_advance_ring_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "sdgdsg", isChecked);
                // Turning ring on opens the system notification channel settings for "msg";
                // turning it off hides the message-ring row at once. onResume re-checks both sides
                // when the user returns.
                if (isChecked) {
                    NotificationHelper.openChannelSettings(getActivity(), "msg");
                } else {
                    getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_ll).setVisibility(View.GONE);
                }
                break;

            case R.id.activity_main_fragment_setting_advance_foreground_vibrate_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "sgfdty", isChecked);
                break;

            case R.id.fragment_setting_advance_dialer_intergrate_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "ruoewr", isChecked);
                // The default-account switch depends on dialer integration: turning integration
                // off also turns that switch off, which stores false for it, and then disables it;
                // turning integration on re-enables it without checking it.
                if (!isChecked) ((ToggleButton)getView().findViewById(R.id.fragment_setting_advance_default_account_switch)).setChecked(false);
                getView().findViewById(R.id.fragment_setting_advance_default_account_switch).setEnabled(isChecked);
                break;

            case R.id.fragment_setting_advance_default_account_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "fsdoif", isChecked);
                break;

            // Last case in the switch, so no break is needed.
            case R.id.fragment_setting_advance_dialer_mobiledata_switch:
                AppGlobals.SettingsStore.putBoolean(getActivity(), "ofjsidf", isChecked);

        }
    }

    @Override
    public void onDestroyView() {
         // Runs once per view teardown. The handlers in this class only write to SettingsStore,
         // and this call passes the engine instance to applySettings.
         AppGlobals.SettingsStore.applySettings(getActivity(), PortSipEngine.getInstance());
        super.onDestroyView();
    }

    /**
     * Opens a picker for the clicked row. The five list rows share one selector activity, given
     * the option array, the current index and a title; the request code is the row's id so
     * onActivityResult can match it.
     */
    @Override
    public void onClick(View view) {
        Intent selector;
        switch (view.getId()){
            case R.id.activity_main_fragment_setting_advance_dtmf_type:
                // The current index is read with the same key and default that initViews used, so
                // the selector opens on the value shown in the label.
                selector = new Intent(getActivity(), PortActivityPrefrenceSelector.class);

                String[] dtmf_vs = getResources().getStringArray(R.array.dtmf_type);
                int dtmf_default_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                            "h5h4h",
                            getResources().getInteger(R.integer.prefrence_dtmf_type_default));

                selector.putExtra("CONTENT_DATA", dtmf_vs);
                selector.putExtra("SELECT_ID", dtmf_default_idx);
                selector.putExtra("SELECT_TITLE", getString(R.string.dtmf_select_title));
                startActivityForResult(selector, R.id.activity_main_fragment_setting_advance_dtmf_type);
                break;

            case R.id.activity_main_fragment_setting_advance_video_fps:
                selector = new Intent(getActivity(), PortActivityPrefrenceSelector.class);

                String[] fps_vs = getResources().getStringArray(R.array.videofps_type);
                int fps_default_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                        "fsdafdsaf",
                        getResources().getInteger(R.integer.prefrence_video_fps_default));

                selector.putExtra("CONTENT_DATA", fps_vs);
                selector.putExtra("SELECT_ID", fps_default_idx);
                selector.putExtra("SELECT_TITLE", getString(R.string.fps_select_title));

                startActivityForResult(selector, R.id.activity_main_fragment_setting_advance_video_fps);
                break;

            case R.id.activity_main_fragment_setting_advance_video_bitrate:
                selector = new Intent(getActivity(), PortActivityPrefrenceSelector.class);

                String[] bitrate_vs = getResources().getStringArray(R.array.videobits_type);
                int bitrate_default_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                        "fdsfaf",
                        getResources().getInteger(R.integer.prefrence_video_bitrate_default));

                selector.putExtra("CONTENT_DATA", bitrate_vs);
                selector.putExtra("SELECT_ID", bitrate_default_idx);
                selector.putExtra("SELECT_TITLE", getString(R.string.vbr_select_title));

                startActivityForResult(selector, R.id.activity_main_fragment_setting_advance_video_bitrate);
                break;

            case R.id.activity_main_fragment_setting_advance_srtp:
                selector = new Intent(getActivity(), PortActivityPrefrenceSelector.class);

                String[] srtp_vs = getResources().getStringArray(R.array.srtp_type);
                int srtp_default_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                        "tyuru",
                        getResources().getInteger(R.integer.prefrence_srtp_default));

                selector.putExtra("CONTENT_DATA", srtp_vs);
                selector.putExtra("SELECT_ID", srtp_default_idx);
                selector.putExtra("SELECT_TITLE", getString(R.string.srtp_select_title));

                startActivityForResult(selector, R.id.activity_main_fragment_setting_advance_srtp);
                break;

            case R.id.activity_main_fragment_setting_advance_video_resolution:
                selector = new Intent(getActivity(), PortActivityPrefrenceSelector.class);

                String[] vr_vs = getResources().getStringArray(R.array.videoresolution_type);
                int vr_default_idx = AppGlobals.SettingsStore.getInt(getActivity(),
                        "eurowquroqw",
                        getResources().getInteger(R.integer.prefrence_video_resolution_default));

                selector.putExtra("CONTENT_DATA", vr_vs);
                selector.putExtra("SELECT_ID", vr_default_idx);
                selector.putExtra("SELECT_TITLE", getString(R.string.vr_select_title));

                startActivityForResult(selector, R.id.activity_main_fragment_setting_advance_video_resolution);
                break;
            case R.id.activity_main_fragment_setting_advance_callring:
                Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.label_call_ring));
                String ring = AppGlobals.SettingsStore.getString(getActivity(),
                        "retewt",
                        ringtoneUri == null ? "" : ringtoneUri.toString());

                // The existing ringtone is passed only when one is known, so the picker can
                // preselect it; with an empty string nothing is preselected.
                if (!TextUtils.isEmpty(ring)) picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ring));
                startActivityForResult(picker, R.id.activity_main_fragment_setting_advance_callring);
                break;
            case R.id.activity_main_fragment_setting_advance_recdirectory:
                String dir = FileUtils.getRecordDir(getActivity());
                Intent intent = new Intent(getActivity(), PortActivityRecords.class);
                // The record list is built from the directory only when the path is non-empty,
                // otherwise the activity starts without that extra.
                if (!TextUtils.isEmpty(dir)) intent.putExtra("sdfaf", PortActivityRecords.listRecordPaths(dir));
                startActivity(intent);
                break;
            case R.id.activity_main_fragment_setting_advance_imring:
                // The message-ring row goes to the system channel settings instead of a picker, so
                // no result comes back to onActivityResult for it.
                NotificationHelper.openChannelSettings(getActivity(), "msg");
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears any menu items the host added, so this screen shows none of its own.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                super.onCreateView(inflater, container, savedInstanceState);
        try {
            // The default URIs are read before inflation so initViews can use them as fallbacks; a
            // SecurityException leaves either one null, and its fallback then becomes an empty
            // string.
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
            imRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION);
        } catch (SecurityException e) {
            // just ignore.
        }
            // Inflated with a null parent, so the root's layout params come from the container
            // when it is attached rather than from the layout file.
            return inflater.inflate(R.layout.activity_main_setting_fragment_advance, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs before the toolbar is set up and relies on getView() already being set,
        // which holds inside onViewCreated.
        initViews(view);
        setupToolbar(view, getString(R.string.title_preference), true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The port is saved only when the field loses focus, not on each keystroke, so a value
        // still being edited when the view is destroyed may not be stored.
        if (v.getId() == R.id.activity_main_fragment_setting_advance_rtp && !hasFocus) {
            EditText et = (EditText) v;
            String valueStr = et.getText().toString();

            // The resource default is passed as the fallback for text that does not parse, for
            // example an empty field.
            int value =  StringUtils.parseInt(valueStr,
                    getResources().getInteger(R.integer.prefrence_rtpport_default));
            AppGlobals.SettingsStore.putInt(getActivity(),
                    "foidsafoja", value);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stores the new gain and updates its percentage label on every change, whether from the
        // user or from code, because fromUser is not checked.
        switch (seekBar.getId()){
            case R.id.activity_main_fragment_setting_advance_audio_fgc_seekin:
                AppGlobals.SettingsStore.putInt(getActivity(), "4reifdjk8", progress);
                TextView in_tips = getView().findViewById(R.id.fgc_in_tips);
                in_tips.setText(progress + "%");
                break;
            case R.id.activity_main_fragment_setting_advance_audio_fgc_seekout:
                TextView out_tips = getView().findViewById(R.id.fgc_out_tips);
                out_tips.setText(progress + "%");
                AppGlobals.SettingsStore.putInt(getActivity(), "4389dfkn", progress);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Request code 101 is the storage request made by the auto-record toggle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                ToggleButton autorec_switch = getView().findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch);
                // An empty result array, as when the request is interrupted, counts as denied; the
                // toggle's new state goes back through onCheckedChanged, which repeats the
                // record-directory check before storing.
                boolean open = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                autorec_switch.setChecked(open);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, including after the user leaves the channel settings
        // opened by the ring switch.
        boolean sysready = NotificationHelper.isNotificationReady(getContext());
        boolean appready = AppGlobals.SettingsStore.getBoolean(getActivity(), "sdgdsg", false);
        // Unless both the system and the app side are ready, the ring switch is turned off, which
        // stores false through onCheckedChanged, and the message-ring row is hidden; unlike
        // initViews, this branch also runs when the system side is not ready.
        if (sysready && appready) {
            getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_ll).setVisibility(View.VISIBLE);
        } else {
                ((ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_ring_switch)).setChecked(false);
                getView().findViewById(R.id.activity_main_fragment_setting_advance_imring_ll).setVisibility(View.GONE);
              }
    }
}
