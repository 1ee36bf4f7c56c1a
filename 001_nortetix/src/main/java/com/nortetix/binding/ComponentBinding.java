/*
 * Keeps a Swing or AWT component and a bound property in step by adding component-specific
 * listeners on top of the property change listener from the base class, each of which pushes the
 * component's value through triggerSecondary. installListener picks listeners by instanceof checks
 * and by looking up add...Listener methods through reflection, and removeListener later detaches
 * whatever it stored in the instance fields. Text components commit either on each edit, when
 * setFireOnKeypress(true) was called before installation, or through a shared MultiVerifier that
 * Swing consults before focus leaves. A static set of focused bindings lets triggerActiveBinding
 * commit the focused field on demand. A failed write is reported through handleWriteException, and
 * focus is sent back to the component.
 */
package com.nortetix.binding;

import com.nortetix.shared.ExceptionUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Does automatic binding from and to a java.awt component.
 *
 * <p>
 * It uses reflection to check for a couple of listener types:
 * PropertyChange, Action, Item, ListSelection, ChangeListener, TreeSelection.
 * </p>
 */
public class ComponentBinding extends Binding {
    private static final Logger log = Logger.getLogger(ComponentBinding.class.getName());
    /**
     * Static and shared by every instance: holds the bindings whose component gained permanent
     * focus, and any permanent focus loss clears the whole set, so it normally holds only the
     * bindings of the focused component.
     */
    private static Set<OneWayBinding> currentFocusBindings = new HashSet<>(1);
    /**
     * Set only while triggerSecondary is writing, so a nested trigger for the same binding (such
     * as a verify call raised by the write) returns true without writing again.
     */
    private boolean disableVerifier = false;
    /**
     * These listener fields each keep the last listener of their kind so removeListener can detach
     * it; installing the same kind again replaces the stored reference.
     */
    private ActionListener actionListener;
    private ChangeListener changeListener;
    private ItemListener itemListener;
    private ListSelectionListener listListener;
    private TreeSelectionListener treeListener;
    private ListSelectionListener tableSelectionListener;
    private HierarchyListener hierarchyListener;
    private UndoableEditListener undoableEditListener;
    private FocusAdapter focusListener;
    /**
     * Read at install time to choose between keypress mode and the verifier, and again in the
     * undoable edit listener on every edit.
     */
    private boolean fireOnKeypress = false;

    public ComponentBinding(Object primaryObject, String primaryProperty, Object component, String componentProperty) {
        super(primaryObject, primaryProperty, component, componentProperty);
    }

    /**
     * Triggers updates on "active" bindings, if there are any. An active binding is one whose component currently has focus.
     * see {@link #setFireOnKeypress(boolean)} for more details on when this would make sense.
     */
    public static void triggerActiveBinding() {

        // Writes every focused binding right away, without waiting for focus loss or a component
        // event.
        for (OneWayBinding binding : currentFocusBindings) {
            triggerSecondary(binding);
        }

    }

    /**
     * Instead of creating a listener for each object, we create a listener for the GUI component,
     * which listens to events using reflection.
     *
     * @param addListenerMethod the reflection of the primary add___Listener method
     * @param installOn         the bean to install the listener Note this can be null
     * @param propertyName      the name of the property being bound
     * @param listener          the listener allowing the binding to execute
     */
    /*
     * The verifier is supposed to provide a mechanism where the field on the
     * screen is validated before accepting the change.
     */
    @Override
    protected void installListener(Method addListenerMethod, @Nullable final Object installOn, String propertyName, final OneWayBinding listener) throws ValueWriteException {
        // Installs property change listener
        super.installListener(addListenerMethod, installOn, propertyName, listener);
        // Primary-side listeners get only the property change listener from the base class;
        // component listeners are added only for the secondary side.
        if (listener.isPrimary()) return;
        // Records whether any event source was found; it decides the focus listener's fireEvents
        // value and whether the warning below is logged.
        boolean didInstallListener = false;

        if (installOn instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent)installOn;

            if (fireOnKeypress) {
                // Updates on keypress instead of focus lost
                didInstallListener = true;
            } else {

                // A null verifier casts without error and falls through to the creation below,
                // while any verifier of another type ends installation with a RuntimeException.
                InputVerifier inputVerifier = textComponent.getInputVerifier();
                MultiVerifier multiVerifier;
                try {
                    multiVerifier = (MultiVerifier) inputVerifier;
                } catch (ClassCastException e) {
                    throw new RuntimeException("ComponentBinding installs a verifier on the components it is bound to. You cannot use this with a different verifier: " + inputVerifier);
                }
                // A single MultiVerifier is created per component and shared by every binding
                // installed on it; because it is a set, adding the same binding twice has no
                // effect.
                if (multiVerifier == null) {
                    multiVerifier = new MultiVerifier();
                    ((JComponent)installOn).setInputVerifier(multiVerifier);
                }
                multiVerifier.addBinding(listener);
            }
            // is there a more correct mechanism to capture that a field has been modified?
            textComponent.getDocument().addUndoableEditListener(undoableEditListener = new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {
                    // In verifier mode an edit made while the field has focus does not write,
                    // because the verifier or focus loss commits it later; programmatic edits to
                    // an unfocused field are written at once.
                    if (fireOnKeypress || !textComponent.isFocusOwner()) {
                        triggerSecondary(listener);
                    }
                }
            });
        }
        // With a null target, only the superclass property change listener is in place.
        if (installOn != null) {
            try {

                try {
                    // getMethod finds only public methods, and a NoSuchMethodException just means
                    // this kind is not supported. Several kinds can match, for example JComboBox
                    // has both addItemListener and addActionListener, so one change can trigger
                    // more than one write.
                    final Method addItemMethod = installOn.getClass().getMethod("addItemListener", ItemListener.class);
                    ItemListener itemListener = new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            triggerSecondary(listener);
                        }
                    };
                    addItemMethod.invoke(installOn, itemListener);
                    this.itemListener = itemListener;
                    didInstallListener = true;
                } catch (NoSuchMethodException ignored) {
                }

                try {

                    final Method addActionMethod = installOn.getClass().getMethod("addActionListener", ActionListener.class);
                    ActionListener actionListener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            triggerSecondary(listener);
                        }
                    };
                    addActionMethod.invoke(installOn, actionListener);
                    this.actionListener = actionListener;
                    didInstallListener = true;
                } catch (NoSuchMethodException ignored) {
                }

                try {
                    final Method addListSelectionMethod = installOn.getClass().getMethod("addListSelectionListener", ListSelectionListener.class);
                    ListSelectionListener listListener = new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            // Ignores the intermediate events of a selection still being adjusted,
                            // so a drag across a JList writes only the final selection.
                            if (!e.getValueIsAdjusting()) {
                                triggerSecondary(listener);
                            }
                        }
                    };
                    addListSelectionMethod.invoke(installOn, listListener);
                    this.listListener = listListener;
                    didInstallListener = true;
                } catch (NoSuchMethodException ignored) {
                }

                try {
                    final Method addTreeSelectionMethod = installOn.getClass().getMethod("addTreeSelectionListener", TreeSelectionListener.class);
                    TreeSelectionListener treeListener = new TreeSelectionListener() {
                        public void valueChanged(TreeSelectionEvent e) {
                            triggerSecondary(listener);
                        }
                    };
                    addTreeSelectionMethod.invoke(installOn, treeListener);
                    this.treeListener = treeListener;
                    didInstallListener = true;
                } catch (NoSuchMethodException ignored) {
                }

                // JTable selection is observed on its selection model; this listener has no
                // adjusting filter, so intermediate selection events also write.
                if (installOn instanceof JTable) {
                    tableSelectionListener = new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            triggerSecondary(listener);
                        }
                    };
                    ((JTable) installOn).getSelectionModel().addListSelectionListener(tableSelectionListener);
                    didInstallListener = true;
                }

                // The listener goes on the slider's model rather than the slider itself.
                if (installOn instanceof JSlider) {
                    changeListener = new ChangeListener() {
                        public void stateChanged(ChangeEvent e) {
                            // TODO: make sure we don't get multiple change triggers when a slider moves -- if so, we need to filter out when
                            // they are being dragged, and then trigger the event once ("e.getValueIsAdjusting()")
                            triggerSecondary(listener);
                        }
                    };
                    ((JSlider) installOn).getModel().addChangeListener(changeListener);
                    didInstallListener = true;
                }

                if (installOn instanceof JComponent) {
                    // Text components always commit on focus loss; other components do so only
                    // when no other event source matched, such as a plain panel. The value is
                    // taken before the line below sets didInstallListener.
                    boolean fireEvents = installOn instanceof JTextComponent || !didInstallListener;
                    ((JComponent) installOn).addFocusListener(focusListener = new FocusAdapter() {
                        @Override
                        public void focusGained(FocusEvent e) {
                            // Temporary focus changes, such as switching to another window, are
                            // skipped so the binding stays active.
                            if (!e.isTemporary()) {
                                currentFocusBindings.add(listener);
                            }
                        }
                        @Override
                        public void focusLost(FocusEvent e) {
                            if (!e.isTemporary()) {
                                if (fireEvents) {
                                    triggerSecondary(listener);
                                }
                                // This doesn't handle the order of focus lost and value change.  However, if there is no value change, we want to trigger anyway.
                                currentFocusBindings.clear();
                            }
                        }
                    });
                    // Any JComponent counts as handled, so the warning below is logged only for
                    // targets that are not JComponents and have none of the listener methods.
                    didInstallListener = true;
                }

                if (!didInstallListener) {
                    log.log(Level.WARNING, "Could not find any appropriate type of component listener for object type " + installOn.getClass() + "; will only install property change listener");
                }


                /*
                 * Watch the component for displayability changes.
                 * Trigger unbinding if it is removed from display.
                 */
                if (installOn instanceof Container) {
                    hierarchyListener = new HierarchyListener() {
                        @Override
                        public void hierarchyChanged(HierarchyEvent e) {
                            // Reacts only to displayability changes of this component, which also
                            // occur when an ancestor changes, for example when its window is
                            // disposed.
                            if (e.getSource() == installOn && e.getID() == HierarchyEvent.HIERARCHY_CHANGED && (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                                boolean isDisplayable = ((Component) e.getSource()).isDisplayable();
                                // Trigger uninstall of component if it is being removed from display

                                if (!isDisplayable) {
                                    // Calls the base class uninstall once the component is no
                                    // longer displayable.
                                    uninstall();
                                }
                            }
                        }
                    };
                    ((Container) installOn).addHierarchyListener(hierarchyListener);
                }
            } catch (Exception ex) {
                // Reflection failures, including exceptions thrown inside an add method, are
                // wrapped in an unchecked exception.
                throw new RuntimeException("Could not add listener to component " + installOn, ex);
            }
        }
    }

    @Override
    protected void removeListener(Method removeListenerMethod, Object installOn, PropertyDescriptor property, OneWayBinding listener) {
        super.removeListener(removeListenerMethod, installOn, property, listener);

        // Mirrors installListener: primary-side bindings only had the base class listener to
        // remove.
        if (listener.isPrimary()) return;

        try {
            if (actionListener != null) {
                installOn.getClass().getMethod("removeActionListener", ActionListener.class).invoke(installOn, actionListener);
            }
            if (changeListener != null && installOn instanceof JSlider) {
                ((JSlider) installOn).getModel().removeChangeListener(changeListener);
            }
            if (itemListener != null) {
                installOn.getClass().getMethod("removeItemListener", ItemListener.class).invoke(installOn, itemListener);
            }
            if (listListener != null) {
                installOn.getClass().getMethod("removeListSelectionListener", ListSelectionListener.class).invoke(installOn, listListener);
            }
            if (treeListener != null) {
                installOn.getClass().getMethod("removeTreeSelectionListener", TreeSelectionListener.class).invoke(installOn, treeListener);
            }
            if (hierarchyListener != null) {
                installOn.getClass().getMethod("removeHierarchyListener", HierarchyListener.class).invoke(installOn, hierarchyListener);
            }

            if (tableSelectionListener != null && installOn instanceof JTable) {
                ((JTable) installOn).getSelectionModel().removeListSelectionListener(tableSelectionListener);
            }
            if (undoableEditListener != null && installOn instanceof JTextComponent) {
                ((JTextComponent) installOn).getDocument().removeUndoableEditListener(undoableEditListener);
            }
            if (focusListener != null && installOn instanceof JComponent) {
                ((JComponent) installOn).removeFocusListener(focusListener);
                // Drops only this binding from the static focus set, leaving the others.
                currentFocusBindings.remove(listener);
            }
            if (hierarchyListener != null && installOn instanceof Container) {
                ((Container) installOn).removeHierarchyListener(hierarchyListener);
            }

            // Removes the whole MultiVerifier from the component, not only this binding's entry.
            if (installOn instanceof JComponent && ((JComponent) installOn).getInputVerifier() instanceof MultiVerifier) {
                ((JComponent) installOn).setInputVerifier(null);
            }


        } catch (Exception e) {
            // Removal failures are logged and not rethrown, so uninstalling continues.
            log.log(Level.WARNING, "Could not remove listener from " + installOn + ", even though adding the listener was successful. This will lead to a memory leak.", e);
        }

    }

    /**
     * Returns false only when the write threw ValueWriteException; MultiVerifier.verify passes
     * that on so Swing keeps focus on the field. While the guard flag is already set it returns
     * true without writing.
     */
    private static boolean triggerSecondary(OneWayBinding listener) {
        ComponentBinding binding = (ComponentBinding) listener.getBinding();
        if (!binding.disableVerifier) {
            try {
                // Prevent the JComponent from having its verify method called recursively.
                binding.disableVerifier = true;
                listener.trigger(true);
                return true;
            } catch (ValueWriteException e1) {
                binding.handleWriteException(e1);
                try {
                    // After a failed write, focus goes back to the component so the user can
                    // correct the value; a missing binding end is ignored.
                    Object component = binding.getSecondaryBindingEnd().getOriginObject(false);
                    if (component instanceof Component) {
                        ((Component) component).requestFocus();
                    }
                } catch (BindingMissingException ex) {
                }
                return false;
            } finally {
                // Runs on success, on a handled failure and on any unchecked exception, so the
                // guard never stays set.
                binding.disableVerifier = false;
            }
        }

        return true;

    }

    @Override
    protected void handleWriteException(ValueWriteException e) {
        // Uses the component as the dialog parent; if the lookup throws, or the object is not a
        // Component, or it is null, the root frame is used instead.
        log.log(Level.SEVERE, e.toString(), e);
        Component c = null;
        try {
            c = (Component) getSecondaryBindingEnd().getOriginObject(false);
        } catch (Exception e2) {
        }
        if (c == null) {
            c = JOptionPane.getRootFrame();
        }

        ExceptionUtils.reportAndLogException(Level.SEVERE, c, e.getMessage(), "Could not write value", e);
    }

    /**
     * Returns this for chaining. It must be called before the listener is installed to replace the
     * verifier with keypress mode, because installListener reads the flag only once.
     */
    public ComponentBinding setFireOnKeypress(boolean fireOnKeypress) {
        this.fireOnKeypress = fireOnKeypress;
        return this;
    }

    /**
     * Swing calls verify before focus leaves the component, and a false result keeps focus there.
     */
    private static class MultiVerifier extends InputVerifier {
        private Set<OneWayBinding> bindings = new HashSet<>();

        void addBinding(OneWayBinding trigger) {
            bindings.add(trigger);
        }

        @Override
        public boolean verify(JComponent input) {
            boolean result = true;
            // Triggers every registered binding even after one fails; with two bindings where the
            // second fails, both writes are tried and verify returns false.
            for (OneWayBinding eachBinding : bindings) {
                if (!triggerSecondary(eachBinding)) {
                    result = false;
                }
            }
            return result;
        }
    }
}
