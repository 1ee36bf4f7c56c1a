/*
 * Describes a value that could not be written to a bean property: it keeps the property, the value
 * and the cause, and its message names the property as declaring class plus property name.
 */
package com.nortetix.binding;

import org.jetbrains.annotations.Nullable;

import java.beans.PropertyDescriptor;

/**
 * Thrown when a bound value can't be written to its target property.
 */
public class ValueWriteException extends Exception {
    /**
     * Both fields are transient, so they are left out when the exception is serialized and read
     * back as null.
     */
    private final transient PropertyDescriptor target;
    private final transient Object newValue;

    /**
     * The message joins the value, the described property and the cause's toString; a null target
     * appears as <unknown property>.
     */
    public ValueWriteException(final PropertyDescriptor target, final Object newValue, final Throwable cause) {
        this("Could not write " + newValue + " to " + describe(target) + ": " + cause, target, newValue, cause);
    }

    public ValueWriteException(final String message, final PropertyDescriptor target, final Object newValue, final Throwable cause) {
        super(message, cause);
        this.target = target;
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The class that declares the property's accessors, or the property's own type when it has none. */
    public static Class<?> classForProperty(final PropertyDescriptor property) {
        // The setter's class wins over the getter's when each is declared in a different class.
        if (property.getWriteMethod() != null) {
            return property.getWriteMethod().getDeclaringClass();
        }
        if (property.getReadMethod() != null) {
            return property.getReadMethod().getDeclaringClass();
        }
        return property.getPropertyType() == null ? Object.class : property.getPropertyType();
    }

    private static String describe(@Nullable final PropertyDescriptor property) {
        return property == null ? "<unknown property>" : classForProperty(property).getName() + "." + property.getName();
    }
}
