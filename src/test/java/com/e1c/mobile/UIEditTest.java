/*
 * Checks UIEdit's typing, keys, copying, focus, touch scrolling and selection toolbar. Each test
 * sets up App with a desktop and creates the field through its non-public create with id 9, placed
 * at 10, 20 and sized 200 x 40. editSync then gives it text, a caret and focus the way the engine
 * does. Results are read from the Engine stub's recorded native calls, whose first argument is 9.
 * Values set with Engine.answer decide what those calls return to the field.
 */
package com.e1c.mobile;

import static com.e1c.mobile.UIViewTest.idle;
import static com.e1c.mobile.UIViewTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.e1c.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIEditTest {

    App app;
    UIEdit edit;

    // doEditSync as the engine calls it: text, a caret, focus and, when set, the multi-line mode.
    static void editSync(UIEdit edit, String text, int caret, boolean setMultiLine, boolean multiLine) {
        edit.doEditSync(false, 0, text, null, 0, false, 0, true, caret, caret, false, 0, true, true,
                setMultiLine, multiLine, false, false, null, false, false, false, false, -1, -1, 0, -1, -1);
        idle(20);
    }

    /**
     * Arguments of the most recent recorded call of that name, as a list for equals.
     */
    static List<Object> args(String name) {
        return Arrays.asList(Engine.last(name).args);
    }

    @Before
    public void startWithAnEdit() throws Exception {
        app = Robolectric.buildActivity(App.class).setup().get();
        UIView desktop = (UIView) UIView.create(7);
        sync(desktop, 0, 0, 0, 0, null, null, 4096);
        app.setDesktop(desktop);
        // create is not public, so it is reached by reflection; 9L becomes the id in every native
        // call below.
        Method create = UIEdit.class.getDeclaredMethod("create", long.class);
        create.setAccessible(true);
        edit = (UIEdit) create.invoke(null, 9L);
        sync(edit, 10, 20, 200, 40, null, null, 0);
        desktop.doSyncChildren(new IView[] {edit});
        idle(20);
    }

    @Test
    public void typingReachesTheEngineAndARefusedInsertionIsDropped() {
        // Syncing with focus makes the field take focus and report true to the engine.
        editSync(edit, "ab", 2, false, false);
        assertTrue(edit.isFocused());
        assertEquals(Arrays.asList(9L, true), args("UIEdit.NativeOnFocusChanged"));

        // Typing goes through the input connection as an IME would, so the engine's filter sees it
        // first.
        InputConnection input = edit.onCreateInputConnection(new EditorInfo());
        input.commitText("c", 1);
        // For ab with the caret at 2, inserting c goes to the filter with 2 and 2, then is
        // reported as changed with 2 and 0.
        assertEquals(Arrays.asList(9L, "c", 2, 2), args("UIEdit.NativeOnFilter"));
        assertEquals(Arrays.asList(9L, "c", 2, 0), args("UIEdit.NativeOnTextChanged"));
        idle(20);
        // Once the posted changes run, arguments 3 and 4 hold the selection: both 3, just behind
        // abc.
        assertEquals(Arrays.asList(3, 3), args("UIEdit.NativePostChanges").subList(3, 5));

        // With the filter answering false, d is not inserted and the text stays abc.
        Engine.answer("UIEdit.NativeOnFilter", false);
        input.commitText("d", 1);
        assertEquals("abc", edit.getText().toString());

        // The engine's own text isn't filtered nor reported back as typed; its selection is.
        edit.setText("xyz", 1, 2);
        idle(20);
        assertEquals("xyz", edit.getText().toString());
        // Still only the single call from typing c.
        assertEquals(1, Engine.calls("UIEdit.NativeOnTextChanged").size());
        // The selection 1 to 2 given with the text is posted.
        assertEquals(Arrays.asList(1, 2), args("UIEdit.NativePostChanges").subList(3, 5));
    }

    @Test
    public void keysReachTheEngineCopyingAsksItAndBackClearsTheFocus() {
        editSync(edit, "hello", 0, false, false);
        edit.setSelection(0, 5);
        // A pre-IME key reaches the engine as id, action, key code and 0 once the post has run.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(20);
        assertEquals(Arrays.asList(9L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0),
                args("UIEdit.NativeOnKeyPressed"));

        KeyEvent ctrlC = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copying asks the engine first. If refused, the shortcut is not handled and the clipboard
        // stays empty; if allowed, the selected hello is copied.
        Engine.answer("UIEdit.NativeCanCopy", false);
        assertFalse(edit.dispatchKeyShortcutEvent(ctrlC));
        assertFalse(clipboard.hasPrimaryClip());
        Engine.answer("UIEdit.NativeCanCopy", true);
        assertTrue(edit.dispatchKeyShortcutEvent(ctrlC));
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back is consumed, the field loses focus and the engine is told false.
        assertTrue(edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(edit.isFocused());
        assertEquals(Arrays.asList(9L, false), args("UIEdit.NativeOnFocusChanged"));
    }

    // A touch at the field's point (20, y), at `t` ms after the first.
    void touch(int action, int y, long t) {
        // The event goes to App's whole window, so its point is the field's window location plus
        // (20, y).
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        app.dispatchTouchEvent(MotionEvent.obtain(now, now + t, action, at[0] + 20, at[1] + y, 0));
    }

    @Test
    public void aDragScrollsTheTextAndAFlingCarriesOn() {
        // Twenty lines in multi-line mode make the content far taller than the 40 px field, so it
        // can scroll.
        editSync(edit, "line\n".repeat(20), 0, true, true);
        int start = edit.getScrollY();
        // The finger moves down 10 px every 10 ms, so the text scrolls toward its top and scrollY
        // falls.
        touch(MotionEvent.ACTION_DOWN, 5, 0);
        touch(MotionEvent.ACTION_MOVE, 15, 10);
        touch(MotionEvent.ACTION_MOVE, 25, 20);
        int dragged = edit.getScrollY();
        assertTrue(dragged < start);
        touch(MotionEvent.ACTION_UP, 35, 30);
        // The release keeps the finger's speed, so after 500 of idling the fling has scrolled
        // further the same way.
        idle(500);
        assertTrue(edit.getScrollY() < dragged);

        // The engine had the touch until it left the slop and the field took the drag, then a cancel.
        List<Object> actions = new ArrayList<>();
        // Only the action of each touch call is kept.
        for (Engine.Call call : Engine.calls("UIView.NativeOnTouchEvent"))
            actions.add(call.arg(1));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), actions);
    }

    @Test
    public void aFlingInOneInstantGoesTheWayTheFingerWentAndElevenFingersReachTheEngine() {
        editSync(edit, "line\n".repeat(20), 0, true, true);
        // Starts at the top, so an upward drag has room to scroll down.
        edit.scrollTo(0, 0);
        // All events share one instant while the finger moves up 10 px each time.
        touch(MotionEvent.ACTION_DOWN, 35, 0);
        touch(MotionEvent.ACTION_MOVE, 25, 0);
        touch(MotionEvent.ACTION_MOVE, 15, 0);
        int dragged = edit.getScrollY();
        touch(MotionEvent.ACTION_UP, 5, 0);
        // With no time between events, the fling still aims past the dragged position, the way the
        // finger went.
        assertTrue(edit.scroller.getFinalY() > dragged);

        touch(MotionEvent.ACTION_DOWN, 5, 0);
        // A new gesture then carries 11 pointers, and argument 4 of the last touch call gives that
        // count.
        edit.dispatchTouchEvent(UIViewTest.fingers(11));
        assertEquals(11, Engine.last("UIView.NativeOnTouchEvent").arg(4));
    }

    // Android's text editor starts the floating toolbar for a selection.
    PopupWindow showToolbar() {
        edit.startActionMode(null, ActionMode.TYPE_FLOATING);
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void theSelectionToolbarShowsTheEnginesItemsAndATapReachesIt() {
        // Set before the toolbar opens: the labels it shows and the ids sent back on a tap.
        Engine.answer("UIEdit.NativeGetContextMenuItemsText", new String[] {"&Copy", "Paste"});
        Engine.answer("UIEdit.NativeGetContextMenuItemsID", new int[] {3, 4});
        editSync(edit, "hello world", 0, false, false);
        edit.setSelection(0, 5);
        // Selecting text and starting a floating action mode shows the toolbar as a popup.
        PopupWindow popup = showToolbar();
        ViewGroup items = (ViewGroup) popup.getContentView();
        assertEquals(2, items.getChildCount());
        // The & in &Copy is not shown.
        assertEquals("Copy", ((TextView) items.getChildAt(0)).getText().toString());
        // Tapping Paste sends its id 4; the toolbar then closes and actionMode is cleared.
        items.getChildAt(1).performClick();
        assertEquals(Arrays.asList(9L, 4), args("UIEdit.NativeActionItemClicked"));
        assertFalse(popup.isShowing());
        assertNull(edit.actionMode);

        popup = showToolbar();
        // Removing the field from its parent also dismisses an open toolbar.
        edit.removeFromParent();
        assertFalse(popup.isShowing());
    }
}
