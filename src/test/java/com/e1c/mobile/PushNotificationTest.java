/*
 * Checks how pushes and local notifications travel between the Firebase receiver services, the
 * alarm manager, the notification manager, App and the engine stub. A push with no activity, or
 * with the activity not in the foreground, is shown as a notification. A tap then reaches the
 * engine once App receives the notification's intent. Local notifications become alarms or, when
 * already due, notifications. The device token is stored in the "notifications" preferences.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import com.e1c.stubs.Engine;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Engine stub key for the call that hands a notification to the engine.
     */
    private static final String PROCESS = "PushNotificationService.NativeProcessNotification";

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Arguments are key, value pairs, so an even count is needed. Each pair becomes a string extra
     * on a Firebase messaging intent, delivered by creating the receiver service and starting it
     * once.
     */
    private static void push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(PushNotificationReceiverFirebase.class, message).create().startCommand(0, 1);
    }

    /**
     * Fails unless exactly one notification has been posted.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aPushReachesTheEngineAndIsShownWhileAppIsInTheBackground() {
        // The activity is only created, never resumed, so the push arrives while the app is in the
        // background.
        Robolectric.buildActivity(App.class).create();
        push("text", "Hi", "base", "b", "title", "T", "data", "d", "sound", "ding", "badge", "3");

        // The engine gets base, text, title and data, then the flags false and true. The same push
        // is also shown below.
        assertArrayEquals(new Object[]{"b", "Hi", "T", "d", false, true}, Engine.last(PROCESS).args);
        Notification shown = onlyNotification();
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));
        // The "3" sent as badge becomes the notification number.
        assertEquals(3, shown.number);
        // The sound name is turned into a content URI of the sound asset provider.
        assertEquals(Uri.parse("content://com.e1c.mobile.soundasset/sounds/ding"), shown.sound);
        assertEquals(App.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aTappedNotificationReachesTheEngineThroughApp() {
        // With no activity set, the push is only shown and nothing reaches the engine until the
        // tap.
        App.sActivity = null;
        push("text", "Hi", "base", "b");
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertTrue(Engine.calls(PROCESS).isEmpty());

        // Starting App with the tap intent stores the notification. The title falls back to
        // "Mobile" and the data to "", since the push carried neither.
        ActivityController<App> app = Robolectric.buildActivity(App.class, tap).setup();
        assertArrayEquals(new Object[]{"b", "Hi", "Mobile", "", false},
                Engine.last("PushNotificationService.NativeStoreNotification").args);

        // A new intent to the running App hands the notification to the engine itself.
        app.newIntent(tap);
        assertArrayEquals(new Object[]{"b", "Hi", "Mobile", "", false, true}, Engine.last(PROCESS).args);
    }

    @Test
    public void theDeviceTokenIsStoredAndAnEmptyOneKeepsTheStoredToken() {
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // The "FCM" sender id selects the Firebase token, which is also saved under "deviceid".
        String fcm = PushNotificationService.getDeviceID(context, "FCM");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), fcm);
        assertTrue(PushNotificationService.isUseFCM());
        assertEquals(fcm, preferences.getString("deviceid", ""));

        // Any other sender id switches isUseFCM off and yields a different, non-empty token, which
        // replaces the stored one.
        String gcm = PushNotificationService.getDeviceID(context, "1234567890");
        assertFalse(PushNotificationService.isUseFCM());
        assertFalse(gcm.isEmpty());
        assertNotEquals(fcm, gcm);
        assertEquals(gcm, preferences.getString("deviceid", ""));
        // An empty sender id returns the stored token instead of asking for a new one.
        assertEquals(gcm, PushNotificationService.getDeviceID(context, ""));

        // A token-refresh event makes the receiver store the Firebase token again over the one
        // saved just above.
        Robolectric.buildService(PushNotificationDeviceTokenReceiverFirebase.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals(fcm, preferences.getString("deviceid", ""));
    }

    @Test
    public void aFutureLocalNotificationFiresAnAlarmThatReachesTheEngine() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // One minute ahead, so the notification is scheduled as an alarm rather than shown at
        // once.
        long at = System.currentTimeMillis() + 60000;
        PushNotificationService.addLocalNotification(app, "Wake", "T", "d", "b", at, 0, null, 0);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertTrue(Engine.calls(PROCESS).isEmpty());
        // Firing the alarm and idling the main looper is what delivers the notification. The flags
        // are true and false here, the reverse of a push.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{"b", "Wake", "T", "d", true, false}, Engine.last(PROCESS).args);
    }

    @Test
    public void aDueLocalNotificationWithNoActivityIsShown() {
        App.sActivity = null;
        // Due now with no activity, so it is shown at once and the engine is not called.
        PushNotificationService.addLocalNotification(context, "Now", "T", "d", "b", System.currentTimeMillis(), 0, null, 0);

        assertTrue(Engine.calls(PROCESS).isEmpty());
        Notification shown = onlyNotification();
        assertEquals("Now", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent is marked with the "local" extra.
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("local", false));
    }

    @Test
    public void cancelClearsTheLocalNotifications() {
        long at = System.currentTimeMillis() + 60000;
        // A repeat of 60 becomes an alarm interval of 60000 ms, so the repeat count is in seconds.
        PushNotificationService.addLocalNotification(context, "Every minute", null, null, "b", at, 60, null, 0);
        PushNotificationService.addLocalNotification(context, "Once", null, null, "b", at, 0, null, 0);
        // Both notifications, repeating and one-shot, get their own alarm.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(60000, alarms().getScheduledAlarms().get(0).interval);

        PushNotificationService.cancelLocalNotifications(context);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theSoundProviderServesAnAsset() throws Exception {
        // Left open: closing a descriptor needs java.io opened to Robolectric on this JDK.
        AssetFileDescriptor sound = context.getContentResolver().openAssetFileDescriptor(
                Uri.parse("content://com.e1c.mobile.soundasset/sounds/ding"), "r");
        // The buffer is sized from the descriptor, so one read must fill it completely.
        byte[] read = new byte[(int) sound.getLength()];
        assertEquals(read.length, sound.createInputStream().read(read));
        assertEquals("ID3sound", new String(read, "UTF-8"));
    }
}
