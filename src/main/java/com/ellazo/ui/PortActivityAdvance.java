/*
 * Edits the advanced settings of one SipAccount passed in the launching intent under "User", plus
 * app-wide preferences (log, agent, refresh times and other toggles) kept through AppConfig.
 * onCreate reads the refresh-time limits, binds views and listeners, and then fills the account
 * fields and the preference fields. Listeners are attached before the fields are filled, so
 * setting the toggles fires onCheckedChanged and brings the dependent inputs into line. Leaving
 * through the back key or the home arrow writes the form into the account, returns it as the
 * result with RESULT_OK, and stores the preference values. The mobile and log switches are also
 * stored as soon as they change. Refresh times are capped while typing and raised to the minimum
 * when a field loses focus.
 */
package com.ellazo.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.openvox.voxcon.R;
import com.ellazo.view.DropDownListTextView;

import java.util.ArrayList;
import java.util.List;

import app.contact2.AppConfig;
import app.contact2.PermissionHelper;
import app.contact2.SipAccount;
import app.util2.FileUtils;
import util.NewlineInputFilter;
import app.util2.StringUtils;

public class PortActivityAdvance
        extends androidx.appcompat.app.AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    EditText stunServerInput;
    EditText proxyAuthNameInput;
    EditText stunPortInput;
    EditText voicemailInput;
    EditText displayNameInput;
    ToggleButton logToggle;
    ToggleButton agentToggle;
    ToggleButton stunToggle;
    ToggleButton tlsCertToggle;
    EditText pubRefreshInput;
    EditText subRefreshInput;
    DropDownListTextView proxyServerInput;
    RadioGroup transportGroup;


    /**
     * Refresh-time bounds read from resources in onCreate. They must be set before initViews
     * builds the RangeTextWatcher from them.
     */
    int maxSubTime;
    int minSubTime;
    /**
     * The account being edited: it is read from the intent, changed in place by saveAccountFields,
     * and sent back as the result.
     */
    SipAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minSubTime = getResources().getInteger(R.integer.presence_sub_time_min);
        maxSubTime = getResources().getInteger(R.integer.presence_sub_time_max);

        setContentView(R.layout.activity_advance);
        initViews();
        // The account must be present before loadAccountFields, which dereferences it for every
        // field.
        account = (SipAccount) getIntent().getSerializableExtra("User");
        loadAccountFields();
        loadPresenceSettings();
    }

    private void initViews() {
        setupToolbar(getString(R.string.activity_login_advance));
        displayNameInput = findViewById(R.id.activity_advance_displayname);
        proxyServerInput = findViewById(R.id.activity_advance_proxy_server);
        proxyServerInput.setAlwaysFilter(false);
        proxyServerInput.setThreshold(1024);
        proxyAuthNameInput = findViewById(R.id.activity_advance_proxy_authname);
        transportGroup = findViewById(R.id.activity_advance_transport);
        stunPortInput = findViewById(R.id.activity_advance_stun_port);
        stunServerInput = findViewById(R.id.activity_advance_stun_server);
        pubRefreshInput = findViewById(R.id.activity_advance_pub_refresh);
        subRefreshInput = findViewById(R.id.activity_advance_sub_refresh);
        voicemailInput = findViewById(R.id.activity_advance_voicemail);
        voicemailInput.setFilters(new InputFilter[]{new NewlineInputFilter("\r\n")});

        ToggleButton mobileSwitch = findViewById(R.id.activity_advance_mobile_switch);
        // The listener goes on before setChecked. Loading a stored value that differs from the
        // layout state therefore fires onCheckedChanged, which writes that same value back.
        mobileSwitch.setOnCheckedChangeListener(this);
        boolean enableMobileNetwork = AppConfig.getInstance().getBoolean(this, "ofjsidf", getResources().getBoolean(R.bool.prefrence_voipcall_default));
        mobileSwitch.setChecked(enableMobileNetwork);
        // One watcher serves both refresh fields. It acts only on the Editable passed to each
        // callback, so sharing it is harmless.
        RangeTextWatcher watcher = new RangeTextWatcher(minSubTime, maxSubTime);
        pubRefreshInput.addTextChangedListener(watcher);
        // Focus listeners enforce the lower bound when the user leaves a field, since the watcher
        // only enforces the upper bound.
        pubRefreshInput.setOnFocusChangeListener(this);
        subRefreshInput.addTextChangedListener(watcher);
        subRefreshInput.setOnFocusChangeListener(this);

        stunToggle = findViewById(R.id.activity_advance_enablestun);
        // All four toggles get their listeners here, before loadAccountFields and
        // loadPresenceSettings set them. That order is what lets those loaders drive the enabled
        // state of the dependent fields.
        stunToggle.setOnCheckedChangeListener(this);
        logToggle = findViewById(R.id.activity_advance_enablelog);
        logToggle.setOnCheckedChangeListener(this);
        agentToggle = findViewById(R.id.activity_advance_enableagent);
        agentToggle.setOnCheckedChangeListener(this);
        tlsCertToggle = findViewById(R.id.activity_advance_enabletlscert);
        tlsCertToggle.setOnCheckedChangeListener(this);
    }

    private void setupToolbar(String title) {
        Toolbar toolBar = findViewById(R.id.toolBar);
        // Null when the layout has no toolbar view; then no action bar is installed.
        if (toolBar != null) {
            toolBar.setBackgroundColor(this.getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            if (!StringUtils.isNullOrEmpty(title)) {
                toolBar.setTitle("");
            }
            toolBar.setNavigationIcon(R.drawable.nav_back_ico);
            toolBar.setTitle(title);
            setSupportActionBar(toolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Caps the entered number at maxValue
    public class RangeTextWatcher implements TextWatcher {
        /**
         * Setting either bound to -1 switches the watcher off. minValue is only checked for that
         * and is never applied here.
         */
        final int minValue;
        final int maxValue;
        String lastText = null;

        RangeTextWatcher(int min, int max) {
            minValue = min;
            maxValue = max;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Text that fails to parse, including digits beyond int range, counts as 0 and is left
            // as typed.
            if (editable != null
                    && !editable.equals("")
                    && minValue != -1
                    && maxValue != -1) {
                int subValue = 0;
                try {
                    subValue = Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {

                }

                if (subValue > maxValue) {
                    // Replacing the text re-enters afterTextChanged; on that pass the value equals
                    // maxValue, so no further replacement happens. With maxValue 100, typing 250
                    // leaves 100 in the field.
                    editable.replace(0, editable.length(), "" + maxValue);
                }
            }
        }
    }

    public void onAdvanceAboutClick(View view) {
        Intent intent = new Intent(this, PortActivityAbout.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home arrow goes through onBackPressed, so it saves and returns the account the same
        // way as the back key.
        if (menuItem.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Saving must come before putExtra so the extra carries the edited account. setResult must
        // come before super.onBackPressed, which finishes the activity.
        saveAccountFields();
        data.putExtra("User", account);
        setResult(RESULT_OK, data);
        savePresenceSettings();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.activity_advance_enablestun:
                // Enabled, clickable and both focusable flags follow the switch, so a disabled
                // field can be neither tapped nor focused.
                stunPortInput.setEnabled(isChecked);
                stunPortInput.setClickable(isChecked);
                stunPortInput.setFocusable(isChecked);
                stunPortInput.setFocusableInTouchMode(isChecked);

                stunServerInput.setEnabled(isChecked);
                stunServerInput.setClickable(isChecked);
                stunServerInput.setFocusable(isChecked);
                stunServerInput.setFocusableInTouchMode(isChecked);
                if (!isChecked) {
                    // Clearing focus keeps the keyboard off a field that has just been disabled.
                    stunServerInput.clearFocus();
                    stunPortInput.clearFocus();
                }


                break;
            case R.id.activity_advance_enableagent:

                pubRefreshInput.setEnabled(isChecked);
                pubRefreshInput.setClickable(isChecked);
                pubRefreshInput.setFocusable(isChecked);
                pubRefreshInput.setFocusableInTouchMode(isChecked);

                subRefreshInput.setEnabled(isChecked);
                subRefreshInput.setClickable(isChecked);
                subRefreshInput.setFocusable(isChecked);
                subRefreshInput.setFocusableInTouchMode(isChecked);
                if (!isChecked) {
                    // Clearing focus here fires onFocusChange, which raises a value below
                    // minSubTime to minSubTime before the fields lock.
                    pubRefreshInput.clearFocus();
                    subRefreshInput.clearFocus();
                }
                break;

            case R.id.activity_advance_enablelog: {
                // The log switch is stored at once. When no external files directory is available
                // and logging is turned on, storage permission is requested with code 101, and the
                // answer arrives in onRequestPermissionsResult.
                String filesDir = FileUtils.getExternalFilesDir(this, null);
                AppConfig.getInstance().putBoolean(this, "ncnnc", isChecked);
                if (TextUtils.isEmpty(filesDir) && isChecked) {
                    PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission_need), 101);
                }
            }
            break;
            case R.id.activity_advance_mobile_switch:
                // Stored immediately; savePresenceSettings does not write this switch.
                AppConfig.getInstance().putBoolean(this, "ofjsidf", isChecked);
                break;
        }
    }

    /*
    Transport codes:
    0-udp
    1-tcp
    2-tls
    3-pers udp
    4-pers tcp
     */
    void saveAccountFields() {
        account.setDisplayName(displayNameInput.getText().toString());
        // The proxy field's text is stored as the realm unchanged. When loadAccountFields appended
        // a port, for example realm "pbx" with port 5080 shown as "pbx:5080", that whole string is
        // saved as the realm.
        account.setRealm(proxyServerInput.getText().toString());
        account.setVoiceMail(voicemailInput.getText().toString());
        account.setAuthor(proxyAuthNameInput.getText().toString());
        // 5060 is given as the fallback value for the STUN port.
        account.setStunPort(StringUtils.parseInt(stunPortInput.getText().toString(), 5060));
        account.setStunServer(stunServerInput.getText().toString());
        // Any unlisted id keeps code 0. That includes the UDP button and -1 when nothing is
        // checked.
        int transport = 0;
        int checkedTransport = transportGroup.getCheckedRadioButtonId();
        switch (checkedTransport) {
            case R.id.activity_advance_transport_tls:
                transport = 2;
                break;
            case R.id.activity_advance_transport_tcp:
                transport = 1;
                break;
            case R.id.activity_advance_transport_pers_udp:
                transport = 3;
                break;
            case R.id.activity_advance_transport_pers_tcp:
                transport = 4;
                break;
        }
        account.setTransport(transport);
        account.setEnableStun(stunToggle.isChecked());
    }

    void savePresenceSettings() {
        AppConfig.getInstance().putBoolean(this, "tewqt", agentToggle.isChecked());
        // Both times are floored at 90 on save, independent of minSubTime. An empty field parses
        // to the fallback 0 and is stored as 90.
        int subTime = StringUtils.parseInt(subRefreshInput.getText().toString(), 0);
        if (subTime < 90)
            subTime = 90;
        AppConfig.getInstance().putInt(this, "wqet", subTime);
        int pubTime = StringUtils.parseInt(pubRefreshInput.getText().toString(), 0);
        if (pubTime < 90)
            pubTime = 90;
        AppConfig.getInstance().putInt(this, "yerye", pubTime);
        // The log switch is written again here alongside the other toggles.
        AppConfig.getInstance().putBoolean(this, "ncnnc", logToggle.isChecked());
        AppConfig.getInstance().putBoolean(this, "qewgf", tlsCertToggle.isChecked());

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus matters. On either refresh field, a value below minSubTime, with empty
        // or non-numeric text counting as 0, is replaced by minSubTime. A value at or above it
        // leaves the method at once.
        if (!hasFocus) {
            switch (view.getId()) {
                case R.id.activity_advance_pub_refresh: {
                    TextView field = (TextView) view;
                    int value = StringUtils.parseInt(field.getText().toString(), 0);
                    if (value >= minSubTime)
                        return;
                    field.setText("" + minSubTime);
                }
                break;

                case R.id.activity_advance_sub_refresh: {
                    TextView field = (TextView) view;
                    int value = StringUtils.parseInt(field.getText().toString(), 0);
                    if (value >= minSubTime)
                        return;
                    field.setText("" + minSubTime);
                }
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        // The click listener is attached in loadAccountFields only when there are proxy
        // candidates; a tap then opens the candidate list.
        if (view.getId() == R.id.activity_advance_proxy_server)
            proxyServerInput.showDropDown();
    }

    /**
     * Candidate proxy hosts, built by collectProxyCandidates in loadAccountFields.
     */
    private List<String> proxyCandidates;

    ArrayList collectProxyCandidates() {
        // Candidates come in a fixed order: serverIp, mediaServer, backupServer. Null or empty
        // entries are skipped, and equal values are kept twice.
        ArrayList candidates = new ArrayList();
        if (!TextUtils.isEmpty(account.serverIp)) {
            candidates.add(account.serverIp);
        }
        if (!TextUtils.isEmpty(account.mediaServer)) {
            candidates.add(account.mediaServer);
        }
        if (!TextUtils.isEmpty(account.backupServer)) {
            candidates.add(account.backupServer);
        }
        return candidates;
    }

    void loadAccountFields() {
        displayNameInput.setText(account.getDisplayNameRaw() == null ? "" : account.getDisplayNameRaw());
        int port = account.getPort();
        // Port 0 is shown as if it were 5060. The port is appended to the realm only when it
        // differs from 5060, so the default port never shows.
        if (port == 0)
            port = 5060;
        String realm = account.getRealm();
        if (!TextUtils.isEmpty(realm)) {
            String server = realm;
            if (port != 5060)
                server += (":" + port);
            proxyServerInput.setText(server);
        }
        proxyCandidates = collectProxyCandidates();
        // Without candidates no adapter or click listener is set, and the field acts as a plain
        // text input.
        if (proxyCandidates.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, proxyCandidates);

            proxyServerInput.setOnClickListener(this);
            proxyServerInput.setDropDownAnchor(R.id.activity_advance_proxy_server);
            proxyServerInput.setOnItemSelectedListener(this);
            proxyServerInput.setAdapter(adapter);
        }


        proxyAuthNameInput.setText(account.getAuthor());
        stunPortInput.setText("" + account.getStunPort());
        stunServerInput.setText(account.getStunServer());
        voicemailInput.setText(account.getVoiceMail());
        // Transport 0 and any code outside 1 to 4 select UDP.
        int id = R.id.activity_advance_transport_udp;
        switch (account.getTransport()) {
            case 1:
                id = R.id.activity_advance_transport_tcp;
                break;
            case 2:
                id = R.id.activity_advance_transport_tls;
                break;
            case 3:
                id = R.id.activity_advance_transport_pers_udp;
                break;
            case 4:
                id = R.id.activity_advance_transport_pers_tcp;
                break;
        }
        transportGroup.check(id);

        // Setting the opposite state first forces onCheckedChanged to run with the stored value
        // even when the toggle already matches it. The STUN port and server fields then get the
        // right enabled state.
        stunToggle.setChecked(!account.isStunEnabled());
        stunToggle.setChecked(account.isStunEnabled());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // A denial unchecks the log switch, which fires onCheckedChanged and stores false.
            logToggle.setChecked(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    void loadPresenceSettings() {
        String filesDir = FileUtils.getExternalFilesDir(this, null);
        // Logging defaults to on only when an external files directory exists and the debug
        // default resource is true. setChecked here can fire onCheckedChanged, and if it turns
        // logging on without that directory, storage permission is requested.
        logToggle.setChecked(AppConfig.getInstance().getBoolean(this, "ncnnc",
                !TextUtils.isEmpty(filesDir) && getResources().getBoolean(R.bool.debug_default)));
        boolean agentEnabled = AppConfig.getInstance().getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent));
        // Same double set as the STUN toggle, so the refresh fields' enabled state always follows
        // the stored agent value.
        agentToggle.setChecked(!agentEnabled);
        agentToggle.setChecked(agentEnabled);
        boolean tlsCertEnabled = AppConfig.getInstance().getBoolean(this, "qewgf", getResources().getBoolean(R.bool.tls_cert));
        tlsCertToggle.setChecked(tlsCertEnabled);
        int pubTime = AppConfig.getInstance().getInt(this, "yerye", getResources().getInteger(R.integer.presence_pub_time));
        // Setting the text runs the RangeTextWatcher, so a stored value above maxSubTime is shown
        // capped.
        pubRefreshInput.setText("" + pubTime);
        int subTime = AppConfig.getInstance().getInt(this, "wqet", getResources().getInteger(R.integer.presence_sub_time));
        subRefreshInput.setText("" + subTime);
    }
}
