/*
 * Shows the default SIP account's settings and writes the user's edits back to that account's row
 * in the account content provider. onViewCreated wires the click listeners and fills the views
 * through loadAccountInfo, then attaches the do-not-disturb switch listener and registers with
 * AccountManager as an observer; onDestroyView undoes that registration. Switch changes go to the
 * call manager and are saved as "distrubmode". A voicemail edit is saved when its field loses
 * focus, which onBackPressed forces before removing the fragment. The unregister button ends calls
 * and registration, clears app state and opens the login screen.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.openvox.voxcon.R;
import com.ellazo.database.ChatStore;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.TextViewWithSuffix;

import app.contact2.AppConfig;
import app.contact2.NotificationHelper;
import app.contact2.SipAccount;
import util.NewlineInputFilter;
import app.util2.ServerApi;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AccountSettingFragment extends BaseFragment implements
		View.OnClickListener, Observer, View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Needs the fragment's view to exist. A null or empty value shows as a blank field.
	 */
	private void setTextViewText(int viewId, String value) {
		TextView textView = this.getView().findViewById(viewId);
		textView.setText(TextUtils.isEmpty(value) ? "" : value);
	}

	private void loadAccountInfo() {
		SipAccount account = AccountManager.getDefaultAccount(activity);
		if (account != null) {
			String uri = account.getUri();
			// Port 5060 leaves the URI bare; any other port is appended, so port 5080 on
			// "sip:100@host" shows "sip:100@host:5080".
			if (account.getPort() != 5060) {
				uri += ":" + account.getPort();
			}

			TextViewWithSuffix view = (TextViewWithSuffix) this.getView()
					.findViewById(
							R.id.activity_main_fragment_setting_account_uri);
			view.setPreSuffix("", true);
			view.setTextRemovePreSuffix(uri);

			setTextViewText(
					R.id.activity_main_fragment_setting_account_disname,
					account.getDisplayName());

			String[] transportTypes = getResources().getStringArray(
					R.array.transports_type);
			// The stored transport is an index into the resource array. It is shown only when in
			// range, so with three entries a transport of 3 leaves the field as the layout set it.
			if (transportTypes.length > account.getTransport()) {
				setTextViewText(
						R.id.activity_main_fragment_setting_account_transtype,
						transportTypes[account.getTransport()]);
			}
			
			ToggleButton toggleButton = this.getView().findViewById(
					R.id.fragment_account_nodistrub_switch);
			toggleButton.setChecked(account.isDistributionEnabled());

			View callRuleRow = this.getView().findViewById(
					R.id.activity_main_fragment_setting_account_callrule_rl);
			callRuleRow.setOnClickListener(this);

			// voice mail, edit text
			final String voiceMail = account.getVoiceMail();
			CursorEndEditTextView voiceMailEdit = (CursorEndEditTextView) this
					.getView().findViewById(
							R.id.activity_main_fragment_setting_account_voicemail);
			voiceMailEdit.setTextCursorEnd(voiceMail);
			voiceMailEdit.setOnFocusChangeListener(this);

		}
	}

	@Override
	public boolean onBackPressed(FragmentManager manager,
			Map<Integer, Fragment> fragments, Bundle savedInstanceState) {
		// Returns true only when a previous fragment is known (previousKey not -1 and present in
		// the map) and a back container is set; that fragment is then shown in its place.
		if (clearFragmentOnBack) {
			fragments.remove(fragmentKey);
		}
		
		// If the voicemail field holds focus, clearing it fires onFocusChange with hasFocus false,
		// so a pending edit is saved before the fragment is removed.
		EditText editText = getView().findViewById(R.id.activity_main_fragment_setting_account_voicemail);
		editText.clearFocus();

		manager.beginTransaction().remove(this).commit();
		
		BaseFragment previous = (BaseFragment) fragments.get(previousKey);
		if (previousKey != -1 && previous != null && backContainerId.intValue() != -1) {
			showFragment(getActivity(), manager, fragments, backContainerId, previous);
			return true;
		}

		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		final int viewId = compoundButton.getId();
		
		if(viewId == R.id.fragment_account_nodistrub_switch) {
			AccountManager manager = AccountManager.getInstance();
			SipAccount account = AccountManager.getDefaultAccount(activity);
			// Only switching on calls setNoDisturb. Its flag is true only when an account exists
			// and its stored distribution setting is off.
			if(isChecked) {
				Toast.makeText(getActivity(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();

				boolean forward = (account != null && !account.isDistributionEnabled());
				manager.setNoDisturb(this.getContext().getPackageName(), forward);
			}
			// Both on and off reach the SIP call manager, so calls are affected at once,
			// separately from the saved row below.
			activity.sipCallManager.setDoNotDisturb(isChecked);
			
			// Persists the switch state to the account row as 1 or 0; without a current account
			// there is no row to store it in.
			if (account != null) {
				Uri accountUri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getRowId());
				ContentValues contentValues = new ContentValues();
				contentValues.put("distrubmode", isChecked?1:0);
				this.activity.getContentResolver().update(accountUri, contentValues, null, null);
			}
		}		
	}

	@Override
	public void onClick(View view) {
		AccountManager manager = AccountManager.getInstance();
		Intent intent = null;
		int viewId = view.getId();
		switch (viewId) {
		case R.id.activity_main_fragment_setting_account_unregister:
			// Login states 1 and 2 both send the unregister action to the service. State 1 also
			// first removes every call id listed per line by the call manager. Any other state
			// skips the service and goes straight to the cleanup below.
			int loginStatus = manager.getLoginState();
	
			if (loginStatus == 1) {
				for (Map.Entry<Integer,Long> entry:activity.callManager.getLineCallIds().entrySet()) {
					Long callId = entry.getValue();
					activity.sipCallManager.removeCall(callId);
				}
				intent = new Intent(activity, PortSipService.class);
				intent.setAction("com.openvox.app.action.UNREGIEST");
				PortSipService.start(activity, intent);
			} else if (loginStatus == 2) {
				intent = new Intent(activity, PortSipService.class);
				intent.setAction("com.openvox.app.action.UNREGIEST");
				PortSipService.start(activity, intent);
			}
			
			// The cleanup runs in every login state: release calls, clean up the application,
			// cancel server requests and notifications, mark chat messages still processing as
			// failed, and store false for the config flag. Only then is the login screen started.
			activity.callManager.release(activity);
			
			activity.application.cleanup();
	
			// go to login page
			final Intent lgIntent = new Intent(getActivity(), PortActivityLogin.class);
			lgIntent.setAction("com.openvox.app.action.UNREGIEST");
			// With CLEAR_TOP, if the login activity is already in the task, the activities above
			// it are finished instead of stacking a new one.
			lgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
			ServerApi.cancelRequests();
			NotificationHelper.getInstance(getActivity()).cancelAll(getActivity());
			ChatStore.failProcessingMessages(getActivity());
			AppConfig.getInstance().putBoolean(activity, "32498hffd", false);
			this.getActivity().startActivity(lgIntent);
			break;
		case R.id.activity_main_fragment_setting_account_callrule_rl:
			intent = new Intent(activity, PortActivityCallRules.class);
			SipAccount account = AccountManager.getDefaultAccount(activity);
			// Without a default account there is no row id to pass, so no screen is opened. The
			// forward case below does the same.
			if(account != null) {
				intent.putExtra("rule_account_id", account.getRowId());
			} else return;
			startActivity(intent);
			break;
		case R.id.activity_main_fragment_setting_account_forward:
			intent = new Intent(activity,PortActivityFoward.class);
			account = AccountManager.getDefaultAccount(activity);
			if(account != null) {
				intent.putExtra("fowrad_account_id", account.getRowId());
			} else return;
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears every menu item so the account screen shows no options.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflating with a null parent ignores the layout root's layout_* attributes.
		return inflater.inflate(R.layout.activity_main_setting_fragment_account, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		AccountManager manager = AccountManager.getInstance();
		// Matches the addObserver call in onViewCreated, so the singleton manager does not keep
		// notifying a fragment whose view is gone.
		manager.deleteObserver(this);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Writes only when the voicemail field loses focus and its text differs from the account's
		// value. The in-memory account is updated as well, so a second blur with the same text
		// writes nothing.
		SipAccount account = AccountManager.getDefaultAccount(activity);
		if(account == null)
			return;
		Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getRowId());
		ContentValues contentValues = new ContentValues();
		
		int viewId = view.getId();
		if (viewId == R.id.activity_main_fragment_setting_account_voicemail) {
			if (!hasFocus) {
				String mailValue = null;
				EditText editText = (EditText) view;

				mailValue = editText.getText().toString();
				String accountMailValue = account.getVoiceMail();
				if (!mailValue.equals(accountMailValue)) {
					account.setVoiceMail(mailValue);
					contentValues.put("voicemail", mailValue);
					activity.getContentResolver().update(uri, contentValues, null, null);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupToolbar(view, getString(R.string.title_account), true);

		EditText editText = (EditText) view
				.findViewById(R.id.activity_main_fragment_setting_account_voicemail);
		editText.setFilters(new InputFilter[] { new NewlineInputFilter("\r\n") });

		view.findViewById(R.id.activity_main_fragment_setting_account_unregister)
				.setOnClickListener(this);
		view.findViewById(R.id.activity_main_fragment_setting_account_forward)
				.setOnClickListener(this);
		
		// Loaded before the switch is listened to, so showing the stored state changes nothing.
		loadAccountInfo();
		ToggleButton toggleButton = view.findViewById(R.id.fragment_account_nodistrub_switch);
		toggleButton.setOnCheckedChangeListener(this);

		AccountManager manager = AccountManager.getInstance();
		manager.addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
	}
}
