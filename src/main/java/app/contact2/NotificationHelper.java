/*
 * Posts and cancels the app's notifications through one shared NotificationManager. The single
 * instance is built on the first getInstance call. On Android 8.0 and later its constructor
 * deletes older channel ids and creates the msg, call and app channels when they are absent, and
 * the show methods post to those channels. Each show method pairs with a cancel method through a
 * fixed notification id. The ongoing and status notifications share one id, messages use another,
 * and the incoming and in-call notifications share a third, so one replaces the other. Below 8.0,
 * message sound and vibration come from saved preferences instead of a channel.
 */
package app.contact2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.openvox.voxcon.R;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityLogin;
import com.ellazo.ui.PortIncallActivity;

public class NotificationHelper {
    private static volatile NotificationHelper instance;
    /**
     * Fetched once from the context passed to the first getInstance call. Only the manager is
     * kept, not the context.
     */
    private NotificationManager mNM;

    private NotificationHelper(Context context) {
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String callServiceId = context.getString(R.string.app_name) + " Service";
            callServiceId = callServiceId + context.getPackageName();
            String oldProviderChannelId = context.getString(R.string.app_name) + " Notification";
            oldProviderChannelId = oldProviderChannelId + context.getPackageName();
            // Older channel ids, two of them built from the app name plus the package name, are
            // deleted before the current channels are set up.
            mNM.deleteNotificationChannel(callServiceId);
            mNM.deleteNotificationChannel(oldProviderChannelId);
            mNM.deleteNotificationChannel("call channel");

            // Each channel is created only when getChannel finds none. The system keeps a
            // channel's importance, sound and vibration once it exists, so changing those needs a
            // new id.
            NotificationChannel channel = getChannel(context,"msg");
            if (channel ==null) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String msgChannelName = context.getString(R.string.channel_message);
                String msgChannelDesc = context.getString(R.string.channel_message_detail);
                channel = new NotificationChannel("msg", msgChannelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                // The message channel names the default notification sound explicitly. The call
                // channel below sets no sound, so it keeps the channel's default.
                channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.setDescription(msgChannelDesc);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNM.createNotificationChannel(channel);
            }
            channel =getChannel(context,"call");
            if (channel ==null) {
                String callChannnelName = context.getString(R.string.channel_call);
                String callChannnelDesc = context.getString(R.string.channel_call_detail);
                channel = new NotificationChannel("call", callChannnelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(callChannnelDesc);
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNM.createNotificationChannel(channel);
            }
            channel =getChannel(context,"app");
            if (channel==null) {
                String defaultProviderChannelName = context.getString(R.string.channel_others);
                String defaultProviderChannelDesc = context.getString(R.string.channel_others_detail);
                // Low importance with sound, vibration and lights off keeps the ongoing app
                // notification quiet.
                channel = new NotificationChannel("app", defaultProviderChannelName, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(defaultProviderChannelDesc);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                mNM.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Reports whether notifications are enabled for the app as a whole. Individual channels are
     * not checked.
     */
    public static boolean isNotificationReady(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /***
     * 获取实例
     */
    public static NotificationHelper getInstance(Context context) {
        // This is double-checked locking. The volatile field lets the unlocked first check see a
        // fully built instance, and the second check inside the lock stops two threads from both
        // constructing one. Later calls ignore their context.
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(context);
                }
            }
        }
        return instance;
    }
    /**
     * 打开应用通知设置
     */
    public static void openAppNotificationSettings(Activity activity) {
        try {
            Intent intent;
            // Android 8.0 and later open the app's notification page. Older versions only have the
            // general app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }
    /**
     * 打开指定频道的设置
     */

    public static void openChannelSettings(Activity activity, String channelId) {
        try {
            // Channel pages exist only from Android 8.0. Older versions are sent to the app-level
            // page, which has its own fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                activity.startActivity(intent);
            } else {
                openAppNotificationSettings(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    /**
     * Android 8.0 以下根据设置为通知设置铃声和振动
     */
    private void applyLegacySound(Context context, Notification notification) {

        // On 8.0 and later the channel decides sound and vibration, so this only edits the
        // notification on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && notification != null) {
            SharedPreferences prefrence = context.getSharedPreferences("setting", context.MODE_PRIVATE);
            boolean b_defaultRing = context.getResources().getBoolean(R.bool.prefrence_ring_default);
            boolean b_defaultVibrate = context.getResources().getBoolean(R.bool.prefrence_vibrate_default);
            // The ring and vibrate switches default to the resource booleans when the preferences
            // file has no saved value. The ringtone defaults to the system notification sound's
            // URI as a string.
            boolean ringEnable = prefrence.getBoolean("sdgdsg", b_defaultRing);
            Uri defaultRingtoneUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String defaultRingtone = defaultRingtoneUri == null ? ""
                    : defaultRingtoneUri.toString();
            String ringPath = prefrence.getString("gfdsg", defaultRingtone);
            boolean vibrateEnable = prefrence.getBoolean("sgfdty", b_defaultVibrate);

            // When a switch is off, null is stored, which leaves the notification without its own
            // sound or vibration.
            Uri soundUri = ringEnable ? Uri.parse(ringPath): null;
            // The pattern alternates off and on durations in milliseconds: no delay, 200 ms of
            // vibration, then two zero-length steps.
            long[] vibrate = vibrateEnable ? new long[]{0, 200, 0, 0} : null;
            notification.sound = soundUri;
            notification.vibrate = vibrate;
        }
    }

    /**
     * 取消所有通知
     */
    public void cancelAll(Context context) {
        // Removes every notification this app has posted, including the ongoing one.
        mNM.cancelAll();
    }

    /**
     * 取消应用运行通知
     */
    public void cancelAppNotification(Context context) {
        // Cancels the id shared by showOngoingNotification and showStatusNotification.
        mNM.cancel(492372);
    }

    /**
     * 取消消息通知
     */
    public void cancelMessageNotification(Context context) {
        // Cancels the id used by showMessageNotification.
        mNM.cancel(492374);
    }
    /**
     * 取消来电通知
     */
    public void cancelCallNotification(Context context) {
        // Cancels the id shared by showIncallNotification and showIncomingCallNotification, so
        // whichever is showing is removed.
        mNM.cancel(492375);
    }
    /**
     * Returns null below Android 8.0 and whenever no channel with that id exists. The constructor
     * uses this to decide whether to create the channel.
     */
    public NotificationChannel getChannel(Context context, String channel_id){
        NotificationChannel channelInfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelInfo = mNM.getNotificationChannel(channel_id);
        }
        return channelInfo;
    }

    /**
     * 显示常驻前台通知
     */
    public void showOngoingNotification(Context context, int icon, String title, String text, Intent resultIntent) {
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeat calls reuse one PendingIntent
        // but carry the new intent's extras. FLAG_IMMUTABLE or FLAG_MUTABLE must be given once the
        // app targets Android 12.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 492372, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Built with the no-channel constructor and then given the app channel only where channels
        // exist.
        Notification.Builder mBuilder = new Notification.Builder(context).setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("app");
        }

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The notification is posted first, then startForeground is called with the same id and
        // notification. A Service context therefore turns the shown notification into its
        // foreground one, while any other context only posts it.
        mNM.notify(492372, notification);
        if (context instanceof Service) {
            ((Service) context).startForeground(492372, notification);
        }
    }

    /**
     * 显示通话中通知
     */
    public void showIncallNotification(Context context,boolean hasVideo, int icon, String title, String text, Intent resultIntent) {
        // With request code 0 and no FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is
        // returned with its old extras. showIncomingCallNotification also uses code 0.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // The custom view shows the remote party, audio or video, and an in-call label. The
        // full-screen intent and call category ask for heads-up display. Reusing the call id
        // replaces any incoming-call notification.
        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.headsup_incall_layout);
        mRemoteView.setTextViewText(R.id.tv_remote,text);
        mRemoteView.setTextViewText(R.id.tv_calltype,context.getString(hasVideo?R.string.string_Video:R.string.string_audio));
        mRemoteView.setTextViewText(R.id.tv_time,context.getString(R.string.app_incall));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "call").setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(resultPendingIntent)
                .setFullScreenIntent(resultPendingIntent, true)
                .setCustomContentView(mRemoteView)
                .setCategory(Notification.CATEGORY_CALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setChannelId("call");
        }
        mNM.notify(492375, mBuilder.build());
    }
    /**
     * Tapping opens the login screen with the extra Entry set to 1. SINGLE_TOP delivers the intent
     * to onNewIntent when that screen is already on top.
     */
    public void showMessageNotification(Context context, int icon, String title, String text) {
        Intent resultIntent = new Intent(context, PortActivityLogin.class);
        resultIntent.putExtra("Entry", 1);// 进入应用
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 492374, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Both ongoing and auto-cancel are set, so the message resists swiping but is removed once
        // tapped.
        Notification.Builder mBuilder =  new Notification.Builder(context).setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            mBuilder.setChannelId("msg");
        }
        mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        Notification notification = mBuilder.build();
        // Sound and vibration are fields of the built Notification, so they are applied after
        // build. On 8.0 and later this call changes nothing.
        applyLegacySound(context,notification);
        mNM.notify(492374, notification);
    }

    /**
     * Builds the heads-up incoming-call view with answer-audio, answer-video and reject buttons.
     * Each button's intent carries the call session id as CALLID, so the receiver knows which call
     * to act on.
     */
    public void showIncomingCallNotification(Context context,int callSessionId, int icon, String title, String text, Intent resultIntent) {
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent acceptIntent = new Intent(context,PortIncallActivity.class);
        acceptIntent.setAction("com.openvox.app.action.ACCEPT");
        acceptIntent.putExtra("video", false);
        acceptIntent.putExtra("CALLID", callSessionId);
        // PendingIntents match on request code and intent identity, not extras. The audio and
        // video accepts share action and component, so codes 0 and 1 keep them apart.
        // FLAG_UPDATE_CURRENT writes the current CALLID and video flag into each.
        PendingIntent audioIntent= PendingIntent.getActivity(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent videoIntent = new Intent(context,PortIncallActivity.class);
        videoIntent.setAction("com.openvox.app.action.ACCEPT");
        videoIntent.putExtra("video", true);
        videoIntent.putExtra("CALLID", callSessionId);
        PendingIntent videoPendingIntent= PendingIntent.getActivity(context, 1, videoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent rejectIntent = new Intent(context, PortSipService.class).setAction("com.openvox.app.action.REJECT");
        rejectIntent.putExtra("CALLID", callSessionId);
        // Code 1 does not clash with the video accept, because a service PendingIntent is a
        // different kind from an activity one. Reject goes to the SIP service instead of opening a
        // screen.
        PendingIntent rejectPendingIntent= PendingIntent.getService(context, 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.headsup_notification_layout);
        mRemoteView.setOnClickPendingIntent(R.id.iv_audio,audioIntent);
        mRemoteView.setOnClickPendingIntent(R.id.iv_video,videoPendingIntent);
        mRemoteView.setOnClickPendingIntent(R.id.iv_hangup,(rejectPendingIntent));
        mRemoteView.setTextViewText(R.id.tv_remote,text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call").setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(resultPendingIntent)
                .setFullScreenIntent(resultPendingIntent, true)
                .setCustomContentView(mRemoteView)
                .setCategory(Notification.CATEGORY_CALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId("call");
        }
        // Uses the same id as the in-call notification, so showing the in-call one after answering
        // replaces this one in place.
        mNM.notify(492375, builder.build());
    }

    /**
     * 状态通知栏通知
     */
    public void showStatusNotification(Context context, int iconResId, String title, String text, Intent resultIntent) {
        // Request code 0 is also used by the call notifications. If resultIntent equals one of
        // their intents, FLAG_UPDATE_CURRENT gives that shared PendingIntent these extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "app");
        mBuilder.setSmallIcon(iconResId);
        mBuilder.setContentTitle(title);
        mBuilder.setTicker(text);
        mBuilder.setContentText(text);
        // Neither auto-cancel nor swipeable, so it stays until cancelAppNotification or cancelAll.
        // It shares the ongoing notification's id and replaces it. On 8.0 and later, the app
        // channel's low importance outweighs PRIORITY_DEFAULT.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setCategory(Notification.CATEGORY_CALL);
        mBuilder.setContentIntent(resultPendingIntent);
        Notification mNotification = mBuilder.build();
        mNM.notify(492372, mNotification);
    }

}
