// Stand-in for the native engine: EventImpl's natives (see Engine). The getters read the engine's event
// that a run sets ("EventImpl.getSubject"); the setters are recorded.
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.EventImpl")
public class ShadowEventImpl {

    @Implementation
    protected static String getSubject(long id) {
        return Engine.answerOf("EventImpl.getSubject", null);
    }

    @Implementation
    protected static void setSubject(long id, String value, String globalKey) {
        Engine.record("EventImpl.setSubject", id, value, globalKey);
    }

    @Implementation
    protected static void setLocation(long id, String value, String globalKey) {
        Engine.record("EventImpl.setLocation", id, value, globalKey);
    }

    @Implementation
    protected static String getLocation(long id) {
        return Engine.answerOf("EventImpl.getLocation", null);
    }

    @Implementation
    protected static String getDescription(long id) {
        return Engine.answerOf("EventImpl.getDescription", null);
    }

    @Implementation
    protected static void setDescription(long id, String value, String globalKey) {
        Engine.record("EventImpl.setDescription", id, value, globalKey);
    }

    @Implementation
    protected static long getStartDate(long id) {
        return Engine.answerOf("EventImpl.getStartDate", 0L);
    }

    @Implementation
    protected static void setStartDate(long id, long value, String globalKey) {
        Engine.record("EventImpl.setStartDate", id, value, globalKey);
    }

    @Implementation
    protected static long getEndDate(long id) {
        return Engine.answerOf("EventImpl.getEndDate", 0L);
    }

    @Implementation
    protected static void setEndDate(long id, long value, String globalKey) {
        Engine.record("EventImpl.setEndDate", id, value, globalKey);
    }

    @Implementation
    protected static String getTimeZone(long id) {
        return Engine.answerOf("EventImpl.getTimeZone", null);
    }

    @Implementation
    protected static void setTimeZone(long id, String value, String globalKey) {
        Engine.record("EventImpl.setTimeZone", id, value, globalKey);
    }

    @Implementation
    protected static int[] getReminders(long id) {
        return Engine.answerOf("EventImpl.getReminders", new int[0]);
    }

    @Implementation
    protected static void setReminders(long id, int[] value, String globalKey) {
        Engine.record("EventImpl.setReminders", id, value, globalKey);
    }

    @Implementation
    protected static String getOrganizer(long id) {
        return Engine.answerOf("EventImpl.getOrganizer", null);
    }

    @Implementation
    protected static void setOrganizer(long id, String value, String globalKey) {
        Engine.record("EventImpl.setOrganizer", id, value, globalKey);
    }

    @Implementation
    protected static String[] getAttendees(long id) {
        return Engine.answerOf("EventImpl.getAttendees", new String[0]);
    }

    @Implementation
    protected static void setAttendees(long id, String[] value, String globalKey) {
        Engine.record("EventImpl.setAttendees", id, value, globalKey);
    }

    @Implementation
    protected static boolean getAllDay(long id) {
        return Engine.answerOf("EventImpl.getAllDay", false);
    }

    @Implementation
    protected static void setAllDay(long id, boolean value, String globalKey) {
        Engine.record("EventImpl.setAllDay", id, value, globalKey);
    }

    @Implementation
    protected static int getRecurrence(long id) {
        return Engine.answerOf("EventImpl.getRecurrence", 0);
    }

    @Implementation
    protected static void setRecurrence(long id, int value, String globalKey) {
        Engine.record("EventImpl.setRecurrence", id, value, globalKey);
    }

    @Implementation
    protected static void setGlobalKey(long id, String globalKey) {
        Engine.record("EventImpl.setGlobalKey", id, globalKey);
    }
}
