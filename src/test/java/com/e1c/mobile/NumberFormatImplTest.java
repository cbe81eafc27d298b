/*
 * Checks that a locale-built NumberFormat reports its separators, formats decimal strings and
 * doubles, and parses back into a plain decimal string or a double while moving a ParsePosition.
 * It then checks that changing the separators on the same format object changes later output.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.text.ParsePosition;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatImplTest {

    @Test
    public void numbersFormatAndParseInALocaleAndTheSeparatorsCanBeSet() {
        NumberFormat format = NumberFormatImpl.create("de_DE");
        assertEquals(',', NumberFormatImpl.getDecimalSeparator(format));
        assertEquals('.', NumberFormatImpl.getGroupingSeparator(format));
        assertEquals("1.234.567,891", NumberFormatImpl.formatDecimal(format, "1234567.891"));
        assertEquals("1.234,5", NumberFormatImpl.formatDouble(format, 1234.5));

        ParsePosition pos = new ParsePosition(0);
        // Parsing stops after "1.234,56", which is 8 characters, and leaves " EUR" unread. The
        // result is rewritten with a dot and without grouping.
        assertEquals("1234.56", NumberFormatImpl.parseDecimal(format, "1.234,56 EUR", pos));
        assertEquals(8, pos.getIndex());
        assertEquals(2.5, NumberFormatImpl.parseDouble(format, "2,5", new ParsePosition(0)), 0);
        pos = new ParsePosition(0);
        // A leading non-digit fails the parse at once: the result is null and the error index is
        // 0.
        assertNull(NumberFormatImpl.parseDecimal(format, "x1", pos));
        assertEquals(0, pos.getErrorIndex());

        // The separators are set on the format object itself, so they hold for every later call on
        // it.
        NumberFormatImpl.setDecimalSeparator(format, '.');
        NumberFormatImpl.setGroupingSeparator(format, ' ');
        assertEquals("1 234.5", NumberFormatImpl.formatDouble(format, 1234.5));
        // The sign is kept and grouping is every three digits: 12345678.9 becomes "-12 345 678.9".
        assertEquals("-12 345 678.9", NumberFormatImpl.formatDecimal(format, "-12345678.9"));
    }
}
