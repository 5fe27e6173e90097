/*
 * Reports whether a string holds at least one character from the Unicode Hebrew block.
 */
package com.callelio.nativstore.util;

import java.util.regex.Pattern;

public final class HebrewDetector {
    public static boolean containsHebrew(String text) {
        try {
            Pattern hebrew = Pattern.compile("\\p{InHebrew}", Pattern.UNICODE_CASE);
            boolean isHebrew = false;
            // Stops at the first Hebrew character. Empty text gives false, and null text throws
            // inside the try, which also gives false.
            for (int t = 0; t < text.length() && !isHebrew; t++) {
                isHebrew = hebrew.matcher("" + text.charAt(t)).matches();
            }
            return isHebrew;
        } catch (Exception e) {
            return false;
        }
    }
}
