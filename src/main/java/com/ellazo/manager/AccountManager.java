/*
 * Keeps the login state of the default SIP account and reads and writes rows of the account table
 * through the content resolver. One eagerly built instance is the Observable: setLoginState,
 * saveAccount with notify, and setNoDisturb all signal its observers. The static helpers find a
 * row by its row id, built into a per-row URI by rowUri, so an account must carry the id it was
 * stored under before it can be updated, saved or removed. The build switches read boolean
 * resources through the context ServiceLocator holds, and report false while it has none.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ellazo.database.PortDatabase;
import com.openvox.voxcon.R;

import app.contact2.CursorUtils;
import app.contact2.SipAccount;
import app.util2.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.util.Observable;

/**
 * The stored SIP accounts (table account) and the login state of the default one. Observers are
 * told of every state change, on the thread that made it.
 */
public class AccountManager extends Observable {
    /** Keys of the provisioning JSON (QR code): its version picks the key set. */
    public static final String KEY_VERSION = "version";
    /**
     * Field names of the current key set; the KEY_V1_ constants below give the version 1 names of
     * the same fields.
     */
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PROTOCOLS = "protocols";
    public static final String KEY_PROTOCOL_NAME = "name";
    public static final String KEY_PROTOCOL_PORT = "port";
    public static final String KEY_MEDIA_SERVER = "media_server";
    public static final String KEY_BACKUP_SERVER = "backup_server";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_VOICEMAIL = "voicemail";
    public static final String KEY_SERVER_IP = "server_ip";
    public static final String KEY_BACKUP_PROXY = "backup_proxy";
    /**
     * Several version 1 names (port, media_server, backup_server, display_name) are the same
     * strings as the current ones, so those fields read alike under both versions.
     */
    public static final String KEY_V1_ACCOUNT = "extension";
    public static final String KEY_V1_DOMAIN = "sip_domain";
    public static final String KEY_V1_PROTOCOLS = "transports";
    public static final String KEY_V1_PROTOCOL_NAME = "transport";
    public static final String KEY_V1_PROTOCOL_PORT = "port";
    public static final String KEY_V1_PASSWORD = "extension_password";
    public static final String KEY_V1_SERVER_IP = "sip_server";
    public static final String KEY_V1_MEDIA_SERVER = "media_server";
    public static final String KEY_V1_BACKUP_SERVER = "backup_server";
    public static final String KEY_V1_DISPLAY_NAME = "display_name";
    public static final String PROTOCOL_UDP = "UDP";
    public static final String PROTOCOL_TLS = "TLS";
    public static final String PROTOCOL_TCP = "TCP";
    public static final String PROTOCOL_DTLS = "DTLS";
    public static final String PROTOCOL_WS = "WS";

    /**
     * Built when the class loads, so getInstance never returns null, and the static helpers and
     * the instance methods notify the same observers.
     */
    private static final AccountManager instance = new AccountManager();

    /** 0 logged out, 1 logged in, 2 logging in. */
    private int loginState = 0;
    /**
     * Set only by setLoginState; it is non-null only while the state is 0 and a non-null error was
     * passed.
     */
    private String errorMessage;

    public static AccountManager getInstance() {
        return instance;
    }

    public int getLoginState() {
        return loginState;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Moves to a new state; the error text is kept for a change to logged out and cleared
     * otherwise.
     */
    public void setLoginState(int state, String error) {
        // For example, setLoginState(0, "timeout") keeps "timeout", while setLoginState(2,
        // "timeout") stores null.
        loginState = state;
        errorMessage = state == 0 ? error : null;
        // Observable.notifyObservers does nothing unless the changed flag is set first; it clears
        // the flag afterwards.
        setChanged();
        notifyObservers();
    }

    /**
     * The account marked default (the database keeps one at most), or null.
     */
    public static SipAccount getDefaultAccount(Context context) {
        // The selection has no arguments: it matches rows whose defaul column is above zero.
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.AccountColumns.contentUri,
                null, "defaul>0", null, null);
        // Only the first matching row is read; with no match the result is null.
        SipAccount account = CursorUtils.moveToFirst(cursor) ? SipAccount.fromCursor(cursor) : null;
        // The account is built from the cursor before it is closed.
        CursorUtils.close(cursor);
        return account;
    }

    public static void addAccount(Context context, SipAccount account) {
        // The provider answers with the URI of the new row, and its last segment is the row id the
        // later per-row updates need.
        Uri uri = context.getContentResolver().insert(PortDatabase.AccountColumns.contentUri, account.toContentValues());
        if (uri != null) {
            // When the insert yields no URI, the account keeps whatever row id it had before.
            account.setRowId((int) ContentUris.parseId(uri));
        }
    }

    public static void updateAccount(Context context, SipAccount account, boolean notify) {
        // The whole row is rewritten from toContentValues, so the stored presence stays as it was.
        context.getContentResolver().update(rowUri(account), account.toContentValues(), null, null);
    }

    /**
     * Stores the account with its presence (which toContentValues leaves out); with notify the
     * observers are told, so the screens showing the status refresh.
     */
    public static void saveAccount(Context context, SipAccount account, boolean notify) {
        ContentValues values = account.toContentValues();
        // Presence is added to the same values, so the row and its presence are written in one
        // update.
        values.put("presence", account.getPresenceState());
        context.getContentResolver().update(rowUri(account), values, null, null);
        if (notify) {
            // This method is static, so it signals through the singleton; a caller that passes
            // false must refresh the screens itself.
            instance.setChanged();
            instance.notifyObservers();
        }
    }

    /**
     * The avatar stored with the account of that row, or null when it has none.
     */
    public static Bitmap getAvatar(Context context, int rowId) {
        // Only the avatar column is asked for, which is why the blob is read at index 0.
        Cursor cursor = CursorUtils.query(context.getContentResolver(), PortDatabase.AccountColumns.contentUri,
                new String[] {"avatar"}, "_id=?", new String[] {String.valueOf(rowId)}, null);
        byte[] data = CursorUtils.moveToFirst(cursor) ? cursor.getBlob(0) : null;
        CursorUtils.close(cursor);
        // A stored blob that is not a decodable image also yields null, since BitmapFactory
        // returns null for data it cannot decode.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Stores the avatar (as PNG) with the account of that row; null removes it.
     */
    public static void saveAvatar(Context context, int rowId, Bitmap avatar) {
        ContentValues values = new ContentValues();
        if (avatar == null) {
            values.putNull("avatar");
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect here and the avatar is stored
            // pixel for pixel.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
            values.put("avatar", png.toByteArray());
        }
        // Only the avatar column is written; a row id with no row changes nothing.
        context.getContentResolver().update(ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, rowId),
                values, null, null);
    }

    /**
     * Do-not-disturb was switched on in the app of that package. With forward (the account was
     * not yet in do-not-disturb) the default account's presence becomes do-not-disturb (4), and
     * the observers are told.
     */
    public void setNoDisturb(String packageName, boolean forward) {
        // Before the application context is known, the context is null and nothing is changed.
        Context context = ServiceLocator.getInstance().getContext();
        // Without forward the default account is not even read.
        SipAccount account = context == null || !forward ? null : getDefaultAccount(context);
        if (account != null) {
            // saveAccount is used rather than updateAccount because only it writes the presence
            // column, and with true it also tells the observers.
            account.setPresenceState(4);
            saveAccount(context, account, true);
        }
    }

    /**
     * Deleting the row also deletes its call rules (trigger count_del).
     */
    public static void removeAccount(Context context, SipAccount account) {
        context.getContentResolver().delete(rowUri(account), null, null);
    }

    /**
     * For example, row id 7 gives the account content URI with "/7" appended.
     */
    static Uri rowUri(SipAccount account) {
        return ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getRowId());
    }

    /**
     * Whether the PBX file server (port 8883 on the account realm) may be used; a build switch.
     */
    public boolean isSecureServerEnabled() {
        // All three switches go through isSwitchOn, so each reads false until ServiceLocator has a
        // context.
        return isSwitchOn(R.bool.pbx_file_server_enabled);
    }

    /**
     * Whether the PBX REST api (port 8900 on the account realm) may be used; a build switch.
     */
    public boolean isApiServerEnabled() {
        return isSwitchOn(R.bool.pbx_api_server_enabled);
    }

    /**
     * Whether the settings show the PBX server settings entry; a build switch.
     */
    public boolean isServerSettingEnabled() {
        return isSwitchOn(R.bool.pbx_server_setting_enabled);
    }

    /** False while no application context is known. */
    private static boolean isSwitchOn(int boolRes) {
        Context context = ServiceLocator.getInstance().getContext();
        // The context check comes first, so no resources are read when there is none.
        return context != null && context.getResources().getBoolean(boolRes);
    }
}
