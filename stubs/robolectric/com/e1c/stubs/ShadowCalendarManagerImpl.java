// Stand-in for the native engine: CalendarManagerImpl's natives (see Engine).
package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CalendarManagerImpl")
public class ShadowCalendarManagerImpl {

    @Implementation
    protected static void initAccount(long accountHnd, String name, String type) {
        // Only records the call; the handle is never looked up, so any value passes.
        Engine.record("CalendarManagerImpl.initAccount", accountHnd, name, type);
    }

    @Implementation
    protected static void setCalendarName(long accountHnd, String name, String key) {
        Engine.record("CalendarManagerImpl.setCalendarName", accountHnd, name, key);
    }

    @Implementation
    protected static void setCalendarColor(long accountHnd, int color, String key) {
        Engine.record("CalendarManagerImpl.setCalendarColor", accountHnd, color, key);
    }
}
