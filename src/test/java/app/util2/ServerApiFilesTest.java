/*
 * Robolectric tests that drive ServerApi against a PbxServer started locally for each test. They
 * cover uploads from a file path and from a FileProvider content URI, a download back from the
 * answered URL, and the offline-message calls for listing, counting and marking read. Every
 * request reports to one shared callback, which stores the body or the failure in result. Tests
 * poll with PbxHost.await until result is set and must reset it to null before the next request,
 * or the next wait returns at once with the old reply.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ellazo.host.PbxHost;
import com.ellazo.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.Request;
import org.json.JSONArray;
import org.json.JSONObject;
import pbx.PbxServer;

/**
 * A file goes up to the PBX file server and comes back from the url it answers; the PBX's
 * offline messages are listed, counted and marked read.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiFilesTest {
    Application app;
    PbxServer server;
    /**
     * The last reply body, or "failed: " plus the reason; null while a request is pending.
     */
    String result;

    final HttpClient.Callback callback = new HttpClient.Callback() {
        @Override
        public void onProgress(HttpClient.ApiRequest request2, String tag, long current, long total) {
        }

        @Override
        public void onFailure(HttpClient.ApiRequest request2, Request request, String reason) {
            result = "failed: " + reason;
        }

        @Override
        public void onResponse(HttpClient.ApiRequest request2, Request request, String body) {
            result = body;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server per test, stopped in tearDown; the session registers as 1001, the
        // recipient the message calls ask about.
        server = PbxHost.start();
        Session.register(app, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
        Session.reset(app);
    }

    @Test
    public void anUploadedFileIsServedBack() throws Exception {
        File note = new File(app.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "hello PBX".getBytes(StandardCharsets.UTF_8));
        ServerApi.uploadFile(app, 7, "text/plain", note.getPath(), callback);
        PbxHost.await(() -> result != null);
        String url = result;
        // The answered URL must begin with these fixed 29 characters.
        assertEquals("https://127.0.0.1:8883/files/", url.substring(0, 29));

        result = null;
        File copy = new File(app.getCacheDir(), "copy.txt");
        // On success, a download reports the destination path as its body.
        ServerApi.downloadFile(url, 7, "text/plain", copy.getPath(), callback);
        PbxHost.await(() -> result != null);
        assertEquals(copy.getPath(), result);
        assertEquals("hello PBX", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileSharedByItsContentUriGoesUp() throws Exception {
        File note = new File(app.getExternalFilesDir(null), "shared.txt");
        Files.write(note.toPath(), "shared".getBytes(StandardCharsets.UTF_8));
        // The authority is the package name plus ".files"; uploadFile takes this content URI
        // string in place of a path.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".files", note);
        ServerApi.uploadFile(app, 8, "text/plain", uri.toString(), callback);
        PbxHost.await(() -> result != null);
        assertEquals("https://127.0.0.1:8883/files/", result.substring(0, 29));
        // FileProvider keeps the folders of this test's app for the whole run; later tests have others
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void offlineMessagesAreListedCountedAndMarkedRead() throws Exception {
        ServerApi.fetchUnreadCount("1003", "1001", callback);
        // 1003 has 3 unread messages for 1001.
        assertEquals(3, reply().getInt("count"));

        ServerApi.fetchMessages("2", "1002", "1001", callback);
        JSONArray page = reply().getJSONArray("messages");
        // Page "2" of 1002's messages holds 10 entries, the first being message 21.
        assertEquals(10, page.length());
        assertEquals("Message 21 from 1002", page.getJSONObject(0).getString("content"));
        // Uses the id of the eighth entry; only the two messages after it come back, starting with
        // message 29.
        ServerApi.fetchMessagesAfter(page.getJSONObject(7).getLong("id"), "1002", "1001", callback);
        JSONArray after = reply().getJSONArray("messages");
        assertEquals("Message 29 from 1002", after.getJSONObject(0).getString("content"));
        assertEquals(2, after.length());

        ServerApi.markMessagesRead(Arrays.asList(after.getJSONObject(0).getLong("id"), after.getJSONObject(1).getLong("id")), callback);
        // markMessagesRead answers with the number of messages it marked, here the two listed by
        // id.
        assertEquals(2, reply().getInt("count"));
        ServerApi.fetchUnreadCount("1002", "1001", callback);
        // 28 messages from 1002 are still unread after the two are marked.
        assertEquals(28, reply().getInt("count"));
    }

    /**
     * Waits for the pending reply, parses it as JSON and clears result so the next request can be
     * awaited.
     */
    JSONObject reply() throws Exception {
        PbxHost.await(() -> result != null);
        JSONObject reply = new JSONObject(result);
        result = null;
        return reply;
    }
}
