package com.nortetix.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>This annotation may be declared on methods to indicate whether
 * they must be executed on the EDT or forbidden from EDT use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EDT {
    /**
     * true means the method must run on the EDT; false means it must not.
     */
    boolean value();
}
