package com.e1c.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class App extends Activity {

    /**
     * The running instance, read by the static methods. onCreate sets it, and onDestroy clears it
     * only while it still points at that instance, so a newer instance created before the old one
     * is destroyed keeps its place.
     */
    static App sActivity;

    // True between onStart and onStop.
    boolean started;

    // The engine's runtime: non-null once App has started the engine.
    Long runtime;

    // The floating menu shown for a view of the desktop, and what keeps it beside its anchor.
    private FloatingActionMode floatingActionMode;
    private ViewTreeObserver.OnPreDrawListener floatingActionModeTracker;

    private static native long NativeStartRuntime(App activity);

    // Set while an intent started with wait has not brought its result back.
    private static final Object intentResult = new Object();
    /**
     * Guarded by intentResult. It is set on the UI thread right after startActivityForResult, and
     * any activity result clears it.
     */
    private static boolean resultPending;

    static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int bottomPadding);

    // A floating menu's callback that also tells where the menu's content lies in the anchor view.
    interface ContentRectCallback extends ActionMode.Callback {
        void onGetContentRect(ActionMode mode, View view, Rect outRect);
    }

    static native void NativeOnLowMemory();

    // Views that follow App's lifecycle (banner ads).
    interface LifecycleListener {
        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onDestroy();

        void onConfigurationOrientationChanged();
    }

    private final ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    // The orientation the listeners last heard of.
    private int orientation;

    void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    // A copy, since a listener may remove itself while it hears.
    private LifecycleListener[] lifecycleListeners() {
        return lifecycleListeners.toArray(new LifecycleListener[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        orientation = getResources().getConfiguration().orientation;
        // Installed before the engine starts, so an exception that escapes any thread from here on
        // ends in ErrorActivity.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
        UIThread.start();
        startRuntime();
        // The message of a tapped notification that started App.
        PushNotificationService.storeNotification(getIntent());
    }

    private void startRuntime() {
        // The library has to be loaded before the first native call below.
        System.loadLibrary("mobile");
        runtime = NativeStartRuntime(this);
        // A command that the Starter receiver got before the engine ran.
        if (Starter.pendingCommand != null) {
            // Run once and then dropped, so a later start doesn't repeat it.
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

    // The engine hands App its desktop view (a UIView flagged 4096) as the window's content.
    @Keep
    public void setDesktop(IView desktop) {
        setContentView((View) desktop);
    }

    // Shows a floating menu for a view of the desktop; the previous one is finished first.
    ActionMode startActionMode(View anchor, ActionMode.Callback callback) {
        // Only one floating menu exists at a time. Finishing the old one goes through
        // TrackedCallback.onDestroyActionMode, which removes its tracker.
        finishFloatingActionMode();
        final FloatingActionMode mode = new FloatingActionMode(this,
                new TrackedCallback(callback), anchor);
        // When the callback declines, nothing is shown or tracked and null is returned. The
        // previous menu is already finished by then.
        if (!callback.onCreateActionMode(mode, mode.getMenu()))
            return null;
        mode.attachPopup(new PopupMenuPresenter(this, anchor));
        floatingActionMode = mode;
        // Before every draw the menu checks its anchor's position, so it follows the anchor while
        // the layout moves. Returning true lets the draw go on.
        floatingActionModeTracker = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mode.checkPositionChanged();
                return true;
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(floatingActionModeTracker);
        mode.checkPositionChanged();
        mode.invalidate();
        return mode;
    }

    // A touch that starts on another view of the desktop closes the shown menu.
    void onContentViewChanged(View view) {
        finishFloatingActionMode();
    }

    private void finishFloatingActionMode() {
        if (floatingActionMode != null)
            floatingActionMode.finish();
    }

    // Forgets the menu once it is finished, whoever finishes it.
    private class TrackedCallback implements ContentRectCallback {
        private final ActionMode.Callback callback;

        TrackedCallback(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return callback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return callback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return callback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the current menu's tracker is removed. A menu already replaced by a newer one
            // must not take the newer tracker with it.
            if (floatingActionMode == mode) {
                getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(floatingActionModeTracker);
                floatingActionMode = null;
                floatingActionModeTracker = null;
            }
            // The wrapped callback hears of the end in either case.
            callback.onDestroyActionMode(mode);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // A child's own callback (a web view's text selection, say) may not tell the rect.
            if (callback instanceof ContentRectCallback)
                ((ContentRectCallback) callback).onGetContentRect(mode, view, outRect);
            else if (callback instanceof ActionMode.Callback2)
                ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
            else
                outRect.set(0, 0, view.getWidth(), view.getHeight());
        }
    }

    // Takes the focus from a text field or web view of the desktop; true when the view had it and lost it.
    static boolean clearViewFocus(View view) {
        boolean hadFocus = view.hasFocus();
        view.clearFocus();
        // A view that had no focus, or that still holds it after clearFocus, gives false.
        return hadFocus && !view.hasFocus();
    }

    @Override
    protected void onStart() {
        // Listeners hear of start and resume after the activity, and of pause and stop before it.
        super.onStart();
        started = true;
        for (LifecycleListener listener : lifecycleListeners())
            listener.onStart();
    }

    @Override
    protected void onStop() {
        started = false;
        for (LifecycleListener listener : lifecycleListeners())
            listener.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener : lifecycleListeners())
            listener.onResume();
    }

    @Override
    protected void onPause() {
        for (LifecycleListener listener : lifecycleListeners())
            listener.onPause();
        super.onPause();
    }

    // The manifest keeps App running through orientation changes: the listeners hear of a turn.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of orientation reaches the listeners; other configuration changes stop
        // here.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            for (LifecycleListener listener : lifecycleListeners())
                listener.onConfigurationOrientationChanged();
        }
    }

    // Starts an intent for the engine; with wait, for a result, returning once the result has come back
    // (on the UI thread it can't wait, and returns once started). False when it couldn't be started.
    static boolean startIntent(final Intent intent, final boolean wait, final int requestCode) {
        final App activity = sActivity;
        if (activity == null)
            return false;
        // Off the UI thread, the start itself runs on the UI thread and this thread blocks on its
        // outcome. get() returns only after the UI thread has set resultPending, so a result can't
        // slip past the wait below.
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
                // The loop waits again after a spurious wakeup. If the result has already come
                // back, it doesn't wait at all.
                synchronized (intentResult) {
                    while (wait && resultPending)
                        intentResult.wait();
                }
                return true;
            } catch (Exception e) {
                // A failed start and an interrupted wait both give false.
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
        // Every result releases a thread waiting in startIntent, the purchase screen's result too.
        synchronized (intentResult) {
            resultPending = false;
            intentResult.notifyAll();
        }
    }

    @Override
    protected void onDestroy() {
        for (LifecycleListener listener : lifecycleListeners())
            listener.onDestroy();
        TelephonyToolsImpl.unregisterAll();
        UIThread.exit();
        // A newer instance that has already taken sActivity keeps it.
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
            // NEW_TASK lets an application context start it. CLEAR_TASK drops App's task, so
            // ErrorActivity stands alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // The process ends here, and the exception goes no further.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
