/*
 * Parses whole numbers, decimals and comma lists from text, and checks which inputs fall back to
 * the default. A single value turns to the default when it is null or malformed. A list keeps one
 * slot per entry and puts the default in the slots that fail. A null list gives null.
 */
package com.beldero.hear.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Numbers typed or stored as text fall back to the default when they do not parse.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrayParserTest {
    @Test
    public void singleValuesFallBackToTheDefault() {
        assertEquals(42, ArrayParser.parseIntOr("42", 0));
        assertEquals(-1, ArrayParser.parseIntOr("4.5", -1));
        // The leading space alone makes the text unparseable, so single values are not trimmed.
        assertEquals(-1, ArrayParser.parseIntOr(" 4", -1));
        // An empty string fails like any other malformed text and yields the default passed in.
        assertEquals(Integer.MIN_VALUE, ArrayParser.parseIntOr("", Integer.MIN_VALUE));
        assertEquals(7, ArrayParser.parseIntOr(null, 7));
        assertEquals(2.5, ArrayParser.parseDoubleOr("2.5", 0), 0);
        assertEquals(-1, ArrayParser.parseDoubleOr("x", -1), 0);
        assertEquals(3, ArrayParser.parseDoubleOr(null, 3), 0);
    }

    @Test
    public void listsSplitOnCommasWithTheDefaultForBadEntries() {
        assertArrayEquals(new double[] {1, 2.5, 0, 3},
                ArrayParser.parseDoubleArray("1,2.5,,3", 0), 0);
        // The empty entry after the last comma is dropped rather than turned into a default, as
        // String.split drops trailing empty strings.
        assertArrayEquals(new double[] {1, 2}, ArrayParser.parseDoubleArray("1,2,", 0), 0);
        // An empty string still gives one entry, the default, rather than an empty array.
        assertArrayEquals(new double[] {9}, ArrayParser.parseDoubleArray("", 9), 0);
        assertArrayEquals(new int[] {1, 9, 3}, ArrayParser.parseIntArray(" 1, 2,3 ", 9));
        // For lists, null input gives null rather than an array of defaults.
        assertNull(ArrayParser.parseIntArray(null, 0));
        assertNull(ArrayParser.parseDoubleArray(null, 0));
    }
}
