package com.nortetix.binding;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Represents a bidirectional binding between a property on a primary object and a property on a secondary
 * object. Property paths may be chained with "." (for example "address.city").  Construct a Binding and call
 * {@link #install()}; changes are then propagated between both properties, converting values where possible,
 * optionally through a {@link Format} (see {@link #setFormat(Format, boolean)}) and through linked values
 * (see {@link #link(Object, Object)}).</p>
 *
 * <p>
 * <h5>Sample use</h5>
 * The following creates a bidirectional binding between the <tt>frontWheelSize</tt> property on the <tt>bike</tt>
 * object and the <tt>handleWidth</tt> property on the <tt>pilot</tt> object.
 * <pre>Binding binding = new Binding(bike, "frontWheelSize", pilot, "handleWidth");
 * binding.install();</pre>
 * </p>
 */
public class Binding {

    /**
     * The log stream for all messages.
     */
    private static final Logger log = Logger.getLogger(Binding.class.getName());

    /**
     * Argument list for invoking getters.
     */
    private static final Object[] NO_ARGS = {};

    /**
     * The descriptor of the "origin" property of {@link OneWayBinding}, used as the target property for
     * links within a property chain.
     */
    private static final PropertyDescriptor ORIGIN_DESC = Binding.getPropertyNamed(OneWayBinding.class, "origin");

    /**
     * First link of the primary chain; null until install().
     */
    private OneWayBinding primaryBindingStart = null;

    /**
     * The object at the end of the binding chain in the primary property, if that chain exists.
     */
    private OneWayBinding primaryBindingEnd = null;

    /**
     * The descriptor for the property on the object that this binding is bound to at the end of the
     * binding chain, if such a property exists.  Otherwise, this is <tt>null</tt>.
     */
    private PropertyDescriptor primaryDescriptorEnd = null;

    protected OneWayBinding secondaryBindingStart = null;

    /**
     * The object at the end of the binding chain in the secondary property, if that chain exists.
     */
    private OneWayBinding secondaryBindingEnd = null;

    /**
     * The descriptor for the property on the object that this binding is bound to at the end of the
     * binding chain, if such a property exists.  Otherwise, this is <tt>null</tt>.
     */
    private PropertyDescriptor secondaryDescriptorEnd = null;

    /**
     * The format for this binding; only if not null should the format be used.
     */
    private Format format = null;

    /**
     * The direction of the formatter is from primary to secondary if true, and from secondary to primary
     * if false.
     */
    private boolean formatPrimaryToSecondary;

    private final String primaryProperty;
    private final String secondaryProperty;
    // for restartable bindings
    @Nullable
    private Object startingPrimaryObject;
    private Object startingSecondaryObject;

    /**
     * Set by install(), so toString() returns null before that.
     */
    private String description;

    /**
     * Once set, install() throws and getOriginObject() always throws.
     */
    private boolean hasBeenGCd = false;

    /**
     * Keyed by primary value and used when writing to the secondary. secondaryLinks is the reverse
     * map.
     */
    private Map<Object, Object> primaryLinks = new HashMap<Object, Object>();
    private Map<Object, Object> secondaryLinks = new HashMap<Object, Object>();

    /**
     * Nothing is bound until install(). The primary object may be null.
     */
    public Binding(@Nullable Object primaryObject, String primaryProperty, Object secondaryObject,
                   String secondaryProperty) {
        this.primaryProperty = primaryProperty;
        this.secondaryProperty = secondaryProperty;
        startingPrimaryObject = primaryObject;
        startingSecondaryObject = secondaryObject;
    }

    /**
     * Called whenever a change is to be made to the primary binding.  The default implementation of this method simply
     * sets the property value specified by the targetProperty and targetObject arguments, however subclasses need not
     * call super, nor modify the target for this method to have an effect.
     *
     * @param targetProperty the PropertyDescriptor for the property that is to be changed.
     * @param targetObject   the Object who's property is being changed.
     * @param oldValue       the previous value of the targetProperty on the targetObject.
     * @param newValue       the new proposed value for the targetProperty on the targetObject.
     */
    protected void writeToPrimary(PropertyDescriptor targetProperty, Object targetObject, Object oldValue,
                                  Object newValue) throws ParseException, InvocationTargetException {
        Object finalValue;
        // A linked value is used as is, bypassing format and conversion.
        if (secondaryLinks.containsKey(newValue)) {
            finalValue = secondaryLinks.get(newValue);
        } else {
            // Get the type to be bound and convert if possible
            Class<?> propertyType = targetProperty.getPropertyType();
            if (format == null) {
                finalValue = convertTo(newValue, propertyType);
            } else {
                try {
                    if (formatPrimaryToSecondary) {
                        try {
                            // A non-String value fails the cast with a ClassCastException, which
                            // is rethrown unless the value is null.
                            finalValue = format.parseObject((String)newValue);
                        } catch (ParseException parseEx) {
                            // If the property is an empty String then do not throw a parse exception, but
                            // set the target value to null.
                            if (((String)newValue).length() == 0) {
                                finalValue = null;
                            } else {
                                throw parseEx;
                            }
                        }
                    } else {
                        finalValue = format.format(newValue);
                    }
                } catch (RuntimeException e) {
                    // If the new value is null, then accept that the formatted value cannot be set.
                    if (newValue == null) {
                        finalValue = null;
                    } else {
                        throw e;
                    }
                }
            }
        }
        // Only an equal Boolean, Number or String of the same class counts as unchanged. Other
        // objects are rewritten unless they are the same instance. For example, Integer 1 and Long
        // 1 are treated as different.
        if (!(strictEquals(oldValue, finalValue))) {
            try {
                // The write method is non-null here because setTargetValue returns earlier for
                // read-only targets.
                targetProperty.getWriteMethod().invoke(targetObject, finalValue);
            } catch (IllegalArgumentException e) {
                // If the final value is null, then accept that the property may not handle the null type.
                if (finalValue == null) {
                    // pass
                } else {
                    throw e;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // didChange() runs only when a write was attempted, unlike writeToSecondary.
            didChange();
        }
    }

    private boolean strictEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1.getClass() != o2.getClass()) {
            return false;
        }
        // At this point we know that o1.getClass() == o2.getClass()
        if (o1 instanceof Boolean || o1 instanceof Number || o1 instanceof String) {
            return o1.equals(o2);
        }
        return false;
    }

    /**
     * Called whenever a change is to be made to the secondary binding.  The default implementation of this method simply
     * sets the property value specified by the targetProperty and targetObject arguments, however subclasses need not
     * call super, nor modify the target for this method to have an effect.
     *
     * @param targetProperty the PropertyDescriptor for the property that is to be changed.
     * @param targetObject   the Object who's property is being changed.
     * @param oldValue       the previous value of the targetProperty on the targetObject.
     * @param newValue       the new proposed value for the targetProperty on the targetObject.
     */
    protected void writeToSecondary(PropertyDescriptor targetProperty, Object targetObject, Object oldValue,
                                    Object newValue)
            throws InvocationTargetException, IllegalAccessException, ParseException {

        Object finalValue;
        if (primaryLinks.containsKey(newValue)) {
            finalValue = primaryLinks.get(newValue);
        } else {
            // Get the type to be bound and convert if possible
            Class<?> propertyType = targetProperty.getPropertyType();
            if (format == null) {
                finalValue = convertTo(newValue, propertyType);
            } else {
                try {
                    if (formatPrimaryToSecondary) {
                        finalValue = format.format(newValue);
                    } else {
                        try {
                            finalValue = format.parseObject((String)newValue);
                        } catch (ParseException parseEx) {
                            // If the property is an empty String then do not throw a parse exception, but
                            // set the target value to null.
                            if (((String) newValue).length() == 0) {
                                finalValue = null;
                            } else {
                                throw parseEx;
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // If the new value is null, then accept that the formatted value cannot be set.
                    if (newValue == null) {
                        finalValue = null;
                    } else {
                        throw e;
                    }
                }
            }
        }

        if (!(strictEquals(oldValue, finalValue))) {
            try {
                targetProperty.getWriteMethod().invoke(targetObject, finalValue);
            } catch (IllegalArgumentException e) {
                // If the final value is null, then accept that the property may not handle the null type.
                if (finalValue == null) {
                    // pass
                } else {
                    throw e;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        // Called even when strictEquals found no change.
        didChange();
    }

    /**
     * Attempts to convert the given value to the specified type.  If no conversion applies, the value is
     * returned unchanged.
     *
     * @param valueToConvert the Object to convert into the given type.
     * @param typeToConvertTo           the class type that the value should be converted to.
     * @return the conversion result.
     */
    protected Object convertTo(Object valueToConvert, Class<?> typeToConvertTo) {
        if (valueToConvert == null) {
            return null;
        }
        if (valueToConvert.getClass() == typeToConvertTo) {
            return valueToConvert;
        }
        // A boxed value does not match a primitive type here. For example, int.class is not
        // assignable from Integer, so those values go on to the primitive branch below.
        if (typeToConvertTo.isAssignableFrom(valueToConvert.getClass())) {
            return valueToConvert;
        }
        // This is the conversion from a String to a non-String.
        if (valueToConvert.getClass() == String.class) {
            PropertyEditor editor = PropertyEditorManager.findEditor(typeToConvertTo);
            if (editor != null) {
                try {
                    // Any IllegalArgumentException is absorbed. Only an empty string clears the
                    // editor first, so for other bad text the editor's existing value is returned.
                    editor.setAsText((String)valueToConvert);
                } catch (IllegalArgumentException e) {
                    if (((String)valueToConvert).length() == 0) {
                        editor.setValue(null); // eat exception
                    }
                }
                return editor.getValue();
            } else {
                // These fallbacks throw NumberFormatException on bad or empty text. Other target
                // types fall through and get the String back.
                if (typeToConvertTo == Integer.class) {
                    return Integer.parseInt((String)valueToConvert);
                } else if (typeToConvertTo == Long.class) {
                    return Long.parseLong((String)valueToConvert);
                } else if (typeToConvertTo == Float.class) {
                    return Float.parseFloat((String)valueToConvert);
                } else if (typeToConvertTo == Double.class) {
                    return Double.parseDouble((String)valueToConvert);
                } else if (typeToConvertTo == Byte.class) {
                    return Byte.parseByte((String)valueToConvert);
                } else if (typeToConvertTo == Short.class) {
                    return Short.parseShort((String)valueToConvert);
                }
            }
        } else {
            // The conversion is from a non-String to a String
            if (typeToConvertTo == String.class) {
                PropertyEditor editor = PropertyEditorManager.findEditor(valueToConvert.getClass());
                if (editor == null) {
                    return String.valueOf(valueToConvert);
                } else {
                    editor.setValue(valueToConvert);
                    return editor.getAsText();
                }
            } else {
                if (typeToConvertTo.isPrimitive()) {
                    // If the value is a number, then convert it
                    if (valueToConvert instanceof Number) {
                        if (typeToConvertTo == Byte.TYPE) {
                            return (((Number)valueToConvert).byteValue());
                        } else if (typeToConvertTo == Short.TYPE) {
                            return (((Number)valueToConvert).shortValue());
                        } else if (typeToConvertTo == Integer.TYPE) {
                            return (((Number)valueToConvert).intValue());
                        } else if (typeToConvertTo == Long.TYPE) {
                            return (((Number)valueToConvert).longValue());
                        } else if (typeToConvertTo == Float.TYPE) {
                            return (((Number)valueToConvert).floatValue());
                        } else if (typeToConvertTo == Double.TYPE) {
                            return (((Number)valueToConvert).doubleValue());
                        }
                    }
                }
            }
        }
        return valueToConvert;
    }

    /**
     * Handles an exception thrown while writing a propagated value.  The default implementation logs it.
     *
     * @param e an exception object indicating the situation.
     */
    protected void handleWriteException(ValueWriteException e) {
        // Reached only from propertyChange, when the target's setter throws.
        Binding.log.log(Level.SEVERE, e.toString(), e);
    }

    /**
     * With formatPrimaryToSecondary true, values going to the secondary are formatted and Strings
     * coming from it are parsed. With false it is the reverse. A null format switches back to
     * convertTo().
     */
    public void setFormat(Format format, boolean formatPrimaryToSecondary) {
        this.format = format;
        this.formatPrimaryToSecondary = formatPrimaryToSecondary;
    }

    protected void installListener(Method addListenerMethod, @Nullable Object installOn,
        String propertyName, OneWayBinding listener) throws ValueWriteException
    {
        // If addPropertyChangeListener is null, or installOn is null, then there is
        // nothing to be done, so we return normally.
        if (addListenerMethod != null && installOn != null) {
            try {
                // If the listener is bound to all property names (in other words, if the method
                // invoked has one argument, then make that the listener
                if (addListenerMethod.getParameterTypes().length == 1) {
                    addListenerMethod.invoke(installOn, listener);
                } else {
                    addListenerMethod.invoke(installOn, propertyName, listener);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not add listener to " + installOn, e);
            }
        }
    }

    protected void removeListener(Method removeListenerMethod, Object uninstallFrom,
        PropertyDescriptor property, OneWayBinding listener) {

        // If removeListenerMethod is null, or uninstallFrom is null, then there is
        // nothing to be done
        if (removeListenerMethod != null && uninstallFrom != null) {
            try {
                // If the listener is bound to all property names (in other words, if the method
                // invoked has one argument, then make that the listener
                if (removeListenerMethod.getParameterTypes().length == 1) {
                    removeListenerMethod.invoke(uninstallFrom, listener);
                } else {
                    removeListenerMethod.invoke(uninstallFrom, property.getName(), listener);
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not remove listener from " + uninstallFrom, e);
            }
        }
    }

    public OneWayBinding getPrimaryBindingEnd() {
        return primaryBindingEnd;
    }

    public OneWayBinding getSecondaryBindingEnd() {
        return secondaryBindingEnd;
    }

    /**
     * Links work both ways. A repeated value overwrites the earlier one: link(1, "a") then link(2,
     * "a") maps "a" back to 2.
     */
    public Binding link(Object primaryValue, Object secondaryValue) {
        primaryLinks.put(primaryValue, secondaryValue);
        secondaryLinks.put(secondaryValue, primaryValue);
        return this;
    }

    /**
     * The index becomes a boxed Integer key. linkIndexPrimary("low", "high") maps primary 0 to
     * "low" and 1 to "high". A primary Long 0 would not match.
     */
    public void linkIndexPrimary(Object... objects) {
        for (int n = 0; n < objects.length; n++) {
            link(n, objects[n]);
        }
    }

    public void linkIndexSecondary(Object... objects) {
        for (int n = 0; n < objects.length; n++) {
            link(objects[n], n);
        }
    }

    /**
     * Maps primary TRUE and FALSE to the given secondary values and back.
     */
    public void linkBooleanPrimary(Object trueValue, Object falseValue) {
        link(Boolean.TRUE, trueValue);
        link(Boolean.FALSE, falseValue);
    }

    public void linkBooleanSecondary(Object trueValue, Object falseValue) {
        link(trueValue, Boolean.TRUE);
        link(falseValue, Boolean.FALSE);
    }

    /**
     * A missing property becomes an IllegalArgumentException. ORIGIN_DESC depends on this at class
     * load.
     */
    public static PropertyDescriptor getPropertyNamed(Class<?> subjectClass, String property) {
        try {
            return (getPropertyNamed(Introspector.getBeanInfo(subjectClass), property));
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Linear scan by name. An IntrospectionException is thrown if nothing matches.
     */
    public static PropertyDescriptor getPropertyNamed(BeanInfo subjectInfo, String property)
        throws IntrospectionException {
        PropertyDescriptor[] properties = subjectInfo.getPropertyDescriptors();
        for (PropertyDescriptor descriptor : properties) {
            if (property.equals(descriptor.getName())) {
                return descriptor;
            }
        }
        throw new IntrospectionException("No property exists with name: "
            + property + " for " + subjectInfo.getBeanDescriptor().getBeanClass());
    }

    public final void uninstall() {
        // A null startingSecondaryObject means the binding is installed, so a second call does
        // nothing. The current origins are captured so a later install() can restore the binding.
        if (startingSecondaryObject == null) {
            try {
                startingPrimaryObject = primaryBindingStart.getOriginObject(false);
                startingSecondaryObject = secondaryBindingStart.getOriginObject(false);
            } catch (BindingMissingException e) {
                // One of the ends has already been garbage collected; mark that it occurred.
                startingPrimaryObject = null;
                startingSecondaryObject = null;
                hasBeenGCd = true;
            }
            // The secondary chain is cleared first. Clearing the primary chain then triggers with
            // a null value, but the secondary end already has no origin, so nothing is written
            // into the secondary object while uninstalling.
            OneWayBinding[] startPoints = {secondaryBindingStart, primaryBindingStart};
            for (OneWayBinding startPoint : startPoints) {
                try {
                    startPoint.setOrigin(null);
                } catch (ValueWriteException e) {
                    log.log(Level.WARNING, "Could not write a null value to " + startPoint + " to uninstall it.", e);
                }
            }
        }
    }
    
    /**
     * Called whenever a change occurs anywhere in the binding (propagation in primary, secondary, or both).
     */
    protected void didChange() {
        // pass
    }

    /**
     * Sets up the binding relationship between the primary and secondary objects and pushes the initial values.
     *
     * @return this binding
     * @throws IllegalStateException if one of the ends was garbage collected before
     */
    public final Binding install() {
        // A binding whose end was collected cannot be restored.
        if (hasBeenGCd) {
            throw new IllegalStateException("Cannot restore this old binding because "
                + "one of its ends was previously garbage collected.");
        }
        // Only acts when not installed. Calling install() twice does nothing the second time.
        if (startingSecondaryObject != null) {
            String startingPrimaryClassName;
            if (startingPrimaryObject == null) {
                startingPrimaryClassName = "null";
            } else {
                startingPrimaryClassName = startingPrimaryObject.getClass().getName();
            }
            description = startingPrimaryClassName + "." + primaryProperty
                + "<->" + startingSecondaryObject.getClass().getName() + "." + secondaryProperty;
            primaryBindingStart = new OneWayBinding(primaryProperty, true, true);
            secondaryBindingStart = new OneWayBinding(secondaryProperty, false, true);
            try {
                // The secondary origin must be set first. That records secondaryDescriptorEnd and
                // the target object that the primary end writes to. Setting the primary origin
                // afterwards pushes the primary value into the secondary object.
                secondaryBindingStart.setOrigin(startingSecondaryObject);
            } catch (ValueWriteException e) {
                log.log(Level.WARNING, "Could not set the initial value (" + e.getNewValue()
                    + ") from the secondary object " + startingSecondaryObject
                    + " on binding " + description, e);
            }
            // With no primary object, nothing is pushed and the secondary keeps its current value.
            if (startingPrimaryObject != null) {
                try {
                    primaryBindingStart.setOrigin(startingPrimaryObject);
                } catch (ValueWriteException e) {
                    log.log(Level.WARNING, "Could not set the initial value (" + e.getNewValue()
                        +") from the primary object " + startingPrimaryObject + " on binding " + description, e);
                }
            }
            // Clearing these marks the binding as installed. It also drops the strong references,
            // so only the weak references in the chain hold the ends.
            startingPrimaryObject = null;
            startingSecondaryObject = null;
        }
        return this;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * One direction of the binding along a property path.  A path such as "child.property.sub1" is split into
     * one OneWayBinding per segment; each listens to its origin object and writes the value on to the next
     * link of the chain, and the last link writes to the other end of the binding through
     * {@link #writeToPrimary(PropertyDescriptor, Object, Object, Object)} or
     * {@link #writeToSecondary(PropertyDescriptor, Object, Object, Object)}.
     */
    class OneWayBinding implements PropertyChangeListener, VetoableChangeListener {

        private final boolean isEndOfChain;

        private final boolean isStartOfChain;
        private final OneWayBinding nextInChain;

        private final String targetPropertyName;
        private final String targetPathRemainder;

        /**
         * True if this chain starts at the primary object, false if it starts at the secondary object.
         */
        private final boolean isPrimary;
        
        /**
         * Held weakly so the binding does not keep its ends alive.
         */
        private WeakReference<?> originObjectRef = null;
        private Class<?> originClass;
        private PropertyDescriptor originProperty;
        private Method addListenerMethod;
        private Method removeListenerMethod;
        private boolean isBindingByName = false;

        /**
         * Re-entrancy guard. It is set while this link propagates, so events caused by its own
         * write (and nested triggers) are ignored.
         */
        private boolean ignoreExternalEvents = false;

        /**
         * Creates this link of the chain and, if the path has further segments, the following links.
         *
         * @param targetPath    a property name on the origin object, which may have subproperties
         *                      appended using the "." syntax.
         * @param isPrimary     whether this is the primary or the secondary binding path.
         * @param isStartOfChain whether this is the first link of the chain.
         */
        OneWayBinding(String targetPath, boolean isPrimary, boolean isStartOfChain) {
            this.isStartOfChain = isStartOfChain;
            this.isPrimary = isPrimary;
            // Splits at the first '.'. For "address.city", this link handles "address" and a new
            // link handles "city". The last link registers itself as the chain end.
            int mark = targetPath.indexOf('.');
            if (mark >= 0) {
                // the possibility for multiple children exists
                this.targetPropertyName = targetPath.substring(0, mark);
                this.targetPathRemainder = targetPath.substring(mark + 1);
                isEndOfChain = false;
                nextInChain = new OneWayBinding(this.targetPathRemainder, isPrimary, false);
            } else {
                // just the property of the target object is specified
                this.targetPropertyName = targetPath;
                this.isEndOfChain = true;
                nextInChain = null;
                this.targetPathRemainder = null;
                if (isPrimary) {
                    primaryBindingEnd = this;
                } else {
                    secondaryBindingEnd = this;
                }
            }
        }

        public Binding getBinding() {
            return Binding.this;
        }

        private PropertyDescriptor getTargetProperty() {
            if (isEndOfChain) {
                // At the end of a chain the target is the other side's end descriptor. It stays
                // null until that end's origin has been set. Inner links target ORIGIN_DESC, that
                // is the next link's setOrigin().
                return isPrimary ? secondaryDescriptorEnd : primaryDescriptorEnd;
            } else {
                return Binding.ORIGIN_DESC;
            }
        }

        private Object getTargetObject() throws BindingMissingException {
            if (isEndOfChain) {
                if (isPrimary) {
                    // getOriginObject(true) refreshes the other chain before its end origin is
                    // used. It may throw BindingMissingException.
                    return secondaryBindingEnd == null ? null : secondaryBindingEnd.getOriginObject(true);
                } else {
                    return primaryBindingEnd == null ? null : primaryBindingEnd.getOriginObject(true);
                }
            }
            return nextInChain;
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        /**
         * Sets the object this link listens to, moving the listener from the old origin to the new one.
         */
        public void setOrigin(@Nullable final Object newOrigin) throws ValueWriteException {
            Object originObjectValue = null;
            try {
                // A collected old origin is treated as absent, so there is no listener to remove.
                originObjectValue = getOriginObject(false);
            } catch (BindingMissingException e) {
                // the old origin is gone; there is no listener to remove from it
            }
            // The same instance means no change: no listener is moved and nothing is re-triggered.
            if (originObjectValue == newOrigin) {
                return;
            }
            // If the value actually changes (in some way), then first the listener should be uninstalled
            // from the old object.
            removeListener(removeListenerMethod, originObjectValue, originProperty, OneWayBinding.this);
            if (newOrigin != null) {
                // Introspection is repeated only when the origin's class changes. Origins of the
                // same class reuse the cached descriptor and listener methods.
                if (newOrigin.getClass() != originClass) {
                    this.originClass = newOrigin.getClass();
                    this.originProperty = getPropertyNamed(this.originClass, targetPropertyName);
                    if (isEndOfChain) {
                        if (isPrimary) {
                            primaryDescriptorEnd = originProperty;
                        } else {
                            secondaryDescriptorEnd = originProperty;
                        }
                    }
                    addListenerMethod = null;
                    removeListenerMethod = null;
                    if (!originProperty.isConstrained()) {
                        try {
                            // The named form is preferred because its events need no name filter.
                            addListenerMethod = originClass.getMethod("addPropertyChangeListener", String.class,
                                    PropertyChangeListener.class);
                            removeListenerMethod = originClass.getMethod("removePropertyChangeListener", String.class,
                                    PropertyChangeListener.class);
                            isBindingByName = true;
                        } catch (NoSuchMethodException e) {
                            try {
                                addListenerMethod = originClass.getMethod("addPropertyChangeListener",
                                        PropertyChangeListener.class);
                                removeListenerMethod = originClass.getMethod("removePropertyChangeListener",
                                        PropertyChangeListener.class);
                                isBindingByName = false;
                            } catch (NoSuchMethodException e2) {
                                Binding.log.info("The class " + originClass.getName()
                                        + " does not support property listeners. No PropertyChangeListeners will" +
                                        " be installed on it.");
                            }
                        }
                    } else {
                        try {
                            addListenerMethod = originClass.getMethod("addVetoableChangeListener", String.class,
                                    VetoableChangeListener.class);
                            removeListenerMethod = originClass.getMethod("removeVetoableChangeListener", String.class,
                                    VetoableChangeListener.class);
                            isBindingByName = true;
                        } catch (NoSuchMethodException e) {
                            try {
                                addListenerMethod = originClass.getMethod("addVetoableChangeListener",
                                        VetoableChangeListener.class);
                                removeListenerMethod = originClass.getMethod("removeVetoableChangeListener",
                                        VetoableChangeListener.class);
                                isBindingByName = false;
                            } catch (NoSuchMethodException e2) {
                                Binding.log.info("The class " + originClass.getName()
                                        + " does not support vetoable change listeners. No VetoableChangeListeners" +
                                        " will be installed on it.");
                            }
                        }
                    }
                }
            }
            if (newOrigin == null) {
                this.originObjectRef = null;
            } else {
                // The reference is queued on BindingCleanup.bindingRefs. wasGarbageCollected()
                // below then uninstalls the binding.
                originObjectRef = new BindingReference(newOrigin, BindingCleanup.bindingRefs);
            }
            // The secondary end never pushes when its origin changes, so setting a secondary
            // origin cannot overwrite the primary. Only primary links and inner links push.
            if (isPrimary || !isEndOfChain) {
                // The value is pushed before the listener is added to the new origin.
                trigger(false);
            }
            Binding.this.installListener(addListenerMethod,
                    newOrigin, originProperty.getName(), OneWayBinding.this);
        }

        /**
         * With assumeValidChain on a link past the start, the whole chain is rebuilt from its
         * start first, so an inner origin that missed an event is brought up to date. This link's
         * guard is set during the rebuild so its own trigger does not run again, then given back
         * its earlier value.
         */
        public Object getOriginObject(boolean assumeValidChain) throws BindingMissingException {
            if (assumeValidChain && !isStartOfChain) {
                boolean wasIgnoringExternalEvents = ignoreExternalEvents;
                ignoreExternalEvents = true;
                try {
                    if (isPrimary) {
                        primaryBindingStart.refreshOriginObjectRecursively(
                                primaryBindingStart.getOriginObject(false));
                    } else {
                        secondaryBindingStart.refreshOriginObjectRecursively(
                                secondaryBindingStart.getOriginObject(false));
                    }
                } finally {
                    ignoreExternalEvents = wasIgnoringExternalEvents;
                }
            }
            if (hasBeenGCd) {
                throw new BindingMissingException(toString() + " has been garbage collected");
            }
            if (originObjectRef == null) {
                return null;
            }
            Object result = originObjectRef.get();
            // If there is no origin being returned, then it was garbage collected!
            if (originObjectRef.isEnqueued() || result == null) {
                Binding.log.info("Attempt was made to trigger binding after one of the ends of the binding has been " +
                    "garbage collected. This trigger will be ignored.");
                hasBeenGCd = true;
                BindingCleanup.triggerCleanup(); // May have been triggered automatically anyway
                uninstall();
                throw new BindingMissingException(toString() + " has been garbage collected");
            }
            return result;
        }
        
        /**
         * Each link's origin is the previous link's value. For "address.city", the start holds the
         * person and the next link holds person.getAddress().
         */
        private void refreshOriginObjectRecursively(Object newOriginObject) {
            try {
                setOrigin(newOriginObject);
            } catch (ValueWriteException e) {
                throw new RuntimeException(e);
            }
            if (!isEndOfChain) {
                nextInChain.refreshOriginObjectRecursively(readValueFromOrigin(newOriginObject));
            }
        }

        /**
         * Passes a change of the origin property on to the target.
         *
         * @param evt the change event from the origin object
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The event's new value is used as is, so an event carrying null writes null.
            if (!ignoreExternalEvents && (isBindingByName || originProperty.getName().equals(evt.getPropertyName()))) {
                try {
                    try {
                        ignoreExternalEvents = true;
                        setTargetValue(evt.getNewValue());
                    } catch (InvocationTargetException e) {
                        // Setter failures go to handleWriteException. Other runtime exceptions
                        // reach the event source.
                        handleWriteException(new ValueWriteException(getTargetProperty(),
                            evt.getNewValue(), e.getCause()));
                    }
                } catch (BindingMissingException e) {
                    // the exception was already logged
                } finally {
                    ignoreExternalEvents = false;
                }
            }
        }

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (!ignoreExternalEvents && (isBindingByName || originProperty.getName().equals(evt.getPropertyName()))) {
                Object currentTarget = null;
                try {
                    ignoreExternalEvents = true;
                    currentTarget = getTargetObject();
                    setTargetValue(evt.getNewValue());
                } catch (InvocationTargetException e) {
                    // A veto from the target's setter is passed on, vetoing the origin change as
                    // well. Any other setter failure is also turned into a veto.
                    if (e.getCause() instanceof PropertyVetoException) {
                        throw (PropertyVetoException)e.getCause();
                    }
                    String message = "Could not write value (" + evt.getNewValue() + ") to property '" +
                        getTargetProperty().getName() + "' of " + currentTarget +
                        " because of " + e.getTargetException().toString() +
                        "; PropertyVetoException will be thrown";
                    throw new PropertyVetoException(message, evt);
                } catch (BindingMissingException e) {
                    // the exception was already logged
                } finally {
                    ignoreExternalEvents = false;
                }
            }
        }

        /**
         * Reads the current value of the origin property and writes it to the target of this link.
         * This is also called when the origin object is set.
         */
        void trigger(boolean assumeValidChain) throws ValueWriteException {
            if (ignoreExternalEvents) {
                return;
            }
            try {
                ignoreExternalEvents = true;
                Object newValue = null;
                // Without a read method the value stays null.
                if (originProperty.getReadMethod() != null) {
                    Object originObject = getOriginObject(false);
                    // If the origin object is not null, read the value (otherwise use null for newValue)
                    if (originObject != null) {
                        newValue = readValueFromOrigin(originObject);
                    }
                    // Refreshes the chain after reading when the caller asks for a validated
                    // chain.
                    if (assumeValidChain && !isStartOfChain) {
                        getOriginObject(true);
                    }
                }
                // Nothing to write to without a target object.
                if (getTargetObject() == null) {
                    return;
                }
                try {
                    setTargetValue(newValue);
                } catch (InvocationTargetException e) {
                    // Write failures are wrapped with the target property and value. setOrigin()
                    // passes them on, and install() logs them.
                    throw new ValueWriteException(this.getTargetProperty(), newValue,
                        e.getTargetException());
                } catch (IllegalArgumentException e) {
                    throw new ValueWriteException(e.getMessage(), this.getTargetProperty(),
                        newValue, e);
                } catch (Throwable t) {
                    throw new ValueWriteException(this.getTargetProperty(), newValue, t);
                }
            } catch (BindingMissingException e) {
                // the exception was already logged
            } finally {
                ignoreExternalEvents = false;
            }
        }

        private Object readValueFromOrigin(Object originObject) {
            // A null origin or a property without a getter reads as null.
            if (originObject == null || originProperty.getReadMethod() == null) {
                return null;
            }
            try {
                return originProperty.getReadMethod().invoke(originObject, NO_ARGS);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not read property " + originProperty + " from " + originObject +
                    " because of an IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Attempt to read property " + originProperty + " from " + originObject +
                    " failed", e.getTargetException());
            } catch (RuntimeException e) {
                throw e;
            }
        }

        /**
         * Writes the given value to the target property.  At the end of a chain the value goes through
         * writeToPrimary() or writeToSecondary(); inside a chain it is written directly.
         */
        private void setTargetValue(final Object newValue) throws InvocationTargetException, BindingMissingException {
            // trigger() checks for a target before calling this. Direct callers get an
            // IllegalArgumentException instead.
            if (getTargetObject() == null) {
                throw new IllegalArgumentException("setTargetValue() was called with a null targetObject while trying to " +
                    "set " + targetPropertyName + (targetPathRemainder == null ? "" : "." + targetPathRemainder) +
                    " from " + originClass);
            }
            // Read-only targets are skipped quietly.
            if (getTargetProperty().getWriteMethod() == null) {
                Binding.log.log(Level.FINE, getTargetObject() + "." + getTargetProperty().getName() + " is not " +
                    "writable");
                return; // not really much we can do
            }
            try {
                Method targetReadMethod = getTargetProperty().getReadMethod();
                if (this == primaryBindingEnd) {
                    Object oldValue;
                    if (targetReadMethod == null) {
                        oldValue = null;
                    } else {
                        // The old value is read so an unchanged value is not rewritten.
                        oldValue = targetReadMethod.invoke(getTargetObject());
                    }
                    writeToSecondary(getTargetProperty(), getTargetObject(), oldValue, newValue);
                } else if (this == secondaryBindingEnd) {
                    // Skipped while the primary end is propagating. A change from the primary that
                    // echoes back through the secondary is not written back into the primary.
                    if (!primaryBindingEnd.ignoreExternalEvents) {
                        Object oldValue;
                        if (targetReadMethod == null) {
                            oldValue = null;
                        } else {
                            oldValue = targetReadMethod.invoke(getTargetObject());
                        }
                        writeToPrimary(getTargetProperty(), getTargetObject(), oldValue, newValue);
                    }
                } else {
                    // For inner links this calls the next link's setOrigin(), which moves that
                    // link's listener to the new intermediate object.
                    getTargetProperty().getWriteMethod().invoke(getTargetObject(), newValue);
                    didChange();
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not write property " + getTargetProperty() +
                    " of " + getTargetObject() + " because of an IllegalAccessException", e);
            } catch (IllegalArgumentException e) {
                if ("argument type mismatch".equals(e.getMessage()) || (e.getMessage() != null && e.getMessage().startsWith("java.lang.ClassCastException"))) {
                    throw new IllegalArgumentException("Cannot write \"" + newValue + "\" with type " + newValue.getClass() +
                            " to property " + getTargetObject().getClass() + "." + getTargetProperty().getName());
                } else {
                    throw e;
                }
            } catch (ParseException e) {
                // Wrapped so a parse failure is handled like a setter failure: logged, vetoed or
                // rethrown as ValueWriteException.
                throw new InvocationTargetException(e);
            }
        }

        /**
         * Returns a string representation of this binding.  The implicated properties are returned in the form
         * "OriginClass.origin" -> "TargetClass.targetProperty".
         *
         * @return a String representative of this
         */
        @Override
        public String toString() {
            String originClassName = originClass == null ? "<unknown class>" : originClass.getName();
            String originPropertyName = originProperty == null ? "<unknown origin property>" : originProperty.getName();
            PropertyDescriptor targetProperty = getTargetProperty();
            String targetClassName = targetProperty == null ? "<unknown target property>" : ValueWriteException.classForProperty(targetProperty).getName();
            return (isPrimary ? "(primary) " : "(secondary) ") + originClassName + "." + originPropertyName + " -> " +
                targetClassName + "." + targetPropertyName;
        }
    }

    class BindingReference extends WeakReference<Object> {
        public BindingReference(Object referent, ReferenceQueue<? super Object> bindingRefs) {
            super(referent, bindingRefs);
        }

        /**
         * Called once the origin has been collected; uninstalling detaches both chains.
         */
        void wasGarbageCollected() {
            Binding.log.info("Cleanup up unused binding: " + description);
            uninstall();
        }
    }
}
