/*
 * Checks how the Starter receiver passes a launch command to the engine stub. With an App activity
 * already up, the command goes straight to Starter.startCmd. With none, Starter keeps the command
 * in the static pendingCommand and starts App, and App's setup hands it over and clears the field.
 * When the developer asset is missing, nothing is stored, started or called.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    // Developer mode is an asset named "developer": the app doesn't ship it, the tests' assets have it.
    private final Application context = RuntimeEnvironment.getApplication();

    // An earlier test's App may still be alive in the shared static state.
    @Before
    public void noActivityNorPendingCommand() {
        App.sActivity = null;
        Starter.pendingCommand = null;
    }

    /**
     * Calls onReceive directly with the application context, as a plain broadcast would, so no
     * ordered-broadcast result is involved.
     */
    private void send(Intent intent) {
        new Starter().onReceive(context, intent);
    }

    @Test
    public void startCmdReachesTheRunningEngine() {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        // App is set up and alive, so the command is not stored but reaches startCmd at once, as
        // the check on pendingCommand below confirms.
        send(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/Ffile"));
        assertEquals("/Ffile", Engine.last("Starter.startCmd").arg(0));
        assertNull(Starter.pendingCommand);
        app.destroy();
    }

    @Test
    public void withNoActivityItLaunchesTheAppWhichHandsTheCommandOver() {
        send(new Intent("com.e1c.mobile.START_TEMPLATE").putExtra("templatepath", "/sdcard/t.1cd")
                .putExtra("debugUrl", "tcp://host"));
        assertEquals("/Ufile:///sdcard/t.1cd /DEBUGGERURLtcp://host", Starter.pendingCommand);
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        assertTrue(Engine.calls("Starter.startCmd").isEmpty());

        // Building App from the very intent Starter launched runs its setup, which passes the
        // stored command to startCmd and empties pendingCommand.
        ActivityController<App> app = Robolectric.buildActivity(App.class, launch).setup();
        assertEquals("/Ufile:///sdcard/t.1cd /DEBUGGERURLtcp://host", Engine.last("Starter.startCmd").arg(0));
        assertNull(Starter.pendingCommand);
        app.destroy();
    }

    @Test
    public void anOrderedBroadcastGetsResultCode12345() {
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
        Starter starter = new Starter();
        // Registered for real, so the ordered broadcast is delivered by the system and Starter can
        // set a result on it.
        context.registerReceiver(starter, new IntentFilter("com.e1c.mobile.START_CMD"), Context.RECEIVER_EXPORTED);
        context.sendOrderedBroadcast(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "x"), null);
        // Delivery happens on the main looper, so the looper is run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x", Engine.last("Starter.startCmd").arg(0));
        // Besides setting result code 12345, Starter aborts the ordered broadcast, so later
        // receivers would not get it.
        assertEquals(12345, starter.getResultCode());
        assertTrue(((ShadowBroadcastReceiver) Shadow.extract(starter)).isBroadcastAborted());
        app.destroy();
    }

    @Test
    public void withoutDeveloperModeNothingHappens() {
        // A context with the system's assets alone, as an app without the asset has.
        Context withoutAsset = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                // The system's assets lack the developer asset, so Starter treats the call as
                // outside developer mode.
                return Resources.getSystem().getAssets();
            }
        };
        new Starter().onReceive(withoutAsset, new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "x"));
        assertNull(Starter.pendingCommand);
        // Checked on the application context, because the wrapper passes any startActivity on to
        // its base.
        assertNull(shadowOf(context).getNextStartedActivity());
        assertTrue(Engine.calls("Starter.startCmd").isEmpty());
    }
}
