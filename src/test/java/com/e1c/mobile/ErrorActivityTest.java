/*
 * Drives ErrorActivity through Robolectric with a stack trace in its launch Intent, then checks
 * its three buttons in turn. At first the screen shows the generic error text and the copy button
 * is hidden. The more button swaps in the trace and reveals copy, copy puts the trace on the
 * clipboard, and ok finishes the activity.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void moreShowsTheStackAndCopyPutsItOnTheClipboardAndOkFinishes() {
        // The activity reads the trace from the "stack" extra, and the same string is expected
        // back both on screen and on the clipboard.
        Intent intent = new Intent().putExtra("stack", "java.lang.Error: boom\n\tat X.y()");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        TextView text = activity.findViewById(R.id.error_text);
        View copy = activity.findViewById(R.id.error_btn_copy);
        View more = activity.findViewById(R.id.error_btn_more);
        assertEquals(activity.getString(R.string.error_text), text.getText().toString());
        assertEquals(View.GONE, copy.getVisibility());

        more.performClick();
        assertEquals("java.lang.Error: boom\n\tat X.y()", text.getText().toString());
        assertEquals(View.VISIBLE, copy.getVisibility());
        assertEquals(View.GONE, more.getVisibility());

        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("java.lang.Error: boom\n\tat X.y()", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.error_btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
