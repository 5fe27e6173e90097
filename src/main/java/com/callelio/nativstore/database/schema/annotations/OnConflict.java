/*
 * Conflict actions a column can declare; @Keep keeps them through code shrinking.
 */
package com.callelio.nativstore.database.schema.annotations;

import android.support.annotation.Keep;

@Keep
public enum OnConflict {
    REPLACE,
    IGNORE,
    ABORT,
    NONE
}
