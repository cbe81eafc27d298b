package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.PrinterDriver
{
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	/**
	 * Returns encoded rows, consumed in groups of three colour planes, as sendImage relies on.
	 */
	private static native byte[][] coloredTIFFEncoding(int[] pixels, int height, int width);

	private void writeBytes(String command) throws PrinterException{

		// Uses the platform default charset; the commands are plain ASCII.
		byte[] bytes = command.getBytes();
		try
		{
			outputStream.write(bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new PrinterException("Error during writing bytes", 4);
		}
	}

	/**
	 * Получить PCL код бумаги
	 *
	 * @param paperSize стандартный код бумаги
	 *
	 * @return PCL код бумаги
	 */
	public static int getPclPaperCode(PaperSizeEnum paperSize)
	{
		if (paperSize == PaperSizeEnum.A4)
		{
			// AUTO, A4 and unknown sizes all fall back to the same code as A4.
			return 26;
		}
		else if (paperSize == PaperSizeEnum.AUTO)
		{
			return 26;
		}
		else if (paperSize == PaperSizeEnum.CUSTOM)
		{
			return 101;
		}
		else if (paperSize == PaperSizeEnum.LETTER)
		{
			return 2;
		}
		else if (paperSize == PaperSizeEnum.LEGAL)
		{
			return 3;
		}
		else if (paperSize == PaperSizeEnum.EXECUTIVE)
		{
			return 1;
		}
		else if (paperSize == PaperSizeEnum.A5)
		{
			return 25;
		}
		else if (paperSize == PaperSizeEnum.B5)
		{
			return 45;
		}
		else if (paperSize == PaperSizeEnum.ENV_10)
		{
			return 81;
		}
		else if (paperSize == PaperSizeEnum.ENV_DL)
		{
			return 90;
		}
		else if (paperSize == PaperSizeEnum.ENV_C6)
		{
			return 92;
		}
		else if (paperSize == PaperSizeEnum.JAPANESE_POSTCARD)
		{
			return 71;
		}
		else if (paperSize == PaperSizeEnum.A6)
		{
			return 73;
		}
		else if (paperSize == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED)
		{
			return 72;
		}
		else
		{
			return 26;
		}
	}

	@Override
	public void start2(int paperSizeCode, OutputStream outputStream, InputStream inputStream) throws PrinterException
	{
		// PCL3 language
		// Основными коммандами PCL3 являются:
		// 1) Начало и конец задания на печать
		// 2) Начало и конец печати страницы
		// 3) Управление курсором
		// 4) Команды установки размера бумаги, ориентации, расположения и качества печати

		PaperSizeEnum paperSizeEnum = PaperSizeEnum.AUTO;
		// An unmatched code leaves AUTO; codes are unique, so at most one constant matches.
		for (PaperSizeEnum size : PaperSizeEnum.values())
		{
			if (size.getCode() == paperSizeCode)
			{
				paperSizeEnum = size;
			}
		}

		this.outputStream = outputStream;
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);

		// <ESC>%-12345X - UEL / Universal Exit Language

		// <ESC>E - printer reset to factory settings
		// This reset makes all settings to consider current settings (paper tray, paper size, orientation, etc...)

		writeBytes("\033" + "%-12345X");
		// The reset follows the UEL so that the settings below start from the defaults.
		writeBytes("\033" + "E");

		// <ESC>&l#A - page size
		writeBytes(String.format("\033" + "&l%dA", getPclPaperCode(paperSizeEnum)));
		// <ESC>&l#E - top margin
		writeBytes(String.format("\033" + "&l%dE", 0));
		// <ESC>&l#L - page brake mode
		writeBytes(String.format("\033" + "&l%dL", 0));

		// <ESC>*t300R - resolution
		writeBytes(String.format("\033" + "*t%dR", 300));
		// <ESC>*r#U - color mode ( 0-1 - monochrome, 2-3 RGB)
		writeBytes(String.format("\033" + "*r%dU", 3));
		// <ESC>*r0F - clears the source raster height (number of rows)
		writeBytes("\033" + "*r0F");
		// <ESC>*r1A - begin raster graphics
		writeBytes("\033" + "*r1A");
		// <ESC>*b#M - compresion mode
		// 2 - TIFF 4.0
		writeBytes(String.format("\033" + "*b%dM", 2));
	}

	@Override
	public void sendImage(Bitmap image) throws PrinterException
	{
		/*Choose among compression modes (0 = "None", 1 = "Run Length", 2 = "TIFF 4.0", 3 = "Delta row")
		 * Another tag is V
		 * This is what the command looks like: <ESC>*b#V <Binary data>
		 * Number of Binary data bytes, which are to follow (V) or to be added to the previous data (W) in the
		 * raster graphics to be printed after the TIFF data has been uncompressed */

		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);

		int height = image.getHeight();
		int width = image.getWidth();
		int colorComponent = 1;

		/* Convert image to 3 monochrome TIFF images, where one image is red, green or blue */
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[][] colorComponents;

		colorComponents = coloredTIFFEncoding(pixels, height, width);

		// Every third plane is sent with W and the first two with V, giving one raster row per
		// group of three planes.
		for (int i = 0; i < colorComponents.length; i++){

			if (colorComponent != 3)
				writeBytes(String.format("\033" + "*b%dV", colorComponents[i].length));
			else
				writeBytes(String.format("\033" + "*b%dW", colorComponents[i].length));

			colorComponent++;
			if (colorComponent > 3) {colorComponent = 1;}

			try
			{
				outputStream.write(colorComponents[i]);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new PrinterException("Error during writing bytes", 4);
			}
		}
	}

	@Override
	public void newPage2() throws PrinterException
	{
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);
		// A form feed ejects the page; raster mode stays active until endPrinting2.
		writeBytes("\f");
	}

	@Override
	public void endPrinting2() throws PrinterException
	{
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);

		// <ESC>*rC - end raster graphics
		writeBytes("\033" + "*rC");
		// <ESC>%-12345X - UEL / Universal Exit Language
		writeBytes("\033" + "%-12345X");
		// <ESC>E - Printer reset to factory settings
		writeBytes("\033" + "E");

		try
		{
			outputStream.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
