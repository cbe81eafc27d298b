/*
 * Checks how Utils.createUri maps paths to URIs and how the resulting content URIs behave through
 * the app's ContentResolver. The first test round-trips one file in the files directory: its type,
 * its queried name and size, reading, truncating and appending writes, and delete. The second
 * checks which root each directory maps to, that paths outside them and non-file URIs keep their
 * plain form, and that opening an arbitrary path under the files root is refused.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExFileProviderTest {

    private App app;
    private ContentResolver resolver;

    @Before
    public void start() {
        // Launching App gives the tests a Context for its files and cache directories and a
        // resolver tied to it.
        app = Robolectric.buildActivity(App.class).setup().get();
        resolver = app.getContentResolver();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so no provider stream stays open after an
     * assertion.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the text and closes the stream, so the next read sees the complete text.
     */
    private static void write(OutputStream out, String text) throws IOException {
        try (OutputStream output = out) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSharedFileReadsAndWritesBackThroughTheProvider() throws IOException {
        File file = new File(app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Uri uri = Utils.createUri(file.getPath());
        assertEquals("content://com.e1c.mobile.fileprovider/files/note.txt", uri.toString());

        assertEquals("text/plain", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(5, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        assertEquals("hello", read(resolver.openInputStream(uri)));
        // Mode "wt" truncates the five-byte "hello" before writing "bye", and "wa" then appends,
        // giving "bye!".
        write(resolver.openOutputStream(uri, "wt"), "bye");
        write(resolver.openOutputStream(uri, "wa"), "!");
        assertEquals("bye!", read(resolver.openInputStream(uri)));

        // Delete reports one row and removes the underlying file.
        assertEquals(1, resolver.delete(uri, null, null));
        assertFalse(file.exists());
    }

    @Test
    public void cacheAndExchangeFilesGetTheirOwnRootsOthersStayFilesAndUnknownUrisAreRefused() throws IOException {
        File cached = new File(app.getCacheDir(), "a.png");
        assertTrue(cached.createNewFile());
        // The scheme prefix is given in upper case and still resolves to the cache root.
        Uri uri = Utils.createUri("FILE://" + cached.getPath());
        assertEquals("content://com.e1c.mobile.fileprovider/cache/a.png", uri.toString());
        assertEquals("image/png", resolver.getType(uri));
        assertEquals("content://com.e1c.mobile.fileprovider/docs/r.pdf",
                Utils.createUri(Utils.getExchangeDirectory() + "/r.pdf").toString());

        // A temp file lies outside the app's files, cache and exchange directories, so createUri
        // returns a plain file Uri for it.
        File outside = File.createTempFile("out", ".bin");
        assertEquals(Uri.fromFile(outside), Utils.createUri(outside.getPath()));
        outside.delete();
        assertEquals("http://host/x", Utils.createUri("http://host/x").toString());

        // other.txt was never written, yet only SecurityException is caught, so a missing-file
        // error here would fail the test.
        try {
            resolver.openInputStream(Uri.parse("content://com.e1c.mobile.fileprovider/files/other.txt"));
            fail();
        } catch (SecurityException expected) {
        }
    }
}
