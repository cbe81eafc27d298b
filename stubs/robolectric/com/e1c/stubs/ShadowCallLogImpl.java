// Stand-in for the native engine: CallLogImpl's natives (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CallLogImpl")
public class ShadowCallLogImpl {

    @Implementation
    protected static void addRecordToResult(long resHandle, String number, long date, int type, int duration) {
        // Only records the call; no result handle is checked.
        Engine.record("CallLogImpl.addRecordToResult", resHandle, number, date, type, duration);
    }
}
