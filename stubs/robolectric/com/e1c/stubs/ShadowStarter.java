// Stand-in for the native engine: Starter's natives (see Engine).
package com.e1c.stubs;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(Starter.class)
public class ShadowStarter extends ShadowBroadcastReceiver {

    @Implementation
    protected static void startCmd(String cmdLine) {
        Engine.record("Starter.startCmd", cmdLine);
    }
}
