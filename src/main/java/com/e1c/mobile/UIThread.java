/*
 * Bridges native code to Java threads by passing native handles back to native callbacks. Timers
 * and work items run on a shared pool of 15 scheduled threads, which start() must create before
 * any dispatch and exit() shuts down. ucall and syncHourglassOnUIThread instead post to the
 * activity's UI thread and drop the call when there is no activity.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {

  private static ScheduledThreadPoolExecutor executor;

  @Keep
  public static void dispatchTimer(final long handle, long delay) {
    // The task fires once after the delay in milliseconds and then calls timerCallback with the
    // handle.
    executor.schedule(new TimerTask(handle), delay, TimeUnit.MILLISECONDS);
  }

  @Keep
  public static void dispatchWorkItem(final long handle) {
    executor.execute(new WorkItemTask(handle));
  }

  private static native void NativeHourglassSync();

  private static native void PerformOnSystemThread(long handle);

  public static void exit() {
    if (executor != null) {
      try {
        executor.shutdown();
        // Waits at most 10 seconds for tasks already queued; clearing the field lets a later
        // start() build a new pool.
        executor.awaitTermination(10000L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ignored) {
      }
      executor = null;
    }
  }

  private static native void timerCallback(long handle);

  public static void start() {
    if (executor == null)
      executor = new ScheduledThreadPoolExecutor(15);
  }

  @Keep
  public static void syncHourglassOnUIThread() {
    if (App.sActivity != null)
      App.sActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          NativeHourglassSync();
        }
      });
  }

  @Keep
  public static void ucall(final long handle) {
    if (App.sActivity != null) {
      // Each call gets its own task, so a second ucall before the first runs doesn't overwrite its handle.
      SystemThreadTask systemThreadTask = new SystemThreadTask();
      systemThreadTask.set(handle);
      App.sActivity.runOnUiThread(systemThreadTask);
    }
  }

  private static native void workItemCallback(long handle);

  private static class SystemThreadTask implements Runnable {
    long handle;

    public void run() {
      PerformOnSystemThread(handle);
    }

    void set(long handle) {
      this.handle = handle;
    }
  }

  private static class TimerTask implements Runnable {
    long handle;

    TimerTask(long nativeHandle) {
      handle = nativeHandle;
    }

    public void run() {
      timerCallback(handle);
    }
  }

  private static class WorkItemTask implements Runnable {
    long handle;

    WorkItemTask(long nativeHandle) {
      handle = nativeHandle;
    }

    public void run() {
      workItemCallback(handle);
    }
  }
}
