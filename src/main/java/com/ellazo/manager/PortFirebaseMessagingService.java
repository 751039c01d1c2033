/*
 * Receives Firebase Cloud Messaging data messages and device tokens and hands them to the SIP side
 * of the app. Audio, call and video pushes only start PortSipService with a register action.
 * Instant-message pushes are unpacked from the data map, given a numeric serial id and a two-part
 * MIME type, and passed as UTF-8 bytes to the PushMessageHandler created in onCreate. New tokens
 * go to PortSipService in a token action intent. The handler is set to null in onDestroy, so
 * message handling depends on onCreate having run first.
 */
package com.ellazo.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellazo.PortApplication;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class PortFirebaseMessagingService extends FirebaseMessagingService {

    final int rangeStart = 492371;
    final int rangeEnd = 492374;
    PushMessageHandler pushHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        pushHandler = new PushMessageHandler(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pushHandler = null;
    }

    @Override
    public void onSendError(String msgID, Exception e) {
        super.onSendError(msgID, e);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PortApplication.getInstance().logInfo("FirebaseMessaging", "onMessageReceived");
        Map<String, String> extras = remoteMessage.getData();
        if (extras != null) {
            // Only msg_type chooses the path. A call push carries no call details here and only
            // starts the SIP service with the register action. Any type other than these three and
            // im is ignored.
            if ("audio".equals(extras.get("msg_type")) || "call".equals(extras.get("msg_type")) || "video".equals(extras.get("msg_type"))) {
                Intent intent = new Intent(this, PortSipService.class);
                intent.setAction("com.openvox.app.action.REGIEST");
                PortSipService.start(this, intent);
            } else if ("im".equals(extras.get("msg_type"))) {
                String msgFrom = extras.get("send_from");
                String msgTo = extras.get("send_to");
                String data = extras.get("msg_content");
                String pushId = extras.get("portsip-push-id");
                String xPushId = extras.get("x-push-id");
                // The push id may come under either capitalization of the x-push-id key, and the
                // lower-case key is tried first.
                if (TextUtils.isEmpty(xPushId)) {
                    xPushId = extras.get("X-Push-Id");
                }
                String mediaType = extras.get("mime_type");

                PortApplication.getInstance().logDebug("onMessageReceived", (data + "|" + msgFrom + "|" + msgTo + "|" + mediaType));
                // A message is handed on only with non-null content, a sender, a recipient and at
                // least one push id. Otherwise it is dropped after the debug log above.
                if (data != null && !TextUtils.isEmpty(msgFrom) && !TextUtils.isEmpty(msgTo) && (!TextUtils.isEmpty(pushId) || !TextUtils.isEmpty(xPushId))) {
                    // portsip-push-id takes priority, and the x-push-id value is used only when it
                    // is empty.
                    if (TextUtils.isEmpty(pushId)) {
                        pushId = xPushId;
                    }
                    long serialId;
                    if (TextUtils.isEmpty(pushId)) {
                        serialId = (new Random()).nextLong();
                    } else {
                        // A numeric id such as "12345" becomes serial 12345. A non-numeric one
                        // such as "abc" falls back to a random long.
                        try {
                            serialId = Long.parseLong(pushId);
                        } catch (Exception e) {
                            serialId = (new Random()).nextLong();
                        }

                    }

                    // Missing or slash-free types default to text/plain. Then only the first two
                    // slash-separated parts are kept, so "image/png/x" becomes "image/png".
                    if (TextUtils.isEmpty(mediaType) || mediaType.indexOf("/") == -1) {
                        mediaType = "text/plain";
                    }
                    mediaType = mediaType.split("/")[0] + "/" + mediaType.split("/")[1];
                    byte[] message = data.replace("", "").getBytes(Charset.forName("UTF-8"));

                    // Type and subtype go in as separate arguments, along with the byte count and
                    // the current wall-clock time in milliseconds.
                    pushHandler.handlePushMessage(null, msgFrom, null, msgTo, mediaType.split("/")[0], mediaType.split("/")[1], message, message.length, null, serialId, (new Date()).getTime(), false);
                }

            }



        }
    }

    @Override
    public void onNewToken(String token) {
        forwardToken(token);
    }


    @Override
    public void onMessageSent(String msgID) {
        super.onMessageSent(msgID);
    }

    /**
     * The token reaches PortSipService as an intent extra under the key "token", which is where
     * the service side has to read it.
     */
    private void forwardToken(String token) {
        Intent intent = new Intent(this, PortSipService.class);
        intent.setAction("com.openvox.app.action.TOKEN");
        intent.putExtra("token", token);
        PortSipService.start(this, intent);
    }
}
