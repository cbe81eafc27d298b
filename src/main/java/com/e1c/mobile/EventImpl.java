/*
 * Gives Java access to an event record held in native code. Each property has a native getter and
 * setter keyed by a long id, and every setter also takes a key string. The two Java helpers
 * convert between the integer recurrence codes 1 to 4 and RRULE "FREQ=" strings in both
 * directions. setRecurrenceRule parses a rule string down to its code and stores it through
 * setRecurrence with the fixed key "rrule".
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

class EventImpl
{
    public static native String getSubject(long id);
    public static native void setSubject(long id, String value, String globalKey);

    public static native void setLocation(long id, String value, String globalKey);
    public static native String getLocation(long id);

    public static native String getDescription(long id);
    public static native void setDescription(long id, String value, String globalKey);

    public static native long getStartDate(long id);
    public static native void setStartDate(long id, long value, String globalKey);

    public static native long getEndDate(long id);
    public static native void setEndDate(long id, long value, String globalKey);

    public static native String getTimeZone(long id);
    public static native void setTimeZone(long id, String value, String globalKey);

    public static native int[] getReminders(long id);
    public static native void setReminders(long id, int[] value, String globalKey);

    public static native String getOrganizer(long id);
    public static native void setOrganizer(long id, String value, String globalKey);

    public static native String[] getAttendees(long id);
    public static native void setAttendees(long id, String[] value, String globalKey);

    public static native boolean getAllDay(long id);
    public static native void setAllDay(long id, boolean value, String globalKey);

    public static native int getRecurrence(long id);
    public static native void setRecurrence(long id, int value, String globalKey);
    public static native void setGlobalKey(long id, String globalKey);

    /**
     * Maps true to 1 and false to 0.
     */
    public static int booleanToInt(boolean value) {

        return value ? 1 : 0;
    }

    @Keep
    public static String getRecurrenceFromInt(int value) {

        String result;

        switch (value) {

        case 1:

            result = "FREQ=DAILY";
            break;

        case 2:

            result = "FREQ=WEEKLY";
            break;

        case 3:

            result = "FREQ=MONTHLY";
            break;

        case 4:

            result = "FREQ=YEARLY";
            break;

        default:

            result = null;
            break;
        }

        return result;
    }

    /**
     * Reverses getRecurrenceFromInt by prefix, so "FREQ=WEEKLY;INTERVAL=2" becomes 2 and
     * everything after the frequency is dropped. A null rule or an unknown frequency becomes 0.
     */
    public static void setRecurrenceRule(long id, String value) {

        int enumValue;

        if (value != null) {

            if (value.startsWith("FREQ=DAILY"))
                enumValue = 1;

            else if (value.startsWith("FREQ=WEEKLY"))
                enumValue = 2;

            else if (value.startsWith("FREQ=MONTHLY"))
                enumValue = 3;

            else if (value.startsWith("FREQ=YEARLY"))
                enumValue = 4;

            else
                enumValue = 0;

        } else
            enumValue = 0;

        setRecurrence(id, enumValue, "rrule");
    }
}
