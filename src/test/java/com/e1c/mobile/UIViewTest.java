/*
 * Drives UIView through Robolectric as the engine would. Views are created by handle, placed with
 * doSync and parented with doSyncChildren, and each test checks the view tree and the calls the
 * Engine stub recorded. Before every test a fresh App activity gets a desktop view with handle 7.
 * Posted work runs only when idle advances the main looper. Touches are fed through the activity
 * window or straight to a view, and menus and animations are run to their end; whatever the engine
 * should hear of is then read back from Engine.last or Engine.calls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.e1c.mobile.anim.AnimationSet;
import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UIViewTest {

    App app;
    UIView desktop;

    // doSync as the engine calls it: touch, flags, the frame (x, y, width, height) and a content image.
    static void sync(IView view, float x, float y, float w, float h, Bitmap image, int[] patch, int flags) {
        // Without an image the content size goes as 0 x 0; with one, the image's own width and
        // height are sent.
        boolean content = image != null;
        // The positional call needs four patch values even when there is no patch, and the flag
        // passed just before them is patch != null.
        int[] p = patch != null ? patch : new int[4];
        // The frame goes as a size and a centre, x + w / 2 and y + h / 2. For example, child(8,
        // 10, 20, 100, 50) sends 100 x 50 centred at (60, 45), which the tests read back as a
        // translation of (10, 20). Two of the flags are w > 0, so a zero-width sync, like the
        // desktop's, sends both as false.
        view.doSync(true, true, false, false, false, 0, 0, false, 0, false, 0,
                w > 0, 0, 0, w, h, w > 0, x + w / 2, y + h / 2, false, 0, false, 1, 1, false, 1,
                content, image, null, false, 0, 0, 0, content ? image.getWidth() : 0, content ? image.getHeight() : 0,
                patch != null, p[0], p[1], p[2], p[3], true, flags, false, false, false, 0, 0, false, false);
    }

    static void idle(long ms) {
        // Runs the main looper's tasks that fall due within ms and advances Robolectric's clock.
        // Layout, popups and animations posted by the views need this before their results show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void startWithDesktop() {
        // setup() drives the activity to the resumed state, so its content view exists before the
        // desktop is attached.
        app = Robolectric.buildActivity(App.class).setup().get();
        desktop = (UIView) UIView.create(7);
        // The desktop is synced with zero size; its area comes from the window's content view it
        // is placed in, as the first test checks.
        sync(desktop, 0, 0, 0, 0, null, null, 4096);
        app.setDesktop(desktop);
        // Lets the posted layout pass run, so the desktop has its size and has reported its area
        // to the engine before any test starts.
        idle(20);
    }

    /**
     * Creates a view under the desktop. doSyncChildren sets the desktop's children to exactly the
     * given list, so each call leaves only this view there. A test that needs several children
     * syncs the full list afterwards, as createSyncAndLayout does.
     */
    UIView child(long handle, float x, float y, float w, float h) {
        UIView view = (UIView) UIView.create(handle);
        sync(view, x, y, w, h, null, null, 0);
        desktop.doSyncChildren(new IView[] {view});
        return view;
    }

    @Test
    public void theDesktopInAppsWindowReportsItsArea() {
        View content = app.findViewById(android.R.id.content);
        assertSame(content, desktop.getParent());
        assertTrue(content.getWidth() > 0);
        Engine.Call call = Engine.last("App.NativeOnDesktopVisibleAreaChanged");
        // The engine hears the content view's width and height, with 0 as a third value.
        assertEquals(Arrays.asList(content.getWidth(), content.getHeight(), 0), Arrays.asList(call.args));
    }

    @Test
    public void createSyncAndLayout() {
        UIView a = child(8, 10, 20, 100, 50);
        UIView b = child(9, 0, 0, 30, 30);
        // Children take the array's order, not the order in which they were created.
        desktop.doSyncChildren(new IView[] {b, a});
        assertSame(b, desktop.getChildAt(0));
        assertSame(a, desktop.getChildAt(1));
        assertEquals(100, a.getWidth());
        assertEquals(50, a.getHeight());
        // Position goes to the translation, not to layout left and top, which is why the bounds
        // checked below stay at the origin.
        assertEquals(10f, a.getTranslationX(), 0);
        assertEquals(20f, a.getTranslationY(), 0);
        RectF bounds = new RectF();
        a.getBounds(bounds);
        assertEquals(new RectF(0, 0, 100, 50), bounds);
        // Hiding maps to INVISIBLE rather than GONE, so the view keeps its place in layout.
        a.setVisible(false);
        assertEquals(View.INVISIBLE, a.getVisibility());
        assertTrue(b.isEnabledRecursive());

        // Leaving b out of the list is enough to remove it from the desktop.
        desktop.doSyncChildren(new IView[] {a});
        assertNull(b.getParent());
        // Detaching sets the handle to 0 and takes the view out of its parent.
        a.detachNative();
        assertEquals(0, a.getNativeView());
        assertNull(a.getParent());
    }

    // Taps the window at a view's point (x, y), as Android delivers it: in window coordinates.
    void tap(View view, int x, int y, int action) {
        int[] at = new int[2];
        // MotionEvent coordinates are window-relative, so the view's offset in the window is added
        // to the point.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    @Test
    public void touchesReachTheEngineInScreenCoordinatesLessTheStatusBar() {
        UIView view = child(8, 10, 20, 100, 50);
        int[] at = new int[2];
        // The expected values are built from the same window position. The engine gets x unchanged
        // and y less the status bar height: 24 pixels on Robolectric's default display, as
        // UtilsTest checks.
        view.getLocationInWindow(at);
        tap(view, 5, 6, MotionEvent.ACTION_DOWN);
        Engine.Call call = Engine.last("UIView.NativeOnTouchEvent");
        // Arguments read here: 0 is the handle, 1 the action, 4 the pointer count, and 6 and 7 the
        // x and y arrays.
        assertEquals(8L, call.arg(0));
        assertEquals(MotionEvent.ACTION_DOWN, call.arg(1));
        assertEquals(1, call.arg(4));
        assertArrayEquals(new float[] {at[0] + 5}, (float[]) call.arg(6), 0);
        assertArrayEquals(new float[] {at[1] + 6 - Utils.getStatusBarHeight()}, (float[]) call.arg(7), 0);
    }

    // The n-th finger landing while n - 1 are down, finger i at (i, i).
    static MotionEvent fingers(int n) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = at[i].y = i;
        }
        long now = SystemClock.uptimeMillis();
        // The action packs the new pointer's index into the bits at ACTION_POINTER_INDEX_SHIFT.
        // For n = 11 that is index 10 with ACTION_POINTER_DOWN, which the engine receives as
        // arguments 1 and 3.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void elevenFingersAllReachTheEngine() {
        UIView view = child(8, 10, 20, 100, 50);
        assertTrue(view.dispatchTouchEvent(fingers(11)));
        Engine.Call call = Engine.last("UIView.NativeOnTouchEvent");
        // All 11 pointers arrive in the count, argument 4, so none is dropped.
        assertEquals(Arrays.asList(MotionEvent.ACTION_POINTER_DOWN, 10, 11), Arrays.asList(call.arg(1), call.arg(3), call.arg(4)));
    }

    PopupWindow showMenu(UIView view) {
        // The labels pair with the ids 5 and 6 in order, and the engine is told the id, not the
        // label.
        view.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {5, 6}, new int[] {0, 0, 40, 20});
        idle(100);
        // Robolectric records the latest PopupWindow shown in the application, so the menu is
        // found without walking the view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void aContextMenuReportsTheTappedIdAndMinusOneOnClose() {
        UIView view = child(8, 10, 20, 100, 50);
        ViewGroup items = (ViewGroup) showMenu(view).getContentView();
        assertEquals(2, items.getChildCount());
        // Clicking the second item reports (8, 6) and ends the view's action mode.
        items.getChildAt(1).performClick();
        assertEquals(Arrays.asList(8L, 6), Arrays.asList(Engine.last("UIView.NativeActionItemClicked").args));
        assertNull(view.actionMode);

        PopupWindow popup = showMenu(view);
        // A touch at (300, 300) in the desktop lands outside the popup, so the menu closes and
        // reports -1.
        tap(desktop, 300, 300, MotionEvent.ACTION_DOWN);
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList(8L, -1), Arrays.asList(Engine.last("UIView.NativeActionItemClicked").args));
        // There are only two calls in all: the close that followed the earlier click added no -1
        // of its own.
        assertEquals(2, Engine.calls("UIView.NativeActionItemClicked").size());
    }

    @Test
    public void aChildsOwnActionModeCallbackGetsAFloatingMenuToo() {
        // A plain View, not a UIView, so its startActionMode request climbs to the desktop, which
        // answers with its floating mode.
        View child = new View(desktop.getContext());
        desktop.addView(child);
        ActionMode mode = child.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { menu.add("Copy"); return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        assertTrue(mode instanceof FloatingActionMode);
        mode.finish();
    }

    @Test
    public void anAnimationEndingReachesTheEngine() {
        UIView view = child(8, 0, 0, 100, 50);
        // The last argument, 55, is the id the engine gets back when the animation ends.
        AnimationSet.addAnimation(view, AnimationSet.createBoundsAnimation(true, 0, 0, 0, 0, 0, 0, 200, 100, view),
                100, 0, 0, false, 0, 55L);
        // A sync arriving mid-animation does not resize the view, so the width stays 100 until the
        // end.
        sync(view, 0, 0, 200, 100, null, null, 0);
        assertEquals(100, view.getWidth());
        idle(200);
        // The end is reported with the id and true. Once the animation has ended, the synced size
        // is applied.
        assertEquals(Arrays.asList(55L, true), Arrays.asList(Engine.last("UIView.NativeOnAnimationEnd").args));
        assertEquals(200, view.getWidth());
    }

    @Test
    public void aFadeOrAScaleEndingGivesTheViewItsOwnAlphaAndScaleBack() {
        UIView view = child(8, 0, 0, 100, 50);
        // The alpha and scale animations run toward 0, yet at their end both report and the view
        // is back at 1, its own values.
        AnimationSet.addAnimation(view, AnimationSet.createAlphaAnimation(false, 1, 0, view), 100, 0, 0, false, 0, 56L);
        AnimationSet.addAnimation(view, AnimationSet.createScaleAnimation(false, 1, 0, 1, 0, view), 100, 0, 0, false, 0, 57L);
        idle(200);
        assertEquals(2, Engine.calls("UIView.NativeOnAnimationEnd").size());
        assertEquals(1f, view.getAlpha(), 0);
        assertEquals(1f, view.getScaleX(), 0);
        assertEquals(1f, view.getScaleY(), 0);
        UIView faded = child(9, 0, 0, 100, 50);
        // This view's own alpha is 0.5. The fade shows alpha 1 as soon as it is added, and at its
        // end the view is back at 0.5, not left at the fade's end value.
        faded.setAlpha(0.5f);
        AnimationSet.addAnimation(faded, AnimationSet.createAlphaAnimation(true, 0, 1, faded), 100, 0, 0, false, 0, 58L);
        assertEquals(1f, faded.getAlpha(), 0);
        idle(200);
        assertEquals(0.5f, faded.getAlpha(), 0);
    }

    @Test
    public void boundsSetWhileAnAnimationRunsWaitForItsRemoval() {
        UIView view = child(8, 0, 0, 100, 50);
        AnimationSet.addAnimation(view, AnimationSet.createBoundsAnimation(true, 0, 0, 0, 0, 0, 0, 200, 100, view),
                100, 0, 0, false, 0, 55L);
        // Bounds synced during the animation are held back, as the width still being 100 shows.
        sync(view, 0, 0, 300, 150, null, null, 0);
        assertEquals(100, view.getWidth());
        // Removing the animation returns its id, 55, and applies the held 300 x 150 bounds.
        assertEquals(55L, AnimationSet.removeBoundsAnimation(view));
        assertEquals(300, view.getWidth());
        assertEquals(150, view.getHeight());
        // With nothing left to remove, the result is 0.
        assertEquals(0, AnimationSet.removeBoundsAnimation(view));
        // Removal does not count as an end, so the engine gets no NativeOnAnimationEnd.
        assertTrue(Engine.calls("UIView.NativeOnAnimationEnd").isEmpty());
    }
}
