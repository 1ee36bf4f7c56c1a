package com.nortetix.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as persisted in a table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The name of the table; if this attribute is missing, the simple class name is used.
     */
    String tableName() default "";

    /**
     * False to allow a class without a primary key column.
     */
    boolean doCheckForPrimaryKey() default true;
}
