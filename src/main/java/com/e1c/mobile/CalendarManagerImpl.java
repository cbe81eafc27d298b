/*
 * Bridges the Android calendar provider and a set of native callbacks. Callers pass long handles.
 * Event fields are read from those handles through EventImpl and written as rows to the calendars,
 * events, reminders and attendees tables. Reads go the other way: provider columns are sent back
 * through EventImpl setters and the native initAccount, setCalendarName and setCalendarColor. A
 * single ContentResolver is cached in a static field the first time App.sActivity is used. A
 * static compatibilityMode flag, set by setCompatibilityMode, decides whether non-all-day times
 * are shifted between the device zone and UTC when written and shifted back when read. Calendar
 * create, update and delete return early below JELLY_BEAN, while the event methods have no such
 * guard, and ids cross the boundary as decimal strings.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unused")
class CalendarManagerImpl {

    /**
     * Reinterprets a wall-clock instant from one zone in another by subtracting the difference of
     * the two zones' offsets, both taken at the original instant. Example: from a UTC+3 zone to
     * UTC the offsets are 10800000 and 0 ms, so the result is time minus 10800000. Near a
     * daylight-saving change the target offset at the result may differ from the one used. An id
     * that TimeZone.getTimeZone does not recognise resolves to GMT.
     */
    public static long shiftTimeZone(long time, String from, String to) {
        TimeZone tzFrom = TimeZone.getTimeZone(from);
        TimeZone tzTo = TimeZone.getTimeZone(to);
        return time - (tzFrom.getOffset(time) - tzTo.getOffset(time));
    }

    /**
     * Filled lazily by getContentResolver, so read it only through that method.
     */
    static ContentResolver contentResolver;

    /**
     * The nested classes hold provider URIs and shadow the CalendarContract classes of the same
     * names, which is why every column name in this file is written fully qualified.
     */
    public static class Reminders {
        private static final Uri CONTENT_URI =
                Uri.parse("content://com.android.calendar/reminders");
    }

    /**
     * Native callback that receives an account name and type for the object at accountHnd;
     * getCalendar, getEvent, getCalendarAccounts and getLocalCalendarAccount all report accounts
     * through it.
     */
    public static native void initAccount(long accountHnd, String name, String type);

    /**
     * key is the provider column name the value came from, as getCalendar passes it.
     */
    public static native void setCalendarName(long accountHnd, String name, String key);

    public static native void setCalendarColor(long accountHnd, int color, String key);

    /**
     * Adds caller_is_syncadapter=true plus the account name and type as query parameters. The
     * calendar provider only accepts inserts into the calendars table in this sync-adapter form.
     */
    static Uri buildSyncAdapterUri(Uri uri, String name, String type) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
                        name)
                .appendQueryParameter(
                        android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, type)
                .build();
    }

    public static class Calendars {
        private static final Uri CONTENT_URI =
                Uri.parse("content://com.android.calendar/calendars");
    }

    public static class Events {
        private static final Uri CONTENT_URI =
                Uri.parse("content://com.android.calendar/events");
    }

    public static class Attendees {
        private static final Uri CONTENT_URI =
                Uri.parse("content://com.android.calendar/attendees");
    }

    /**
     * A null zone and an empty zone both fall back to the device default zone's id.
     */
    public static String getEventTimeZone(long handle) {
        // This is the value that addEvent and updateEvent store as EVENT_TIMEZONE.
        String tz = EventImpl.getTimeZone(handle);
        if (tz == null || tz.length() == 0) {
            tz = TimeZone.getDefault().getID();
        }
        return tz;
    }

    /**
     * Creates a calendar under the given account, using name for both NAME and the display name,
     * and returns the new row id as a string. Below JELLY_BEAN it returns null without touching
     * the provider. getDefaultCalendar calls it to create a LOCAL calendar when none is found.
     */
    @Keep
    public static String addCalendar(String accName, String accType, String name, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, accName);
        values.put(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, accType);
        values.put(android.provider.CalendarContract.Calendars.NAME, name);
        values.put(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(android.provider.CalendarContract.Calendars.CALENDAR_COLOR, color);

        // The insert URI carries the same account name and type as the values, as the sync-adapter
        // form requires.
        Uri calUri = getContentResolver().insert(
                buildSyncAdapterUri(Calendars.CONTENT_URI, accName, accType),
                values);

        return String.valueOf(ContentUris.parseId(calUri));
    }

    /**
     * Inserts the event described by handle into calendarId and returns the new id as a string, or
     * null when parseId yields -1. Reminder and attendee rows are written only after a real id
     * exists, since each child row references it. calendarId must parse as a long, or Long.valueOf
     * throws before anything is inserted.
     */
    @Keep
    public static String addEvent(String calendarId, long handle) {

        ContentResolver cr = getContentResolver();

        long startDate = EventImpl.getStartDate(handle);
        long endDate = EventImpl.getEndDate(handle);
        boolean allDay = EventImpl.getAllDay(handle);
        // With compatibility mode on, timed events are stored with their wall-clock time moved
        // from the device zone to UTC; getEvent applies the reverse shift. All-day events are
        // stored as given.
        if (!allDay && compatibilityMode) {
            endDate = shiftTimeZone(endDate,
                    TimeZone.getDefault().getID(), "UTC");
            startDate = shiftTimeZone(startDate,
                    TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues values = new ContentValues();
        values.put(android.provider.CalendarContract.Events.CALENDAR_ID,
                Long.valueOf(calendarId));
        values.put(android.provider.CalendarContract.Events.TITLE,
                EventImpl.getSubject(handle));
        values.put(android.provider.CalendarContract.Events.DTSTART,
                startDate);
        // A recurring event gets DURATION instead of DTEND and the other column is set to null.
        // The duration is whole seconds as P<n>S. Example: start 0 and end 5400000 ms give P5400S,
        // which parseDuration reads back as 5400000 ms.
        String rrule = getRecurrenceRule(handle);
        if (rrule == null) {
            values.putNull(android.provider.CalendarContract.Events.DURATION);
            values.put(android.provider.CalendarContract.Events.DTEND,
                    endDate);
        } else {
            values.putNull(android.provider.CalendarContract.Events.DTEND);
            values.put(android.provider.CalendarContract.Events.DURATION,
                    "P" + String.valueOf((endDate - startDate) / 1000) + "S");
        }
        values.put(android.provider.CalendarContract.Events.EVENT_LOCATION,
                EventImpl.getLocation(handle));
        values.put(android.provider.CalendarContract.Events.DESCRIPTION,
                EventImpl.getDescription(handle));
        values.put(android.provider.CalendarContract.Events.ALL_DAY,
                EventImpl.booleanToInt(allDay));
        // A null rrule writes a null RRULE, so the event does not repeat.
        values.put(android.provider.CalendarContract.Events.RRULE,
                rrule);
        values.put(android.provider.CalendarContract.Events.ORGANIZER,
                EventImpl.getOrganizer(handle));
        values.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE,
                getEventTimeZone(handle));
        // Events are inserted through the plain events URI, unlike calendars, which need the
        // sync-adapter form.
        Uri insEventUri = cr.insert(Events.CONTENT_URI, values);
        long eventId = ContentUris.parseId(insEventUri);

        // parseId gives -1 when the returned URI has no id segment; then no child rows are
        // written.
        if (eventId != -1) {
            int[] reminders = EventImpl.getReminders(handle);
            // Both arrays are iterated directly, so EventImpl must return non-null arrays; an
            // empty array adds no rows.
            for (int reminder : reminders) {
                // values is reused, so clearing it keeps the event columns out of each child row.
                values.clear();
                values.put(android.provider.CalendarContract.Reminders.EVENT_ID,
                        eventId);
                values.put(android.provider.CalendarContract.Reminders.MINUTES,
                        reminder);
                cr.insert(Reminders.CONTENT_URI, values);
            }

            String[] attendees = EventImpl.getAttendees(handle);
            for (String attendee : attendees) {
                values.clear();
                values.put(android.provider.CalendarContract.Attendees.EVENT_ID,
                        eventId);
                values.put(android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL,
                        attendee);
                cr.insert(Attendees.CONTENT_URI, values);
            }

            return String.valueOf(eventId);
        } else {
            return null;
        }
    }

    /**
     * Mirrors the JELLY_BEAN guard of addCalendar, updateCalendar and deleteCalendar, which do
     * nothing when this returns false.
     */
    @Keep
    public static boolean calendarEditingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Deletes the calendar whose _ID equals id, and does nothing below JELLY_BEAN. A
     * NullPointerException raised inside the try, including one from getContentResolver, is
     * printed and not passed to the caller.
     */
    @Keep
    public static void deleteCalendar(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        try {
            getContentResolver().delete(
                    Calendars.CONTENT_URI,
                    android.provider.CalendarContract.Calendars._ID + "=?", new String[]{id});
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the event row, then its reminder and attendee rows, all matched by the same id. An
     * unknown id simply deletes nothing.
     */
    @Keep
    public static void deleteEvent(String id) {
        String[] selectionArgs = new String[]{id};
        ContentResolver cr = getContentResolver();
        cr.delete(Events.CONTENT_URI,
                android.provider.CalendarContract.Events._ID + "=?", selectionArgs);
        cr.delete(Reminders.CONTENT_URI,
                android.provider.CalendarContract.Reminders.EVENT_ID + "=?", selectionArgs);
        cr.delete(Attendees.CONTENT_URI,
                android.provider.CalendarContract.Attendees.EVENT_ID + "=?", selectionArgs);
    }

    /**
     * Returns the ids of calendars whose display name equals name exactly, or of all calendars
     * when name is null. It returns null, not an empty array, when nothing matches or no cursor
     * comes back.
     */
    @Keep
    public static String[] findCalendarsByName(String name) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Calendars.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Calendars._ID},
                name != null ? android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?" : null,
                name != null ? new String[]{name} : null, null);
        String[] res = null;
        if (cursor != null) {
            try {
                // The array is sized from getCount only after a first row is known to exist, then
                // filled while walking every row.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID);
                    res = new String[cursor.getCount()];
                    int i = 0;
                    do {
                        res[i++] = String.valueOf(cursor.getLong(index));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Like findCalendarsByName, but query is passed verbatim as the whole selection with no
     * arguments; null selects every calendar.
     */
    @Keep
    public static String[] findCalendarsByQuery(String query) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Calendars.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Calendars._ID},
                query, null, null);
        String[] res = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID);
                    res = new String[cursor.getCount()];
                    int i = 0;
                    do {
                        res[i++] = String.valueOf(cursor.getLong(index));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns the ids of events matching the raw selection query, sorted by DTSTART ascending, or
     * null when none match.
     */
    @Keep
    public static String[] findEvents(String query) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Events.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Events._ID},
                query, null, android.provider.CalendarContract.Events.DTSTART + " ASC");
        String[] res = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(android.provider.CalendarContract.Events._ID);
                    res = new String[cursor.getCount()];
                    int i = 0;
                    do {
                        res[i++] = String.valueOf(cursor.getLong(index));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * App.sActivity must be set before the first call. Later calls keep returning the first
     * resolver cached, whatever App.sActivity holds by then.
     */
    public static ContentResolver getContentResolver() {
        if (contentResolver == null) {
            contentResolver = App.sActivity.getContentResolver();
        }
        return contentResolver;
    }


    /**
     * Looks up calendar id. When the row exists, it pushes the display name and color to handle
     * and the account name and type to accHandle, then returns whether the row was found; the
     * finally block closes the cursor on both returns. The handle order here is (accHandle,
     * handle), the reverse of getEvent.
     */
    @Keep
    public static boolean getCalendar(String id, long accHandle, long handle) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Calendars.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
                        android.provider.CalendarContract.Calendars.ACCOUNT_TYPE,
                        android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        android.provider.CalendarContract.Calendars.CALENDAR_COLOR},
                android.provider.CalendarContract.Calendars._ID + "=?", new String[]{id}, null);
        if (cursor != null) {
            try {
                boolean moveToFirst = cursor.moveToFirst();
                if (moveToFirst) {
                    setCalendarName(handle, cursor.getString(
                            cursor.getColumnIndex(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)),
                            android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    setCalendarColor(handle, cursor.getInt(
                            cursor.getColumnIndex(android.provider.CalendarContract.Calendars.CALENDAR_COLOR)),
                            android.provider.CalendarContract.Calendars.CALENDAR_COLOR);
                    initAccount(accHandle,
                            cursor.getString(cursor.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_NAME)),
                            cursor.getString(cursor.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)));
                }
                return moveToFirst;
            } finally {
                cursor.close();
            }
        } else {
            return false;
        }
    }

    /**
     * Reports each device account, in AccountManager order, into the matching slot of accounts.
     * When no account is LOCAL in both name and type, compared case-insensitively, a LOCAL/LOCAL
     * entry is appended after them. accounts must have as many slots as getCalendarAccountsNum
     * returns for the same account list. Example: two device accounts and no LOCAL one fill slots
     * 0 and 1, and slot 2 gets LOCAL.
     */
    @Keep
    public static void getCalendarAccounts(long[] accounts) {
        AccountManager am = AccountManager.get(App.sActivity);
        Account[] accList = am.getAccounts();
        boolean hasLocal = false;
        for (int i = 0; i < accList.length; i++) {
            String name = accList[i].name;
            String type = accList[i].type;
            if (name.equalsIgnoreCase("LOCAL") &&
                    type.equalsIgnoreCase("LOCAL")) {
                hasLocal = true;
            }
            // Unlike the counting loop in getCalendarAccountsNum, this loop does not stop at a
            // LOCAL match, because every account must be reported.
            initAccount(accounts[i], accList[i].name, accList[i].type);
        }
        if (!hasLocal) {
            initAccount(accounts[accList.length], "LOCAL", "LOCAL");
        }
    }

    /**
     * Counts device accounts plus one for the synthetic LOCAL account, unless a real one already
     * matches. The loop stops at the first match because only the flag is needed. Example: three
     * accounts, none LOCAL, give 4.
     */
    @Keep
    public static int getCalendarAccountsNum() {
        AccountManager am = AccountManager.get(App.sActivity);
        Account[] accList = am.getAccounts();
        boolean hasLocal = false;
        for (int i = 0; i < accList.length && !hasLocal; i++) {
            String name = accList[i].name;
            String type = accList[i].type;
            if (name.equalsIgnoreCase("LOCAL") &&
                    type.equalsIgnoreCase("LOCAL")) {
                hasLocal = true;
            }
        }
        return hasLocal ? accList.length : accList.length + 1;
    }

    /**
     * Picks a default calendar in two passes and returns its id as a string. The calendar pass, in
     * id order, records each calendar's LOCAL flag and picks the first non-LOCAL calendar, or the
     * first calendar when all are LOCAL. The event pass may then switch to a calendar with more
     * events, counting only non-LOCAL calendars while any exist. If no calendar is found, a LOCAL
     * calendar is created through addCalendar, which returns null below JELLY_BEAN.
     */
    @Keep
    public static String getDefaultCalendar() {
        ContentResolver cr = getContentResolver();

        Cursor cursor = cr.query(Calendars.CONTENT_URI, new String[]{
                android.provider.CalendarContract.Calendars._ID,
                android.provider.CalendarContract.Calendars.ACCOUNT_TYPE},
                null, null,
                android.provider.CalendarContract.Calendars._ID + " ASC");
        // 0 means nothing chosen yet; the checks below and the final test rely on real ids never
        // being 0.
        long defaultCalendarId = 0;
        // allLocal stays true exactly as long as no non-LOCAL calendar has been seen.
        boolean allLocal = true;
        // Maps each calendar id to its LOCAL flag so the event pass can look it up.
        Map<Long, Boolean> calIds = new HashMap<Long, Boolean>();
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    int idIndex = cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID);
                    int typeIndex = cursor.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE);

                    cursor.moveToFirst();
                    do {
                        long id = cursor.getLong(idIndex);

                        // Only the account type is compared here, case-insensitively, unlike the
                        // account methods, which also check the name.
                        boolean isLocal =
                                cursor.getString(typeIndex).equalsIgnoreCase("LOCAL");

                        calIds.put(id, isLocal);

                        if (!isLocal && allLocal) {
                            defaultCalendarId = id;
                            allLocal = false;
                        } else if (defaultCalendarId == 0) {
                            defaultCalendarId = id;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        if (!calIds.isEmpty()) {
            long maxEntries = -1;
            // Sorting by CALENDAR_ID keeps each calendar's events contiguous, which the run
            // counting below depends on.
            cursor = getContentResolver().query(
                    Events.CONTENT_URI,
                    new String[]{android.provider.CalendarContract.Events.CALENDAR_ID},
                    null, null, android.provider.CalendarContract.Events.CALENDAR_ID + " ASC");
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        int index = cursor.getColumnIndex(android.provider.CalendarContract.Events.CALENDAR_ID);
                        cursor.moveToFirst();
                        long entriesNum = 1;
                        // -1 matches no real calendar id, so the first event always starts a new
                        // run.
                        long entriesId = -1;
                        do {
                            long id = cursor.getLong(index);
                            // entriesNum counts the events of one calendar at a time.
                            if (id != entriesId) {
                                entriesId = id;
                                entriesNum = 1;
                            }
                            // The Boolean is unboxed, so every event's calendar must have appeared
                            // in the calendar pass.
                            boolean isLocal = calIds.get(id);
                            // While any non-LOCAL calendar exists, events of LOCAL calendars are
                            // skipped. When all are LOCAL, every event counts.
                            if (allLocal || !isLocal) {
                                // Example: non-LOCAL calendars 1 and 2 with 2 and 3 events.
                                // Calendar 1's events raise maxEntries from -1 to 1. Calendar 2's
                                // second event finds entriesNum 2 > 1 and takes over, and its
                                // third raises maxEntries to 3, so 2 is returned.
                                if (id == defaultCalendarId) {
                                    ++maxEntries;
                                } else {
                                    if (entriesNum > maxEntries) {
                                        maxEntries = entriesNum;
                                        defaultCalendarId = id;
                                        // allLocal stays false while non-LOCAL calendars exist,
                                        // since only their events reach this line.
                                        allLocal = isLocal;
                                    }
                                    ++entriesNum;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (defaultCalendarId != 0) {
            return String.valueOf(defaultCalendarId);
        }

        // With nothing chosen, a calendar named LOCAL under the LOCAL/LOCAL account is created in
        // black, and its id, or null, is returned.
        String accName = "LOCAL";
        return addCalendar(accName, accName, accName, Color.BLACK);
    }

    /**
     * False until setCompatibilityMode is called. When true, non-all-day times are shifted from
     * device zone to UTC in addEvent and updateEvent, and from UTC to device zone in getEvent.
     */
    private static boolean compatibilityMode;

    @Keep
    public static void setCompatibilityMode(boolean mode) {
        compatibilityMode = mode;
    }

    /**
     * Loads event id into handle and its calendar's account into accHandle, returning false when
     * no event row exists. After the event row it runs three more queries: reminders, the owning
     * calendar's account, and attendees whose email differs from that account name.
     */
    @Keep
    public static boolean getEvent(String id, long handle, long accHandle) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Events.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Events.CALENDAR_ID,
                        android.provider.CalendarContract.Events.TITLE,
                        android.provider.CalendarContract.Events.DTSTART,
                        android.provider.CalendarContract.Events.DTEND,
                        android.provider.CalendarContract.Events.EVENT_LOCATION,
                        android.provider.CalendarContract.Events.DESCRIPTION,
                        android.provider.CalendarContract.Events.ALL_DAY,
                        android.provider.CalendarContract.Events.RRULE,
                        android.provider.CalendarContract.Events.ORGANIZER,
                        android.provider.CalendarContract.Events.EVENT_TIMEZONE,
                        android.provider.CalendarContract.Events.DURATION,
                        android.provider.CalendarContract.Events._SYNC_ID},
                android.provider.CalendarContract.Events._ID + "=?", new String[]{id}, null);
        // The event cursor is closed explicitly once its fields are copied. The not-found branch
        // closes it there instead.
        if (cursor != null && cursor.moveToFirst()) {
            long calId = cursor.getLong(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.CALENDAR_ID));
            // The _SYNC_ID value is passed on as read, null included.
            EventImpl.setGlobalKey(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events._SYNC_ID)));
            EventImpl.setSubject(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.TITLE)),
                    android.provider.CalendarContract.Events.TITLE);
            boolean allDay = cursor.getInt(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.ALL_DAY)) != 0;
            long start = cursor.getLong(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.DTSTART));
            long end = cursor.getLong(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.DTEND));

            // When DURATION is present, the end is rebuilt as start plus its length. Example:
            // start 1000 with P3600S gives end 3601000.
            String duration = cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.DURATION));
            if (duration != null) {
                end = start + parseDuration(duration);
            }

            // Reverse of the shift done on write, skipped for all-day events as there.
            if (!allDay && compatibilityMode) {
                start = shiftTimeZone(start, "UTC",
                        TimeZone.getDefault().getID());
                end = shiftTimeZone(end, "UTC",
                        TimeZone.getDefault().getID());
            }

            EventImpl.setStartDate(handle, start,
                    android.provider.CalendarContract.Events.DTSTART);
            EventImpl.setEndDate(handle, end,
                    android.provider.CalendarContract.Events.DTEND);
            EventImpl.setLocation(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.EVENT_LOCATION)),
                    android.provider.CalendarContract.Events.EVENT_LOCATION);
            EventImpl.setDescription(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.DESCRIPTION)),
                    android.provider.CalendarContract.Events.DESCRIPTION);
            EventImpl.setAllDay(handle, cursor.getInt(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.ALL_DAY)) != 0,
                    android.provider.CalendarContract.Events.ALL_DAY);
            EventImpl.setRecurrenceRule(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.RRULE)));
            EventImpl.setOrganizer(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.ORGANIZER)),
                    android.provider.CalendarContract.Events.ORGANIZER);
            EventImpl.setTimeZone(handle, cursor.getString(
                    cursor.getColumnIndex(android.provider.CalendarContract.Events.EVENT_TIMEZONE)),
                    android.provider.CalendarContract.Events.EVENT_TIMEZONE);

            cursor.close();

            // setReminders is called only when at least one reminder row exists, so an event
            // without reminders leaves that field untouched.
            cursor = cr.query(Reminders.CONTENT_URI,
                    new String[]{android.provider.CalendarContract.Reminders.MINUTES},
                    android.provider.CalendarContract.Reminders.EVENT_ID + "=?", new String[]{id}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int[] reminders = new int[cursor.getCount()];
                        int index = cursor.getColumnIndex(android.provider.CalendarContract.Reminders.MINUTES);
                        int i = 0;
                        do {
                            reminders[i++] = cursor.getInt(index);
                        } while (cursor.moveToNext());
                        EventImpl.setReminders(handle, reminders,
                                android.provider.CalendarContract.Reminders.MINUTES);
                    }
                } finally {
                    cursor.close();
                }
            }

            cursor = cr.query(Calendars.CONTENT_URI,
                    new String[]{android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
                            android.provider.CalendarContract.Calendars.ACCOUNT_TYPE},
                    android.provider.CalendarContract.Calendars._ID + "=?",
                    new String[]{String.valueOf(calId)}, null);
            // name stays empty when the calendar row is missing, so the attendee filter then
            // excludes only empty emails.
            String name = "";
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(
                                cursor.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_NAME));
                        initAccount(accHandle, name,
                                cursor.getString(
                                        cursor.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)));
                    }
                } finally {
                    cursor.close();
                }
            }

            // An attendee row whose email equals the owning account's name is left out of the
            // result.
            cursor = cr.query(Attendees.CONTENT_URI,
                    new String[]{android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL},
                    android.provider.CalendarContract.Attendees.EVENT_ID + "=? AND " +
                            android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL + "<>?",
                    new String[]{id, name}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String[] attendees = new String[cursor.getCount()];
                        int index = cursor.getColumnIndex(android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL);
                        int i = 0;
                        do {
                            attendees[i++] = cursor.getString(index);
                        } while (cursor.moveToNext());
                        EventImpl.setAttendees(handle, attendees,
                                android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL);
                    }
                } finally {
                    cursor.close();
                }
            }

            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Returns the calendar id of event id as a string, or null when the event or cursor is
     * missing. The finally block closes the cursor even on the early return.
     */
    @Keep
    public static String getEventCalendar(String id) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(Events.CONTENT_URI,
                new String[]{android.provider.CalendarContract.Events.CALENDAR_ID},
                android.provider.CalendarContract.Events._ID + "=?", new String[]{id}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return String.valueOf(cursor.getLong(
                            cursor.getColumnIndex(android.provider.CalendarContract.Events.CALENDAR_ID)));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reports the same LOCAL/LOCAL pair that getCalendarAccounts appends and getDefaultCalendar
     * creates calendars under.
     */
    @Keep
    public static void getLocalCalendarAccount(long accHandle) {
        initAccount(accHandle, "LOCAL", "LOCAL");
    }

    /**
     * A null result means no recurrence. addEvent and updateEvent use that to choose between DTEND
     * and DURATION.
     */
    public static String getRecurrenceRule(long handle) {
        return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(handle));
    }

    /**
     * Parses a duration into milliseconds: an optional sign, then P, then numbers each followed by
     * W, D, H, M or S. M always means minutes, and T is skipped wherever it appears. The result is
     * 0 for an empty string, a missing P or any other character, and a trailing number with no
     * unit is dropped. Example: -P1DT2H gives -1000 * (86400 + 7200) = -93600000.
     */
    private static long parseDuration(String str) {
        //P[nW][nD][T][nH][nM][nS]
        char chr;
        int sign = 1;
        int i = 0;
        int len = str.length();
        if (len < 1) {
            return 0;
        }
        chr = str.charAt(0);
        if (chr == '-') {
            sign = -1;
            i++;
        } else if (chr == '+') {
            ++i;
        }
        // Rejects a string that ends after the sign or has no P there.
        if (len <= i || str.charAt(i) != 'P') {
            return 0;
        }
        ++i;
        int num = 0;
        int nW = 0, nD = 0, nH = 0, nM = 0, nS = 0;
        while (i < len) {
            chr = str.charAt(i);
            if (chr >= '0' && chr <= '9') {
                num = num * 10 + (chr - '0');
                ++i;
                continue;
            }
            switch (chr) {
                case 'W':
                    nW = num;
                    break;
                case 'D':
                    nD = num;
                    break;
                case 'H':
                    nH = num;
                    break;
                case 'M':
                    nM = num;
                    break;
                case 'S':
                    nS = num;
                    break;
                // T is skipped without resetting num.
                case 'T':
                    ++i;
                    continue;
                default:
                    return 0;
            }
            num = 0;
            ++i;
        }
        return sign * 1000L * (nW * 7 * 24 * 60 * 60 +
                nD * 24 * 60 * 60 +
                nH * 60 * 60 +
                nM * 60 +
                nS);
    }

    /**
     * Sets the display name and color of calendar id through the plain calendars URI, with no
     * sync-adapter parameters. It does nothing below JELLY_BEAN. A NullPointerException inside the
     * try is printed and not passed on.
     */
    @Keep
    public static void updateCalendar(String id, String name, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(android.provider.CalendarContract.Calendars.CALENDAR_COLOR, color);
        try {
            getContentResolver().update(Calendars.CONTENT_URI,
                    values, android.provider.CalendarContract.Calendars._ID + "=?",
                    new String[]{id});
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites event id with the fields of handle, using the same time shift and DTEND/DURATION
     * choice as addEvent, but leaves CALENDAR_ID as it is. id must parse as a long for the child
     * rows.
     */
    @Keep
    public static void updateEvent(String id, long handle) {

        ContentResolver cr = getContentResolver();

        long startDate = EventImpl.getStartDate(handle);
        long endDate = EventImpl.getEndDate(handle);
        if (!EventImpl.getAllDay(handle) && compatibilityMode) {
            startDate = shiftTimeZone(startDate,
                    TimeZone.getDefault().getID(), "UTC");
            endDate = shiftTimeZone(endDate,
                    TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues values = new ContentValues();
        values.put(android.provider.CalendarContract.Events.TITLE,
                EventImpl.getSubject(handle));
        values.put(android.provider.CalendarContract.Events.DTSTART,
                startDate);
        // Setting the unused column to null matters here: when an event switches between single
        // and recurring, the old DTEND or DURATION would otherwise stay set.
        String rrule = getRecurrenceRule(handle);
        if (rrule == null) {
            values.putNull(android.provider.CalendarContract.Events.DURATION);
            values.put(android.provider.CalendarContract.Events.DTEND,
                    endDate);
        } else {
            values.putNull(android.provider.CalendarContract.Events.DTEND);
            values.put(android.provider.CalendarContract.Events.DURATION,
                    "P" + String.valueOf((endDate - startDate) / 1000) + "S");
        }
        values.put(android.provider.CalendarContract.Events.EVENT_LOCATION,
                EventImpl.getLocation(handle));
        values.put(android.provider.CalendarContract.Events.DESCRIPTION,
                EventImpl.getDescription(handle));
        values.put(android.provider.CalendarContract.Events.ALL_DAY,
                EventImpl.booleanToInt(EventImpl.getAllDay(handle)));
        values.put(android.provider.CalendarContract.Events.RRULE,
                getRecurrenceRule(handle));
        values.put(android.provider.CalendarContract.Events.ORGANIZER,
                EventImpl.getOrganizer(handle));
        values.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE,
                getEventTimeZone(handle));

        // update returns the number of rows changed. 0 means no such event, and then reminders and
        // attendees are left alone.
        if (cr.update(Events.CONTENT_URI,
                values, android.provider.CalendarContract.Events._ID + "=?", new String[]{id}) != 0) {

            // Child rows are replaced wholesale: all old ones are deleted, then one is inserted
            // per current value, so an empty array clears them.
            cr.delete(Reminders.CONTENT_URI,
                    android.provider.CalendarContract.Reminders.EVENT_ID + "=?", new String[]{id});
            int[] reminders = EventImpl.getReminders(handle);
            for (int reminder : reminders) {
                values.clear();
                values.put(android.provider.CalendarContract.Reminders.EVENT_ID,
                        Long.valueOf(id));
                values.put(android.provider.CalendarContract.Reminders.MINUTES,
                        reminder);
                cr.insert(Reminders.CONTENT_URI, values);
            }

            cr.delete(Attendees.CONTENT_URI,
                    android.provider.CalendarContract.Attendees.EVENT_ID + "=?", new String[]{id});
            String[] attendees = EventImpl.getAttendees(handle);
            for (String attendee : attendees) {
                values.clear();
                values.put(android.provider.CalendarContract.Attendees.EVENT_ID,
                        Long.valueOf(id));
                values.put(android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL,
                        attendee);
                cr.insert(Attendees.CONTENT_URI, values);
            }
        }
    }
}
