package com.nortetix.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a table join.
 * Say you have cars with a fixed list of owners. You might want a dropdown or list in your user interface that
 * shows values not only from the "cars" table but also the "owners" table.
 *
 * Thus one would create the Join using {@code Join(tableName="owners",tableAlias="o",foreignKey="ownerId",primaryKeyInTarget="id")}
 *
 * This is equivalent to doing a join of "owners" on "my_table.ownerId=o.id"
 *
 * Say you had a join table for many-to-many stuff you want to not show (isActive of false, e.g.), the values of
 * additionalQualifier should look something like {@code active=0}, which is then appended to the join condition with AND in the generated SQL.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Join {

    @NotNull
    String tableName();

    @NotNull
    String tableAlias();

    @NotNull
    String foreignKey();

    @NotNull
    String primaryKeyInTarget();

    /**
     * Empty means no AND clause is added to the join condition.
     */
    String additionalQualifier() default "";

    /**
     * The constant name is written as-is into the SQL, e.g. "Left JOIN".
     */
    JoinType joinType() default JoinType.Left;

    enum JoinType{Inner, Left, Right}
}
