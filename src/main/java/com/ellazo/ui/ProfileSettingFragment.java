/*
 * Shows the main settings screen for the default SIP account: its display name, an avatar image or
 * initials, a status line, and rows that open settings, balance and subscription activities plus
 * two web pages. onViewCreated binds the profile, subscribes to AccountManager and draws the
 * status; onDestroyView unsubscribes. Status is redrawn on resume and on every AccountManager
 * notification, always on the UI thread. Avatar changes go through a crop activity and are saved
 * per account row id. The kyc and top-up rows open WebActivity with a title, an address, and
 * parallel arrays of parameter names and values built from the default account.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.contact2.SipAccount;
import app.util2.AvatarImageHelper;
import app.util2.StringUtils;
import com.openvox.voxcon.R;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImageView;
import web.WebActivity;

import java.util.Observable;
import java.util.Observer;

public class ProfileSettingFragment extends BaseFragment implements View.OnClickListener, Observer {
	
	AvatarImageHelper avatarHelper;
	
	Toolbar toolbar;
	
	/**
	 * Assigned in bindProfile. The avatar dialog and the crop result handler use both fields, so
	 * they must not run before the view is bound.
	 */
	TextView avatarText;
	RoundedImageView avatarImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment adds no items to the host activity's options menu.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		avatarHelper = new AvatarImageHelper(activity);
		// Inflating with a null parent drops the layout_ parameters of the XML root; the framework
		// attaches the returned view to the container.
		return inflater.inflate(R.layout.activity_main_setting_fragment, null);
	}

	@Override
	public void onDestroyView() {
		// The observer is removed before the view is torn down. update also checks getView() in
		// case a notification is already queued.
		AccountManager.getInstance().deleteObserver(this);
		super.onDestroyView();
	}

	/**
	 * Uses getView() throughout, so it runs only from onViewCreated. All ten bound rows, including
	 * the status text, send their clicks to onClick. The server-setting row's visibility is not
	 * changed here.
	 */
	void bindProfile() {
		TextView textViewName = getView().findViewById(R.id.activity_main_fragment_setting_username);
		TextView textViewSignature = getView().findViewById(R.id.fragment_setting_status_description);
		
		avatarImage = getView().findViewById(R.id.user_avatar_image);
		avatarText = getView().findViewById(R.id.user_avatar_text);
		// The text size comes from an integer resource and is read as sp units.
		avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.setting_avatar_textsize));

		bindClickListener(R.id.line_set_about, this);
		bindClickListener(R.id.line_set_code, this);
		bindClickListener(R.id.line_set_user, this);
		bindClickListener(R.id.line_set_set, this);
		bindClickListener(R.id.line_set_balance, this);
		bindClickListener(R.id.fragment_setting_status, this);
		bindClickListener(R.id.line_set_serverset, this);
		bindClickListener(R.id.line_set_kyc, this);
		bindClickListener(R.id.line_set_topup, this);
		bindClickListener(R.id.line_set_subscribe, this);

		avatarText.setOnClickListener(this);
		avatarImage.setOnClickListener(this);
		
		// Show userinfo
		Bitmap avatarBitmap = null;
		// With no default account, the name, initials and URI keep their layout values and no
		// avatar is loaded.
		SipAccount sipAccount = AccountManager.getDefaultAccount(activity);
		if (sipAccount != null) {
			String name = sipAccount.getDisplayName();
			textViewName.setText(name);
			avatarBitmap = AccountManager.getAvatar(activity, sipAccount.getRowId());

			avatarText.setText(StringUtils.getInitials(name));
			textViewSignature.setText(sipAccount.getUri());
		}
		// The URI is set, but the line is hidden in every case.
		textViewSignature.setVisibility(View.GONE);
		// The initials stay visible unless a stored avatar exists. This method never switches from
		// the image back to the initials.
		if (avatarBitmap != null) {
			avatarImage.setImageBitmap(avatarBitmap);
			avatarText.setVisibility(View.GONE);
			avatarImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Login state 1 looks up the default account's presence: 5 gives online, 1 busy, 2 away, 4
	 * do-not-disturb, and other values keep offline. Login state 2 changes only the text, to the
	 * login string, and keeps the offline icon. Any other state shows offline. For example, state
	 * 1 with presence 4 shows the do-not-disturb text and icon.
	 */
	private void refreshStatus() {
		int status = AccountManager.getInstance().getLoginState();
		int statusText = R.string.status_offline;
		int statusIcon = R.drawable.mid_content_status_offline_ico;
		if(status==1) {
			SipAccount account = AccountManager.getDefaultAccount(activity);
			if(account!=null) {
				switch(account.getPresenceState()) {
				case 5:
					statusText = R.string.status_online;
					statusIcon = R.drawable.mid_content_status_online_ico;
					break;
				case 1:
					statusText = R.string.status_busy;
					statusIcon = R.drawable.mid_content_status_busy_ico;
					break;
				case 2:
					statusText = R.string.status_away;
					statusIcon = R.drawable.mid_content_status_away_ico;
					break;
				case 4:
					statusText = R.string.status_nodistrub;
					statusIcon = R.drawable.mid_content_status_nodisturb_ico;
					break;
				default:
					break;
				}
			}
		} else if (AccountManager.getInstance().getLoginState()==2) {
			statusText = R.string.app_login;
		}
		
		TextView statusTextView = getView().findViewById(R.id.fragment_setting_status);
		statusTextView.setText(getString(statusText));
		// The icon is drawn at its intrinsic size to the left of the status text.
		statusTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(statusIcon), null, null, null);
	}
	
	/**
	 * Items of menuRes are handled by index: 0 starts the cropper, 1 removes the avatar, and any
	 * other index does nothing.
	 */
	private void showAvatarMenu(int menuRes) {
		new AlertDialog.Builder(getActivity())
		.setItems(menuRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					startAvatarCrop();
					break;
				case 1:
					// Removal shows the initials and saves null for the account, the same value
					// the crop handler saves when decoding fails.
					avatarImage.setImageBitmap(null);
					avatarImage.setVisibility(View.GONE);
					avatarText.setVisibility(View.VISIBLE);
					
					// Save
					SipAccount sipAccount = AccountManager.getDefaultAccount(activity);
					if (sipAccount != null) {
						AccountManager.saveAvatar(activity, sipAccount.getRowId(), null);
					}
					break;
				default:
					break;
				}
			}
		}).setTitle(R.string.str_set_avarta).show();
	}

	/**
	 * Handles only the cropper's request code. On RESULT_OK the cropped file is decoded. A null
	 * bitmap shows the initials, and the save still runs with that null. Any other result code
	 * leaves the view and the stored avatar unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 203: result of the image crop activity
		if(requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
			CropImageView.CropResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bitmap = BitmapFactory.decodeFile(result.getUri().getPath());
				if (bitmap != null) {
					
					avatarImage.setImageBitmap(bitmap);
					
					avatarText.setVisibility(View.GONE);
					avatarImage.setVisibility(View.VISIBLE);
				} else {
					
					avatarText.setVisibility(View.VISIBLE);
					avatarImage.setVisibility(View.GONE);
				}
				// Save
				SipAccount sipAccount = AccountManager.getDefaultAccount(activity);
				if (sipAccount != null) {
					AccountManager.saveAvatar(activity, sipAccount.getRowId(), bitmap);
				}
			}
		} 
	};

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the status on resume, so a change made in an activity opened from here shows on
		// return.
		refreshStatus();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindProfile();
		// Subscribes after bindProfile has run; onDestroyView removes the subscription.
		AccountManager.getInstance().addObserver(this);

		toolbar = view.findViewById(R.id.toolBar);

		setupToolbar(view, getString(R.string.ellazo_title_setting));
		
		refreshStatus();
	}

	/**
	 * Most rows open their own activity. Tapping the image offers change or remove, while tapping
	 * the initials goes straight to the cropper. The kyc and top-up rows open WebActivity instead.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fragment_setting_status:
			startActivity(new Intent(activity, PortActivityStatus.class));
			break;
		case R.id.line_set_about:
			startActivity(new Intent(activity, PortActivityAbout.class));
			break;
			case R.id.line_set_code:
				startActivity(new Intent(activity, PortActivityCodecs.class));
				break;
		case R.id.user_avatar_image:
			showAvatarMenu(R.array.avatar_setandedit);
			break;
		case R.id.user_avatar_text:
			startAvatarCrop();
			break;
		case R.id.line_set_user:

			startActivity(new Intent(activity, PortActivityAccount.class));
			break;

		case R.id.line_set_set:
			startActivity(new Intent(activity, PortActivityPrefrence.class));
			break;
		case R.id.line_set_serverset:
			startActivity(new Intent(activity, PortActivityPbxSettingTotal.class));
			break;
		case R.id.line_set_balance:
			startActivity(new Intent(activity, PortActivityBalance.class));
			break;
		case R.id.line_set_subscribe:
			startActivity(new Intent(activity, PortActivitySubscribe.class));
			break;

		case R.id.line_set_kyc:

	        // Builds the WebActivity request from the default account. Names and values pair up by
	        // index, so number carries the account user name, name and email are empty strings,
	        // and referrer is app.
	        SipAccount sipAccount = AccountManager.getDefaultAccount(activity);
			
	        Intent intent = new Intent(activity, WebActivity.class);
	        intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.set_kyc));
			String[] names = new String[]{"number", "name", "email", "referrer"};
			String[] values = new String[]{sipAccount.getUserName(), "", "", "app"};
			intent.putExtra(WebActivity.EXTRA_PARAM_NAMES, names);
			intent.putExtra(WebActivity.EXTRA_PARAM_VALUES, values);
			intent.putExtra(WebActivity.EXTRA_URL, "https://www.portal.example/appkyc");
			startActivity(intent);

			break;
		
		case R.id.line_set_topup:

	        // Sends the same parameters as the kyc row, with its own title and address.
	        // sipAccount, intent, names and values reuse the variables declared in the kyc case,
	        // because all cases share the switch's scope.
	        sipAccount = AccountManager.getDefaultAccount(activity);

			intent = new Intent(activity, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_TITLE, getString(R.string.set_topup));
			names = new String[]{"number", "name", "email", "referrer"};
			values= new String[]{sipAccount.getUserName(), "", "", "app"};
			intent.putExtra(WebActivity.EXTRA_PARAM_NAMES, names);
			intent.putExtra(WebActivity.EXTRA_PARAM_VALUES, values);
			intent.putExtra(WebActivity.EXTRA_URL, "https://portal.example/toppy");

			startActivity(intent);

			break;

		default:
			break;
		}
	}
	
	/**
	 * Launches the cropper on the host activity with a 1:1 oval frame, a requested 240x240 output
	 * and no guidelines. The result comes back with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	private void startAvatarCrop() {
		com.theartofdev.edmodo.cropper.CropImage.activity()
		.setGuidelines(CropImageView.Guidelines.OFF)
		.setActivityTitle(getString(R.string.str_set_avarta))
		.setCropShape(CropImageView.CropShape.OVAL)
		.setCropMenuCropButtonTitle(getString(R.string.string_finish))
		.setRequestedSize(240, 240)
		.setAspectRatio(1, 1)
		.setToolbarColor(R.color.ellazo_color_toobar_gray)
		.setToolbarNavigationIcon(R.drawable.nav_back_ico)
		.setCropMenuCropButtonTextStyle(R.color.ellazo_color_blue, 12)
		.start(getActivity());
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Observable calls observers on the thread that called notifyObservers, so the refresh is
		// posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The view may be gone by the time this runs.
				if (getView() != null) {
					refreshStatus();
				}
			}
		});
	}

}
