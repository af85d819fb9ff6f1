// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that is stored in a column. Fields without it are not stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** The column name; empty means the field name. */
    String name() default "";

    boolean notNull() default false;
}
