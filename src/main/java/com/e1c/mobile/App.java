package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

public class App extends Activity {

    static App sActivity;

    // True between onStart and onStop.
    boolean started;

    // The engine's runtime: non-null once App has started the engine.
    Long runtime;

    private static native long NativeStartRuntime(App activity);

    static native void NativeOnLowMemory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
        UIThread.start();
        startRuntime();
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

    @Override
    protected void onDestroy() {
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
