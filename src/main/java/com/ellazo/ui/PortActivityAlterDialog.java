/*
 * Shows a short alert screen with the event, time and remote text from the intent, and closes
 * itself two seconds later. startDialog stamps the send time into the intent, and onCreate
 * compares that stamp with the current time. When the intent is older than the timeout, onCreate
 * opens the login screen and finishes. A Handler posts finishRunnable after timeoutMillis, and
 * onDestroy removes it.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.openvox.voxcon.R;

public class PortActivityAlterDialog extends Activity {
    TextView eventText = null;
    TextView timeText = null;
    TextView remoteText = null;

    /**
     * Used both as the staleness limit in onCreate and as the auto-close delay.
     */
    int timeoutMillis = 2 * 1000;


    private Handler handler = new Handler();


    public static void startDialog(Context context, String event, String time, String address) {
        Intent intent = new Intent(context, PortActivityAlterDialog.class);
        intent.putExtra("event", event);
        intent.putExtra("time", time);
        intent.putExtra("currentTime", System.currentTimeMillis());
        intent.putExtra("remote", address);
        // NEW_TASK lets callers start this from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long now = System.currentTimeMillis();
        long requestTime = getIntent().getLongExtra("currentTime", now);
        // For example, an intent stamped at 10000 ms and created at 13000 ms is 3000 ms old, which
        // is above 2000, so the login screen opens.
        if (now - requestTime > timeoutMillis) {
            Intent intent = new Intent(this, PortActivityLogin.class);
            startActivity(intent);
            finish();
        }
        // this must before the setContentView()...
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_autodissmiss_dialog);
        handler.postDelayed(finishRunnable, timeoutMillis);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops a pending finish from running after the activity is gone.
        handler.removeCallbacks(finishRunnable);
    }

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    void bindViews() {
        eventText = findViewById(R.id.tvevent);
        timeText = findViewById(R.id.tvtime);
        remoteText = findViewById(R.id.tvremote);
        eventText.setText(getIntent().getStringExtra("event"));
        timeText.setText(getIntent().getStringExtra("time"));
        remoteText.setText(getIntent().getStringExtra("remote"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
