/*
 * Reads and writes JavaBeans properties through their getter and setter methods, finding the
 * property descriptor by delegating to Binding with the bean's runtime class. Reading reports
 * failures as unchecked exceptions, while writing passes the checked reflection exceptions to the
 * caller.
 */
package com.nortetix.data;

import com.nortetix.binding.Binding;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes JavaBeans properties by name.
 */
public class BeanUtils {
    private BeanUtils() {
    }

    /** Reads the property through its getter; failures are rethrown unchecked. */
    public static Object readValue(final Object bean, final String property) {
        // The lookup uses the runtime class, so a property declared only by a subclass is still
        // found; a null bean fails here with a NullPointerException.
        final Method getter = getPropertyNamed(bean.getClass(), property).getReadMethod();
        if (getter == null) {
            throw new IllegalArgumentException("Property " + property + " of " + bean.getClass().getName() + " can't be read");
        }
        try {
            return getter.invoke(bean);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            // InvocationTargetException holds the getter's own exception as its cause, so that
            // exception stays reachable through the cause chain.
            throw new IllegalStateException("Could not read " + property + " of " + bean.getClass().getName(), e);
        }
    }

    /** Writes the property through its setter. */
    public static void writeValue(final Object bean, final String property, final Object value)
            throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        final Method setter = getPropertyNamed(bean.getClass(), property).getWriteMethod();
        if (setter == null) {
            // Unlike readValue, a missing setter is reported with the checked
            // IntrospectionException that this method already declares.
            throw new IntrospectionException("Property " + property + " of " + bean.getClass().getName() + " can't be written");
        }
        // An exception thrown by the setter arrives wrapped in InvocationTargetException, and a
        // value of the wrong type fails with IllegalArgumentException from Method.invoke.
        setter.invoke(bean, value);
    }

    /** @throws IllegalArgumentException when the class has no such property */
    public static PropertyDescriptor getPropertyNamed(final Class<?> beanClass, final String property) {
        return Binding.getPropertyNamed(beanClass, property);
    }

    public static PropertyDescriptor getPropertyNamed(final BeanInfo beanInfo, final String property) throws IntrospectionException {
        return Binding.getPropertyNamed(beanInfo, property);
    }
}
