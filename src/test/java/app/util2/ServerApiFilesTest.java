package app.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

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

import okhttp3.Request;
import pbx.PbxServer;

/**
 * A file goes up to the PBX file server and comes back from the url it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiFilesTest {
    Application app;
    PbxServer server;
    String result;

    final HttpClient.Callback callback = new HttpClient.Callback() {
        @Override
        public void onProgress(HttpClient.Request2 request2, String tag, long current, long total) {
        }

        @Override
        public void onFailure(HttpClient.Request2 request2, Request request, String reason) {
            result = "failed: " + reason;
        }

        @Override
        public void onResponse(HttpClient.Request2 request2, Request request, String body) {
            result = body;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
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
        assertEquals("https://127.0.0.1:8883/files/", url.substring(0, 29));

        result = null;
        File copy = new File(app.getCacheDir(), "copy.txt");
        ServerApi.downloadFile(url, 7, "text/plain", copy.getPath(), callback);
        PbxHost.await(() -> result != null);
        assertEquals(copy.getPath(), result);
        assertEquals("hello PBX", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}
