/*
 * Checks that PDFDoc writes a multi-page PDF file from drawing calls made through one GraphicsImpl
 * per page, and that close reports success as 0 and a write failure as 1.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PDFDocTest {

    @Test
    public void aTwoPageDocumentDrawnByTheEngineHoldsTwoPages() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        // The page size is 200 by 100, which reappears below as each page's MediaBox.
        PDFDoc doc = PDFDoc.create(200, 100, file.getPath());
        GraphicsImpl page = doc.createPage();
        page.setBrush(Color.RED);
        page.fillRect(10, 10, 50, 50);
        // Each createPage call opens the next page, and drawing goes to the GraphicsImpl it
        // returns.
        page = doc.createPage();
        page.setPen(Color.BLUE, 2, 0, 0, null);
        page.drawLine(0, 0, 200, 100);
        assertEquals(0, doc.close());

        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // The pages tree is object 2 and its two page objects are 3 and 6.
        assertTrue(pdf.contains("/Type /Pages /Kids [ 3 0 R 6 0 R ] /Count 2 "));
        // Splitting on the MediaBox entry and subtracting one counts its occurrences, so there
        // must be exactly two pages, each of size 200 by 100 under parent 2.
        assertEquals(2, pdf.split("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 200 100]").length - 1);
        assertTrue(pdf.endsWith("%%EOF\n"));
    }

    @Test
    public void closeGives1WhenTheFileCantBeWritten() {
        // The directory does not exist, so the file cannot be written when close runs.
        PDFDoc doc = PDFDoc.create(10, 10, "/nonexistent-dir/doc.pdf");
        doc.createPage();
        assertEquals(1, doc.close());
    }
}
