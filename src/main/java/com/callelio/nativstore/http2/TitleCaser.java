/*
 * Capitalises the first letter of each word, where a word begins at the start of the string or
 * after whitespace. Other letters are left unchanged, so "hELLO (world" becomes "HELLO (World";
 * null or empty input is returned as is.
 */
package com.callelio.nativstore.http2;

import android.text.TextUtils;

public final class TitleCaser {

    public static String toTitleCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] chars = str.toCharArray();
        StringBuilder builder = new StringBuilder();
        boolean next = true;
        for (char c : chars) {
            if (next && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                next = false;
            } else {
                if (Character.isWhitespace(c)) {
                    next = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }

}
