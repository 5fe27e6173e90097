/*
 * Supplies the current time and a cache limit that depends on the database settings flag.
 */
package com.callelio.nativstore.util;

import java.util.Calendar;
import java.util.Date;

public final class ClockUtils {

    public static final int DEFAULT_CACHE_LIMIT = GeneralUtils.isDatabaseFlagSet() ? 20 : 360;

    public static Date now() {
        return Calendar.getInstance().getTime();
    }
}
