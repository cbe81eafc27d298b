/*
 * A checked exception with a message and an integer code; the no-argument form uses code zero.
 */
package com.e1c.mobile;

class PrinterException extends Exception{
	public PrinterException(){
		super();
		errorCode = 0;
	}

	public PrinterException(String message, int code){
		super(message);
		errorCode = code;
	}
	public final int getErrorCode() {
		return errorCode;
	}
	private int errorCode;

	
	
}
