/*
 * Lets the user set call forwarding for the default SIP account: a radio group picks the mode, and
 * two text fields hold the forward target and the no-answer time. Each change is written to that
 * account's row through the content resolver and copied into the in-memory account, and then
 * applyForwardSetting passes the result to sipCallManager. The text fields save only when they
 * lose focus, so both back and home clear their focus before leaving. In onCreate the listeners
 * are attached before the stored mode is checked, so that check runs onCheckedChanged once.
 */
package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.CursorEndEditTextView;

import app.contact2.SipAccount;
import util.NewlineInputFilter;
import app.util2.StringUtils;

public class PortActivityFoward extends EllaZoBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {

    private int selectedMode = -1;
    RadioGroup forwardModeGroup = null;

    // Modes: 0 = off, 1 = on busy, 2 = on no answer, 3 = always
    private void applyForwardSetting(SipAccount account) {
        int mode = account.getForwardMode();
        String to = account.getForwardTo();
        account.getForwardTime();
        // Modes 1 and 3 with a non-empty target enable forwarding and return. Mode 0, mode 2, and
        // mode 1 or 3 with an empty target all reach disableCallForward. Any other mode returns
        // without calling sipCallManager.
        switch (mode) {
            case 0:
            case 2:
                break;
            case 1:
                if (!TextUtils.isEmpty(to)) {
                    sipCallManager.enableCallForward(true, to);
                    return;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(to)) {
                    sipCallManager.enableCallForward(false, to);
                    return;
                }
                break;
            default:
                return;
        }
        sipCallManager.disableCallForward();
    }

    @Override
    public void onBackPressed() {
        // Clearing focus runs onFocusChange for an editor that still has focus, which saves its
        // text before the activity closes.
        findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
        findViewById(R.id.fragment_setting_account_redirect_editor)
                .clearFocus();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The account is read fresh on each event. With no default account, nothing is saved, and
        // the time row's visibility is not toggled either.
        SipAccount account = AccountManager.getDefaultAccount(this);
        if (account == null) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getRowId());
        // An id outside the switch, such as -1 after the group is cleared, leaves mode at 0 and
        // the row visibility unchanged.
        int mode = 0;
        switch (checkedId) {
            case R.id.fragment_account_foward_all:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 3;
                break;
            case R.id.fragment_account_foward_busy:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 1;
                break;
            case R.id.fragment_account_foward_close:
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
                mode = 0;
                break;
            case R.id.fragment_account_foward_noanswer:
                // Only no-answer mode shows the time row, and it moves focus to the time field.
                findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_setting_account_redirect_editor).requestFocus();
                mode = 2;
                break;
        }
        // The write is skipped when nothing changed. For example, onCreate checks the button for a
        // stored mode of 2, the mapped mode is also 2, and so nothing is written; only the time
        // row is shown.
        if (account.getForwardMode() != mode) {
            ContentValues values = new ContentValues();
            // The key is the column name that the provider update writes, so its spelling must
            // stay as it is.
            values.put("fowardmode", Integer.valueOf(mode));
            getContentResolver().update(uri, values, null, null);
            // The in-memory account is updated before the apply step because applyForwardSetting
            // reads the mode from this object.
            account.setForwardMode(mode);
            applyForwardSetting(account);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_setting_fragment_account_foward);

        Toolbar toolbar = findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));  // 背景颜色
            toolbar.setTitle(R.string.title_forward);
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);  // 文字样式
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);  // 设置返回按钮
            toolbar.setTitleMarginStart(0);  // 标题靠左边的间距
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        forwardModeGroup = findViewById(R.id.fragment_account_foward);
        // The listener must be set before the check calls below, so the initial check also sets
        // the time row visibility.
        forwardModeGroup.setOnCheckedChangeListener(this);
        CursorEndEditTextView editor = findViewById(R.id.fragment_setting_account_forward_editor);
        editor.setOnFocusChangeListener(this);
        CursorEndEditTextView timeEditor = findViewById(R.id.fragment_setting_account_redirect_editor);
        timeEditor.setOnFocusChangeListener(this);

        SipAccount account = AccountManager.getDefaultAccount(this);
        if (account != null) {
            switch (account.getForwardMode()) {
                case 1:
                    forwardModeGroup.check(R.id.fragment_account_foward_busy);
                    break;
                case 2:
                    forwardModeGroup
                            .check(R.id.fragment_account_foward_noanswer);
                    break;
                case 3:
                    forwardModeGroup.check(R.id.fragment_account_foward_all);
                    break;
                case 0:
                    forwardModeGroup.check(R.id.fragment_account_foward_close);
                    break;
                default:
                    break;
            }
            // The stored time is shown as text and is parsed again when the field loses focus.
            timeEditor.setTextCursorEnd(account.getForwardTime() + "");
            String forwardTo = account.getForwardTo();
            editor.setTextCursorEnd(TextUtils.isEmpty(forwardTo) ? "" : forwardTo);
            // The filter is set after the initial text, so it acts only on later edits, not on the
            // stored target.
            editor.setFilters(new InputFilter[]{new NewlineInputFilter("\r\n")});
        }

    }

    @Override
    public void onFocusChange(View view, boolean gainFocus) {
        SipAccount account = AccountManager.getDefaultAccount(this);
        if (account == null) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getRowId());
        ContentValues values = new ContentValues();
        switch (view.getId()) {
            case R.id.fragment_setting_account_forward_editor:
                // Gaining focus returns early, so nothing is saved or applied until the field
                // loses focus.
                if (!gainFocus) {
                    String forwardTo = ((EditText) view).getText().toString();
                    // If no target is stored yet, equals returns false, so even empty text is
                    // saved once.
                    if (!forwardTo.equals(account.getForwardTo())) {
                        account.setForwardTo(forwardTo);
                        values.put("fowardto", forwardTo);
                        getContentResolver().update(uri, values, null, null);
                    }
                } else {
                    return;
                }
                break;
            case R.id.fragment_setting_account_redirect_editor:
                if (!gainFocus) {
                    String noanswerTime = ((EditText) view).getText().toString();
                    int min = getResources().getInteger(R.integer.forward_time_noanswer_min);
                    // Text that does not parse, such as an empty field, takes the default resource
                    // value. For example, if the minimum were 5 and "3" were typed, value would
                    // become 5 and the hint toast would be shown.
                    int value = StringUtils.parseInt(noanswerTime, getResources().getInteger(R.integer.forward_time_noanswer_default));
                    if (value < min) {
                        value = min;
                        Toast.makeText(this, R.string.hint_min_sencod, Toast.LENGTH_SHORT).show();
                    }
                    if (value != account.getForwardTime()) {
                        account.setForwardTime(value);
                        values.put("fowardtime", Integer.valueOf(value));
                        getContentResolver().update(uri, values, null, null);
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // This runs on every focus loss of either editor, even when nothing changed, so the
        // forward setting is reapplied each time.
        applyForwardSetting(account);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home clears focus first so that pending edits are saved before finish. The method
        // returns true for every item.
        if (item.getItemId() == android.R.id.home) {
            findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
            findViewById(R.id.fragment_setting_account_redirect_editor).clearFocus();
            finish();
        }
        return true;
    }

}
