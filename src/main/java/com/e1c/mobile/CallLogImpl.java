/*
 * Reads the device call log for native callers. doFindQuery combines the caller's selection with a
 * call-type filter, queries newest first, and hands each row to the native addRecordToResult with
 * the Android type mapped by toCallLogType. getAndroidCallType turns a caller's index into an
 * Android type value as a string.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.Keep;

import java.util.TimeZone;

@SuppressWarnings("unused")
class CallLogImpl {

    private static native void addRecordToResult(
            long resHandle,
            String number,
            long date,
            int type,
            int duration
    );

    /**
     * Maps incoming to 1, missed to 2 and every other type, outgoing included, to 0, matching the
     * 0 outgoing and 1 incoming numbering of getAndroidCallType.
     */
    public static int toCallLogType(int type) {
        int res = 0;

        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                res = 1;
                break;
            case CallLog.Calls.MISSED_TYPE:
                res = 2;
                break;
        }
        return res;
    }

    /**
     * Returns only incoming, outgoing and missed calls, newest first. A caller's query is joined
     * to that filter with AND. When toLocalTime is set, each date is shifted from UTC to the device
     * zone.
     */
    @Keep
    public static void doFindQuery(String query, long resHandle, boolean toLocalTime) {
        String logType = "(" +
                android.provider.CallLog.Calls.TYPE + "='" +
                android.provider.CallLog.Calls.INCOMING_TYPE + "' OR " +
                android.provider.CallLog.Calls.TYPE + "='" +
                android.provider.CallLog.Calls.OUTGOING_TYPE + "' OR " +
                android.provider.CallLog.Calls.TYPE + "='" +
                android.provider.CallLog.Calls.MISSED_TYPE + "')";

        // The caller's raw selection is wrapped in parentheses so an OR inside it cannot escape
        // the type filter.
        if (query == null) {
            query = logType;
        } else {
            query = "(" + query + ") AND " + logType;
        }

        String manufacturer = Build.MANUFACTURER;
        // Both spellings are checked because contains is case-sensitive.
        if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Samsung devices: restrict to records with logtype 100
                logType = "logtype='100'";
                query += " AND " + logType;
            }
        }

        ContentResolver cr = App.sActivity.getContentResolver();

        Cursor c = cr.query(CallLog.Calls.CONTENT_URI,
                new String[]{
                        android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.DATE,
                        android.provider.CallLog.Calls.TYPE,
                        android.provider.CallLog.Calls.DURATION
                },
                query, null,
                android.provider.CallLog.Calls.DATE + " DESC");

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The loop runs getCount times and advances with moveToNext at the end of each
                    // pass. Column indexes are looked up again on every row.
                    for (int i = 0; i < c.getCount(); i++) {
                        String num = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
                        long date = c.getLong(c.getColumnIndex(android.provider.CallLog.Calls.DATE));
                        int type = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
                        int duration = c.getInt(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));

                        if (toLocalTime) {
                            // Same UTC-to-device shift that CalendarManagerImpl.getEvent applies
                            // in compatibility mode.
                            date = CalendarManagerImpl.shiftTimeZone(date, "UTC", TimeZone.getDefault().getID());
                        }
                        addRecordToResult(
                                resHandle,
                                num,
                                date,
                                CallLogImpl.toCallLogType(type),
                                duration
                        );
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Converts 0 to the outgoing type and 1 to incoming; any other value yields the missed type.
     */
    @Keep
    public static String getAndroidCallType(int enumItem) {
        int type = android.provider.CallLog.Calls.MISSED_TYPE;
        switch (enumItem) {
            case 0:     // Outgoing
                type = android.provider.CallLog.Calls.OUTGOING_TYPE;
                break;
            case 1:     // Incoming
                type = android.provider.CallLog.Calls.INCOMING_TYPE;
                break;
        }
        return String.valueOf(type);
    }
}
