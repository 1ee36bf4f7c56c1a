package com.nortetix.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Something that contains a single value of type E,
 * and broadcasts property-value changed events
 * on the property named "value" whenever the value
 * changes and when it contains a property-change
 * bindable value and the bindable value's event
 * is broadcast.
 * @param <E> type for the held value
 */

public class BoundValueHolder<E> implements PropertyChangeListener {

	private static final Logger log = Logger
		.getLogger(BoundValueHolder.class.getName());

	private PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private E value;
	/**
	 * Class whose listener methods are cached; reflection runs again only when the value's class
	 * changes.
	 */
	private Class<?> valueClass;

	/* Listener methods of the held value's class; null when it does not
	   support property-change listeners. */

	private Method removeListenerMethod;
	private Method addListenerMethod;

	/**
	 * @param value initial value for this instance.
	 */

	public BoundValueHolder(E value)
	{
		setValue(value);
	}

	/**
	 * Construct holder for an object of type E, initially null.
	 * At some point, you should probably provide the holder
	 * with a value via setValue()
	 * @see #setValue(Object)
	 */

	public BoundValueHolder() { this(null); }

	public E getValue()
	{
		return value;
	}

	/**
	 * Set new value for this instance.
	 * @param newValue new value for the object; use null for no object
	 */

	public void setValue(E newValue)
	{
		try
		{
			// Detach from the old value first so it stops forwarding events to this holder.
			if (value != null && removeListenerMethod != null)
				removeListenerMethod.invoke(value, this);

			if (newValue != null)
			{
				if (newValue.getClass() != valueClass) try
				{
					removeListenerMethod = newValue.getClass().getMethod(
						"removePropertyChangeListener",
						PropertyChangeListener.class);
					addListenerMethod = newValue.getClass().getMethod(
						"addPropertyChangeListener",
						PropertyChangeListener.class);
				}
				catch (NoSuchMethodException e)
				{
					log.fine(newValue.getClass()
						+ " does not support PropertyChangeListeners; events will not be fired");
					removeListenerMethod = null;
					addListenerMethod = null;
				}

				// Recorded even when the methods are missing, so an unsupported class is not
				// looked up again.
				valueClass = newValue.getClass();

				// A null newValue leaves nothing attached but keeps the cached methods.
				if (addListenerMethod != null)
					addListenerMethod.invoke(newValue, this);
			}

			// The old value is kept so the event carries old and new values. PropertyChangeSupport
			// sends nothing when they are equal and non-null.
			Object oldValue = this.value;
			this.value = newValue;
			changes.firePropertyChange("value", oldValue, newValue);
		}
		catch (Exception e)
		{
			// Reflection failures and exceptions thrown by listeners surface unchecked.
			throw new RuntimeException(e);
		}
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Forwards the held value's event unchanged: its source and property name stay, so
		// listeners registered only for "value" do not receive it.
		changes.firePropertyChange(evt);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(
		String propertyName, PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changes.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(
		String propertyName, PropertyChangeListener listener)
	{
		changes.removePropertyChangeListener(propertyName, listener);
	}
}
