package com.nortetix.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a field with info to help put together a join.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Relationship {

    /**
     * The foreign key column from this table to the target table.
     * @return If there is a column (foreign-key for multiple-valued relationships) that has a primary key named e.g. "employeeId" pointing to a table "employees" with primary key "employeeId", this method should return "employeeId".
     *
     *  You can also use subqueries.
     */
    String foreignKey() default "";

    // For to-one relationships this is ANDed onto the join condition.
    String additionalQualifier() default "";

    // When empty, it is derived from the target's single primary key column or field name.
    String primaryKeyInTarget() default "";

    // When empty, the alias is "r" plus the relationship's position among to-one fields.
    String alias() default "";
}
