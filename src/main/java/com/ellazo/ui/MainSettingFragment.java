/*
 * Shows the settings screen for the default SIP account: its name, its initials or avatar picture,
 * a status line, and rows that open further settings activities. onViewCreated fills the views
 * through bindProfile, registers the fragment with AccountManager as an observer and draws the
 * status. onResume redraws the status, and so do observer notifications while the view exists.
 * Tapping the avatar either launches the image cropper or opens a dialog to change or remove the
 * picture, and the result is written back through AccountManager.saveAvatar. The avatarImage and
 * avatarText fields are assigned in bindProfile, so nothing may use them before it runs.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Observable;
import java.util.Observer;

import app.contact2.SipAccount;
import app.util2.AvatarImageHelper;
import app.util2.StringUtils;

/**
 * The two avatar views are toggled so that one is visible at a time: the picture when a stored or
 * cropped bitmap exists, the initials text otherwise.
 */
public class MainSettingFragment extends BaseFragment implements View.OnClickListener,Observer {
    TextView balanceText;
    TextView avatarText;
    RoundedImageView avatarImage;
    AvatarImageHelper avatarHelper;
    Toolbar toolbar;

    /**
     * Picks a string and an icon from the login state and presence, then writes both to the status
     * row. It calls getView(), so it may only run while the view exists; onViewCreated, onResume
     * and the guarded update all keep to that. Starting from offline means a login state other
     * than 1 or 2, a missing account, or a presence outside 5, 1, 2 and 4 all show offline.
     * Example: login state 1 with presence 2 gives the away text and icon, while login state 2
     * replaces only the text and keeps the offline icon.
     */
    private void updateStatus() {
        int statusStringRes = R.string.status_offline;
        int statusDrawableRes = R.drawable.mid_content_status_offline_ico;

        // login state 1 shows the account's presence, state 2 shows the login text
        if (AccountManager.getInstance().getLoginState() == 1) {
            SipAccount account = AccountManager.getDefaultAccount(activity);
            if (account != null) {
                int status = account.getPresenceState();

                switch (status) {
                    case 5:
                        statusStringRes = R.string.status_online;
                        statusDrawableRes = R.drawable.mid_content_status_online_ico;
                        break;
                    case 1:
                        statusStringRes = R.string.status_busy;
                        statusDrawableRes = R.drawable.mid_content_status_busy_ico;
                        break;
                    case 2:
                        statusStringRes = R.string.status_away;
                        statusDrawableRes = R.drawable.mid_content_status_away_ico;
                        break;
                    case 4:
                        statusStringRes = R.string.status_nodistrub;
                        statusDrawableRes = R.drawable.mid_content_status_nodisturb_ico;
                        break;
                }
            }

        } else if (AccountManager.getInstance().getLoginState() == 2) {
            statusStringRes = R.string.app_login;
        }

        // The icon is placed before the text at its intrinsic size, and the three nulls leave the
        // other sides without drawables.
        TextView statusTextView = ((TextView) getView().findViewById(R.id.fragment_setting_status));
        statusTextView.setText(getString(statusStringRes));
        statusTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(statusDrawableRes), null, null, null);

    }

    /**
     * The order of items in the arrayRes list matters: index 0 starts a new crop, index 1 removes
     * the picture, and any further index does nothing.
     */
    private void showAvatarDialog(int arrayRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(arrayRes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startAvatarCrop();
                        break;
                    case 1:
                        // clear avatarImage
                        avatarImage.setImageBitmap(null);

                        // make text visible
                        avatarImage.setVisibility(View.GONE);
                        avatarText.setVisibility(View.VISIBLE);

                       SipAccount account = AccountManager.getDefaultAccount(activity);
                        if (account != null) {
                            // Stores a null avatar under the account's row id; bindProfile shows
                            // the initials whenever getAvatar gives back null.
                            AccountManager.saveAvatar(activity, account.getRowId(), null);
                        }
                        break;
                }
            }
        }).setTitle(R.string.str_set_avarta);
        builder.show();
    }

    /**
     * Opens the cropper with an oval frame, a 1:1 aspect ratio, a requested 240 by 240 output and
     * no guide lines. onActivityResult matches its request code,
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startAvatarCrop() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.OFF).setActivityTitle(getString(R.string.str_set_avarta)).setCropShape(CropImageView.CropShape.OVAL)
                .setCropMenuCropButtonTitle(getString(R.string.string_finish)).setRequestedSize(240, 240).setAspectRatio(1, 1).setToolbarColor(R.color.ellazo_color_toobar_gray).setToolbarNavigationIcon(R.drawable.nav_back_ico).setCropMenuCropButtonTextStyle(R.color.ellazo_color_blue, 12).start(getActivity());
    }

    /**
     * Looks up the profile views, sends row taps to onClick and fills the name, initials and
     * picture from the default account. It needs the inflated view, so it runs from onViewCreated.
     * With no account, this method sets no name, no initials and no picture.
     */
    void bindProfile() {
        TextView nameView = (getView().findViewById(R.id.activity_main_fragment_setting_username));
        TextView descriptionView = (getView().findViewById(R.id.fragment_setting_status_description));

        avatarImage = getView().findViewById(R.id.user_avatar_image);
        avatarText = getView().findViewById(R.id.user_avatar_text);
        // The integer resource is read as a size in scaled pixels (sp).
        avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.setting_avatar_textsize));

        bindClickListener(R.id.line_set_about, this);
        bindClickListener(R.id.line_set_code, this);
        bindClickListener(R.id.line_set_user, this);
        bindClickListener(R.id.line_set_set, this);
        bindClickListener(R.id.line_set_balance, this);
        bindClickListener(R.id.fragment_setting_status, this);
        bindClickListener(R.id.line_set_serverset,this);

        // This only ever makes the server settings row visible; when the feature is off, the row
        // keeps whatever visibility the layout gives it.
        if(AccountManager.getInstance().isServerSettingEnabled()){
            getView().findViewById(R.id.line_set_serverset).setVisibility(View.VISIBLE);
        }

        avatarText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);


        balanceText = getView().findViewById(R.id.tx_set_balance);
        balanceText.setText("$:10");

        Bitmap bitmap = null;

        SipAccount account = AccountManager.getDefaultAccount(activity);
        if (account != null) {
            String displayName = account.getDisplayName();

            nameView.setText(displayName);
            // The avatar is looked up by the account's row id, the same key saveAvatar is given in
            // the dialog and in the crop handler.
            bitmap = AccountManager.getAvatar(activity, account.getRowId());
            avatarText.setText(StringUtils.getInitials(displayName));

            // status
            descriptionView.setText(account.getUri());
        }

		// The URI is written into the description view, but the view is then hidden whether or not
		// an account was found.
		descriptionView.setVisibility(View.GONE);

        // With no stored bitmap, this method leaves both avatar views at their layout visibility.
        if (bitmap != null) {
            avatarImage.setImageBitmap(bitmap);

            avatarText.setVisibility(View.GONE);
            avatarImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Acts only on the cropper's request code. A result code other than RESULT_OK changes nothing.
     * On success, the cropped image is decoded from the file path of the returned Uri.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Bitmap bitmap = BitmapFactory.decodeFile(resultUri.getPath());
                if (bitmap != null) {
                    avatarImage.setImageBitmap(bitmap);

                    avatarText.setVisibility(View.GONE);
                    avatarImage.setVisibility(View.VISIBLE);
                } else {
                    // If decoding gives null, the initials come back, and the null bitmap is still
                    // passed to saveAvatar below for the account's row id.
                    avatarText.setVisibility(View.VISIBLE);
                    avatarImage.setVisibility(View.GONE);
                }

                SipAccount account = AccountManager.getDefaultAccount(activity);
                if (account != null) {
                    AccountManager.saveAvatar(activity, account.getRowId(), bitmap);
                }
            }
        }
    }

    /**
     * Routes taps by view id. The picture opens the change-or-remove dialog. The initials go
     * straight to cropping, since there is no picture to remove. Each settings row starts its own
     * activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar_image:
                showAvatarDialog(R.array.avatar_setandedit);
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
            case R.id.line_set_code:
                startActivity(new Intent(activity, PortActivityCodecs.class));
                break;
            case R.id.fragment_setting_status:
                startActivity(new Intent(activity, PortActivityStatus.class));
                break;
            case R.id.line_set_about:
                startActivity(new Intent(activity, PortActivityAbout.class));
                break;
            // Falls through into default, which only breaks, so this case ends as if it had its
            // own break.
            case R.id.line_set_serverset:
                startActivity(new Intent(activity, PortActivityPbxSetting.class));
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false keeps this fragment from adding items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        avatarHelper = new AvatarImageHelper(this.activity);
        // Inflating with a null root returns the layout unattached and ignores its root element's
        // layout parameters; the framework then attaches the returned view to the container.
        return inflater.inflate(R.layout.activity_main_setting_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // Removing the observer here means AccountManager no longer holds or notifies this
        // fragment once its views are going away.
        AccountManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the status each time the fragment resumes, picking up login or presence changes
        // made while it was not in the foreground.
        updateStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindProfile();

        // Registered only after bindProfile(). The matching removal is in onDestroyView.
        AccountManager.getInstance().addObserver(this);

        toolbar= view.findViewById(R.id.toolBar);
        setupToolbar(view, getString(R.string.pbx_set_oh));
        // status
        updateStatus();
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Observable calls update on whatever thread notifies it, so the redraw is posted to the
        // UI thread, the only thread allowed to touch views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by the time this runs.
                if (getView() != null) {
                    updateStatus();
                }
            }
        });
    }

}
