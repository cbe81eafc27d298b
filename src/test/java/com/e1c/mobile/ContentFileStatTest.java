/*
 * Checks ContentFileStat walking a media listing that RowsProvider serves under the media
 * authority. open queries the listing URI. getFirst and getNext step through the rows, returning
 * each row's URI. The getters read the current row, and close ends the walk. A second test covers
 * missing columns and an empty listing.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class ContentFileStatTest {

    private static final String IMAGES = "content://media/external/images/media";

    @Before
    public void start() {
        Robolectric.buildActivity(App.class).setup();
        Robolectric.setupContentProvider(RowsProvider.class, "media");
    }

    @Test
    public void aListingWalksItsRows() throws Exception {
        // Rows come from RowsProvider.rows, so each test assigns it before calling open.
        RowsProvider.rows = new MatrixCursor(new String[]{"_id", "_display_name", "_data", "_size", "date_added", "date_modified"});
        RowsProvider.rows.addRow(new Object[]{7, "a.jpg", "/sdcard/a.jpg", 10, 100, 200});
        RowsProvider.rows.addRow(new Object[]{9, "b.jpg", "/sdcard/b.jpg", 20, 300, 400});
        Bitmap thumbnail = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);

        ContentFileStat stat = ContentFileStat.open(IMAGES);
        // getFirst gives the listing URI plus the row's _id; the getters then read that row, with
        // dates returned as stored.
        assertEquals(IMAGES + "/7", stat.getFirst());
        assertEquals("/sdcard/a.jpg", stat.getData());
        assertEquals(10, stat.getSize());
        assertEquals(100, stat.getCreatedDate());
        assertEquals(200, stat.getModifiedDate());
        // The thumbnail is the stubbed bitmap itself.
        assertSame(thumbnail, stat.getThumbnail());
        assertEquals(IMAGES + "/9", stat.getNext());
        assertEquals(20, stat.getSize());
        // Past the last row getNext returns null, and after close the getters give null and 0.
        assertNull(stat.getNext());
        stat.close();
        assertNull(stat.getData());
        assertEquals(0, stat.getSize());
    }

    @Test
    public void missingColumnsGiveZeroOrTheNameAndAnEmptyListingClosesAtDot() {
        RowsProvider.rows = new MatrixCursor(new String[]{"_id", "_display_name"});
        RowsProvider.rows.addRow(new Object[]{3, "c.txt"});
        ContentFileStat stat = ContentFileStat.open(IMAGES);
        assertEquals(IMAGES + "/3", stat.getFirst());
        // With no _data column getData falls back to _display_name, and missing numeric columns
        // read as 0.
        assertEquals("c.txt", stat.getData());
        assertEquals(0, stat.getSize());
        assertEquals(0, stat.getCreatedDate());
        assertEquals(0, stat.getModifiedDate());

        RowsProvider.rows = new MatrixCursor(new String[]{"_id"});
        stat = ContentFileStat.open(IMAGES);
        // An empty listing returns the URI plus /. and leaves cursor null.
        assertEquals(IMAGES + "/.", stat.getFirst());
        assertNull(stat.cursor);
    }
}
