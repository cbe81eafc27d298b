// Stand-in for the device's per-process memory figures (ActivityManager.getProcessMemoryInfo), which
// Robolectric lacks: each pid gets a proportional set size equal to the heap this JVM uses, or the one
// a run sets.
package com.e1c.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    private Integer totalPssKb;

    /** Sets the proportional set size, in kB, that each process reports. */
    public void setTotalPss(int kb) {
        totalPssKb = kb;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime runtime = Runtime.getRuntime();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only dalvikPss is set; Android also fills native and other PSS.
            infos[i].dalvikPss = totalPssKb != null ? totalPssKb : (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        }
        return infos;
    }
}
