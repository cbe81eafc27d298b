/*
 * Checks that UIThread's dispatch calls reach the engine stub: timers and work items through their
 * callbacks, ucall through PerformOnSystemThread, and the hourglass sync through
 * NativeHourglassSync. It also checks that the activity indicator turns. Each test first sets up
 * an App activity.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import com.e1c.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {

    @Test
    public void eachDispatchCallsTheEngineBack() throws Exception {
        Robolectric.buildActivity(App.class).setup();
        // Timer and work-item callbacks may come later, so they are awaited with a limit of 5000;
        // ucall and the hourglass sync, made on the main thread, have already run when checked.
        UIThread.dispatchTimer(1L, 10);
        UIThread.dispatchWorkItem(2L);
        UIThread.ucall(3L);
        UIThread.syncHourglassOnUIThread();
        assertEquals(1L, Engine.await("UIThread.timerCallback", 1, 5000).get(0).arg(0));
        assertEquals(2L, Engine.await("UIThread.workItemCallback", 1, 5000).get(0).arg(0));
        assertEquals(3L, Engine.last("UIThread.PerformOnSystemThread").arg(0));
        assertEquals(1, Engine.calls("UIThread.NativeHourglassSync").size());
    }

    @Test
    public void ucallsFromAnotherThreadEachReachTheUiThread() throws Exception {
        Robolectric.buildActivity(App.class).setup();
        Thread engine = new Thread(() -> {
            UIThread.ucall(3L);
            UIThread.ucall(4L);
        });
        engine.start();
        engine.join();
        // Calls from another thread are only queued; running the main looper then performs them in
        // the order made, 3 then 4.
        assertTrue(Engine.calls("UIThread.PerformOnSystemThread").isEmpty());
        UIViewTest.idle(0);
        assertEquals("[UIThread.PerformOnSystemThread[3], UIThread.PerformOnSystemThread[4]]",
                Engine.calls("UIThread.PerformOnSystemThread").toString());
    }

    @Test
    public void theActivityIndicatorTurnsWhileRunning() {
        Robolectric.buildActivity(App.class).setup();
        UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(10);
        // After this sync, each draw plus 50 of idling moves head on by one and turns startAngle
        // away from zero.
        indicator.doAISync(true, 2, false, 0, 1, true, true, false, false, true, 0xFF0000FF);
        indicator.draw(new Canvas());
        UIViewTest.idle(50);
        assertEquals(1, indicator.head);
        assertTrue(indicator.startAngle > 0);
        indicator.draw(new Canvas());
        UIViewTest.idle(50);
        assertEquals(2, indicator.head);

        // syncHourglassAI(true, false) stops the turning: head stays 2 and startAngle is back at
        // 0.
        indicator.syncHourglassAI(true, false);
        UIViewTest.idle(100);
        assertEquals(2, indicator.head);
        assertEquals(0f, indicator.startAngle, 0);
    }
}
