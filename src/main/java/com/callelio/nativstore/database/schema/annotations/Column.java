/*
 * Runtime-readable column description: name, SQL type, key, auto-increment, null, unique and
 * conflict settings.
 */
package com.callelio.nativstore.database.schema.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    /**
     * Has no default, so every use must give a type.
     */
    SQLType type();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean nullable() default false;

    boolean unique() default false;

    OnConflict onConflict() default OnConflict.NONE;
}
