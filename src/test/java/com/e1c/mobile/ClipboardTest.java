/*
 * Checks the Clipboard statics under Robolectric. Each typed setter puts one clip that also reads
 * back as plain text, and a later setter replaces the earlier kind. hasType reports which kinds
 * the current clip holds. The second test writes an HTML-only clip through the system
 * ClipboardManager and expects its text without the markup.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Before
    public void start() {
        // Starting an App activity sets App.sActivity, through which the second test reaches the
        // clipboard service.
        Robolectric.buildActivity(App.class).setup();
    }

    @Test
    public void eachKindRoundTripsAndAlsoPastesAsPlainText() {
        Clipboard.setPlainText("text");
        assertEquals("text", Clipboard.getPlainText());
        assertTrue(Clipboard.hasType(0));
        assertFalse(Clipboard.hasType(1));
        assertNull(Clipboard.getHtml());

        Clipboard.setHtmlText("<b>bold</b>", "bold");
        assertEquals("<b>bold</b>", Clipboard.getHtml());
        assertEquals("bold", Clipboard.getPlainText());

        Clipboard.setDate("20240131120000", "31.01.2024 12:00:00");
        assertEquals("20240131120000", Clipboard.getDate());
        assertEquals("31.01.2024 12:00:00", Clipboard.getPlainText());
        // In this test hasType(0) stays true for every kind, 1 turns true after setDate, and 2
        // turns true after setNumeric.
        assertTrue(Clipboard.hasType(1));
        assertFalse(Clipboard.hasType(2));
        assertNull(Clipboard.getNumeric());

        Clipboard.setNumeric("1234.5", "1 234,5");
        assertEquals("1234.5", Clipboard.getNumeric());
        assertEquals("1 234,5", Clipboard.getPlainText());
        assertTrue(Clipboard.hasType(2));
        assertTrue(Clipboard.hasType(0));
        assertFalse(Clipboard.hasType(3));
        // The numeric clip replaced the date one, so no date is left.
        assertNull(Clipboard.getDate());
    }

    @Test
    public void htmlFromAnotherAppCountsAsPlainTextWithoutItsMarkup() {
        ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(new ClipData("x", new String[]{"text/html"}, new ClipData.Item("", "<p>Hi <b>there</b></p>")));
        assertTrue(Clipboard.hasType(0));
        // The item's text is empty, so the plain text comes from the HTML; trim allows for
        // whitespace around it.
        assertEquals("Hi there", Clipboard.getPlainText().trim());
    }
}
