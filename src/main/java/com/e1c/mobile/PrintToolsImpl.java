/*
 * Static entry points for printing bitmaps. connectToPrinter picks a PCL3 or ZPL driver and
 * remembers the paper size code. startPrinting hands that code and the connection's streams to the
 * driver, newPage and sendImageToPrinter forward to it, and endPrinting finishes the job and
 * disconnects. The driver and paper code are shared static state, so connectToPrinter must run
 * first; each PrinterException becomes its error code, and 0 means success.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import java.io.InputStream;
import java.io.OutputStream;

class PrintToolsImpl
{
	private static PrinterDriver driver;
	private static int paperSizeCode;

	@Keep
	public static boolean connectToPrinter(String printerAddress, String printerName, int port, int connectionType,
										   int paperSize, int language)
	{
		/*Define driver*/
		paperSizeCode = paperSize;
		// 0 - PCL3, 1 - ZPL
		if (language == 0)
		{
			driver = new PrinterDriverPCL3();
		}
		else if (language == 1)
		{
			driver = new PrinterDriverZPL();
		}
		else
		{
			// Any other language value returns false with no connection attempt, although the
			// paper code is already stored.
			return false;
		}
		
		return PrinterConnection.connect2(printerAddress, printerName, port, connectionType);
	}

	@Keep
	public static int disconnectLastConnection()
	{
		try
		{
			PrinterConnection.disconnect2();
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int endPrinting()
	{
		try
		{
			driver.endPrinting2();
			// Disconnect follows the driver's end sequence; if the driver throws, its code is
			// returned before any disconnect.
			PrinterConnection.disconnect2();
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int newPage()
	{
		try
		{
			driver.newPage2();
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int sendImageToPrinter(Bitmap image)
	{
		try
		{
			driver.sendImage(image);
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int startPrinting()
	{
		try
		{
			driver.start2(paperSizeCode, PrinterConnection.getOutputStream(), PrinterConnection.getInputStream());
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	@Keep
	public static int startSearchingPrinters(long searchHandle)
	{
		try
		{
			PrinterConnection.startSearching(searchHandle);
		}
		catch (PrinterException e)
		{
			return e.getErrorCode();
		}
		return 0;
	}

	/**
	 * Drivers are called with start2 first, then sendImage and newPage2 for each page, then
	 * endPrinting2.
	 */
	public interface PrinterDriver
	{
		void start2(int paperSizeCode, OutputStream outputStream, InputStream inputStream) throws PrinterException;
		void newPage2() throws PrinterException;
		void sendImage(Bitmap bitmap) throws PrinterException;
		void endPrinting2() throws PrinterException;
	}
}
