package com.nortetix.binding;

import com.nortetix.shared.Bool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * Like a normal ButtonGroup with these enhancements:<br/><br/>
 * 1) Keeps track of the "linked object" corresponding to the selected button.
 * Use this function as an alternative to {@link #getSelectedButton()}; getLinkedObject()
 * allows the programmer to "link" more detailed information corresponding to the
 * selected radio button. <p>
 * 2) Keeps an ordered list of "action listeners", to be notified when the selected
 * button changes.<p>
 * 3) Allows selecting a button by its title via {@link #setSelectedButton(String)}.
 */

public class BindingButtonGroup extends ButtonGroup {

	private static final Logger log = Logger.getLogger(BindingButtonGroup.class.getName());

	/** All listeners, in a LinkedHashSet for ordering them by the time they were added. */
	private final Set<ActionListener> actionListeners = new LinkedHashSet<>(3);

	/**
	 * Each entry is {object, model}. Lookups scan in insertion order, and duplicates are allowed.
	 */
	private final List<Object[]> links = new LinkedList<>();

	private Object linkedObject;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionListeners.remove(listener);
	}

	/**
	 * Get the title for the selected button.
	 * @return the title of the selected button, or null if none is selected
	 */

	public String getSelectedButton() {
		// Returns null when nothing is selected.
		if (getSelection() == null) return null;
		for (Enumeration<AbstractButton> en = getElements(); en.hasMoreElements();) {
			AbstractButton eachButton = en.nextElement();
			if (getSelection() == eachButton.getModel()) return eachButton.getText();
		}
		// Reached when the selected model belongs to no button in this group.
		log.warning("Could not find button matching selected model");
		return null;
	}

	/**
	 * Set the selected button with a title that matches the value passed.
	 * Compares the {@link AbstractButton#getText()}
	 * values to find out which button to select.
	 * @param buttonTitle title of button
	 * @see AbstractButton#getText()
	 */

	public void setSelectedButton(String buttonTitle) {
		for (Enumeration<AbstractButton> en = getElements(); en.hasMoreElements();) {
			AbstractButton eachButton = en.nextElement();
			// ButtonGroup ignores setSelected(m, false), so a null or unmatched title leaves the
			// selection unchanged. If titles repeat, the last match wins.
			boolean selected = buttonTitle != null && buttonTitle.equals(eachButton.getText());
			setSelected(eachButton.getModel(), selected);
		}
	}

	/**
	 * This override does the following things, if the selection changes:<br>
	 * 1) sends actionPerformed events to all listeners<br>
	 * 2) updates property-change for listeners of "linkedObject" if the linked object changes
	 */

	@Override
	public void setSelected(ButtonModel m, boolean b) {
		// Captured before super changes the selection.
		ButtonModel oldValue = getSelection();
		super.setSelected(m, b);
		// Fires only when a different model becomes selected; reselecting the same model or
		// deselecting sends nothing.
		if (b && m != null && m != oldValue) {
			// The linked object is updated before the listeners run so they can read the new
			// value.
			updateLinkedObject(m);
			// The event source is the model, not the button.
			ActionEvent evt = new ActionEvent(m, 0, m.getActionCommand());
			for (ActionListener listener: actionListeners) listener.actionPerformed(evt);
		}
	}

	/**
	 * Link an object to the button model.
	 * @param object to link to the button model
	 * @param buttonModel model to be returned by "getSelection()"
	 * @see #getLinkedObject()
	 */

	public BindingButtonGroup link(Object object, ButtonModel buttonModel) {
		links.add(new Object[]{object, buttonModel});
		return this;
	}

	/* Look for the particular "object" linked to the selected button. */

	private void updateLinkedObject(ButtonModel newSelection) {
		Object foundLink = null;
		for (Object[] pairs: links)
			if (pairs[1] == newSelection) { foundLink = pairs[0]; break; }
		Object oldObject = linkedObject;
		linkedObject = foundLink;
		pcs.firePropertyChange("linkedObject", oldObject, linkedObject);
	}

	/**
	 * Set "linked object" corresponding to some button.
	 * If an existing button maps to that object, it will be selected;
	 * otherwise the selection is left unchanged.
	 * @param object to set as a value for the selected button
	 * @see #link(Object, ButtonModel)
	 * @see #getLinkedObject()
	 */

	public void setLinkedObject(Object object) {
		for (Object[] pairs: links)
			if (Bool.equals(pairs[0], object)) {
				// Clearing first makes setSelected see a change even if this model was already
				// selected, so listeners always fire. The loop does not stop, so the last matching
				// pair ends up selected.
				super.clearSelection();
				setSelected((ButtonModel)pairs[1], true);
			}
		// Set even when no button matched, so the linked object can be non-null while the
		// selection is unrelated.
		Object oldObject = linkedObject;
		linkedObject = object;
		pcs.firePropertyChange("linkedObject", oldObject, linkedObject);
	}

	/**
	 * Get any "linked object" associated with the currently selected radio button.
	 * @see #link(Object, ButtonModel)
	 */

	public Object getLinkedObject() {
		return linkedObject;
	}

	// property-change support

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}
}
