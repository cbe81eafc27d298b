/*
 * Checks the static helpers in Utils on Robolectric's default device: display and memory figures,
 * locale and time patterns, app folders and content: paths, assets, bitmaps and built values.
 * Before every test two cached statics are cleared and a fresh App activity comes up. The content
 * tests answer queries through RowsProvider, and the Engine stub decides whether an embedded
 * resource comes from the engine or from the asset.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.e1c.stubs.Engine;
import com.e1c.stubs.ShadowProcessMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private App app;

    @Before
    public void start() {
        // Utils keeps these for the process's life; each test's app has new folders and preferences.
        ReflectionHelpers.setStaticField(Utils.class, "cacheDirectoryPath", null);
        ReflectionHelpers.setStaticField(Utils.class, "deviceId", null);
        // The activity is built after the reset, so the values are cached anew for this test's
        // app.
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    @Test
    public void deviceFiguresComeFromTheDisplayAndTheBuild() {
        assertEquals(Build.VERSION.RELEASE, Utils.getOsVersion());
        assertEquals(Build.VERSION.SDK_INT, Utils.getAndroidVersionCode());
        assertFalse(Utils.isTablet());
        // These are Robolectric's default display figures: 320 x 470 pixels at 160 dpi.
        assertEquals(160, Utils.getScreenDpi());
        assertEquals(320, Utils.getScreenSize().x);
        assertEquals(470, Utils.getScreenSize().y);
        assertEquals(24, Utils.getStatusBarHeight());
        assertEquals(0, Utils.getNavigationBarHeight());
        // The work area is the screen less the 24-pixel status bar, 470 - 24 = 446, with no
        // navigation bar to subtract.
        assertEquals(new Rect(0, 0, 320, 446), Utils.getWorkArea());
        assertTrue(Utils.getTotalMemory() > 0);
        assertTrue(Utils.getUsedMemory() > 0);
        String id = Utils.getDeviceID();
        // The id is the model name, an underscore and 32 hex digits. It is also stored in
        // prefs.dat under deviceID.
        assertTrue(id, id.matches(Build.MODEL + "_[0-9a-f]{32}"));
        assertEquals(id, app.getSharedPreferences("prefs.dat", 0).getString("deviceID", null));
        assertEquals("en_US", Utils.getDefaultLocale());
        assertEquals(TimeZone.getDefault().getID(), Utils.getDefaultTimeZoneID());
        assertEquals(TimeZone.getDefault().getRawOffset(), Utils.getTimeZoneRawOffset());
        // Patterns come from the locale named in the argument, not from the default one.
        assertEquals("dd.MM.yy", Utils.getShortDatePattern("de_DE"));
        assertEquals("h:mm:ss a", Utils.getTimePattern("en_US"));
        // A hyphen between language and country is read the same way as an underscore.
        assertEquals("HH:mm", Utils.getShortTimePattern("de-DE"));
    }

    @Test
    public void usedMemoryOf2GbOrMoreDoesNotOverflow() {
        ((ShadowProcessMemory) Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE))).setTotalPss(3 << 20);
        assertEquals(3L << 30, Utils.getUsedMemory());
    }

    @Test
    public void foldersExistAndContentPathsResolve() throws IOException {
        assertEquals(app.getCacheDir().getAbsolutePath(), Utils.getCacheDirectory());
        assertEquals(app.getFilesDir().getAbsolutePath(), Utils.getDataDirectory());
        // The exchange folder is the app's external files folder.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), Utils.getExchangeDirectory());
        assertTrue(new File(Utils.getDownloadsDirectory()).isDirectory());
        assertTrue(new File(Utils.getInternalStorageDirectory()).isDirectory());

        File photo = new File(app.getCacheDir(), "p.jpg");
        assertTrue(photo.createNewFile());
        Robolectric.setupContentProvider(RowsProvider.class, "media");
        String uri = "content://media/external/images/media/4";
        // A query reads the cursor, so a fresh row is set before each call that queries.
        rowOfData(photo);
        assertEquals(photo.getPath(), Utils.getContentPath(uri));
        rowOfData(photo);
        // removeContent deletes the file on disk and asks the provider to delete the same URI.
        assertTrue(Utils.removeContent(uri));
        assertFalse(photo.exists());
        assertEquals(Uri.parse(uri), RowsProvider.deleted.get(0));
    }

    @Test
    public void aMediaDocumentOfAVideoIsLookedUpAmongTheVideos() {
        Robolectric.setupContentProvider(RowsProvider.class, "media");
        rowOfData(new File("/sdcard/v.mp4"));
        // The document id video%3A12 decodes to video:12, so the path is looked up in the external
        // videos table.
        assertEquals("/sdcard/v.mp4", Utils.getContentPath("content://com.android.providers.media.documents/document/video%3A12"));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, RowsProvider.queried.get(0));
    }

    private static void rowOfData(File file) {
        // A one-row cursor with a single _data column holding the path, the form in which the
        // provider returns it.
        RowsProvider.rows = new MatrixCursor(new String[]{"_data"});
        RowsProvider.rows.addRow(new Object[]{file.getPath()});
    }

    @Test
    public void assetsAreFoundListedLoadedAndCopied() throws IOException {
        // findAsset returns the asset's size, 71, the same as the byte count loadAsset gives
        // below.
        assertEquals(71, Utils.findAsset("logo/logo_1x2.png"));
        try {
            Utils.findAsset("logo/none.png");
            fail();
        } catch (IOException expected) {
        }
        assertArrayEquals(new String[]{"logo_1x2.png", "logo_2x1.png"}, Utils.getAssetList("logo"));
        byte[] png = Utils.loadAsset("logo/logo_1x2.png");
        assertEquals(71, png.length);
        // A missing asset gives null from loadAsset, while findAsset throws for the same case.
        assertNull(Utils.loadAsset("none"));

        String dest = app.getFilesDir() + "/copy/";
        // The copy folder does not exist yet in this fresh app's files folder, and the copy still
        // succeeds. A missing asset gives false instead.
        assertTrue(Utils.copyAssetToFile("logo_1x2.png", "logo/", dest));
        assertArrayEquals(png, Files.readAllBytes(new File(dest, "logo_1x2.png").toPath()));
        assertFalse(Utils.copyAssetToFile("none.png", "logo/", dest));

        // The splash is picked by the shape asked for: 100 x 200 is taller than wide and so
        // matches the 1 x 2 logo.
        assertEquals("logo/logo_1x2.png", Utils.chooseSplash(100, 200));
        assertEquals("logo/logo_2x1.png", Utils.chooseSplash(200, 100));
    }

    @Test
    public void aBitmapResourceComesFromTheEngineElseFromTheAsset() {
        Bitmap fromAsset = Utils.loadBitmapResource(app, "logo/logo_1x2.png");
        // The engine is asked first, by the asset's path. With no answer, the asset itself is
        // decoded, giving a 1 x 2 bitmap.
        assertEquals("logo/logo_1x2.png", Engine.last("Utils.NativeLoadEmbededResource").arg(0));
        assertEquals(1, fromAsset.getWidth());
        assertEquals(2, fromAsset.getHeight());

        // Once the engine answers with other image bytes, those win over the asset of the same
        // name.
        Engine.answer("Utils.NativeLoadEmbededResource", Utils.loadAsset("logo/logo_2x1.png"));
        Bitmap embedded = Utils.loadBitmapResource(app, "logo/logo_1x2.png");
        assertEquals(2, embedded.getWidth());
        assertEquals(1, embedded.getHeight());
    }

    @Test
    public void bitmapsAreMadeAndCompressedAndValuesBuilt() throws IOException {
        // Pixels fill row by row, so the second value, blue, lands at (1, 0).
        Bitmap bitmap = Utils.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1);
        assertEquals(Color.BLUE, bitmap.getPixel(1, 0));
        // false gives PNG data, which is written to a .png file and decodes back at 2 x 1.
        byte[] png = Utils.compressBitmap(bitmap, false);
        File file = new File(app.getCacheDir(), "b.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        Bitmap read = Utils.createBitmap(new NativeFileInputStream(file.getPath()));
        assertEquals(2, read.getWidth());
        assertEquals(1, read.getHeight());
        assertTrue(Utils.compressBitmap(bitmap, true).length > 0);

        // The latitude is the second argument.
        assertEquals(55.75, Utils.createLocation(1000, 55.75, 37.62, 150, 90, 2, 5).getLatitude(), 0);
        assertEquals("Main St", Utils.createAddressData("Town", "Area", "101000", "Land", "Main St", "1").getThoroughfare());
        byte[] guid = Utils.generateGUID();
        assertEquals(16, guid.length);
        assertEquals(4, (guid[1] >> 4) & 0xF);
    }
}
