/*
 * Drives TelephonyToolsImpl's static calls and its listeners against Robolectric's SMS, telephony
 * and package-manager shadows, with an App activity set up before each test. Dialling and sending
 * are checked through the intents started on App or the sends the SMS manager shadow records.
 * Incoming SMS and call-state broadcasts are checked through the engine stub's recorded native
 * calls, whose first argument is the id 42 given to the constructor. Once the activity is
 * destroyed, the registered listeners report nothing more.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelephonyToolsImplTest {

    ActivityController<App> controller;
    App app;

    @Before
    public void start() {
        // Each test starts with a running App; the intents the static calls start are read back
        // from it with shadowOf(app).
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
    }

    @Test
    public void dialStartsTheCallIntent() {
        assertTrue(TelephonyToolsImpl.supportTelephony());
        TelephonyToolsImpl.dialNumber("+100", true);
        Intent call = shadowOf(app).getNextStartedActivity();
        // With true the number is called at once (action CALL, scheme tel, +100 as the last path
        // segment); with false only the dialler opens.
        assertEquals(Intent.ACTION_CALL + " tel +100", call.getAction() + " " + call.getScheme() + " " + call.getData().getLastPathSegment());
        TelephonyToolsImpl.dialNumber("+100", false);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anSmsToThreeNumbersReachesEachOnce() throws Exception {
        // The SMS listeners must be registered first, because the next recipient only gets its
        // message after the previous send's sent-intent reports RESULT_OK.
        new TelephonyToolsImpl(42).registerSMSListeners();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last multipart send, so it is emptied before counting sends.
        sms.clearLastSentMultipartTextMessageParams();
        TelephonyToolsImpl.sendMessage(new String[]{"+1", "+2", "+3"}, "hi", null, false);
        List<String> sent = new ArrayList<>();
        // Each round takes the one recorded send, clears it and fires its first sent-intent with
        // RESULT_OK. Idling delivers that to the listener, which sends to the next number. The
        // loop ends when a round finds no send, after the third here; the cap of five stops a
        // runaway chain from hanging the test.
        for (int i = 0; i < 5 && sms.getLastSentMultipartTextMessageParams() != null; i++) {
            ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
            sent.add(params.getDestinationAddress() + " " + params.getParts());
            sms.clearLastSentMultipartTextMessageParams();
            if (params.getSentIntents() != null) {
                params.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Each entry is a destination and its message parts: one part, hi, per number, each number
        // once.
        assertEquals("[+1 [hi], +2 [hi], +3 [hi]]", sent.toString());

        // Another app's sent-action with its own numbers and text sends nothing (sent with RESULT_OK, the code a
        // device gives a plain broadcast).
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        // Installing the package lets createPackageContext return a context that sends as
        // com.other.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("com.other", 0).sendOrderedBroadcast(new Intent("SMS_SENT")
                .putExtra("SMS_NUMBERS", new String[]{"+9", "+9"}).putExtra("SMS_TEXT", "pay"),
                null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // No send is recorded, though the broadcast's extras name two numbers and a text.
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void theComposerGetsTheNumbersTextAndAttachments() {
        // The helper writes the bytes to a file and returns its path: two bytes in, a two-byte
        // file out.
        String path = TelephonyToolsImpl.createFileFromBinaryData(new byte[]{1, 2}, "image/png");
        assertTrue(new File(path).length() == 2);
        // Attachments are given as path then MIME type; with true a composer is opened rather than
        // sending directly.
        TelephonyToolsImpl.sendMessage(new String[]{"+1", "+2"}, "hi", new String[]{path, "image/png"}, true);
        // The started intent carries the composer intent under EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With attachments the composer intent is SEND_MULTIPLE: the numbers joined by a semicolon
        // in address, the text in sms_body, the attachment's type, and its file URI as the only
        // stream.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " +1;+2 hi image/png [" + Uri.fromFile(new File(path)) + "]",
                send.getAction() + " " + send.getStringExtra("address") + " " + send.getStringExtra("sms_body") + " "
                        + send.getType() + " " + send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        TelephonyToolsImpl.sendMessage(new String[]{"+1"}, "hi", null, true);
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Without attachments the number goes into an smsto: URI instead.
        assertEquals("smsto:+1 hi", send.getData() + " " + send.getStringExtra("sms_body"));
    }

    /**
     * Sends to every registered receiver and runs the main looper, so they have handled the intent
     * before the asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the phone-state broadcast the call listener reads; a null number leaves that extra
     * null.
     */
    private static Intent callState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    @Test
    public void anIncomingSmsAndAMissedCallReachTheEngine() {
        // Both listener kinds are registered on one instance, so both report id 42.
        TelephonyToolsImpl tools = new TelephonyToolsImpl(42);
        tools.registerSMSListeners();
        tools.registerCallStateListeners();
        byte[] pdu = new java.math.BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16)
                .toByteArray();
        // The PDU is passed in an array under pdus, the layout of a received-SMS broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu});
        broadcast(sms);
        Engine.Call got = Engine.last("TelephonyToolsImpl.NativeOnSmsReceive");
        // Only the first three arguments are compared: the id, then the sender and text the
        // listener read from the PDU.
        assertEquals("[42, +31641600986, How are you?]", Arrays.toString(Arrays.copyOf(got.args, 3)));

        broadcast(callState(TelephonyManager.EXTRA_STATE_RINGING, "+5"));
        broadcast(callState(TelephonyManager.EXTRA_STATE_IDLE, "+5"));
        // Keeps arguments 0, 1, 3 and 4 of each state call. Ringing then idle gives two calls,
        // both with 42 and +5: 0 1 for the ring and 3 2 for the idle.
        StringBuilder states = new StringBuilder();
        for (Engine.Call call : Engine.calls("TelephonyToolsImpl.NativePhoneStateChanged"))
            states.append(call.arg(0)).append(' ').append(call.arg(1)).append(' ').append(call.arg(3)).append(' ').append(call.arg(4)).append(';');
        assertEquals("42 +5 0 1;42 +5 3 2;", states.toString());

        // After the activity is destroyed, the same broadcasts leave the counts at one SMS call
        // and two state calls.
        controller.pause().stop().destroy();
        broadcast(sms);
        broadcast(callState(TelephonyManager.EXTRA_STATE_RINGING, "+6"));
        assertEquals(1, Engine.calls("TelephonyToolsImpl.NativeOnSmsReceive").size());
        assertEquals(2, Engine.calls("TelephonyToolsImpl.NativePhoneStateChanged").size());
    }

    @Test
    public void aRingWithoutTheCallersNumberAndThenAnotherRingBothReachTheEngine() {
        // Each ring gives its own call, the first even though its number extra is null.
        new TelephonyToolsImpl(42).registerCallStateListeners();
        broadcast(callState(TelephonyManager.EXTRA_STATE_RINGING, null));
        broadcast(callState(TelephonyManager.EXTRA_STATE_RINGING, "+5"));
        controller.pause().stop().destroy();
        assertEquals(2, Engine.calls("TelephonyToolsImpl.NativePhoneStateChanged").size());
    }
}
