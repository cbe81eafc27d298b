/*
 * Checks that CallLogImpl reads the fake call-log provider, newest call first. Each call goes to
 * the engine stub with the handle passed in, the number, the date, the engine call type and the
 * duration.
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallLogImplTest {

    @Test
    public void handsIncomingOutgoingAndMissedCallsNewestFirst() {
        Robolectric.buildActivity(App.class).setup();
        DeviceProvider.register("call_log");
        String calls = "content://call_log/calls";
        give(calls, "number", "+1", "date", 1000, "type", 1, "duration", 30);
        give(calls, "number", "+2", "date", 3000, "type", 2, "duration", 60);
        give(calls, "number", "+3", "date", 2000, "type", 3, "duration", 0);
        give(calls, "number", "+4", "date", 4000, "type", 4, "duration", 5);
        // With no selection every call goes to handle 9; the second query keeps only +1, under
        // handle 8.
        CallLogImpl.doFindQuery(null, 9, false);
        CallLogImpl.doFindQuery("number='+1'", 8, false);
        StringBuilder got = new StringBuilder();
        for (Engine.Call call : Engine.calls("CallLogImpl.addRecordToResult"))
            got.append(Arrays.toString(call.args));
        // Android types 2, 3 and 1 come out as 0, 2 and 1, and the call of type 4 at 4000 is not
        // handed on.
        assertEquals("[9, +2, 3000, 0, 60][9, +3, 2000, 2, 0][9, +1, 1000, 1, 30][8, +1, 1000, 1, 30]", got.toString());
        // getAndroidCallType maps the engine types back to 2, 1 and 3.
        assertEquals("2 1 3", CallLogImpl.getAndroidCallType(0) + " " + CallLogImpl.getAndroidCallType(1) + " "
                + CallLogImpl.getAndroidCallType(2));
    }
}
