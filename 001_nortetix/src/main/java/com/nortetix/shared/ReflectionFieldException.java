package com.nortetix.shared;

/**
 * Thrown when a field named in a chain can't be found on an object or its superclasses.
 */
public class ReflectionFieldException extends NoSuchFieldException {
    private final Class<?> fieldClass;
    private final String fieldName;
    private final transient Object instance;

    public ReflectionFieldException(final String message, final Class<?> fieldClass, final String fieldName,
                                    final Object instance, final NoSuchFieldException cause) {
        super(message);
        initCause(cause);
        this.fieldClass = fieldClass;
        this.fieldName = fieldName;
        this.instance = instance;
    }
}
