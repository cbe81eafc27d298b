/*
 * Checks that sending mail from a background thread starts a chooser-style activity for a result,
 * and that the calling thread stays blocked until that result comes back. The test first writes an
 * attachment file, then runs sendEmail on its own thread. It pumps the main looper until the
 * activity start shows up and checks every field of the intent. Finally it feeds back RESULT_OK
 * and expects the thread to finish.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MailToolsImplTest {

    @Test
    public void theMailIntentCarriesRecipientsAndAttachmentsAndTheEngineWaitsForItsResult() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // The returned path is passed to sendEmail below as the first attachment.
        String path = MailToolsImpl.createFileFromBinaryData("x".getBytes(), "a.txt", "text/plain");
        // A name that climbs out of the attachment folder with ".." yields null instead of a path.
        assertNull(MailToolsImpl.createFileFromBinaryData("x".getBytes(), "../a.txt", "text/plain"));
        // sendEmail runs off the main thread because it waits for the activity result, and would
        // block the test if called directly.
        Thread engine = new Thread(() -> MailToolsImpl.sendEmail(new String[]{"to@x"}, new String[]{"cc@x"},
                new String[]{"bcc@x"}, "Hi", "text", "<b>text</b>", new String[]{path, "/no/such"}));
        engine.start();
        ShadowActivity.IntentForResult started = null;
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // time so the activity start posted by sendEmail can run.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        Intent mail = started.intent;
        // The selector carries the mailto: data while the action is SEND_MULTIPLE. Only the
        // existing file becomes a content URI under the file provider, so "/no/such" is left out
        // of EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " mailto: [to@x] [cc@x] [bcc@x] Hi text <b>text</b> "
                        + "[content://com.e1c.mobile.fileprovider/docs/attachments/a.txt]",
                mail.getAction() + " " + mail.getSelector().getData() + " "
                        + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " "
                        + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_CC)) + " "
                        + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_BCC)) + " "
                        + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT) + " "
                        + mail.getStringExtra(Intent.EXTRA_HTML_TEXT) + " " + mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Read permission must be granted so the mail app can open the content URIs.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After 200 ms the engine thread must still be alive: sendEmail has not returned before
        // any result is delivered.
        engine.join(200);
        assertTrue(engine.isAlive());
        // Delivering the result for the same intent is what releases the waiting thread.
        shadowOf(app).receiveResult(mail, Activity.RESULT_OK, null);
        engine.join(5000);
        assertFalse(engine.isAlive());
    }
}
