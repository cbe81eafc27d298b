/*
 * Checks the static CalendarManagerImpl bridge against a fake calendar provider registered for
 * each test. The bridge reads and writes the provider's calendars, events, reminders and attendees
 * tables. What it reads goes to the engine stub as named calls, which the tests read back. Numbers
 * passed in, such as the 1 and 2 of getEvent, come back as the first argument of those calls,
 * which shows which engine object each call fills. Compatibility mode is off before every test and
 * is turned on only where a test needs it.
 */
package com.e1c.mobile;

import static com.e1c.stubs.DeviceProvider.give;
import static com.e1c.stubs.DeviceProvider.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.e1c.stubs.DeviceProvider;
import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerImplTest {

    /**
     * Base URI of the fake provider; table names are appended to it, as in C + "events".
     */
    static final String C = "content://com.android.calendar/";

    App app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(App.class).setup().get();
        DeviceProvider.register("com.android.calendar");
        // Compatibility mode is static state of the bridge, so each test resets it; only
        // updatesAndDeletesAnEvent turns it on.
        CalendarManagerImpl.setCompatibilityMode(false);
    }

    // The calls of a native, each as its arguments.
    static String got(String name) {
        List<String> calls = new ArrayList<>();
        for (Engine.Call call : Engine.calls(name))
            calls.add(Arrays.deepToString(call.args));
        // Calls are joined with single spaces; a native that was never called gives an empty
        // string.
        return String.join(" ", calls);
    }

    @Test
    public void findsAddsAndChoosesCalendars() {
        // One Google account on the device; together with the LOCAL account the bridge counts two.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@x", "com.google"));
        assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
        CalendarManagerImpl.getCalendarAccounts(new long[]{1, 2});
        CalendarManagerImpl.getLocalCalendarAccount(3);
        // The handles are filled in turn: 1 gets the Google account, 2 falls past the device
        // accounts and gets LOCAL, and 3 gets LOCAL by the explicit local request.
        assertEquals("[1, ann@x, com.google] [2, LOCAL, LOCAL] [3, LOCAL, LOCAL]", got("CalendarManagerImpl.initAccount"));

        // Before any calendar is added the default is 1, and the rows read below hold a LOCAL
        // calendar as the first row.
        assertEquals("1", CalendarManagerImpl.getDefaultCalendar());
        assertTrue(CalendarManagerImpl.calendarEditingSupported());
        // The new row's id is returned; the color 0xff0000ff is stored as the signed int
        // -16776961.
        assertEquals("2", CalendarManagerImpl.addCalendar("ann@x", "com.google", "Work", 0xff0000ff));
        assertEquals("[LOCAL|LOCAL|LOCAL|-16777216, ann@x|com.google|Work|-16776961]",
                rows(C + "calendars", null, "account_name", "account_type", "calendar_displayName", "calendar_color").toString());
        // With no events anywhere, the Google calendar 2 is preferred over the LOCAL calendar 1.
        assertEquals("2", CalendarManagerImpl.getDefaultCalendar());

        assertArrayEquals(new String[]{"2"}, CalendarManagerImpl.findCalendarsByName("Work"));
        // No match gives null rather than an empty array, while a null name matches every
        // calendar.
        assertNull(CalendarManagerImpl.findCalendarsByName("Home"));
        assertArrayEquals(new String[]{"1", "2"}, CalendarManagerImpl.findCalendarsByName(null));
        // The query string is a provider selection, here picking only the LOCAL calendar.
        assertArrayEquals(new String[]{"1"}, CalendarManagerImpl.findCalendarsByQuery("account_type='LOCAL'"));

        // Calendar 2 is renamed and recolored; getCalendar then reads it into engine handle 5 and
        // its account into handle 4, and answers false for an id with no row.
        CalendarManagerImpl.updateCalendar("2", "Job", 7);
        assertTrue(CalendarManagerImpl.getCalendar("2", 4, 5));
        assertFalse(CalendarManagerImpl.getCalendar("9", 4, 5));
        assertEquals("[5, Job, calendar_displayName]", got("CalendarManagerImpl.setCalendarName"));
        assertEquals("[5, 7, calendar_color]", got("CalendarManagerImpl.setCalendarColor"));
        // Engine.last picks the latest initAccount call, the one getCalendar just made for handle
        // 4.
        assertEquals("[4, ann@x, com.google]", Arrays.toString(Engine.last("CalendarManagerImpl.initAccount").args));

        // The calendar with the most events wins over the lowest-numbered one; LOCAL ones don't count.
        CalendarManagerImpl.addCalendar("ann@x", "com.google", "Trips", 0);
        // Trips became calendar 3; calendar 1 gets three events but is LOCAL, so calendar 3 with
        // two events beats calendar 2 with none.
        for (int calendar : new int[]{1, 1, 1, 3, 3})
            give(C + "events", "calendar_id", calendar);
        assertEquals("3", CalendarManagerImpl.getDefaultCalendar());

        CalendarManagerImpl.deleteCalendar("2");
        assertArrayEquals(new String[]{"1", "3"}, CalendarManagerImpl.findCalendarsByName(null));
        // Each calendar's events are counted apart: two calendars with one event each don't beat one with two.
        for (String name : new String[]{"Home", "Sport"})
            give(C + "events", "calendar_id", Long.valueOf(CalendarManagerImpl.addCalendar("ann@x", "com.google", name, 0)));
        // After calendar 2 is deleted, Home and Sport get one event each; calendar 3 keeps its two
        // and stays the default.
        assertEquals("3", CalendarManagerImpl.getDefaultCalendar());
    }

    /**
     * Stores one event in calendar 4 with fixed fields; the sync id is "g" plus the id, which the
     * bridge hands on as the global key.
     */
    private static void giveEvent(int id, String rrule, String duration) {
        give(C + "events", "_id", id, "calendar_id", 4, "title", "Meet", "dtstart", 1000000, "dtend", 2000000,
                "eventLocation", "Room", "description", "Talk", "allDay", 0, "rrule", rrule, "organizer", "ann@x",
                "eventTimezone", "UTC", "duration", duration, "_sync_id", "g" + id);
    }

    @Test
    public void readsAnEventToTheEngine() {
        give(C + "calendars", "_id", 4, "account_name", "ann@x", "account_type", "com.google");
        giveEvent(10, null, null);
        // Event 11 repeats every two weeks and has a duration of one day and two hours next to its
        // stored end.
        giveEvent(11, "FREQ=WEEKLY;INTERVAL=2", "P1DT2H");
        give(C + "reminders", "event_id", 10, "minutes", 15);
        give(C + "reminders", "event_id", 10, "minutes", 5);
        give(C + "attendees", "event_id", 10, "attendeeEmail", "bob@x");
        give(C + "attendees", "event_id", 10, "attendeeEmail", "ann@x");

        // Matching events come back as id strings in row order.
        assertArrayEquals(new String[]{"10", "11"}, CalendarManagerImpl.findEvents("title='Meet'"));
        assertEquals("4", CalendarManagerImpl.getEventCalendar("10"));
        assertTrue(CalendarManagerImpl.getEvent("10", 1, 2));
        // Each setter gets engine handle 1, the value read and the column it came from.
        assertEquals("[1, g10]", got("EventImpl.setGlobalKey"));
        assertEquals("[1, Meet, title]", got("EventImpl.setSubject"));
        assertEquals("[1, 1000000, dtstart]", got("EventImpl.setStartDate"));
        assertEquals("[1, 2000000, dtend]", got("EventImpl.setEndDate"));
        assertEquals("[1, Room, eventLocation]", got("EventImpl.setLocation"));
        assertEquals("[1, Talk, description]", got("EventImpl.setDescription"));
        // An allDay of 0 is read as false.
        assertEquals("[1, false, allDay]", got("EventImpl.setAllDay"));
        // An event with no rrule gets recurrence 0.
        assertEquals("[1, 0, rrule]", got("EventImpl.setRecurrence"));
        assertEquals("[1, ann@x, organizer]", got("EventImpl.setOrganizer"));
        assertEquals("[1, UTC, eventTimezone]", got("EventImpl.setTimeZone"));
        // Reminder minutes go over as one array, in the order the rows were stored.
        assertEquals("[1, [15, 5], minutes]", got("EventImpl.setReminders"));
        // The event's calendar 4 leads to its account, which fills handle 2.
        assertEquals("[2, ann@x, com.google]", got("CalendarManagerImpl.initAccount"));
        // The organizer ann@x is left out of the attendees, and only bob@x is handed over.
        assertEquals("[1, [bob@x], attendeeEmail]", got("EventImpl.setAttendees"));

        assertTrue(CalendarManagerImpl.getEvent("11", 1, 2));
        // A weekly rule is read as recurrence 2, the same code that addEvent writes back as
        // FREQ=WEEKLY.
        assertEquals("[1, 2, rrule]", Arrays.toString(Engine.last("EventImpl.setRecurrence").args));
        // For the repeating event the end comes from start plus duration, not from dtend: P1DT2H
        // is 26 hours, 93,600,000 ms after the start of 1,000,000.
        assertEquals(1000000L + 93600000L, Engine.last("EventImpl.setEndDate").arg(1));
        // An unknown id reads nothing: getEvent answers false and the calendar is null.
        assertFalse(CalendarManagerImpl.getEvent("12", 1, 2));
        assertNull(CalendarManagerImpl.getEventCalendar("12"));
    }

    @Test
    public void durationsThatCantBeReadCountAsZero() {
        // Bare signs, an empty string and an unknown unit all give a zero duration, so the end
        // equals the start. A leading minus makes the duration negative: -PT90M is -90 × 60,000 =
        // -5,400,000 ms. +P2W is 14 days, 1,209,600,000 ms, and P5400S is 5,400,000 ms.
        String[] durations = {"-", "+", "", "PX", "-PT90M", "+P2W", "P5400S"};
        long[] ends = {0, 0, 0, 0, -5400000L, 1209600000L, 5400000L};
        for (int i = 0; i < durations.length; i++) {
            giveEvent(20 + i, "FREQ=DAILY", durations[i]);
            assertTrue(CalendarManagerImpl.getEvent(String.valueOf(20 + i), 1, 2));
            // The duration string is the assertion message, so a failure names its case.
            assertEquals(durations[i], 1000000L + ends[i], Engine.last("EventImpl.setEndDate").arg(1));
        }
    }

    /**
     * Primes the stub's answers for the getters the bridge calls when writing an event: one hour
     * from 1,000,000 to 4,600,000 in UTC, with the given reminders and attendees.
     */
    private static void answerEvent(String subject, int[] reminders, String... attendees) {
        Engine.answer("EventImpl.getSubject", subject);
        Engine.answer("EventImpl.getStartDate", 1000000L);
        Engine.answer("EventImpl.getEndDate", 4600000L);
        Engine.answer("EventImpl.getLocation", "Room");
        Engine.answer("EventImpl.getTimeZone", "UTC");
        Engine.answer("EventImpl.getReminders", reminders);
        Engine.answer("EventImpl.getAttendees", attendees);
    }

    @Test
    public void addsTheEnginesEventWithRemindersAndAttendees() {
        answerEvent("Meet", new int[]{10, 30}, "bob@x", "eve@x");
        Engine.answer("EventImpl.getRecurrence", 2);
        // Writes engine object 1 into calendar 4 and returns the new event id.
        String id = CalendarManagerImpl.addEvent("4", 1);
        // Recurrence 2 is written as FREQ=WEEKLY, and the event is stored with no dtend but a
        // duration: 4,600,000 - 1,000,000 = 3,600,000 ms, written as P3600S.
        assertEquals("[4|Meet|1000000|null|P3600S|FREQ=WEEKLY|Room|0|UTC]", rows(C + "events", "_id=" + id, "calendar_id",
                "title", "dtstart", "dtend", "duration", "rrule", "eventLocation", "allDay", "eventTimezone").toString());
        // Each reminder and each attendee becomes its own row tied to the new event id.
        assertEquals("[" + id + "|10, " + id + "|30]", rows(C + "reminders", null, "event_id", "minutes").toString());
        assertEquals("[" + id + "|bob@x, " + id + "|eve@x]", rows(C + "attendees", null, "event_id", "attendeeEmail").toString());
    }

    @Test
    public void updatesAndDeletesAnEvent() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
            giveEvent(10, null, null);
            give(C + "reminders", "event_id", 10, "minutes", 15);
            give(C + "attendees", "event_id", 10, "attendeeEmail", "bob@x");
            answerEvent("Talk", new int[]{60}, "eve@x");
            // In compatibility mode the engine's times are shifted by the default zone's offset,
            // Moscow's here.
            CalendarManagerImpl.setCompatibilityMode(true);
            CalendarManagerImpl.updateEvent("10", 1);
            CalendarManagerImpl.updateEvent("99", 1);
            // Event 99 has no row, so its update leaves the table as it was. Moscow is three hours
            // ahead of UTC, so 1,000,000 - 10,800,000 = -9,800,000 and 4,600,000 - 10,800,000 =
            // -6,200,000.
            assertEquals("[Talk|-9800000|-6200000|null]",
                    rows(C + "events", null, "title", "dtstart", "dtend", "duration").toString());
            // The update replaces the event's old reminder and attendee with the engine's.
            assertEquals("[10|60]", rows(C + "reminders", null, "event_id", "minutes").toString());
            assertEquals("[10|eve@x]", rows(C + "attendees", null, "event_id", "attendeeEmail").toString());

            // Deleting the event also removes its reminder and attendee rows.
            CalendarManagerImpl.deleteEvent("10");
            assertTrue(rows(C + "events", null, "_id").isEmpty());
            assertTrue(rows(C + "reminders", null, "_id").isEmpty());
            assertTrue(rows(C + "attendees", null, "_id").isEmpty());

            // With no zone from the engine the event is stored in the default zone, by its id.
            Engine.answer("EventImpl.getTimeZone", null);
            String id = CalendarManagerImpl.addEvent("4", 1);
            assertEquals("[Europe/Moscow]", rows(C + "events", "_id=" + id, "eventTimezone").toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
