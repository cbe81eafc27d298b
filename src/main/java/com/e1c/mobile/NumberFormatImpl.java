/*
 * Wraps a locale's NumberFormat in static helpers that format and parse numbers as decimal strings
 * or doubles, and that read or change its decimal and grouping separators. Each helper takes the
 * format made by create as its first argument. Most helpers act only when that format is a
 * DecimalFormat; otherwise they return null or zero, or do nothing. The two format helpers share
 * one static buffer and field position and clear both before each call.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

@Keep
class NumberFormatImpl
{
	/**
	 * Shared output for the format calls; DecimalFormat appends to it, so it must be emptied first
	 * or earlier results would stay in front.
	 */
	private static StringBuffer sStringBuffer = new StringBuffer();
	private static FieldPosition sFieldPos = new FieldPosition(0);

	static NumberFormat create(String tag)
	{
		return NumberFormat.getInstance(Utils.parseLocale(tag));
	}

	static String formatDecimal(NumberFormat __this, String value)
	{
		String ret = null;
		
		if (__this instanceof DecimalFormat)
		{
			sStringBuffer.setLength(0);
			sFieldPos.setBeginIndex(0);
			sFieldPos.setEndIndex(0);
			
			DecimalFormat format = (DecimalFormat)__this;
			
			// Going through BigDecimal keeps all integer digits of the string; for example,
			// "12345678901234567890.5" is not squeezed into a double first.
			BigDecimal number = new BigDecimal(value);
			format.format(number, sStringBuffer, sFieldPos);
			
			ret = sStringBuffer.toString();
		}
		
		return ret;
	}
	
	static String formatDouble(NumberFormat __this, double dval)
	{
		sStringBuffer.setLength(0);
		sFieldPos.setBeginIndex(0);
		sFieldPos.setEndIndex(0);
		
		DecimalFormat format = (DecimalFormat)__this;
		return format.format(dval, sStringBuffer, sFieldPos).toString();
	}

	static char getDecimalSeparator(NumberFormat __this)
	{
		char ret = 0;
		
		if (__this instanceof DecimalFormat)
		{
			DecimalFormat format = (DecimalFormat)__this;
			DecimalFormatSymbols sym = format.getDecimalFormatSymbols();
			ret = sym.getDecimalSeparator();
		}
		
		return ret;
	}
	
	static char getGroupingSeparator(NumberFormat __this)
	{
		char ret = 0;
		
		if (__this instanceof DecimalFormat)
		{
			DecimalFormat format = (DecimalFormat)__this;
			DecimalFormatSymbols sym = format.getDecimalFormatSymbols();
			ret = sym.getGroupingSeparator();
		}
		
		return ret;
	}
	
	static String parseDecimal(NumberFormat __this, String string, ParsePosition pos) {
		String ret = null;

		if (__this instanceof DecimalFormat) {
			DecimalFormat decimalFormat = (DecimalFormat)__this;
			// This flag stays set on the passed format, so later parses through it, including
			// parseDouble, also produce BigDecimal values.
			decimalFormat.setParseBigDecimal(true);

			// Parsing starts at pos's index and moves it past the consumed text; for example,
			// "12,5abc" with ',' as the decimal separator yields "12.5" and index 4, and a failed
			// parse returns null.
			BigDecimal value = (BigDecimal)decimalFormat.parse(string, pos);

			if (value != null) {
				ret = value.toString();
			}
		}

		return ret;
	}

	static double parseDouble(NumberFormat __this, String string, ParsePosition pos)
	{
		DecimalFormat format = (DecimalFormat)__this;
		return format.parse(string, pos).doubleValue();
	}

	static void setDecimalSeparator(NumberFormat __this, char decimalSeparator)
	{
		if (__this instanceof DecimalFormat)
		{
			DecimalFormat format = (DecimalFormat)__this;
			// The symbols come back as a copy, so the change takes effect only once they are
			// written back below.
			DecimalFormatSymbols    sym = format.getDecimalFormatSymbols();
			sym.setDecimalSeparator(decimalSeparator);
			format.setDecimalFormatSymbols(sym);
		}
	}

	static void setGroupingSeparator(NumberFormat __this, char groupingSeparator)
	{
		if (__this instanceof DecimalFormat)
		{
			DecimalFormat format = (DecimalFormat)__this;
			DecimalFormatSymbols    sym = format.getDecimalFormatSymbols();
			sym.setGroupingSeparator(groupingSeparator);
			format.setDecimalFormatSymbols(sym);
		}
	}
}
