/*
 * Wraps a PropertyEditor as a Swing component: the editor's custom editor fills the centre, and
 * each change the editor reports is re-fired as this component's "value" property change.
 */
package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

import javax.swing.JComponent;

public class PropertyEditorComponent extends JComponent implements PropertyChangeListener
{
	private final PropertyEditor editor;

	public PropertyEditorComponent(final PropertyEditor editor)
	{
		super();
		this.editor = editor;
		setLayout(new BorderLayout());
		add(editor.getCustomEditor(), BorderLayout.CENTER);
		editor.addPropertyChangeListener(this);
	}

  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {
      // The new value is read back from the editor; equal non-null old and new values fire
      // nothing.
      firePropertyChange("value", evt.getOldValue(), getValue());
  }

	public Object getValue()
	{
		return editor.getValue();
	}

	public void setValue(Object newValue) {
		editor.setValue(newValue);
	}
}
