/*
 * Drives the SIP sign-in screen: it fills the username, password and domain fields from the stored
 * default account, feeds a drop-down of stored accounts through a cursor loader, and turns a login
 * press, a scanned QR code or a remembered account into a start request to PortSipService. It
 * observes AccountManager, and each change in its login state is read back on the UI thread as
 * progress, an error toast with the form shown again, or a move to PortActivityMain. currentUser
 * is shared by every path and is the account that doLogin saves and registers. exitRequested, set
 * by cancelling, makes the next logged-in state unregister rather than open the main screen.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.NetworkManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.DropDownListTextView;

import app.adapter.LoginUserAdapter;
import app.contact2.AppConfig;
import app.contact2.CursorUtils;
import app.contact2.LoaderHelper;
import app.contact2.PermissionHelper;
import app.contact2.SipAccount;
import dialog.AlertHelper;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Observable;
import java.util.Observer;

/**
 * One instance is the listener for its own views, the loader callbacks, the adapter's filter
 * queries and the progress dialog's cancel, so several handlers below dispatch on a view or loader
 * id.
 */
public class PortActivityLogin extends Activity implements Observer, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor>,
        FilterQueryProvider, DialogInterface.OnCancelListener, View.OnFocusChangeListener {
    /**
     * The account shown and logged in. It may be null until checkLoginState, a button press or a
     * scan sets it, and it is replaced by picking a drop-down entry, a QR result, the advanced
     * screen's result or the domain field losing focus.
     */
    SipAccount currentUser;
    /**
     * Created lazily by showLoginProgress for manual logins only; an automatic login dismisses it
     * and sets it back to null.
     */
    ProgressDialog progressDialog;
    /**
     * Inline indicator for automatic logins; onBackPressed reads its visibility as one of two
     * signs that a login is running.
     */
    ProgressBar loadingBar;
    DropDownListTextView usernameInput;
    EditText pwdInput;
    EditText domainInput;
    CheckBox rememberMe;

    /**
     * Kept as fields so showUser can detach them while it fills the form and attach them again;
     * otherwise filling the username would run the username row's watcher, which empties the
     * password.
     */
    TextWatcher usernameWatcher;
    TextWatcher pwdWatcher;
    TextWatcher domainWatcher;
    /**
     * Copied from the stored flag in onCreate; a login button press sets it false, so later
     * progress for that login uses the dialog, not the bar.
     */
    boolean autoLoginEnabled;
    LoaderManager loaderManager;
    private LoginUserAdapter mAdapter = null;
    /**
     * Used for every init and restart of the account loader, and checked in onLoadFinished.
     */
    final int loaderId = 900;
    boolean exitRequested = false;
    /**
     * Sent to PortActivityPermission and matched again in onActivityResult.
     */
    final int permissionRequestCode = 51;
    final int advanceRequestCode = 8500;
    final int sipRequestCode = 1332;

    // init ui
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views and watchers must exist before showUser runs, and the adapter must exist
        // before the loader can deliver a cursor to it.
        super.onCreate(savedInstanceState);
        loaderManager = getLoaderManager();
        AppConfig config = AppConfig.getInstance();
        // Reads the flag that enterMainOrUnregister writes; the false default means a first start
        // shows the form.
        autoLoginEnabled = config.getBoolean(this, "32498hffd", false);

        setContentView(R.layout.activity_login_scanner);

        initViews();
        currentUser = AccountManager.getDefaultAccount(this);
        showUser(currentUser, true);
        LoaderHelper.initLoaderSafely(this, loaderManager, loaderId, null, this);

        // Makes AccountManager call update on each change, which is how the result of a
        // registration reaches this screen.
        AccountManager.getInstance().addObserver(this);

        NetworkManager.init();
        // Automatic login needs both a known account and a network; otherwise the form stays
        // visible. Posting to a Handler on the main thread runs checkLoginState after onCreate has
        // returned.
        if (autoLoginEnabled) {
            if (currentUser != null && NetworkManager.isNetworkAvailable(this, AppConfig.getInstance())) {
                findViewById(R.id.login_input_dlg).setVisibility(View.INVISIBLE);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginState();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still attached to this activity's window before it goes
        // away.
        hideLoading();

        PortApplication.getInstance().log("PortActivityLogin", "onDestroy ");
        Observable observable = AccountManager.getInstance();
        // AccountManager is a shared instance that outlives this activity, so the observer must be
        // removed or update would still reach a destroyed screen.
        observable.deleteObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume; PortActivityPermission reports back through onActivityResult
        // under permissionRequestCode.
        if (!PermissionHelper.hasDefaultPermissions(this)) {
            requestPhonePermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // grantResults is indexed like permissions; a denial only shows a toast, with no retry.
        for (int ii = 0; ii < permissions.length; ii++) {
            if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, permissions[ii] + "failed",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        PortApplication.getInstance().log("PortActivityLogin", "onBackPressed ");

        // Back during a login cancels it instead of leaving. exitRequested makes a later logged-in
        // state unregister rather than open the main screen. A dismissed dialog, kept for the next
        // login, shows no login in progress.
        if ((progressDialog != null && progressDialog.isShowing()) || loadingBar.getVisibility() == View.VISIBLE) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            loadingBar.setVisibility(View.GONE);

            exitRequested = true;
            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("com.openvox.app.action.UNREGIEST");
            PortSipService.start(this, intent);
        } else {
            // No login is showing, so the SIP service is stopped before the screen closes.
            Intent stopIntent = new Intent(this, PortSipService.class);
            stopService(stopIntent);

            super.onBackPressed();
            finish();
        }
    }

    /**
     * INVISIBLE here and GONE in onBackPressed both read as not VISIBLE in its login check.
     */
    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        loadingBar.setVisibility(View.INVISIBLE);
    }

    private void requestPhonePermissions() {
        PortActivityPermission.requestPermissionsForResult(this, permissionRequestCode, PermissionHelper.mediaPermissions);
    }

    /**
     * A true autoLogin shows the inline bar and drops the dialog; otherwise one dialog is reused,
     * and the isShowing check stops repeated logging-in notices from resetting it.
     */
    private void showLoginProgress(boolean autoLogin) {
        if (autoLogin) {
            loadingBar.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } else {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, 0);
                // The dialog's cancel goes to onCancel, which unregisters.
                progressDialog.setOnCancelListener(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getString(R.string.login_login_tips));
                // The back key can cancel it, but a touch outside cannot.
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    private void initViews() {
        usernameInput = findViewById(R.id.activity_login_username);
        usernameInput.setOnClickListener(this);
        usernameInput.setPreSuffix("", true);
        usernameInput.setDropDownAnchor(R.id.activity_login_username_rl);

        pwdInput = findViewById(R.id.activity_login_pwd);
        domainInput = findViewById(R.id.activity_login_domain);
        rememberMe = findViewById(R.id.activity_login_rememberme);
        rememberMe.setOnCheckedChangeListener(this);

        ImageView delUsername = findViewById(R.id.activity_login_delusername);
        ImageView delPwd = findViewById(R.id.activity_login_delpwd);
        ImageView delDomain = findViewById(R.id.activity_login_deldomain);
        delUsername.setOnClickListener(this);
        delPwd.setOnClickListener(this);
        delDomain.setOnClickListener(this);
        domainInput.setOnFocusChangeListener(this);

        findViewById(R.id.rl_domain).setVisibility(View.VISIBLE);

        // The adapter starts with no cursor until onLoadFinished swaps one in, and watches that
        // cursor for content changes.
        mAdapter = new LoginUserAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, this, this);
        // Filter requests go to runQuery, which restarts the loader rather than returning a
        // cursor.
        mAdapter.setFilterQueryProvider(this);
        qrScannerButton = findViewById(R.id.activity_login_qrscanner);
        qrScannerButton.setOnClickListener(this);
        usernameInput.setAdapter(mAdapter);
        findViewById(R.id.activity_login_login).setOnClickListener(this);

        // Each watcher is keyed by its row layout; afterTextChanged picks the delete icon by that
        // row's id.
        usernameWatcher = new DelButtonWatcher(findViewById(R.id.activity_login_username_rl));
        pwdWatcher = new DelButtonWatcher(findViewById(R.id.activity_login_pwd_rl));
        domainWatcher = new DelButtonWatcher(findViewById(R.id.rl_domain));
        domainInput.setOnFocusChangeListener(this);
        loadingBar = findViewById(R.id.loading_process_dialog);
    }

    /**
     * A null user changes no field text; only the watchers are detached and attached again and the
     * list is handled.
     */
    private void showUser(SipAccount user, boolean showDropDown) {
        usernameInput.removeTextChangedListener(usernameWatcher);
        pwdInput.removeTextChangedListener(pwdWatcher);
        domainInput.removeTextChangedListener(domainWatcher);

        if (user != null) {
            String userName = user.getUserName();
            // The username is rewritten only when it differs, and the caret then goes to the end
            // of the text.
            if (userName != null && !usernameInput.getTextWithPreSuffix().toString().equals(userName)) {
                usernameInput.setTextRemovePreSuffix(userName);
                usernameInput.setSelection(usernameInput.getText().length());
            }

            String pwd = user.getPassword();
            // The password is shown only for a remembered account; otherwise the field is blanked.
            if (pwd != null && user.isRememberMe()) {
                pwdInput.setText(pwd);
            } else {
                pwdInput.setText("");
            }

            // the port is only shown when it is not the default SIP port
            if (user.getPort() != 5060 && user.getPort() > 0 && TextUtils.isEmpty(user.getRealm())) {
                domainInput.setText(user.getDomain() + ":" + user.getPort());
            } else {
                domainInput.setText(user.getDomain());
            }
            // This fires onCheckedChanged, which copies the same value onto currentUser.
            rememberMe.setChecked(user.isRememberMe());
        }

        // A true showDropDown closes any open account list, so loading or picking an account
        // leaves the list shut.
        if (showDropDown) {
            usernameInput.dismissDropDown();
        }

        usernameInput.addTextChangedListener(usernameWatcher);
        pwdInput.addTextChangedListener(pwdWatcher);
        domainInput.addTextChangedListener(domainWatcher);
    }

    /**
     * Rereads the default account on every call. When not logged in it fills the form and logs in
     * by itself only for a valid, remembered account with automatic login on; otherwise the form
     * is shown.
     */
    public void checkLoginState() {
        if (!PermissionHelper.hasDefaultPermissions(this)) {
            return;
        }

        AccountManager manager = AccountManager.getInstance();
        currentUser = AccountManager.getDefaultAccount(this);
        int loginState = manager.getLoginState();
        // 1: logged in
        if (loginState == 1) {
            if (enterMainOrUnregister()) {
                this.finish();
            }
        } else {
            if (currentUser == null) {
                // A blank account gives the later handlers an object to fill.
                currentUser = new SipAccount();
                showUser(currentUser, true);
            } else {
                showUser(currentUser, true);
                if (currentUser.isValid() && currentUser.isRememberMe() && autoLoginEnabled) {
                    doLogin();
                } else {
                    findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void doLogin() {
        // Cleared first so a cancel from an earlier attempt does not turn this login's success
        // into an unregister.
        exitRequested = false;

        // Returns silently when media permissions are missing.
        if (!PermissionHelper.hasPermissions(this, PermissionHelper.mediaPermissions)) {
            return;
        }

        if (currentUser != null && currentUser.isValid()) {
            AccountManager manager = AccountManager.getInstance();
            int state = manager.getLoginState();

            // 0: logged out, 1: logged in, 2: logging in
            switch (state) {
                case 1:
                    hideLoading();
                    if (enterMainOrUnregister()) {
                        PortActivityLogin.this.finish();
                    }
                    break;
                case 0:
                    // Marked as default before it is saved, and a stored row with the same name
                    // and domain is reused by row id, so repeat logins update one row instead of
                    // adding another.
                    currentUser.setDefaultFlag(true);
                    Cursor cursor = getContentResolver().query(
                            PortDatabase.AccountColumns.contentUri, new String[]{
                            "_id",},
                            "name =? AND domain =?",
                            new String[]{currentUser.getUserName(), currentUser.getDomain()}, null, null);
                    if (CursorUtils.moveToFirst(cursor)) {
                        int accountId = cursor.getInt(cursor.getColumnIndex("_id"));
                        currentUser.setRowId(accountId);
                        AccountManager.updateAccount(this, currentUser, false);
                    } else {
                        AccountManager.addAccount(this, currentUser);
                    }

                    // Closed on both branches, whether a row was found or not.
                    CursorUtils.close(cursor);

                    // Registration runs in the service; its outcome comes back as AccountManager
                    // state through update and refreshLoginState.
                    Intent it = new Intent(this, PortSipService.class);
                    it.setAction("com.openvox.app.action.REGIEST");
                    PortSipService.start(this, it);
                    break;
                case 2:
                    // Already logging in, so only progress is shown.
                    showLoginProgress(autoLoginEnabled);
                    break;
            }
        } else {
            AlertHelper.showAlert(this, android.R.string.dialog_alert_title, R.string.login_input_tips);
        }

    }


    /**
     * Field text is copied as typed, so a domain entered as "host:port" is stored with the port.
     */
    private void fillUserFromInputs(SipAccount user) {
        if (user != null) {
            user.setUserName(usernameInput.getTextWithPreSuffix());
            user.setPassword(pwdInput.getText().toString());
            user.setDomain(domainInput.getText().toString());
            // demo account is always sent to the demo server
            if (user.getUserName().equalsIgnoreCase("12368")
                    && user.getPassword().equalsIgnoreCase("DEMO_PASSWORD_PLACEHOLDER")) {
                user.setDomain("sip.demo-server.example");
            }
        }
    }

    /**
     * Returns false when exit was requested, so callers keep this activity open while the
     * unregister is sent. Otherwise a call intent is passed on: ACTION_CALL becomes the main
     * screen's call action with the same data URI, and all extras are copied.
     */
    private boolean enterMainOrUnregister() {
        if (exitRequested) {
            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("com.openvox.app.action.UNREGIEST");
            PortSipService.start(this, intent);
            return false;
        }

        Intent intent = getIntent();
        Intent mainIntent = new Intent(this, PortActivityMain.class);
        if (intent != null && Intent.ACTION_CALL.equals(intent.getAction())) {
            mainIntent.setAction("com.openvox.app.action.CALL");
            mainIntent.setData(intent.getData());
        }

        PortApplication.getInstance().log("PortActivityLogin", "enterMainActivity ");
        // A login that got here is repeated by itself on the next start, until a sign-out clears
        // the flag.
        AppConfig.getInstance().putBoolean(this, "32498hffd", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mainIntent.putExtras(extras);
        }
        startActivity(mainIntent);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_login:
                domainInput.clearFocus();

                // A manual press turns automatic login off, so this attempt's progress shows the
                // dialog.
                autoLoginEnabled = false;
                if (currentUser == null) {
                    currentUser = new SipAccount();
                }
                fillUserFromInputs(currentUser);
                doLogin();
                break;
            case R.id.activity_login_qrscanner:
                startQrScanner();
                break;
            case R.id.activity_login_item_user:
                // The account is taken from the tag on the row's delete icon; marked default and
                // saved, it becomes what getDefaultAccount returns next time.
                currentUser = (SipAccount) (v.findViewById(R.id.activity_login_item_user_del)).getTag();
                currentUser.setDefaultFlag(true);
                AccountManager.updateAccount(this, currentUser, false);
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                showUser(currentUser, true);
                break;
            case R.id.activity_login_item_user_del:
                SipAccount delAccount = (SipAccount) v.getTag();
                // Accounts match by row id; deleting the shown one clears no field text, since
                // showUser(null, false) only resets the watchers.
                final boolean deleteCurrentUser = (currentUser != null) && (currentUser.getRowId() == delAccount.getRowId());
                if (deleteCurrentUser) {
                    showUser(null, false);
                }
                AccountManager.removeAccount(this, delAccount);

                // The loader restarts with the current username text as its filter, or with no
                // filter when the field is empty, so the list drops the deleted row.
                String filter = usernameInput.getEditableText().toString();
                Bundle filterArgs = null;
                if (!TextUtils.isEmpty(filter)) {
                    filterArgs = new Bundle();
                    filterArgs.putString("filter", filter);
                }
                LoaderHelper.restartLoaderSafely(this, loaderManager, loaderId, filterArgs, this);
                break;
            case R.id.activity_login_advance:
                domainInput.clearFocus();

                Intent intent = new Intent(this, PortActivityAdvance.class);
                if (currentUser == null) {
                    currentUser = new SipAccount();
                }
                // The account filled from the fields goes to the advanced screen, which returns it
                // under advanceRequestCode.
                fillUserFromInputs(currentUser);
                intent.putExtra("User", currentUser);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, advanceRequestCode);
                break;
            case R.id.activity_login_delusername:
                // Emptying a field runs its watcher, which hides the icon; emptying the username
                // also empties the password.
                usernameInput.setTextRemovePreSuffix("");
                usernameInput.requestFocus();
                break;
            case R.id.activity_login_deldomain:
                domainInput.setText("");
                domainInput.requestFocus();
                break;
            case R.id.activity_login_delpwd:
                pwdInput.setText("");
                pwdInput.requestFocus();
                break;
            case R.id.activity_login_username:
                usernameInput.showDropDown();
                break;

        }
    }


    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.activity_login_rememberme:
                if (currentUser != null) {
                    currentUser.setRememberMe(isChecked);
                    currentUser.isValid();
                }
                break;
        }
    }

    /**
     * Equal to IntentIntegrator.REQUEST_CODE, so scanner results arrive under the code the library
     * uses.
     */
    final int REQUEST_SCANNER = IntentIntegrator.REQUEST_CODE;
    ImageView qrScannerButton;

    private void startQrScanner() {
        // Opens the scanner with the orientation unlocked; its result returns through
        // onActivityResult under REQUEST_SCANNER.
        new IntentIntegrator(this).setOrientationLocked(false).setCaptureActivity(ActivityQRScanner.class).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case permissionRequestCode:
                // The permission screen returning result code 1 closes the login screen too.
                if (requestCode == permissionRequestCode && resultCode == 1) {
                    finish();
                }
                break;
            case REQUEST_SCANNER:
                if (resultCode == RESULT_OK) {
                    String text = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
                    // The scanned text is parsed as JSON; null means it was not an account, and
                    // only a parsed account is saved and logged in, which doLogin then finds by
                    // name and domain and updates.
                    SipAccount account = SipAccount.fromJson(text);
                    if (account == null) {
                        Toast.makeText(this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
                    } else {
                        account.setDefaultFlag(true);
                        currentUser = account;
                        showUser(currentUser, true);
                        AccountManager.addAccount(this, account);
                        doLogin();
                    }
                }
                break;
            case advanceRequestCode:
                if (resultCode == RESULT_OK) {
                    // A later login press copies the three fields onto this object, so the other
                    // settings edited there are kept.
                    currentUser = (SipAccount) data.getSerializableExtra("User");

                }
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // AccountManager may notify from any thread, and refreshLoginState touches views, so it is
        // moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLoginState();
            }
        });
    }

    /**
     * Follows doLogin's state handling, but a logged-out state also shows any stored error and
     * brings the form back.
     */
    void refreshLoginState() {
        AccountManager manager = AccountManager.getInstance();
        int state = manager.getLoginState();

        // 0: logged out, 1: logged in, 2: logging in
        switch (state) {
            case 1:
                hideLoading();
                if (enterMainOrUnregister()) {
                    PortActivityLogin.this.finish();
                }
                break;
            case 0:
                String errMsg = manager.getErrorMessage();
                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(PortActivityLogin.this, errMsg, Toast.LENGTH_LONG).show();
                }
                hideLoading();
                findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
                break;
            case 2:
                showLoginProgress(autoLoginEnabled);
                break;
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when back cancels the dialog; it takes the same unregister path as
        // onBackPressed.
        exitRequested = true;
        Intent intent = new Intent(this, PortSipService.class);
        intent.setAction("com.openvox.app.action.UNREGIEST");
        PortSipService.start(this, intent);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows flagged removed are always left out; a filter adds a LIKE match, so runQuery with
        // "al" sends "%al%" and lists every name containing "al".
        String where = "removed<>1";
        String[] whereArgs = null;
        if (args != null) {
            where += " AND name like ? ";
            whereArgs = new String[]{args.getString("filter")};
        }
        return new CursorLoader(this, PortDatabase.AccountColumns.contentUri, null, where, whereArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the account loader's cursor is given to the adapter.
        if (loader.getId() == loaderId) {
            mAdapter.swapCursor(data);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the old cursor from the adapter when the loader resets.
        mAdapter.swapCursor(null);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Bundle filterArg = new Bundle();
        filterArg.putString("filter", "%" + constraint + "%");
        LoaderHelper.restartLoaderSafely(this, loaderManager, loaderId, filterArg, this);
        return null;
    }

    class DelButtonWatcher implements TextWatcher {
        final View rowView;

        DelButtonWatcher(View layout) {
            this.rowView = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Starts as the username icon and is replaced for each known row.
            ImageView del = findViewById(R.id.activity_login_delusername);
            switch (rowView.getId()) {
                case R.id.activity_login_username_rl:
                    del = findViewById(R.id.activity_login_delusername);
                    // Any username edit clears the password, so a typed password never stays under
                    // a changed username.
                    pwdInput.setText("");
                    break;
                case R.id.activity_login_pwd_rl:
                    del = findViewById(R.id.activity_login_delpwd);
                    break;
                case R.id.rl_domain:
                    del = findViewById(R.id.activity_login_deldomain);
                    break;
            }

            // The icon shows only while the field has text, and is hidden but keeps its space when
            // the field is empty.
            boolean hasText = s.toString().length() > 0;
            del.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.activity_login_domain) {
            if (!hasFocus) {
                // A replacement is a new SipAccount carrying only the three field values, with the
                // username taken from currentUser whenever there is one.
                SipAccount acnt = new SipAccount();
                acnt.setDomain(domainInput.getText().toString());
                acnt.setPassword(pwdInput.getText().toString());
                acnt.setUserName(usernameInput.getText().toString());
                if (currentUser != null) {
                    acnt.setUserName(currentUser.getUserName());
                }
                // currentUser is replaced only when it is null or another user or domain.
                if (currentUser == null || currentUser.compareTo(acnt) != 0) {
                    currentUser = acnt;
                }
            }
        }
    }
}
