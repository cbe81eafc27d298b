package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrinterDriver
{
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private ArrayList<Pair<String, Integer>> imageList;

	// Global object for synchronization
	private static Object lock = new Object();

	private byte[] response = null;

	// The class for reading a response from the printer using a separate thread
	public class ResponseReader extends Thread{
		// The maximum length of the binary string
		private int expectedLength;

		// Times to wait for a response from the printer (polling)
		private int maxPolls;

		public ResponseReader(int expectedLength, int maxPolls){
			this.expectedLength = expectedLength;
			this.maxPolls = maxPolls;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[expectedLength];

			int pollCount = 0;
			// Polling delay
			int delay = 10;

			try{
				//Wait for data from printer
				while (inputStream.available() == 0 && pollCount < maxPolls){
					
					pollCount += 1;
					// delay of 10 milliseconds
					Thread.sleep(delay);
					
				}

				// If no data arrives, response stays null and checkPrinterStatus reports a read
				// error.
				if (inputStream.available() != 0) {

					int bufferPointer = 0;
					byte[] temp = new byte[1];

					do {

						inputStream.read(temp, 0, 1);
						buffer[bufferPointer++] = temp[0];

					} while (bufferPointer != expectedLength);

					// Set the value of the response variable from an external class
					PrinterDriverZPL.this.response = buffer.clone();

				}

				// Release the lock
				synchronized (lock){
					// notify must always run, including on failure, or checkPrinterStatus waits
					// forever.
					lock.notify();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Release the lock
				synchronized (lock){
					lock.notify();
				}
			}
		}
	}

	private void writeLabelSetup(int labelLength) throws PrinterException{

		/* ^XA - start format
		 * ^MN - media tracking N (continuous media)
		 * ^LL - label length
		 * ^LH - label home (0,0)
		 * ^JUS - save settings in printer
		 * ^XZ - at the end of the format */

		writeBytes("^XA");
		writeBytes(String.format("^MN%s", "N"));
		writeBytes(String.format("^LL%d", labelLength));
		writeBytes(String.format("^LH%d,%d", 0, 0));
		writeBytes(String.format("^JU%s", "S"));
		writeBytes("^XZ");

	}

	// The method return bytes array that is converted to hexadecimal string.
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private String toHex(byte[] data){

	    char[] outputBuffer = new char[data.length * 2];

	    for (int index = 0; index < data.length; ++index){
		    
		    // Masking turns the signed byte into 0..255; for example, -1 becomes 255, which is
		    // written as "FF".
		    int i = data[index] & 0xFF;
		    
		    outputBuffer[index * 2] = HEX_DIGITS[i >>> 4];
		    outputBuffer[index * 2 + 1] = HEX_DIGITS[i & 0x0f];
		    
	    }

	    return new String(outputBuffer);
	}

	// Encodes the image pixels into GRF raster data
	private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);

	private void checkPrinterStatus() throws PrinterException{
		/* Check if the printer is not ready or error code is not zero.
		 * If the printer is ready, all the bits in the response word will be zero. */

		writeBytes("~HS");

		// It is reset so that a response left from an earlier check cannot be mistaken for this
		// one.
		response = null;

		/* Start a thread to read response asynchronously and wait while response reader will finished reading data.
		 * The thread is started while the lock is held, so its notify cannot come before wait.
		 * When Response reader will finished its work, wait method here will stop waiting and continue executing. */
		synchronized (lock){
			new ResponseReader(80, 1000).start();
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/* To determine paper-out status, you must check the 6th character in the first line of the printer's
		 * response to the ~HS command. A 1 indicates that there is a paper-out condition. These low-numbered character
		 * positions can also better determine specific error conditions. */

		String status;		
		try
		{
			status = new String(response, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new PrinterException("Error during reading bytes", 4);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			throw new PrinterException("Error during reading bytes", 4);
		}

		/* Array of offsets: to read the paper-out status (5), the number of labels remaining in the batch
		 * being printed (45). */

		if (Character.getNumericValue(status.charAt(5)) == 1 ||
				Character.getNumericValue(status.charAt(45)) == 1){

			throw new PrinterException("Out of paper", 5);
			
		}
	}

	private void deleteStoredImages() throws PrinterException{
		/* This function deletes all images, which are encoded as raster and stored in the Zebra printer. */
		if (imageList.size() == 0)
			return;
		writeBytes("^XA");
		for (Pair<String, Integer> item : imageList){
		
			/* ^ID command deletes fonts or graphics stored in memory
			 * R: - Choose to delete the file stored in DRAM
			 * The prefix of variable name "item.first" must be the same as the parameter "o" in command that stores this image */
			 
			writeBytes(String.format("^ID%s:%s", "R", "R" + item.first));
			writeBytes("^FS");
		}
		writeBytes("^XZ");
		imageList.clear();
	}

	private void writeBytes(String command) throws PrinterException{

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

	@Override
	public void start2(int paperSizeCode, OutputStream outputStream, InputStream inputStream) throws PrinterException
	{
		this.outputStream = outputStream;
		this.inputStream = inputStream;
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);
		imageList = new ArrayList<Pair<String, Integer>>();

		checkPrinterStatus();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void sendImage(Bitmap image) throws PrinterException
	{
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);

		// Get pixel data from the image
		int height = image.getHeight();
		int width = image.getWidth();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rasterCode;
		rasterCode = encodeBitmapToGRF(pixels, height, width);
		// Determine the total number of bytes of data
		int totalBytes = rasterCode.length;
		// Determine the length in bytes of one row of data
		int rowLength = totalBytes / height;
		// Define the name of the variable with the image
		String variableName = "IMAGE" + String.valueOf(imageList.size() + 1) + ".GRF";
		imageList.add(new Pair<String, Integer>(variableName, height));
		/*~DGd:o.x,t,data
		  Download Graphics
		  Now print graphical information in hexadecimal notation to the printer memory
		  Parameters:
		     d: Letter "R:" This is the location of the variable -
		        R: / The directory to which we "download" our graphic file.
		        By default, the "R" directory exists
		    o: The name of the variable in which we will store the image.
		       You must add GRF to the end to indicate that the file is graphic
		    x: Total number of bytes in bitmap file
		    t: Number of bytes of data in one row in the file.
		   Data: Data in hexadecimal format relative to t */
		writeBytes(String.format("~DG%s%s,%d,%d,%s\n", "R", variableName, totalBytes, rowLength, toHex(rasterCode)));
	}

	@Override
	public void newPage2() throws PrinterException
	{
		// The label length is the sum of the image heights, since the images are stacked
		// vertically.
		int imagesTotalHeight = 0;
		for (Pair<String, Integer> variable : imageList){
			imagesTotalHeight += variable.second;
		}
		// Reset label setup
		writeLabelSetup(imagesTotalHeight);

		/* Actual printing of the image from the Format Begin object
		 * ^XA - start format */
		writeBytes("^XA");
		// ^PO - print orientation where I is inverted
		writeBytes(String.format("^PO%s", "I"));
		int prevOffset = 0;
		for (Pair<String, Integer> variable : imageList){
			/* Field parameters
			 * ^FOx,y to determine the location of the upper left corner of the image field */
			writeBytes(String.format("^FO%d,%d", 0, prevOffset));
			/*Recall the image from the printer memory
			 * The first parameters d and o the same as when downloading (described above)
			 * the last two parameters are the horizontal and vertical magnification factors */
			writeBytes(String.format("^XG%s%s,%d,%d", "R", variable.first, 1, 1));
			// Stop field commands
			writeBytes("^FS");
			prevOffset += variable.second;
		}
		// End of format
		writeBytes("^XZ");

		// Delete stored image from printer memory
		deleteStoredImages();
	}

	@Override
	public void endPrinting2() throws PrinterException
	{
		if (this.outputStream == null) throw new PrinterException("Output Stream is null", 4);
		// Print any pending data in the buffer
		newPage2();
		// Delete stored image from printer memory
		deleteStoredImages();
		// Check status to determine commands processing status
		checkPrinterStatus();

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
