/*
 * Builds a Swing form that shows the JavaBean properties of one object as rows, each with a label
 * and an editor component, and writes user edits back through the property setters. setBean
 * detaches the listeners added to the previous bean. initialize then reads the property
 * descriptors by introspection, and constructPanel turns each one into a read-only label, a custom
 * editor, a combo box or a text field. For bound properties, a listener added to the bean keeps
 * the editor in step with changes made elsewhere, and the ignoreEvents flag stops such a refresh
 * from being written back. Listeners registered on the inspector hear about changed values, and
 * protected hooks let a subclass filter, label, decorate or supply editors.
 */
package com.nortetix.swing;

import com.nortetix.shared.StringUtils;
import com.nortetix.swing.editors.PropertyEditorUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

public class PropertyInspector extends JPanel {
    private static final Logger log = Logger.getLogger(PropertyInspector.class.getName());
    private Object bean;
    /**
     * Holds the listener built for the property currently being processed in constructPanel; it is
     * reset to null for each property and only used within that iteration.
     */
    private PropertyChangeListener beanListener;
    // every listener added to the bean, each wrapped with the name of the property it was added for
    private final List<PropertyChangeListener> addedBeanListeners = new ArrayList<PropertyChangeListener>();
    /**
     * Looked up from the bean's class whenever a bound property is found, so it is non-null
     * whenever addedBeanListeners is not empty; setBean reuses it to detach each of those
     * listeners.
     */
    private Method removeListenerMethod = null;
    private List<PropertyDescriptor> properties;

    private boolean showExpertProperties = true;
    private boolean showReadOnlyProperties = false;
    /**
     * True while a bean change is being pushed into a custom editor, so that the editor's own
     * change event does not go back through writeNewValue, which does nothing while this is set.
     */
    private boolean ignoreEvents = false;

    // listeners for any bean property change, and listeners keyed by property name
    private Set<PropertyChangeListener> beanListeners = new HashSet<PropertyChangeListener>(1);
    private Map<String, Set<PropertyChangeListener>> beanListenersByProperty = new HashMap<String, Set<PropertyChangeListener>>(1);
    private boolean beautifyLabels;
    /**
     * Cleared and refilled on every setBean; it maps each shown property to its editor before
     * decorateEditorComponent, so editorComponentFor returns the component itself and not any
     * wrapper.
     */
    private Map<String,Component> editorComponentsByPropertyName = new HashMap<String, Component>();

    static {
        // Runs once when the class is loaded, so it has run before any panel is built.
        PropertyEditorUtils.registerAll();
    }

    /**
     * Same as the no-argument constructor followed by setBean, so the rows are built at once.
     */
    public PropertyInspector(Object bean) {
        this();
        setBean(bean);
    }

    public PropertyInspector() {
        super(new TwoColumnTableLayout(new Insets(2, 10, 2, 3)));
        // At design time the panel gets three placeholder label and text-area pairs so a GUI
        // builder has something to show; at run time it stays empty until setBean.
        if (Beans.isDesignTime()) {
            add(new JLabel("Property1"));
            add(new JTextArea(1, 20));
            add(new JLabel("Property2"));
            add(new JTextArea(1, 20));
            add(new JLabel("Property3"));
            add(new JTextArea(1, 20));
        }
        // This fixed size holds only until constructPanel clears it, after which the layout sizes
        // the panel from the rows added.
        setPreferredSize(new Dimension(300, 300));
    }

    /**
     * Needs the bean already set; constructPanel reads the list extractProperties fills, and it
     * appends rows without clearing the panel, so a second call without removeAll would duplicate
     * every row.
     */
    public void initialize() {
        extractProperties();
        constructPanel();
    }

    public boolean isShowExpertProperties() {
        return showExpertProperties;
    }

    /**
     * Takes effect only the next time the panel is built, since constructPanel reads it while
     * choosing rows.
     */
    public void setShowExpertProperties(boolean showExpertProperties) {
        this.showExpertProperties = showExpertProperties;
    }

    public boolean isShowReadOnlyProperties() {
        return showReadOnlyProperties;
    }

    public void setShowReadOnlyProperties(final boolean showReadOnlyProperties) {
        this.showReadOnlyProperties = showReadOnlyProperties;
    }

    public Object getBean() {
        return bean;
    }

    /**
     * Replaces the whole panel: removes every row, detaches the listeners this inspector added to
     * the old bean, then builds rows for the new one. Passing null leaves an empty panel, because
     * extractProperties then yields an empty list.
     */
    public void setBean(@Nullable Object component) {
        removeAll();
        editorComponentsByPropertyName.clear();

        // Uses the previous bean, still in the field, to detach the listeners before the field is
        // replaced. A listener added by property name is removed through its proxy.
        if (this.bean != null) {
            for (PropertyChangeListener eachListener : addedBeanListeners) {
                try {
                    // A failure on one listener is logged, and the loop goes on with the rest.
                    removeListenerMethod.invoke(bean, eachListener);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not remove property change listener from " + bean, e);
                }
            }
        }
        // Cleared even when the old bean was null or a removal failed, so the list only refers to
        // listeners added to the current bean.
        addedBeanListeners.clear();
        bean = component;
        initialize();
        revalidate();
        repaint();
    }

    public List<PropertyDescriptor> getProperties() {
        return properties;
    }

    /**
     * Returns null for a property that got no row, such as the class property, a filtered or
     * write-only one, or one whose getter threw.
     */
    @Nullable
    public Component editorComponentFor(String propertyName) {
        return editorComponentsByPropertyName.get(propertyName);
    }

    /**
     * initialize replaces this list through extractProperties, so a list set here is used only if
     * constructPanel is called directly after.
     */
    public void setProperties(List<PropertyDescriptor> properties) {
        this.properties = properties;
    }

    private void extractProperties() {
    	if (bean != null) {
            List<PropertyDescriptor> propertyDescriptors = getPropertyDescriptorsForCurrentBean();
            setProperties(propertyDescriptors);
    	} else {
    		setProperties(Collections.<PropertyDescriptor>emptyList());
    	}
    }

    /**
     * Needs a non-null bean. It copies the descriptors into an ArrayList so that an override or a
     * caller can add, remove or reorder them. An IntrospectionException is rethrown unchecked.
     */
    protected List<PropertyDescriptor> getPropertyDescriptorsForCurrentBean() {
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(bean.getClass());
            return new ArrayList<PropertyDescriptor>(Arrays.asList(beanInfo.getPropertyDescriptors()));
        } catch (IntrospectionException e) {
            throw new RuntimeException("Could not read properties for " + bean, e);
        }
    }

    /**
     * The editor is tried in this order: createCustomPropertyEditor, then the descriptor's editor
     * class, then a PropertyEditorManager lookup by type. The component is a plain label for a
     * non-enum type without an editor, the editor's custom component if it has one, a combo box
     * for an enum, and otherwise a text field that goes through getAsText and setAsText.
     */
    public void constructPanel() {
        // The listeners below capture this local, so each editor writes to the bean that was
        // current when it was built.
        Object bean = this.bean;
        for (final PropertyDescriptor property : properties) {
            String name = property.getName();
            // Introspection reports getClass as a property named class, which is never shown.
            if ("class".equals(name)) {
                continue;
            }
            if (!shouldIncludeProperty(property)) {
                continue;
            }
            final Method readMethod = property.getReadMethod();
            // Expert and read-only properties are filtered out before any getter is called, so
            // hidden properties are never read.
            if ((!showExpertProperties && property.isExpert()) || (!showReadOnlyProperties && property.getWriteMethod() == null)) {
                continue;
            }

            Object value;
            PropertyEditor tempPropertyEditor = createCustomPropertyEditor(property);
            if (tempPropertyEditor == null) {
                if (property.getPropertyEditorClass() != null) {
                    try {
                        // Each property gets its own editor instance; if it cannot be created,
                        // building the whole panel stops with an unchecked exception.
                        tempPropertyEditor = (PropertyEditor) property.getPropertyEditorClass().newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException("Could not instantiate property editor: " + property.getPropertyEditorClass(), e);
                    }
                } else {
                    Class<?> propertyType = property.getPropertyType();
                    // getPropertyType can return null, and then no editor is looked up.
                    if (propertyType != null) {
                        tempPropertyEditor = PropertyEditorManager.findEditor(propertyType);
                    }
                }
            }
            PropertyEditor propertyEditor = tempPropertyEditor;

            // Write-only properties get no row, and any editor created above is dropped.
            if (readMethod == null) {
                continue;
            }
            try {

                // The current value seeds the editor. If the getter throws, the row becomes a
                // full-width label with the exception text, and the property gets no editor.
                value = readMethod.invoke(bean);
                if (propertyEditor != null) {
                    propertyEditor.setValue(value);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not read value for property " + name + " in object " + bean, e);
                add(new JLabel(e.toString()), TwoColumnTableLayout.SPAN_BOTH_COLUMNS);
                continue;
            }

            final Method writeMethod = property.getWriteMethod();
            Component editorComponent;

            // Reset for each property so that a listener built for an earlier property is never
            // added for this one.
            beanListener = null;
            Method addListenerMethod = null;
            boolean setupListener = false;
            // A listener is added only to bound properties. Both the two-argument add method and
            // the one-argument remove method must exist, or no listener is added for this
            // property.
            if (property.isBound()) {
                try {
                    addListenerMethod = bean.getClass().getMethod("addPropertyChangeListener", String.class, PropertyChangeListener.class);
                    removeListenerMethod = bean.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class);
                    setupListener = true;
                } catch (NoSuchMethodException e) {
                    log.warning("The class " + bean.getClass() + " advertises that it has bound properties, but it has no add/remove property change listener methods");
                }
            } else {
                log.finer(property.getName() + " is not a bound property");
            }

            // A non-enum type with no editor cannot be edited, so it is shown as text only when
            // read-only properties are shown.
            if (propertyEditor == null && !property.getPropertyType().isEnum()) {
                if (!showReadOnlyProperties) { //don't display read-only props
                    continue;
                }
                // create a label, no editor
                final JLabel jlabel = new JLabel(String.valueOf(value));
                editorComponent = jlabel;
                if (setupListener) {
                    beanListener = new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            jlabel.setText(String.valueOf(evt.getNewValue()));
                        }
                    };
                }
            } else if (propertyEditor != null && propertyEditor.getCustomEditor() != null) {
                //has a custom editor, add it directly
                editorComponent = propertyEditor.getCustomEditor();
                // Each change the custom editor reports is written to the bean, and a bean that is
                // itself a Component is validated so that its layout reflects the new value.
                propertyEditor.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (writeMethod == null) {
                            log.info("Cannot set property: " + property.getName() + "; has no write method.");
                        } else {
                            writeNewValue(bean, property, propertyEditor.getValue());
                            if (bean instanceof Component) {
                                ((Component)bean).validate();
                            }
                        }
                    }
                });
                if (setupListener) {
                    beanListener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            // The flag is set while the editor is updated, so the editor's change
                            // event reaches writeNewValue while it is true and is not written
                            // back. The inspector's listeners are notified here because changes
                            // made on the bean itself do not pass through writeNewValue. The
                            // finally clears the flag even if a listener throws. Events whose old
                            // and new values are the same reference are skipped, as are events
                            // nested inside this one.
                            if (!ignoreEvents && evt.getOldValue() != evt.getNewValue()) {
                                try {
                                    ignoreEvents = true;
                                    propertyEditor.setValue(evt.getNewValue());
                                    for (PropertyChangeListener eachListener : beanListeners) {
                                        eachListener.propertyChange(evt);
                                    }
                                    Set<PropertyChangeListener> changeListenerSet = beanListenersByProperty.get(evt.getPropertyName());
                                    if (changeListenerSet != null) {
                                        for (PropertyChangeListener eachListener : changeListenerSet) {
                                            eachListener.propertyChange(evt);
                                        }
                                    }
                                } finally {
                                    ignoreEvents = false;
                                }
                            }
                        }
                    };
                }
            } else if (property.getPropertyType().isEnum()) {
                //put this in a menu
                final JComboBox enumMenu = new JComboBox(property.getPropertyType().getEnumConstants());
                // The current value is selected before the item listener is attached, so the
                // initial selection is not written back.
                enumMenu.setSelectedItem(value);
                enumMenu.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // A change of selection fires both DESELECTED and SELECTED events, and
                        // only the newly selected item is written.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            writeNewValue(bean, property, e.getItem());
                        }
                    }
                });
                editorComponent = enumMenu;
                if (setupListener) {
                    beanListener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            // Selecting here fires the item listener, but its write finds that the
                            // bean already holds the value, so nothing is written.
                            enumMenu.setSelectedItem(evt.getNewValue());
                        }
                    };
                }

            } else {
                //use a simple text field
                final JTextField textField = new JTextField(propertyEditor.getAsText());
                editorComponent = textField;
                // The text is converted when focus tries to leave the field. A parse failure shows
                // an error dialog but still returns true, so focus moves on while the bean keeps
                // its old value and the field keeps the rejected text.
                textField.setInputVerifier(new InputVerifier() {
                    @Override
                    public boolean verify(JComponent input) {
                        try {
                            propertyEditor.setAsText(textField.getText());
                        } catch (IllegalArgumentException e) {
                            JOptionPane.showMessageDialog(PropertyInspector.this,
                                    e.toString(),
                                    e.getClass().toString(),
                                    JOptionPane.ERROR_MESSAGE
                            );
                            return true;
                        }
                        writeNewValue(bean, property, propertyEditor.getValue());
                        return true;
                    }

                });
                if (setupListener) {
                    beanListener = new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            // The value goes through the editor so that the field shows the
                            // editor's text form of it.
                            propertyEditor.setValue(evt.getNewValue());
                            textField.setText(propertyEditor.getAsText());
                        }
                    };
                }
            }

            if (setupListener) {
                try {
                    // Registered under the property name, so the bean calls it only for changes to
                    // this property.
                    addListenerMethod.invoke(bean, property.getName(), beanListener);
                    addedBeanListeners.add(new PropertyChangeListenerProxy(property.getName(), beanListener));
                    log.finer("Listener added for property " + property.getName());
                } catch (Exception e) {
                    log.log(Level.WARNING, "Could not add PropertyChangeListener to " + bean, e);
                }
            }

            if (writeMethod == null) {
                // Read-only rows stay visible but cannot be edited.
                editorComponent.setEnabled(false);
            }

            // Naming the component after the property makes it findable through Component.getName.
            editorComponent.setName(name);
            editorComponentsByPropertyName.put(property.getName(), editorComponent);
            addSeparatorBefore(property, editorComponent);
            JComponent label = labelForName(property);

            Component editorPanel = decorateEditorComponent(property, editorComponent);
            // A null label from an override makes the editor span both columns.
            if (label != null) {
                add(label);
                add(editorPanel);
            } else {
                add(editorPanel, TwoColumnTableLayout.SPAN_BOTH_COLUMNS);
            }

        }
        setPreferredSize(null);
    }

    /**
     * Hook for wrapping the editor in another component; editorComponentFor still returns the
     * unwrapped one.
     */
    protected Component decorateEditorComponent(final PropertyDescriptor property, final Component editorComponent) {
        return editorComponent;
    }

    /**
     * Hook called before each row is added, so an override can insert a component first; it does
     * nothing here.
     */
    protected void addSeparatorBefore(final PropertyDescriptor property, final Component editorComponent) {

    }

    protected JComponent labelForName(final PropertyDescriptor name) {
        // With beautifyLabels set, the property name is passed through
        // StringUtils.beautifyAttributeName before display.
        String s = beautifyLabels ? StringUtils.beautifyAttributeName(name.getName()) : name.getName();
        return new JLabel(s);
    }

    protected boolean shouldIncludeProperty(final PropertyDescriptor property) {
        return true;
    }

    /**
     * Hook tried first when choosing an editor; returning null falls back to the descriptor's
     * editor class and then to PropertyEditorManager.
     */
    protected PropertyEditor createCustomPropertyEditor(final PropertyDescriptor property) {
        return null;
    }

    /**
     * Only forwards to the component's own listener list, whose listeners hear changes to Swing
     * component properties, not to the bean.
     */
    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
    }

    /**
     * Not the same as {@link #addPropertyChangeListener(java.beans.PropertyChangeListener)}. This adds a listener
     * for the bean property change events of any property. The listeners added are notified AFTER the bean property
     * value has been changed.
     *
     * <p>You <b>must</b> remember to call {@link #removeBeanPropertyChangeListener(PropertyChangeListener)}
     * when you are finished with this inspector, or the property change listener will not be garbage collected.
     *
     * @param listener property change listener
     */
    public void addBeanPropertyChangeListener(PropertyChangeListener listener) {
        beanListeners.add(listener);
    }

    /**
     * Removes only a listener added with the one-argument form; listeners added for a property
     * name need the two-argument remove.
     */
    public void removeBeanPropertyChangeListener(PropertyChangeListener listener) {
        beanListeners.remove(listener);
    }

    /**
     * Adds a property change listener that is only notified for property change events of
     * the specific property described by the given propertyName. Same concept as {@link #addBeanPropertyChangeListener(java.beans.PropertyChangeListener)},
     * except that the event is only fired for events that match a specific property.
     *
     * @param listener property change listener that is only notified for property changes of
     * the specific property described by the given propertyName
     */
    public void addBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // The set for a name is created on first use and kept even after it becomes empty.
        Set<PropertyChangeListener> children = beanListenersByProperty.get(propertyName);
        if (children == null) {
            children = new HashSet<PropertyChangeListener>(1);
            beanListenersByProperty.put(propertyName, children);
        }
        children.add(listener);
    }

    public void removeBeanPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        Set<PropertyChangeListener> children = beanListenersByProperty.get(propertyName);
        if (children != null) {
            children.remove(listener);
        }
    }

    public boolean isIgnoreEvents() {
        return ignoreEvents;
    }

    public void setIgnoreEvents(final boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }

    /**
     * Writes the given new value for the property: the object property descriptor "property" and property name "propertyName" for the given bean: beanBeingEdited
     *
     * @param beanBeingEdited bean containing the property
     * @param property property to write a value into
     * @param newValue the new value for the property
     */
    private void writeNewValue(final Object beanBeingEdited, PropertyDescriptor property, Object newValue) {
        // Does nothing while ignoreEvents is true, which is how editor refreshes coming from bean
        // events avoid being written back.
        if (!ignoreEvents) {
            String propertyName = property.getName();
            //we have a new value for a property
            try {
                Object oldValue = null;
                if (property.getReadMethod() != null) {
                    oldValue = property.getReadMethod().invoke(beanBeingEdited);
                }

                // The value is written only when it differs. For example, old 5 and new 5 skip the
                // write; old null and new null pass this test but fail the reference check below;
                // old null and new 5 write. For a property without a getter the old value stays
                // null, so every non-null value is written.
                if (oldValue == null || !oldValue.equals(newValue)) {
                    if (oldValue != newValue) {
                        writeNewValueToBean(property, newValue, oldValue, beanBeingEdited);

                        //add all listeners listening for any property change
                        Set<PropertyChangeListener> beanListeners = new HashSet<PropertyChangeListener>(this.beanListeners);
                        //add all listeners listening specifically for this property change
                        Set<PropertyChangeListener> children = beanListenersByProperty.get(propertyName);
                        if (children != null) {
                            beanListeners.addAll(children);
                        }
                        if (beanListeners.size() > 0) {
                            // The event's source is the edited bean, not this panel.
                            final PropertyChangeEvent event = new PropertyChangeEvent(beanBeingEdited, propertyName, oldValue, newValue);
                            for (PropertyChangeListener eachListener : beanListeners) {
                                eachListener.propertyChange(event);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not set value for "
                        + propertyName +
                        " (" + Arrays.asList(property.getWriteMethod().getParameterTypes()) +
                        "): " + newValue + " (" + (newValue == null ? null : newValue.getClass().getName()) + ") on bean " + bean.getClass().getName(), e);
                // An exception thrown by the setter arrives wrapped in InvocationTargetException,
                // so its cause is what the user sees.
                Throwable exception = e;
                if (exception instanceof InvocationTargetException) {
                    exception = exception.getCause();
                }
                JOptionPane.showMessageDialog(this,
                        exception.toString(),
                        exception.getClass().toString(),
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }

    /**
     * Hook for how the value reaches the bean; it is called only after the value was found to
     * differ, and it receives the old value read just before.
     */
    protected void writeNewValueToBean(final PropertyDescriptor property,
                                       final Object newValue,
                                       final Object oldValue,
                                       final Object beanBeingEdited) throws IllegalAccessException, InvocationTargetException {
        property.getWriteMethod().invoke(beanBeingEdited, newValue);
    }

    /**
     * Sets the bean to null and back so the labels are rebuilt with the new setting at once; this
     * also detaches and re-adds the bean listeners.
     */
    public void setBeautifyLabels(final boolean beautifyLabels) {
        this.beautifyLabels = beautifyLabels;
        Object o = getBean();
        setBean(null);
        setBean(o);
    }
}
