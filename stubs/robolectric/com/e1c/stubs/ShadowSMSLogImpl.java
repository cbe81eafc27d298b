// Stand-in for the native engine: SMSLogImpl's natives (see Engine).
package com.e1c.stubs;

import com.e1c.mobile.SMSLogImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SMSLogImpl.class)
public class ShadowSMSLogImpl {

    @Implementation
    protected static void addRecordToResult(long handle, String address, long date, long dateSent, String body, int type, int read) {
        Engine.record("SMSLogImpl.addRecordToResult", handle, address, date, dateSent, body, type, read);
    }

    @Implementation
    protected static void addMMSRecord(long handle, String _id, String[] addresses, long date, long dateSent, String text, int type, int read) {
        Engine.record("SMSLogImpl.addMMSRecord", handle, _id, addresses, date, dateSent, text, type, read);
    }

    @Implementation
    protected static void addMMSAttachment(long handle, String type, byte[] bytes) {
        Engine.record("SMSLogImpl.addMMSAttachment", handle, type, bytes);
    }
}
