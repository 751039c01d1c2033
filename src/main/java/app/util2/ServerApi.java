/*
 * Builds URLs and parameter maps for a server's messaging, PBX and file endpoints, then hands each
 * request to the shared HttpClient singleton and returns the call id it gives back. The host part
 * of every URL comes from the static host field, which setAccount fills from the account realm, so
 * setAccount must run before requests can reach the account's server. API calls go to port 8900
 * through buildApiUrl, and uploads go to port 8883 through buildSecureUrl. Both are gated by
 * AccountManager flags. Each request carries a RequestType tag so the shared callback path can
 * tell responses apart.
 */
package app.util2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import app.contact2.CursorUtils;
import app.contact2.SipAccount;

import com.ellazo.PortApplication;
import com.ellazo.manager.AccountManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
    /**
     * Shared by every URL builder; it is empty until setAccount receives a non-null account.
     */
    static String host = "";
    /**
     * Tags passed inside HttpClient.ApiRequest so a callback can tell which call a response
     * belongs to.
     */
    public enum RequestType {
        OFFLINE_VERIFY,
        OFFLINE_CONTACT,
        OFFLINE_UNREADCOUNT,
        OFFLINE_LIST_NORMAL,  // give pagination
        OFFLINE_LIST_AFTER,   // give msg id and quantity
        OFFLINE_LIST_BETWEEN,
        OFFLINE_UPDATE,
        FILE_UPLOAD,
        FILE_DOWNLOAD,
        FILE_DELETE,

        PBX_CONTACT_GROUPS,
        PBX_GROUP_CONTACTS,
        PBX_EXTENSIONS,
        PBX_QUEUE,
        PBX_RING_GROUP,
        PBX_VIRTUAL_PRESENCE,
        PBX_EXTENSION_PARAMS,
        PBX_BALANCE,

        EXELYSIS_PROVISION,
        EXELYSIS_CONFIG,
        EXELYSIS_CONTACT,
    }
    /**
     * Cancels every request HttpClient tracks, including transfers started by downloadFile and
     * uploadFile.
     */
    public static void cancelRequests() {
        HttpClient.getInstance().cancelAll();
    }

    /**
     * Returns whatever HttpClient.download returns, or null when the url or target path is empty
     * or the url cannot be parsed even with a scheme added.
     */
    public static String downloadFile(String url, long msgId, String mimeType, String filepath, HttpClient.Callback callback) {
        if (TextUtils.isEmpty(url) ||TextUtils.isEmpty(filepath)) {
            return null;
        }
        // Fall back to a plain http scheme when the url has none
        if (HttpUrl.parse(url)== null) {
            url = "http://"+url;
            if (HttpUrl.parse(url) == null) {
                return null;
            }
        }
        // msgId and mimeType travel in the ApiRequest so the callback can match the finished
        // download to its message.
        return HttpClient.getInstance().download(
                new HttpClient.ApiRequest(RequestType.FILE_DOWNLOAD, msgId, mimeType),
                url,
                filepath,
                callback);
    }

    // Returns null when the file server is disabled or the url is not valid
    public static String buildSecureUrl(String path) {
        String url = null;
        if (AccountManager.getInstance().isSecureServerEnabled()) {
            String ur = "https://" + host + ":8883" + path;
            if (Patterns.WEB_URL.matcher(ur).matches()) {
                url = ur;
            }
        }
        return url;
    }

    // Returns null when the api server is disabled or the url is not valid
    static String buildApiUrl(String path) {
        // Same as buildSecureUrl, but on port 8900 and gated by the API server flag.
        String url = null;
        if (AccountManager.getInstance().isApiServerEnabled()) {
            String ur = "https://" + host + ":8900" + path;
            if (Patterns.WEB_URL.matcher(ur).matches()) {
                url = ur;
            }
        }
        return url;
    }

    /**
     * Sends the caller's pagination and state as the "pagination" and "status" parameters with no
     * extra headers. It returns "" when buildApiUrl yields null.
     */
    public static String fetchContacts(String pagination, String state,  HttpClient.Callback callback) {
        String url = buildApiUrl("/api/comm_message/contact_list");
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
             params.put("pagination", pagination);
             params.put("status", state);
            String callid = HttpClient.getInstance().sendRequest(
                    new HttpClient.ApiRequest(RequestType.OFFLINE_CONTACT),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
            return "";
        }
    }

    /**
     * Asks the list endpoint for up to 100 messages after fromMsgId between the two extensions; a
     * fromMsgId of 42 is sent as "42".
     */
    public static String fetchMessagesAfter(long fromMsgId, String sender, String receiver, HttpClient.Callback callback) {
        String url = buildApiUrl("/api/comm_message/list");
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("sender_extension", sender);
            params.put("receiver_extension", receiver);
            params.put("specify_msg_id", "" + fromMsgId);
            params.put("limit_count", "100");
            params.put("list_mode", "SPECIFY_LIST_AFTER");
            PortApplication.getLogger().log("offlineMsgListAfter", "sender" + sender+ "receiver\uFF1A" + receiver + "url :" + url);

            String callid = HttpClient.getInstance().sendRequest(
                    new HttpClient.ApiRequest(RequestType.OFFLINE_LIST_AFTER),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
         return "";
        }
    }

    /**
     * Same endpoint as fetchMessagesAfter, but in NORMAL list mode, where the server pages by the
     * pagination value instead of a message id.
     */
    public static String fetchMessages(String pagination, String sender, String receiver, HttpClient.Callback callback) {
        String url = buildApiUrl("/api/comm_message/list");
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
             params.put("sender_extension", sender);
             params.put("receiver_extension", receiver);
             params.put("pagination", pagination);
             params.put("list_mode", "NORMAL");
            PortApplication.getLogger().log("offlineMsgListNormal", "sender" + sender+ "receiver\uFF1A" + receiver + "url :" + url);

            String callid = HttpClient.getInstance().sendRequest(
                    new HttpClient.ApiRequest(RequestType.OFFLINE_LIST_NORMAL),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
            return "";
        }
    }

    /**
     * Returns the HttpClient call id, or "" when the API server is disabled or the URL fails
     * validation.
     */
    public static String fetchUnreadCount(String sender, String receiver, HttpClient.Callback callback) {
        String url = buildApiUrl("/api/comm_message/unread_count/show");
        if (url != null) {
            HttpClient cli = HttpClient.getInstance();
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sender_extension", sender);
            params.put("receiver_extension", receiver);
            String callid = cli.sendRequest(
                    new HttpClient.ApiRequest(RequestType.OFFLINE_UNREADCOUNT),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
        return "";
        }
    }

    /**
     * Posts a JSON body rather than form parameters: ids 7 and 9 become {"msg_ids":[7,9]}. A null
     * or empty list returns null before anything is built, while a missing URL returns "".
     */
    public static String markMessagesRead(List<Long> msgIds, HttpClient.Callback callback) {
        if (msgIds == null  || msgIds.isEmpty()) {
            return null;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        JSONObject params = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (Long id : msgIds) {
                arr.put(id);
            }
            params.put("msg_ids", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = buildApiUrl("/api/comm_message/update");
        if (url != null) {

            PortApplication.getLogger().log("offlineMsgUpdate", "url :" + url);

            String callid = HttpClient.getInstance().postJson(
                    new HttpClient.ApiRequest(RequestType.OFFLINE_UPDATE),
                    url,
                        headers,
                        params,
                            callback);
            return callid;
        } else {
            return "";
        }
    }

    // PBX api
    public static String fetchContactGroups(String pagination, String pagesize, HttpClient.Callback callback) {
        String url = buildApiUrl("/api/contacts/group/list");
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pagination", pagination);
            params.put("pagesize", pagesize);
            params.put("sort_by", "default");
            String callid = HttpClient.getInstance().sendRequest(
                    new HttpClient.ApiRequest(RequestType.PBX_CONTACT_GROUPS),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
            return "";
        }
    }

    /**
     * A non-empty condition switches to the search endpoint and adds the condition parameter;
     * otherwise the plain list endpoint is used with the same paging parameters.
     */
    public static String fetchExtensions(String pagination, String pagesize, String condition, HttpClient.Callback callback) {
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagination", pagination);
        params.put("pagesize", pagesize);
        params.put("sort_by", "default");
        String url;
        if (!TextUtils.isEmpty(condition)) {
            url = buildApiUrl("/api/extensions/search");
            params.put("condition", condition);
        } else {
            url = buildApiUrl("/api/extensions/list");
        }
        String callid = HttpClient.getInstance().sendRequest(
                new HttpClient.ApiRequest(RequestType.PBX_EXTENSIONS),
                url,
                0,
                headers,
                params,
                callback);
        return callid;
    }

    public static String fetchGroupContacts(String pagination, String id, String pagesize, HttpClient.Callback callback) {
        String url = buildApiUrl("/api/contacts/list");
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pagination", pagination);
            params.put("pagesize", pagesize);
            params.put("contact_grpid", id);
            String callid = HttpClient.getInstance().sendRequest(
                    new HttpClient.ApiRequest(RequestType.PBX_GROUP_CONTACTS),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        } else {
            return "";
        }
    }

    /**
     * Sends only the pagination parameter to the call queue list.
     */
    public static String fetchQueues(String pagination, String pagesize, HttpClient.Callback callback) {
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagination", pagination);
        String url = buildApiUrl("/api/call_queues/list");
        String callid = HttpClient.getInstance().sendRequest(
                new HttpClient.ApiRequest(RequestType.PBX_QUEUE),
                url,
                0,
                headers,
                params,
                callback);
        return callid;
    }

    /**
     * Pages through ring groups with the server's default sort.
     */
    public static String fetchRingGroups(String pagination, String pagesize, HttpClient.Callback callback) {
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagination", pagination);
        params.put("pagesize", pagesize);
        params.put("sort_by", "default");

        String url = buildApiUrl("/api/ring_groups/list");
        String callid = HttpClient.getInstance().sendRequest(
                new HttpClient.ApiRequest(RequestType.PBX_RING_GROUP),
                url,
                0,
                headers,
                params,
                callback);
        return callid;
    }

    /**
     * Tagged PBX_VIRTUAL_PRESENCE, so responses arrive under that request type.
     */
    public static String fetchVirtualReceptionists(String pagination, String pagesize, HttpClient.Callback callback) {
        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagination", pagination);
        params.put("pagesize", pagesize);
        params.put("sort_by", "default");

        String url = buildApiUrl("/api/virtual_receptionist/list");
        String callid = HttpClient.getInstance().sendRequest(
                new HttpClient.ApiRequest(RequestType.PBX_VIRTUAL_PRESENCE),
                url,
                0,
                headers,
                params,
                callback);
        return callid;
    }

    /**
     * Needs both a valid URL and a positive extension id from HttpClient, and returns ""
     * otherwise. The id is sent as its decimal string.
     */
    public static String fetchExtensionParams(HttpClient.Callback callback) {
        String url = buildApiUrl("/api/extensions/show");
        HttpClient cli = HttpClient.getInstance();
        long myId = cli.getExtensionId();
        if (url != null && myId > 0) {
            HashMap<String, String> headers = new HashMap<String, String>();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", ""+myId);
            String callid = cli.sendRequest(
                    new HttpClient.ApiRequest(RequestType.PBX_EXTENSION_PARAMS),
                    url,
                    0,
                    headers,
                    params,
                    callback);
            return callid;
        }
        return "";
    }

    /**
     * HttpClient always receives the account, even null, but host is updated only for a non-null
     * account, so null keeps the previous host.
     */
    public static void setAccount(SipAccount acc) {
        HttpClient.getInstance().setAccount(acc);
        if (acc == null)  {
            return;
        }
        host = acc.getRealm();
    }

    public static String uploadFile(Context context, long msgId, String mimeType, String filepath, HttpClient.Callback callback) {
        // Replaces a null or empty type with "" so the media-type header and the ApiRequest get a
        // non-null value.
        if (TextUtils.isEmpty(mimeType)){
            mimeType = "";
        }
        String url = buildSecureUrl("/fileupload/submit");
        // Logged before the null check, so a disabled or invalid server shows up in the log as a
        // null url.
        PortApplication.getLogger().log("upLoadFile", "url :" + url +" mediatype:" + mimeType);
        if (url != null) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("media-type", mimeType);
            HashMap<String, Object> files = new HashMap<String, Object>();
            // Paths starting with "content" are content URIs: the file entry holds the Uri itself,
            // and the name comes from the provider's _display_name column. If the query yields no
            // row, the files map stays empty.
            if (filepath.startsWith("content")) {
                Uri uri = Uri.parse(filepath);
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (CursorUtils.hasData(cursor)) {
                    cursor.getColumnCount();
                    // A provider such as FileProvider has no mime_type column.
                    int mimeIndex = cursor.getColumnIndex("mime_type");
                    if (mimeIndex >= 0) {
                        cursor.getString(mimeIndex);
                    }
                    String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    files.put("file", uri);
                    files.put("filename", displayName);
                }
                // Closed after the branch whether or not the query returned data.
                CursorUtils.close(cursor);
            } else {
                // A plain path is wrapped as a File and its last path segment is used as the
                // upload name.
                File fileref = new File(filepath);
                files.put("file", fileref);
                files.put("filename", fileref.getName());
            }

            // Returns HttpClient's call id for the upload, while a null URL returns null instead
            // of the "" used by the fetch methods.
            return HttpClient.getInstance().upload(
                    context,
                    new HttpClient.ApiRequest(RequestType.FILE_UPLOAD, msgId, mimeType),
                    url,
                    headers,
                    files,
                    callback);
        } else {
            return null;
        }
    }

}
