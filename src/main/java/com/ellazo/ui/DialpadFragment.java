/*
 * Runs the dial-pad screen. Twelve keys add digits, star or hash to a number field; long-pressing
 * 0 adds a plus and long-pressing delete clears the field. The audio, video and voicemail buttons
 * place calls through the hosting activity's makeInvite, but only once the account is logged in. A
 * number can also come from a picker activity, whose result records the contact id, type and name,
 * or from a call URI in the fragment arguments, read on resume. A cursor loader watches the
 * default account's row and redraws the voicemail icon with a badge when its mail count is above
 * zero.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.MyGridLayout;

import app.contact2.Contact;
import app.contact2.ContactType;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.SipAccount;
import app.util2.AllowedCharFilter;
import app.util2.SipUriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, long clicks, text changes, toolbar menu items and loader
 * callbacks, so every view it wires up routes back into the switch statements below.
 */
public class DialpadFragment extends BaseFragment
        implements View.OnClickListener,
        View.OnLongClickListener, TextWatcher,
        Toolbar.OnMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Number entry field; its tag holds the number last chosen in the picker, which
     * resolveDialNumber compares with the current text.
     */
    CursorEndEditTextView dialNumberView;

    /**
     * Hosting activity, cast in onCreateView; it supplies makeInvite and is the context for
     * account lookups, toasts and the loader.
     */
    EllaZoBaseActivity activity = null;

    /**
     * Content URI of the default account's row, built in onCreateView before the loader starts;
     * onCreateLoader queries it.
     */
    Uri voicemailUri = null;

    final int loaderId = 43987;
    final int unusedCode = 9473;
    /**
     * Request code for the number picker; onActivityResult ignores results that carry any other
     * code.
     */
    final int selectNumberRequestCode = 5435;
    /**
     * Minimum spacing in milliseconds handed to isClickAllowed for the call and voicemail buttons.
     */
    final int clickIntervalMillis = 1_000;

    /**
     * Contact the dialed number came from, passed to makeInvite. onActivityResult sets these from
     * the picker, and resolveDialNumber resets the id to -1 and the type to system when the text
     * was edited away from the picked number.
     */
    int contactId = 0;
    int contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
    String displayName = "";

    List<Contact> contacts = new ArrayList<>();
    List<Object> pendingItems = new ArrayList<>();

    private Toolbar toolbar;

    /**
     * Returns the SIP target to call, or null when the field is empty. In the empty case it fills
     * the field with the remote address of the latest call record for the default account, so a
     * second press dials that address; the caller sees null and does nothing this time. For
     * non-empty text, SipUriUtils.formatUriForMessage combines the text with the account's domain.
     */
    private String resolveDialNumber() {
        String num = dialNumberView.getText().toString();
        SipAccount account = AccountManager.getDefaultAccount(activity);
        String dialNumber = null;
        if (TextUtils.isEmpty(num)) {
            // Nothing typed: refill the field with the last called number
            CallRecord record = CallManager.findLatestCallRecord(activity, account.getUri());
            if (record != null) {
                String uri = SipUriUtils.extractUri(record.getRemoteUri());
                dialNumberView.setText(uri);
            }
        } else {
            Object tag = dialNumberView.getTag();
            dialNumber = SipUriUtils.formatUriForMessage(
                    num, account.getDomain());
            // The tag is only set by the picker. If the text still equals it, the picked contact
            // stays and an empty display name falls back to the number. If the text was edited,
            // for example "100" picked and then "1" typed to give "1001", the call is no longer
            // tied to that contact. With no tag, the contact fields are left as they are.
            if (tag != null) {
                if (num.equals(tag)) {
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = num;
                    }
                } else {
                    contactId = -1;
                    contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
                }
            }
        }

        return dialNumber;
    }

    /**
     * Binds the first twelve children of the grid, in layout order, to this click listener. Each
     * is labelled with the entries at the same index of the two string arrays, so both arrays need
     * at least twelve entries in the grid's order. Only the 0 key gets a long-click listener, used
     * for the plus sign.
     */
    private void bindDialpadKeys(MyGridLayout dialpadDigits) {
        String[] keyNumberValues = getResources().getStringArray(R.array.keynumber_values);
        String[] keyLetterValues = getResources().getStringArray(R.array.keyletter_values);
        for (int i = 0; i < 12; i++) {
            View child = dialpadDigits.getChildAt(i);
            child.setOnClickListener(this);
            TextView keyNumber = child.findViewById(R.id.keynumber);
            TextView keyLetter = child.findViewById(R.id.keyletter);
            keyNumber.setText(keyNumberValues[i]);
            keyLetter.setText(keyLetterValues[i]);
        }

        dialpadDigits.findViewById(R.id.activity_main_fragment_dial_0).setOnLongClickListener(this);
    }

    /**
     * Wires the call, video, voicemail, delete and picker buttons to this fragment, then sets up
     * the number field with an AllowedCharFilter as its only input filter and this fragment as its
     * text watcher.
     */
    private void initViews(View view) {
        MyGridLayout dialpadDigits = view.findViewById(R.id.dialpad_digits);
        bindDialpadKeys(dialpadDigits);

        view.findViewById(R.id.activity_main_fragment_dial_audio_ll).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_dial_video).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_dial_vm_ll).setOnClickListener(this);
        view.findViewById(R.id.dialpad_deletenumber).setOnClickListener(this);
        view.findViewById(R.id.dialpad_deletenumber).setOnLongClickListener(this);
        view.findViewById(R.id.dialpad_selectnumber).setOnClickListener(this);

        dialNumberView = view.findViewById(R.id.dialpad_phonenumber);
        dialNumberView.setFilters(new InputFilter[] { new AllowedCharFilter() });
        dialNumberView.addTextChangedListener(this);
    }

    /**
     * Redraws the voicemail button. With a positive count, the message badge is stacked over the
     * base icon as layer 1, inset by the vm_num_tips dimensions; with zero or less, only the base
     * icon is shown. getView() is used directly, so this needs the fragment's view to exist.
     */
    private void updateVoicemailIcon(int mailCount) {
        ImageView dialVm = getView().findViewById(R.id.activity_main_fragment_dial_vm);
        Drawable dial = getResources().getDrawable(R.drawable.dial_voicemail_ico);
        Drawable msg = getResources().getDrawable(R.drawable.voicemail_msg_ico);

        LayerDrawable layerDrawable;
        if (mailCount > 0) {
            Drawable[] drawables = {dial, msg};
            layerDrawable = new LayerDrawable(drawables);
            layerDrawable.setLayerInset(1,
                    (int) getResources().getDimension(R.dimen.vm_num_tips_l),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_t),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_r),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_b)
            );
        } else {
            Drawable[] drawables = {dial};
            layerDrawable = new LayerDrawable(drawables);
        }

        dialVm.setImageDrawable(layerDrawable);
    }

    /**
     * With distribution enabled, do-not-disturb is shown and forwarding hidden. Otherwise
     * do-not-disturb is hidden and the second check sets the forward item's final visibility:
     * shown only when the forward mode is nonzero and a forward target is set, so mode 1 with an
     * empty target hides it. With no default account the menu is left as it is.
     */
    private void updateMenuItems() {
        SipAccount account = AccountManager.getDefaultAccount(activity);
        if (account != null) {
            if (account.isDistributionEnabled()) {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(true);
                toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
            } else {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(false);
                if (account.getForwardMode() != 0) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                }
                if (account.getForwardMode() != 0 &&
                        !TextUtils.isEmpty(account.getForwardTo())) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Reads the mailcount column of the first row; when CursorUtils.moveToFirst reports no
        // row, the icon keeps its current look.
        if (CursorUtils.moveToFirst(cursor)) {
            int mailCount = cursor.getInt(cursor.getColumnIndex("mailcount"));
            updateVoicemailIcon(mailCount);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result with a non-empty number changes state; a cancelled or
        // empty result leaves the field and the contact fields untouched.
        if (requestCode == selectNumberRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String number = data.getStringExtra("number");
                if (!TextUtils.isEmpty(number)) {
                    contactId = data.getIntExtra("contactid", 0);
                    contactType = data.getIntExtra("contacttype",
                            ContactType.CONTACT_TYPE_SYSTEM.ordinal());
                    displayName = data.getStringExtra("displayname");
                    dialNumberView.setTextCursorEnd(number);
                    // Tagging the field with the picked number lets resolveDialNumber tell later
                    // whether the user edited it.
                    dialNumberView.setTag(number);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        String num = "";
        switch (v.getId()) {
            case R.id.activity_main_fragment_dial_audio_ll: {
                // isClickAllowed from the base class receives the one-second interval; when it
                // refuses, the press is dropped.
                if (!isClickAllowed(clickIntervalMillis)) return;
                AccountManager.getDefaultAccount(activity);
                // Login state 1 is the only state that allows a call; any other state shows the
                // login prompt instead.
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                String number = resolveDialNumber();
                // An empty field makes resolveDialNumber refill it from the last call and return
                // null, so nothing is dialed on this press.
                if (TextUtils.isEmpty(number)) return;
                activity.makeInvite(number, CallSession.AUDIO,
                        ContactType.fromOrdinal(contactType), contactId);
                // The field is cleared once the invite has been handed to the activity, ready for
                // the next number.
                dialNumberView.setText("");
            }
            break;
            case R.id.activity_main_fragment_dial_video: {
                if (!isClickAllowed(clickIntervalMillis)) return;
                if (AccountManager.getInstance().getLoginState() != 1) {
                    Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                String number = resolveDialNumber();
                if (TextUtils.isEmpty(number)) return;
                activity.makeInvite(number, CallSession.VIDEO,
                        ContactType.fromOrdinal(contactType), contactId);
                dialNumberView.setText("");
            }
            break;
            case R.id.activity_main_fragment_dial_vm_ll: {
                if (!isClickAllowed(clickIntervalMillis)) return;
                // Voicemail dials the account's configured voicemail number as an audio call with
                // no contact (type NONE, id -1). An empty voicemail number shows a tip instead,
                // and a missing default account does nothing.
                if (AccountManager.getInstance().getLoginState() == 1) {
                    SipAccount account = AccountManager.getDefaultAccount(activity);
                    if (account != null) {
                        String vm = account.getVoiceMail();
                        if (!TextUtils.isEmpty(vm)) {
                            activity.makeInvite(vm,
                                    CallSession.AUDIO, ContactType.NONE, -1);
                        } else {
                            Toast.makeText(activity, R.string.empty_voicemail_tips, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            // Each key builds the new text by appending its character to the end of the whole
            // current text, then sets it through setTextCursorEnd.
            case R.id.activity_main_fragment_dial_0:
                num = dialNumberView.getText().toString() + "0";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_1:
                num = dialNumberView.getText().toString() + "1";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_2:
                num = dialNumberView.getText().toString() + "2";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_3:
                num = dialNumberView.getText().toString() + "3";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_4:
                num = dialNumberView.getText().toString() + "4";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_5:
                num = dialNumberView.getText().toString() + "5";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_6:
                num = dialNumberView.getText().toString() + "6";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_7:
                num = dialNumberView.getText().toString() + "7";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_8:
                num = dialNumberView.getText().toString() + "8";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_9:
                num = dialNumberView.getText().toString() + "9";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_star:
                num = dialNumberView.getText().toString() + "*";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.activity_main_fragment_dial_sharp:
                num = dialNumberView.getText().toString() + "#";
                dialNumberView.setTextCursorEnd(num);
                break;
            case R.id.dialpad_deletenumber:
                // Removes the last character, so "123" becomes "12"; with one character or none,
                // the field is simply emptied.
                if (dialNumberView.getText().length() > 1) {
                    String temp = dialNumberView.getText().toString();
                    num = temp.substring(0, dialNumberView.length() - 1);
                    dialNumberView.setTextCursorEnd(num);
                } else {
                    dialNumberView.setTextCursorEnd("");
                }
                break;
            case R.id.dialpad_selectnumber: {
                // Opens the number picker; its answer arrives in onActivityResult under
                // selectNumberRequestCode.
                Intent selectNumber = new Intent();
                selectNumber.setClass(activity, PortActivityPhoneNumberSelect.class);
                startActivityForResult(selectNumber, selectNumberRequestCode);
            }
            break;
        }
    }

    @Override
    public void
    onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the options menu; the toolbar menu itself is
        // inflated on the view.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of the default account's row with no selection or sort order;
        // onLoadFinished reads the mail count from it.
        return new CursorLoader(activity, voicemailUri,
                null, null, null, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // activity must be set first, since the account lookup, the URI and the loader below all
        // use it; the cast requires the host to be an EllaZoBaseActivity.
        activity = (EllaZoBaseActivity) getActivity();

        final View v = inflater.inflate(R.layout.activity_main_numpad_fragment, null);
        toolbar = v.findViewById(R.id.toolBar);
        SipAccount account = AccountManager.getDefaultAccount(activity);
        // Points at the default account's row in PortDatabase, so the loader started next tracks
        // that account's mail count.
        voicemailUri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri,
                account.getRowId());
        LoaderHelper.initLoaderSafely(activity, loaderManager, loaderId, null, this);

        ImageView dialVideo =  v.findViewById(R.id.activity_main_fragment_dial_video);

        dialVideo.setEnabled(true);
        initViews(v);

        toolbar.setBackgroundResource(R.color.ellazo_color_dial);
        // The listener is registered before the menu is inflated; onMenuItemClick reports every
        // item as handled.
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.menu_dialpad);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            // Long-pressing 0 appends "+" instead of "0"; returning true consumes the press so
            // onClick does not also add a 0.
            case R.id.activity_main_fragment_dial_0: {
                String num = dialNumberView.getText().toString() + "+";
                dialNumberView.setTextCursorEnd(num);
            }
            break;
            // Long-pressing delete clears the whole number at once.
            case R.id.dialpad_deletenumber: {
                dialNumberView.setTextCursorEnd("");
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Call requests arrive as a URI under a nested EXTRA_ARGS bundle in the fragment
        // arguments.
        Bundle args = getArguments();
        Bundle bundle = null;
        if (args != null) {
            bundle = args.getBundle("EXTRA_ARGS");
        }

        if (bundle != null) {
            Uri callUri = bundle.getParcelable("com.openvox.app.action.CALL");
            // Consume the call request so it is applied only once
            bundle.putParcelable("com.openvox.app.action.CALL", null);
            // The arguments are stored back with the cleared entry, so later resumes find no URI
            // and leave the typed number alone.
            setArguments(args);
            if (callUri != null) {
                // The scheme-specific part may be percent-encoded, e.g. "tel:%2B123" gives
                // "%2B123", which decodes to "+123"; a plain "+" stays and a stray "%" does no harm.
                String number = callUri.getEncodedSchemeSpecificPart();
                if (number != null) {
                    number = Uri.decode(number);
                    dialNumberView.setTextCursorEnd(number);
                }
            }
        }

        // Refreshes the menu on every resume, so changes to the account's distribution or
        // forwarding settings show up when the screen returns.
        updateMenuItems();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // onCreateView inflated the menu already; it is inflated afresh so there is one copy.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_dialpad);
    }


}
