/*
 * Column types for @Column.type; @Keep keeps them through code shrinking.
 */
package com.callelio.nativstore.database.schema.annotations;

import android.support.annotation.Keep;

@Keep
public enum SQLType {
    INTEGER,
    TEXT,
    FLOAT,
    DATE,
    REAL,
    BOOLEAN
}
