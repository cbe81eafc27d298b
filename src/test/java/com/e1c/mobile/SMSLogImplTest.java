/*
 * Checks that SMSLogImpl reads SMS and MMS rows from stub device providers and reports each
 * record, MMS part and attachment to the engine stub under the caller's request id. Rows are
 * supplied with give before each query, and the recorded engine calls are compared as text.
 */
package com.e1c.mobile;

import static com.e1c.stubs.DeviceProvider.give;
import static org.junit.Assert.assertEquals;

import com.e1c.stubs.DeviceProvider;
import com.e1c.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SMSLogImplTest {

    /**
     * Joins the argument arrays of every recorded call of that name, in call order, into one
     * string.
     */
    static String got(String name) {
        StringBuilder got = new StringBuilder();
        for (Engine.Call call : Engine.calls("SMSLogImpl." + name))
            got.append(Arrays.deepToString(call.args));
        return got.toString();
    }

    /**
     * MMS parts point at file data through _data, so part contents are written to temp files.
     */
    static String file(byte[] content) throws Exception {
        File file = File.createTempFile("part", null);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void handsMessagesPartsAndAttachmentsToTheEngine() throws Exception {
        Robolectric.buildActivity(App.class).setup();
        DeviceProvider.register("sms", "mms");
        give("content://sms", "address", "+1", "date", 2000, "date_sent", 1900, "body", "hi", "type", 1, "read", 1);
        give("content://sms", "address", "+2", "date", 3000, "date_sent", 2900, "body", "yo", "type", 2, "read", 0);
        // Passing null queries every SMS row, and 5 is the request id echoed as the first
        // argument.
        SMSLogImpl.doFindQuery(null, 5);
        SMSLogImpl.doFindQuery("address='+1'", 6);
        // The newer message (date 3000) is reported before the older one. Type 1 arrives as 0 and
        // type 2 as 5, followed by the read flag. The selection returns only the +1 row, with id
        // 6.
        assertEquals("[5, +2, 3000, 2900, yo, 5, 0][5, +1, 2000, 1900, hi, 0, 1][6, +1, 2000, 1900, hi, 0, 1]",
                got("addRecordToResult"));

        give("content://mms", "_id", 7, "date", 5000, "date_sent", 4900, "msg_box", 4, "read", 1);
        give("content://mms/7/addr", "msg_id", 7, "address", "+3");
        give("content://mms/7/addr", "msg_id", 7, "address", "+4");
        give("content://mms/part", "mid", 7, "ct", "text/plain", "text", "Hello ");
        give("content://mms/part", "mid", 7, "ct", "text/plain", "_data", file("wor\nld".getBytes()));
        give("content://mms/part", "mid", 7, "ct", "image/png", "_data", file(new byte[]{1, 2, 3}));
        give("content://mms/part", "mid", 8, "ct", "image/png", "_data", file(new byte[]{4}));
        SMSLogImpl.findAllMMS(5);
        // The addresses of message 7 are combined, and its text parts are joined in order, with
        // the newline from the file part dropped: "Hello " + "wor\nld" gives "Hello world".
        // msg_box 4 arrives as 2. The part of message 8 is not included.
        assertEquals("[5, 7, [+3, +4], 5000, 4900, Hello world, 2, 1]", got("addMMSRecord"));
        // loadAttachments is private, so it is reached by reflection with the message id as a
        // string.
        Method load = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
        load.setAccessible(true);
        load.invoke(null, "7", 5L);
        // Only the non-text part of message 7 is reported as an attachment.
        assertEquals("[5, image/png, [1, 2, 3]]", got("addMMSAttachment"));
    }
}
