// Stand-in for the native engine: UIEdit's natives (see Engine). Insertions and copying are allowed
// unless a run answers otherwise; the selection toolbar's items are what a run sets.
package com.e1c.stubs;

import com.e1c.mobile.UIEdit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(UIEdit.class)
public class ShadowUIEdit extends ShadowTextView {

    @Implementation
    protected static void NativePostChanges(long nativeHandle, int scrollX, int scrollY, int startSel, int endSel,
            int width, int height, float left, float top, float right, float bottom,
            int startLineHeight, int endLineHeight) {
        Engine.record("UIEdit.NativePostChanges", nativeHandle, scrollX, scrollY, startSel, endSel, width, height,
                left, top, right, bottom, startLineHeight, endLineHeight);
    }

    @Implementation
    protected static boolean NativeCanCopy(long nativeHandle) {
        Engine.record("UIEdit.NativeCanCopy", nativeHandle);
        return Engine.answerOf("UIEdit.NativeCanCopy", true);
    }

    @Implementation
    protected static void NativeActionItemClicked(long nativeHandle, int itemId) {
        Engine.record("UIEdit.NativeActionItemClicked", nativeHandle, itemId);
    }

    @Implementation
    protected static int[] NativeGetContextMenuItemsID(long nativeHandle) {
        Engine.record("UIEdit.NativeGetContextMenuItemsID", nativeHandle);
        return Engine.answerOf("UIEdit.NativeGetContextMenuItemsID", null);
    }

    @Implementation
    protected static String[] NativeGetContextMenuItemsText(long nativeHandle) {
        Engine.record("UIEdit.NativeGetContextMenuItemsText", nativeHandle);
        return Engine.answerOf("UIEdit.NativeGetContextMenuItemsText", null);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long nativeHandle, boolean focused) {
        Engine.record("UIEdit.NativeOnFocusChanged", nativeHandle, focused);
    }

    @Implementation
    protected static void NativeOnTextChanged(long nativeHandle, String text, int start, int addedCount) {
        Engine.record("UIEdit.NativeOnTextChanged", nativeHandle, text, start, addedCount);
    }

    @Implementation
    protected static boolean NativeOnKeyPressed(long nativeHandle, int action, int key, int metaState) {
        Engine.record("UIEdit.NativeOnKeyPressed", nativeHandle, action, key, metaState);
        return Engine.answerOf("UIEdit.NativeOnKeyPressed", false);
    }

    @Implementation
    protected static boolean NativeOnFilter(long nativeHandle, String text, int start, int end) {
        Engine.record("UIEdit.NativeOnFilter", nativeHandle, text, start, end);
        return Engine.answerOf("UIEdit.NativeOnFilter", true);
    }
}
