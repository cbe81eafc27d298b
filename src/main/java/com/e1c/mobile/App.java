package com.e1c.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class App extends Activity {

    static App sActivity;

    // True between onStart and onStop.
    boolean started;

    // The engine's runtime: non-null once App has started the engine.
    Long runtime;

    private static native long NativeStartRuntime(App activity);

    // Set while an intent started with wait has not brought its result back.
    private static final Object intentResult = new Object();
    private static boolean resultPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
        UIThread.start();
        startRuntime();
        // The message of a tapped notification that started App.
        PushNotificationService.storeNotification(getIntent());
    }

    private void startRuntime() {
        System.loadLibrary("mobile");
        runtime = NativeStartRuntime(this);
        // A command that the Starter receiver got before the engine ran.
        if (Starter.pendingCommand != null) {
            Starter.startCmd(Starter.pendingCommand);
            Starter.pendingCommand = null;
        }
    }

    // The message of a tapped notification that reached App while it runs.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushNotificationService.processNotificationIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    // Starts an intent for the engine; with wait, for a result, returning once the result has come back
    // (on the UI thread it can't wait, and returns once started). False when it couldn't be started.
    static boolean startIntent(final Intent intent, final boolean wait, final int requestCode) {
        final App activity = sActivity;
        if (activity == null)
            return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<Boolean> start = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return startIntent(intent, wait, requestCode);
                }
            });
            activity.runOnUiThread(start);
            try {
                if (!start.get())
                    return false;
                synchronized (intentResult) {
                    while (wait && resultPending)
                        intentResult.wait();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            if (wait) {
                activity.startActivityForResult(intent, requestCode);
                // The result comes back on this thread, later than this.
                synchronized (intentResult) {
                    resultPending = true;
                }
            } else
                activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Play's purchase screen answers the billing helper that opened it.
        if (requestCode == 3000 && BillingHelper.purchaseFlowHelper != null)
            BillingHelper.purchaseFlowHelper.handleActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
        synchronized (intentResult) {
            resultPending = false;
            intentResult.notifyAll();
        }
    }

    @Override
    protected void onDestroy() {
        TelephonyToolsImpl.unregisterAll();
        UIThread.exit();
        if (sActivity == this)
            sActivity = null;
        super.onDestroy();
    }

    // Shows the stack trace of an exception that ends the program in ErrorActivity.
    private class ErrorHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
            intent.putExtra("stack", stack.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
