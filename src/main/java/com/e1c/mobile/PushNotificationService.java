/*
 * Turns remote push payloads and app-scheduled local notifications into system notifications, or
 * hands them to native code when App.sActivity is started. A started activity gets the message
 * through NativeProcessNotification. Otherwise showNotification posts a notification whose tap
 * intent reopens App, often with the message as extras that processNotificationIntent and
 * storeNotification read back. addLocalNotification schedules alarm broadcasts numbered by a
 * "lastid" counter in the "notifications" preferences, and cancelLocalNotifications walks that
 * counter to cancel them. getDeviceID fetches and caches a push token and records in useFCM which
 * service produced it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class PushNotificationService {
    /**
     * Starts true and changes only in getDeviceID, which sets it to match the sender id last asked
     * for; isUseFCM exposes it.
     */
    private static boolean useFCM = true;

    public static native void NativeFake();

    public static native void NativeProcessNotification(String base, String text, String title, String data, boolean isLocal, boolean openMessage);

    public static native void NativeStoreNotification(String base, String text, String title, String data, boolean isLocal);

    /**
     * Builds one expanded-text notification and posts it under requestCode as its id, so a later
     * post with the same code replaces it. Nulls are allowed for title, soundName and both
     * intents, and the matching setting is then skipped.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification(Context context, String messageText, String title, String soundName, int badge, PendingIntent contentIntent, PendingIntent deleteIntent, int requestCode) {
        int resourceId;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        // getIdentifier returns 0 when the package has no drawable of that name, so custom icons
        // are optional.
        resourceId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (resourceId != 0) {
            Bitmap largeCustomNotificationIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
            builder.setLargeIcon(largeCustomNotificationIcon);
        }

        // The small icon is required for a notification to show, so the app icon is the fallback
        // when no custom one exists.
        resourceId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if (resourceId != 0)
            builder.setSmallIcon(resourceId);
        else
            builder.setSmallIcon(AppResources.DrawableResources.icon);

        if (title != null) {
            bigTextStyle.setBigContentTitle(title);
            builder.setContentTitle(title);
        }
        bigTextStyle.bigText(messageText);
        builder.setContentText(messageText);
        if(contentIntent != null)
            builder.setContentIntent(contentIntent);
        if(deleteIntent != null)
            builder.setDeleteIntent(deleteIntent);
        // Lights and vibration are the baseline; the sound branch below either widens this to
        // DEFAULT_ALL or adds an explicit sound URI.
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        if (soundName != null && !soundName.isEmpty()){
            if(soundName.compareTo("default") == 0) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setSound(Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + soundName));
            }
        }

        // Zero or negative badges leave the notification number unset.
        if(badge > 0){
            builder.setNumber(badge);
        }

        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        builder.setTicker(messageText);

        // From Android O a notification needs a channel; it is created once at high importance and
        // reused after that. Older versions get high priority from Jelly Bean on, and no priority
        // before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel oneCNotificationChannel = notificationManager.getNotificationChannel("1c_mobile_channel_01");
            if (oneCNotificationChannel == null)
            {
                oneCNotificationChannel = new NotificationChannel("1c_mobile_channel_01", "1C Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(oneCNotificationChannel);
            }
            builder.setChannelId("1c_mobile_channel_01");
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        Notification notification = builder.build();
        assert notificationManager != null;
        notificationManager.notify(requestCode, notification);
    }

    /**
     * Handles a remote push given as a key/value map. Nothing happens unless "text" is non-empty.
     * Missing base and data become "", and a missing title becomes the app name.
     */
    static void handlePushNotification(Context context, Map<String, String> data) {

        if (data.keySet().isEmpty())
            return;

        String messageText = data.get("text");
        if(messageText == null || messageText.isEmpty())
            return;

        String baseName = data.get("base");
        if (baseName == null)
            baseName = "";
        String title = data.get("title");
        if (title == null)
            title = context.getResources().getString(AppResources.StringResources.app_name);
        String info = data.get("data");
        if (info == null)
            info = "";
        String soundName = data.get("sound");

        String badgeString = data.get("badge");
        int badge = 0;
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing or bad "badge" leaves it 0.
        try {
            badge = Integer.parseInt(badgeString);
        } catch (NumberFormatException ignored){}

        int notificationRequestCode = generateNotificationId();
        boolean isMinimized;
        PendingIntent contentIntent = null;
        // With a live activity, a not-started one counts as minimized and a started one as in the
        // foreground.
        if (App.sActivity != null) {
            isMinimized = !App.sActivity.started;

            // Data longer than 54 characters whose characters 2 to 15 spell "conversationId" takes
            // this branch; for example a value starting {"conversationId": matches. When
            // minimized, the full message travels in the tap intent and native code is not called
            // now. In the foreground it goes straight to native code with no notification.
            if (info.length() > 54 && info.substring(2, 2 + "conversationId".length()).equals("conversationId")) {
                if (isMinimized) {
                    Utils.logDebug("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                    Intent sIntent = new Intent(context, App.class);
                    sIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    sIntent.putExtra("text", messageText);
                    sIntent.putExtra("title", title);
                    sIntent.putExtra("base", baseName);
                    sIntent.putExtra("data", info);
                    sIntent.putExtra("local", false);
                    sIntent.putExtra("runid", notificationRequestCode);
                    contentIntent = PendingIntent.getActivity(context, notificationRequestCode, sIntent, 0);
                }
                else{
                    NativeProcessNotification(baseName, messageText, title, info, false, false);
                    return;
                }
            } else {
                // For other payloads native code always receives the message, with openMessage set
                // to the minimized state. When minimized, a notification is shown whose tap intent
                // only brings App forward and carries no extras.
                NativeProcessNotification(baseName, messageText, title, info, false, isMinimized);
                if(isMinimized) {
                    Intent sIntent = new Intent(context, App.class);
                    sIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    contentIntent = PendingIntent.getActivity(context, notificationRequestCode, sIntent, 0);
                } else
                    return;
            }
        } else {
            // With no activity at all, the message can only reach native code later, so every
            // field plus local=false and the runid go into the tap intent. The random request code
            // keeps each notification's PendingIntent, and its extras, separate.
            Intent sIntent = new Intent(context, App.class);
            sIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sIntent.putExtra("text", messageText);
            sIntent.putExtra("title", title);
            sIntent.putExtra("base", baseName);
            sIntent.putExtra("data", info);
            sIntent.putExtra("local", false);
            sIntent.putExtra("runid", notificationRequestCode);
            contentIntent = PendingIntent.getActivity(context, notificationRequestCode, sIntent, 0);
        }

        showNotification(context, messageText, title, soundName, badge, contentIntent, null, notificationRequestCode);
    }

    /**
     * Schedules or delivers a local notification. A null context, empty text or empty base name
     * means nothing is done. A time later than now becomes an alarm. A time now or earlier is
     * handled at once.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void addLocalNotification(Context context, String messageText, String title, String info, String infoBaseName,
                                            long time, long repeatPeriod, String soundName, int badge) {

        if(context == null)
            return;

        if(messageText == null || messageText.isEmpty())
            return;
        if(infoBaseName == null || infoBaseName.isEmpty())
            return;

        // Used only as the notification id in the immediate-display branch below.
        int notificationRequestCode = generateNotificationId();

        long currentTime = Calendar.getInstance().getTimeInMillis();
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Each call bumps the stored counter and commits it at once with commit, not apply. The
        // new value is the PendingIntent request code, so request codes run 1, 2, 3… until
        // cancelLocalNotifications removes the counter.
        int lastId = preferences.getInt("lastid", 0);
        SharedPreferences.Editor editor = preferences.edit();
        lastId++;
        editor.putInt("lastid", lastId);
        editor.commit();


        if(time > currentTime) {
            Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
            notificationIntent.putExtra("text", messageText);
            notificationIntent.putExtra("base", infoBaseName);

            if (info != null && !info.isEmpty())
                notificationIntent.putExtra("data", info);
            if (title != null && !title.isEmpty())
                notificationIntent.putExtra("title", title);

            notificationIntent.putExtra("sound", soundName);
            notificationIntent.putExtra("badge", badge);

            // Each alarm's broadcast carries text, base, optional data and title, sound and badge
            // under the same keys that handleIntentNotification reads.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, lastId, notificationIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            assert alarmManager != null;
            // repeatPeriod arrives in seconds and is turned into milliseconds, e.g. 60 becomes
            // 60000 for a repeat every minute. Zero or negative means a single alarm at time.
            if (repeatPeriod > 0) {
                repeatPeriod *= 1000;
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, repeatPeriod, contentIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, contentIntent);
            }
        } else {

            // Taken when time is not in the future. With no activity, or one not started, the
            // notification is shown.
            if (App.sActivity != null && App.sActivity.started) {
                // local=true and openMessage=false mark it as a local message delivered while the
                // app is in the foreground.
                NativeProcessNotification(infoBaseName, messageText, title, info, true, false);
            } else {
                Intent sIntent = new Intent(context, App.class);
                sIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sIntent.putExtra("local", true);
                sIntent.putExtra("text", messageText);
                sIntent.putExtra("base", infoBaseName);

                if (info != null && !info.isEmpty())
                    sIntent.putExtra("data", info);
                if (title != null && !title.isEmpty())
                    sIntent.putExtra("title", title);

                sIntent.putExtra("sound", soundName);
                sIntent.putExtra("badge", badge);

                // Uses lastId as the request code, like the alarm branch, while the notification
                // itself is posted under notificationRequestCode.
                PendingIntent contentIntent = PendingIntent.getActivity(context, lastId, sIntent, 0);
                showNotification(context, messageText, title, soundName, badge, contentIntent, null, notificationRequestCode);
            }
        }
    }

    /**
     * Cancels every alarm addLocalNotification could have scheduled since the counter was last
     * reset, then deletes the counter so numbering restarts at 1.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context){
        if(context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int lastId = preferences.getInt("lastid", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("lastid");
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        // PendingIntent matching ignores extras, so a bare intent to the same receiver with the
        // same request code finds each scheduled alarm. Codes 0 through lastId inclusive are
        // tried; codes never used just yield a fresh PendingIntent that is cancelled too.
        for(int i = 0; i <= lastId; i++){
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, i, notificationIntent, 0);
            alarmManager.cancel(contentIntent);
            contentIntent.cancel();
        }
    }

    /**
     * Handles a local notification delivered as an intent, reading the keys addLocalNotification
     * stores. It follows the non-conversation path of handlePushNotification but passes
     * isLocal=true. Its no-activity tap intent omits runid.
     */
    public static void handleIntentNotification(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty())
            return;

        String messageText = bundle.getString("text");
        if (messageText == null || messageText.isEmpty())
            return;

        String baseName = bundle.getString("base", "");
        String title = bundle.getString("title", context.getResources().getString(AppResources.StringResources.app_name));
        String info = bundle.getString("data", "");
        String soundName = bundle.getString("sound");
        int badge = bundle.getInt("badge", 0);

        int notificationRequestCode = generateNotificationId();
        boolean isMinimized;
        PendingIntent contentIntent = null;
        if (App.sActivity != null) {
            isMinimized = !App.sActivity.started;
            NativeProcessNotification(baseName, messageText, title, info, true, isMinimized);
            if (isMinimized) {
                Intent sIntent = new Intent(context, App.class);
                sIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(context, notificationRequestCode, sIntent, 0);
            }
            else
                return;
        } else {
            Intent sIntent = new Intent(context, App.class);
            sIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sIntent.putExtra("text", messageText);
            sIntent.putExtra("title", title);
            sIntent.putExtra("base", baseName);
            sIntent.putExtra("data", info);
            sIntent.putExtra("local", true);
            contentIntent = PendingIntent.getActivity(context, notificationRequestCode, sIntent, 0);
        }

        showNotification(context, messageText, title, soundName, badge, contentIntent, null, notificationRequestCode);
    }

    /**
     * Passes the message from an App tap intent to native storage. Intents without non-empty text
     * or without a "local" extra, which every tap intent built here with a message also carries,
     * are ignored.
     */
    public static void storeNotification(Intent intent){
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty())
            return;

        String messageText = bundle.getString("text");
        if (messageText == null || messageText.isEmpty())
            return;

        String title = bundle.getString("title", "");
        String baseName = bundle.getString("base", "");
        String info = bundle.getString("data", "");
        Object local = bundle.get("local");
        if(local == null)
            return;

        NativeStoreNotification(baseName, messageText, title, info, bundle.getBoolean("local"));
    }

    /**
     * Like storeNotification, but asks native code to process the message with openMessage=true,
     * and unlike it does not reject an empty bundle.
     */
    public static void processNotificationIntent(Intent intent){
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        String messageText = bundle.getString("text");
        if (messageText == null || messageText.isEmpty())
            return;

        String title = bundle.getString("title", "");
        String baseName = bundle.getString("base", "");
        String info = bundle.getString("data", "");
        Object local = bundle.get("local");
        if(local == null)
            return;

        NativeProcessNotification(baseName, messageText, title, info, bundle.getBoolean("local"), true);
    }

    /**
     * Returns a push token, or "" when context is null. The literal sender id "FCM" selects
     * Firebase; any other non-empty id registers with GCM, but only when Google Play services
     * report SUCCESS.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static String getDeviceID(Context context, String senderId) {
        String deviceID = "";
        if (context != null) {

            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

            if (senderId.contentEquals("FCM")) {
                useFCM = true;
                deviceID = FirebaseInstanceId.getInstance().getToken();
            } else {
                useFCM = false;
                if (!senderId.isEmpty()) {
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        try {
                            deviceID = gcm.register(senderId);
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            // When no fresh token comes back (null or empty), the last cached "deviceid" is
            // returned, "" if none was ever stored. A fresh token overwrites the cache.
            if (deviceID == null || deviceID.isEmpty()) {
                deviceID = preferences.getString("deviceid", "");
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("deviceid", deviceID);
                editor.commit();
            }
        }
        return deviceID;
    }

    @Keep
    public static boolean isUseFCM() {
        return useFCM;
    }

    /**
     * Seeds a new Random with the current time and scales a float in [0, 1) to the int range, then
     * adds 1. The result is always positive: 0.5 gives 1073741825, and the largest float gives
     * 2147483521. Calls in the same millisecond share a seed and return the same id.
     */
    public static int generateNotificationId() {
        Random rand = new Random(System.currentTimeMillis());
        return 1 + (int) (rand.nextFloat() * Integer.MAX_VALUE);
    }
}
