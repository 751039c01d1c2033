/*
 * Connects tests to the PBX server. HostListener calls trustServer once per run, each test that
 * needs a server calls start over the shared target/pbx folder, and await drives the main looper
 * until a condition holds.
 */
package com.ellazo.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import pbx.PbxServer;

/**
 * The PBX stand-in for tests: on its fixed ports on 127.0.0.1, trusted through this JVM's trust
 * store; replies reach the app on the main looper, which the waits run.
 */
public class PbxHost {
    static final File FOLDER = new File("target/pbx");

    /** Run once before the tests, as a device trusts its PBX's certificate. */
    static void trustServer() {
        try {
            PbxServer.trust(FOLDER);
        } catch (Exception e) {
            throw new IllegalStateException("no PBX certificate", e);
        }
    }

    public static PbxServer start() throws Exception {
        PbxServer server = new PbxServer(FOLDER);
        server.start();
        return server;
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs the work posted to the main thread, and the sleep gives the server's own
            // threads time to answer between passes.
            Thread.sleep(20);
        }
        // Reached either once done holds or after 10 s; if done is still false, the test fails
        // with this message.
        assertTrue("no reply in time", done.getAsBoolean());
    }
}
