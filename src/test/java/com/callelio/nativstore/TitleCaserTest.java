/*
 * Checks TitleCaser.toTitleCase on mixed-case words, the empty string and null, run under
 * Robolectric.
 */
package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callelio.nativstore.http2.TitleCaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device name sent in the request headers is title-cased by TitleCaser. */
@RunWith(RobolectricTestRunner.class)
public class TitleCaserTest {
    @Test
    public void uppercasesFirstLetterOfEachWordOnly() {
        // Only first letters change: the rest of "wORLD" stays as typed, both spaces survive, and
        // the x after the digit becomes X.
        assertEquals("Hello  WORLD 2X", TitleCaser.toTitleCase("hello  wORLD 2x"));
        assertEquals("", TitleCaser.toTitleCase(""));
        assertNull(TitleCaser.toTitleCase(null));
    }
}
