package com.nortetix.database;

import java.lang.reflect.Field;

/**
 * Supplies an {@link SqlConverter} for a java field of the given type.
 */
public interface ConverterProvider {

    /**
     * Gets both the field and its type, so a provider can choose by either.
     */
    SqlConverter getConverterForType(Field field, Class<?> type);
}
