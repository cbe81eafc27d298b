/*
 * Builds a PDF file page by page on Android's PdfDocument. create stores the page size and output
 * path. Each createPage finishes the open page and starts the next one, numbered from 1, and
 * returns a GraphicsImpl over that page's canvas. close finishes the last page, writes the whole
 * document to the path and releases it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.Keep;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
class PDFDoc
{
	int                    pageWidth;
	int                    pageHeight;
	PdfDocument.Page       currentPage;
	PdfDocument            pdfDocument;
	int                    pageNumber;
	GraphicsImpl           graphics;
	String                 outputPath;
	
	/**
	 * Создать объект для создания pdf
	 *
	 * @param pageWidth      ширина страниц
	 * @param pageHeight     высота страниц
	 * @param outputPath     путь файла (включая имеся файла)
	 *
	 * @return PDF документ
	 */
	@Keep
	static public PDFDoc create(int pageWidth, int pageHeight, String outputPath)
	{
		PDFDoc ret = new PDFDoc();
		
		ret.pageWidth = pageWidth;
		ret.pageHeight = pageHeight;
		ret.outputPath = outputPath;
		ret.pdfDocument = new PdfDocument();
		
		return ret;
	}
	
	@Keep
	int close()
	{
		// Returns 0 on success and 1 on any exception, including one from finishing the page; the
		// file at outputPath is overwritten, not appended to.
		try
		{
			finishCurrentPage();
			
			// The stream and the document are closed whether or not the write succeeds.
			try (FileOutputStream out = new FileOutputStream(outputPath, false))
			{
				Utils.logDebug("ff " + out);
				pdfDocument.writeTo(out);
				Utils.logDebug("writeto " + out);
			}
			finally
			{
				pdfDocument.close();
			}
			Utils.logDebug("close");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}

		return 0;
	}
	
	@Keep
	GraphicsImpl createPage()
	{
		// PdfDocument allows only one open page at a time, so the previous page must be finished
		// before startPage.
		finishCurrentPage();

		pageNumber++;
		
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
		
		Utils.logDebug("pageInfo " + pageInfo);
		
		currentPage = pdfDocument.startPage(pageInfo);
		
		Utils.logDebug("page " + currentPage);
		
		Canvas canvas = currentPage.getCanvas();
		
		Utils.logDebug("canvas " + canvas);
		
		graphics = GraphicsImpl.create(canvas);
		
		Utils.logDebug("m_gr " + graphics);
		
		return graphics;
	}
	
	void finishCurrentPage()
	{
		Utils.logDebug("closePage");

		if (currentPage != null)
		{
			pdfDocument.finishPage(currentPage);
			currentPage = null;
		}

		if (graphics != null)
		{
			graphics = null;
		}
	}
}
