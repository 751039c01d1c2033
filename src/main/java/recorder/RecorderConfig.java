/*
 * Holds a VoiceRecorder's settings, fixed once build has run. The builder collects the callback,
 * the handler and the debug switch, and build copies them into final fields.
 */
package recorder;

import android.os.Handler;

/**
 * Settings of a VoiceRecorder: where errors are reported (callback, run on handler) and whether
 * it logs what it does.
 */
public class RecorderConfig {
    /**
     * These package-private fields are read directly by VoiceRecorder. fail posts to handler and
     * then calls callback from there.
     */
    final VoiceRecorder.MediaRecorderCallback callback;
    final Handler handler;
    final boolean debug;

    private RecorderConfig(Builder builder) {
        callback = builder.callback;
        handler = builder.handler;
        debug = builder.debug;
    }

    public static class Builder {
        private VoiceRecorder.MediaRecorderCallback callback;
        private Handler handler;
        private boolean debug;

        public Builder setCallback(VoiceRecorder.MediaRecorderCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Fields never set stay null or false. build checks none of them.
         */
        public RecorderConfig build() {
            return new RecorderConfig(this);
        }
    }
}
