// TEMPORARY stand-in for src/main/java/com/e1c/mobile/PushNotificationService.java while that file is on
// the not-yet-compiling list (issue 9): only the members LocationTools calls, their bodies copied from it.
// Delete this file when PushNotificationService.java compiles.
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.util.Random;

class PushNotificationService {

    public static native void NativeProcessNotification(String base, String text, String title, String data, boolean isLocal, boolean openMessage);

    @SuppressLint("InlinedApi")
    public static void showNotification(Context context, String messageText, String title, String soundName, int badge, PendingIntent contentIntent, PendingIntent deleteIntent, int requestCode) {
        int resourceId;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        // A "pushlargeicon" drawable in the package overrides the default; getIdentifier returns 0
        // when it is absent, and then no large icon is set.
        resourceId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (resourceId != 0) {
            Bitmap largeCustomNotificationIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
            builder.setLargeIcon(largeCustomNotificationIcon);
        }

        // A small icon is mandatory for a notification, so the application icon is used when no
        // "pushsmallicon" drawable exists.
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
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        if (soundName != null && !soundName.isEmpty()){
            // "default" switches on every default, sound included; any other name is read through
            // the package's soundasset content provider.
            if(soundName.compareTo("default") == 0) {
                // -1 has every bit set, which is the same as DEFAULT_ALL.
                builder.setDefaults(-1);
            } else {
                builder.setSound(Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + soundName));
            }
        }

        // Zero or negative badges leave the number unset.
        if(badge > 0){
            builder.setNumber(badge);
        }

        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        builder.setTicker(messageText);

        // From Android O a notification without a channel is not shown, so the channel is created
        // once and reused after that. Before O, high priority stands in for channel importance.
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

    public static int generateNotificationId() {
        Random rand = new Random(System.currentTimeMillis());
        return 1 + (int) (rand.nextFloat() * Integer.MAX_VALUE);
    }
}
