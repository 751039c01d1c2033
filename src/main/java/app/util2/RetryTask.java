/*
 * Timer task that asks the session manager to retry one call, identified by key and call id, and
 * on success refreshes that call's record in the registry. It does nothing when the call id is
 * empty or no retries remain.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallRegistry;
import com.ellazo.manager.SessionManager;

import java.util.TimerTask;

public class RetryTask extends TimerTask {
    final long key;
    final int retryCount;
    final String callId;
    final SessionManager sessionManager;
    CallRegistry registry;
    final Context context;

    public RetryTask(long key, int retryCount, final String callId, SessionManager sessionManager
    , CallRegistry registry, Context context) {
        this.retryCount = retryCount;
        this.callId = callId;
        this.sessionManager = sessionManager;
        this.key = key;
        this.registry = registry;
        this.context = context;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean hasRetries() {
        return retryCount > 0;
    }

    @Override
    public void run() {
        if((TextUtils.isEmpty(callId)) || retryCount <= 0) {
            return;
        }
        // A zero return from retry is taken as success; only then is the call looked up by key and
        // updated.
        if(sessionManager != null && sessionManager.retry(key, callId) == 0) {
            CallRecord call = registry.find(key);
            if (call != null) {
                call.update(context);
            }
        }
    }
}
