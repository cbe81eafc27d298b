/*
 * Runs the App activity under Robolectric and checks what it does with the native engine stub. It
 * starts the runtime once on create and keeps a static reference to itself until destroy. Its
 * started flag follows start and resume, then pause and stop. Work items reach the engine's
 * callback. Its default uncaught-exception handler opens ErrorActivity with the stack text.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.e1c.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsTheEngineAndFollowsTheLifecycle() throws Exception {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).create();
        App app = controller.get();
        assertSame(app, App.sActivity);
        assertNotNull(app.runtime);
        assertEquals(1, Engine.calls("App.NativeStartRuntime").size());
        assertFalse(app.started);
        controller.start().resume();
        assertTrue(app.started);

        // The work item's value should come back as the first argument of the engine callback, so
        // the test waits on the stub for that call instead of reading the calls at once.
        UIThread.dispatchWorkItem(42L);
        assertEquals(42L, Engine.await("UIThread.workItemCallback", 1, 5000).get(0).arg(0));

        controller.pause().stop();
        assertFalse(app.started);
        controller.destroy();
        assertNull(App.sActivity);
    }

    @Test
    public void anUncaughtExceptionShowsErrorActivityWithTheStack() {
        App app = Robolectric.buildActivity(App.class).create().get();
        // The handler is called directly with a new exception; the screen it starts carries the
        // stack in its "stack" extra, whose text includes the exception's class and message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent shown = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("stack").contains("IllegalStateException: boom"));
    }
}
