/*
 * Runtime-readable table description: column-name indices, columns to leave out, and named
 * relations, each optionally unique and holding references to targets that may cascade.
 */
package com.callelio.nativstore.database.schema.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Each Index lists the column names it covers.
     */
    Index[] indices() default {};

    String[] ignoredColumns() default {};

    Relation[] relations() default {};

    @Retention(RetentionPolicy.RUNTIME)
    @interface Index {
        String[] columns();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Relation {
        String name();

        boolean unique() default false;

        Reference[] references();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Reference {
        String target();

        boolean cascade() default false;
    }
}
