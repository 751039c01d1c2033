/*
 * Wraps one OkHttp client for all PBX calls. Each public send method checks the url and builds a
 * request, then calls enqueue. enqueue numbers the call, runs it on OkHttp's threads, reads the
 * body with a BodyReader and posts the outcome to the main thread through deliver. A bad url goes
 * to fail instead. Downloads and uploads stream through copy, which also posts progress tagged
 * with the call id. setAccount and the reply to its extension search share the account and
 * extensionId fields; the account is checked again before the id is stored, so a reply meant for
 * an earlier account is dropped.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.contact2.SipAccount;

import com.ellazo.PortApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the PBX requests with OkHttp. Every call runs in the background and reports back on the
 * main thread through its Callback; the returned id is also the tag of its progress reports. It
 * keeps the current account and that account's own PBX extension id.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    /** sendRequest mode: params go into the url query; any other mode posts them as a form. */
    private static final int MODE_GET = 0;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Limits progress posts to at most about ten a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * One client serves every call, so all calls share its connection pool and the dispatcher that
     * cancelAll empties.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each call takes the next number, so call ids do not repeat within the process.
     */
    private final AtomicLong lastCallId = new AtomicLong();
    /**
     * volatile because setAccount writes these fields while other threads may read them.
     */
    private volatile SipAccount account;
    private volatile long extensionId;

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * Replies of one request, on the main thread. request is null when nothing could be sent.
     */
    public interface Callback {
        /**
         * total is -1 when the size is unknown; tag is the call id that the send method returned.
         */
        void onProgress(ApiRequest apiRequest, String tag, long current, long total);

        void onFailure(ApiRequest apiRequest, Request request, String reason);

        void onResponse(ApiRequest apiRequest, Request request, String body);
    }

    /**
     * What a request is for; file transfers also carry their message id and media type.
     */
    public static class ApiRequest {
        private final ServerApi.RequestType type;
        /**
         * Zero for requests that are not file transfers, as the one-argument constructor sets it.
         */
        final long msgId;
        final String mimeType;

        public ApiRequest(ServerApi.RequestType type) {
            this(type, 0, null);
        }

        public ApiRequest(ServerApi.RequestType type, long msgId, String mimeType) {
            this.type = type;
            this.msgId = msgId;
            this.mimeType = mimeType;
        }

        public ServerApi.RequestType getType() {
            return type;
        }
    }

    /** Turns a successful response into the text handed to onResponse. */
    private interface BodyReader {
        /**
         * Runs on an OkHttp thread; the call id lets it tag progress reports, and an IOException
         * it throws becomes onFailure.
         */
        String read(String callId, ResponseBody body) throws IOException;
    }

    /**
     * This account's own PBX extension id, 0 until the PBX has named it.
     */
    public long getExtensionId() {
        return extensionId;
    }

    /**
     * Keeps the account and asks the PBX for its own extension (searched by user name), whose id
     * then becomes the extension id. The search is posted, so it runs after ServerApi.setAccount
     * has taken the new realm.
     */
    public void setAccount(final SipAccount acc) {
        account = acc;
        // Cleared at once, so the old account's id is never given out for the new account while
        // the search runs.
        extensionId = 0;
        if (acc == null) {
            return;
        }
        // The reply checks acc, the account captured here, not the field, so it can tell whether
        // the account has changed since the search was sent.
        mainHandler.post(() -> ServerApi.fetchExtensions("1", "20", acc.getUserName(), new Callback() {
            @Override
            public void onProgress(ApiRequest apiRequest, String tag, long current, long total) {
            }

            @Override
            public void onFailure(ApiRequest apiRequest, Request request, String reason) {
                PortApplication.getLogger().log("HttpClient", "own extension not found: " + reason);
            }

            @Override
            public void onResponse(ApiRequest apiRequest, Request request, String body) {
                long id = findExtensionId(body, acc.getUserName());
                // A reply for an account that has since been replaced is dropped, and a 0 from
                // findExtensionId leaves the id at 0.
                if (account == acc && id > 0) {
                    extensionId = id;
                }
            }
        }));
    }

    /**
     * The id of the extension whose number is user in an extension list reply, or 0.
     */
    private static long findExtensionId(String body, String user) {
        // A parse error, a missing list or an id that is not a number all end in the catch and
        // give 0.
        try {
            JSONArray extensions = new JSONObject(body).getJSONArray("extensions");
            for (int i = 0; i < extensions.length(); i++) {
                JSONObject extension = extensions.getJSONObject(i);
                // optString keeps an entry without a number from throwing; such an entry simply
                // does not match.
                if (extension.optString("extension_number").equals(user)) {
                    // The first match wins: with user 101 and entries 100 and 101, the id of the
                    // second entry is returned.
                    return Long.parseLong(extension.getString("id"));
                }
            }
        } catch (Exception e) {
            PortApplication.getLogger().log("HttpClient", "bad extension list: " + e);
        }
        return 0;
    }

    /**
     * Sends params as the url query (mode 0) or as a posted form. Returns the call id, or "" when
     * the url is missing or invalid; onFailure is called then too.
     */
    public String sendRequest(ApiRequest apiRequest, String url, int mode, Map<String, String> headers,
                              Map<String, String> params, Callback callback) {
        // HttpUrl.parse returns null for text that is not an http or https url, so both a null url
        // and a bad one reach fail.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return fail(apiRequest, "invalid url: " + url, callback);
        }
        Request.Builder builder = new Request.Builder();
        // Parameters are encoded into the query by HttpUrl, and the request stays a GET.
        if (mode == MODE_GET) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(urlBuilder.build());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are sent as empty fields.
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            builder.url(httpUrl).post(form.build());
        }
        addHeaders(builder, headers);
        // This reader returns the whole body as text.
        return enqueue(apiRequest, builder, callback, (callId, body) -> body.string());
    }

    /**
     * Posts body as JSON.
     */
    public String postJson(ApiRequest apiRequest, String url, Map<String, String> headers, JSONObject body,
                           Callback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return fail(apiRequest, "invalid url: " + url, callback);
        }
        // The JSON media type sets the content type to JSON with UTF-8.
        Request.Builder builder = new Request.Builder().url(httpUrl).post(RequestBody.create(JSON, body.toString()));
        addHeaders(builder, headers);
        return enqueue(apiRequest, builder, callback, (callId, responseBody) -> responseBody.string());
    }

    /**
     * Saves the response to filepath, reporting progress; onResponse gets the file path. A failed
     * download leaves no file behind.
     */
    public String download(final ApiRequest apiRequest, String url, final String filepath, final Callback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return fail(apiRequest, "invalid url: " + url, callback);
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        // The reader runs on OkHttp's thread, so the file is written off the main thread, and the
        // path reaches onResponse only after the copy has ended.
        return enqueue(apiRequest, builder, callback, (callId, body) -> {
            File file = new File(filepath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                // Missing parent folders are made first; if mkdirs fails, the error shows up when
                // FileOutputStream opens the file.
                dir.mkdirs();
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                // contentLength is -1 when the server sends no length, and that value is passed on
                // as the total of every progress report.
                copy(in, out, body.contentLength(), apiRequest, callId, callback);
            } catch (IOException e) {
                // The partial file is deleted before rethrowing, and the catch in enqueue then
                // reports the failure.
                file.delete();
                throw e;
            }
            return filepath;
        });
    }

    /**
     * Uploads files.get("file") (a File or a content Uri) as the multipart part "file", named
     * files.get("filename") and typed by the request's media type.
     */
    public String upload(final Context context, final ApiRequest apiRequest, String url, Map<String, String> headers,
                         Map<String, Object> files, final Callback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        final Object source = files.get("file");
        if (httpUrl == null || !(source instanceof File || source instanceof Uri)) {
            return fail(apiRequest, "nothing to upload to " + url, callback);
        }
        // The id is taken here rather than in enqueue, because the body built below needs it to
        // tag its progress reports.
        final String callId = String.valueOf(lastCallId.incrementAndGet());
        // With no mime type, the part is sent without a content type.
        final MediaType mediaType = apiRequest.mimeType == null ? null : MediaType.parse(apiRequest.mimeType);
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // -1 for a Uri tells OkHttp the length is unknown, so the upload is sent chunked
                // and its progress totals are -1.
                return source instanceof File ? ((File) source).length() : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The stream is opened inside writeTo, so a body that is written again starts from
                // the beginning.
                InputStream in = source instanceof File ? new FileInputStream((File) source)
                        : context.getContentResolver().openInputStream((Uri) source);
                // openInputStream can return null for some providers; this turns that into an
                // IOException and so into a failure report.
                if (in == null) {
                    throw new IOException("cannot open " + source);
                }
                try {
                    copy(in, sink.outputStream(), contentLength(), apiRequest, callId, callback);
                } finally {
                    in.close();
                }
            }
        };
        Object filename = files.get("filename");
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename == null ? "file" : filename.toString(), fileBody)
                .build();
        Request.Builder builder = new Request.Builder().url(httpUrl).post(body);
        addHeaders(builder, headers);
        // The enqueue that takes a ready-made id is used, so the progress tag and the returned id
        // are the same.
        return enqueue(callId, apiRequest, builder.build(), callback, (id, responseBody) -> responseBody.string());
    }

    /**
     * Cancels every queued and running call; cancelled calls report nothing.
     */
    public void cancelAll() {
        client.dispatcher().cancelAll();
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header replaces any earlier value with the same name; null values are sent as empty.
            builder.header(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }
    }

    private String fail(final ApiRequest apiRequest, final String reason, final Callback callback) {
        if (callback != null) {
            // Posted rather than called at once, so the caller gets the empty id back before
            // onFailure runs.
            mainHandler.post(() -> callback.onFailure(apiRequest, null, reason));
        }
        return "";
    }

    private String enqueue(ApiRequest apiRequest, Request.Builder builder, Callback callback, BodyReader reader) {
        return enqueue(String.valueOf(lastCallId.incrementAndGet()), apiRequest, builder.build(), callback, reader);
    }

    private String enqueue(final String callId, final ApiRequest apiRequest, Request request, final Callback callback,
                           final BodyReader reader) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelled calls also arrive here with an IOException, and deliver drops them.
                deliver(call, callback, () -> callback.onFailure(apiRequest, call.request(), e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early return on
                // failure.
                try (ResponseBody body = response.body()) {
                    // Any status outside 2xx is a failure: a 404, for example, is reported as HTTP
                    // 404 followed by the status message.
                    if (!response.isSuccessful() || body == null) {
                        String reason = "HTTP " + response.code() + " " + response.message();
                        deliver(call, callback, () -> callback.onFailure(apiRequest, call.request(), reason));
                        return;
                    }
                    // The reader runs here on OkHttp's thread; an IOException from it, such as a
                    // failed file write, becomes onFailure.
                    String result = reader.read(callId, body);
                    deliver(call, callback, () -> callback.onResponse(apiRequest, call.request(), result));
                } catch (IOException e) {
                    deliver(call, callback, () -> callback.onFailure(apiRequest, call.request(), e.toString()));
                }
            }
        });
        return callId;
    }

    /** Runs the report on the main thread unless the call was cancelled meanwhile. */
    private void deliver(final Call call, Callback callback, final Runnable report) {
        if (callback == null) {
            return;
        }
        // isCanceled is checked when the posted report runs, so a cancelAll between the reply and
        // its delivery still silences the call.
        mainHandler.post(() -> {
            if (!call.isCanceled()) {
                report.run();
            }
        });
    }

    /**
     * Copies in to out, reporting progress at most every PROGRESS_INTERVAL_MS and at the end.
     */
    private void copy(InputStream in, OutputStream out, final long total, final ApiRequest apiRequest,
                      final String callId, final Callback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long lastReport = 0;
        int n;
        // Example: 20 KB read in 8 KB chunks within 100 ms posts one report after the first chunk,
        // then a last one of 20480 at the end.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            long now = SystemClock.uptimeMillis();
            if (callback != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
                lastReport = now;
                final long current = done;
                mainHandler.post(() -> callback.onProgress(apiRequest, callId, current, total));
            }
        }
        // The final report is always posted, so listeners see the full count even when the last
        // chunk came inside the interval.
        out.flush();
        if (callback != null) {
            final long current = done;
            mainHandler.post(() -> callback.onProgress(apiRequest, callId, current, total));
        }
    }
}
