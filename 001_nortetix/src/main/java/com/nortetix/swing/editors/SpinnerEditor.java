/*
 * Property editor backed by a caller-supplied JSpinner inside a panel that serves as the custom
 * editor; spinner changes become the value and stored values move the spinner.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyEditorSupport;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerEditor extends PropertyEditorSupport
{
	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final JSpinner spinner;

	public SpinnerEditor(final JSpinner spinner)
	{
		super();
		this.spinner = spinner;
		this.panel.add(spinner);

		spinner.addChangeListener(new ChangeListener()
		{
			public boolean ignoreEvents;

			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// Blocks the change event that setValue's spinner.setValue raises; the flag clears
				// on a later event-queue turn.
				if(!ignoreEvents)
				{
					ignoreEvents = true;
					try
					{
						setValue(spinner.getValue());
					}
					finally
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								ignoreEvents = false;
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void setValue(final Object value)
	{
		super.setValue(value);
		this.spinner.setValue(value);
	}

	@Override
	public Object getValue()
	{
		// Reports the spinner's value, not the superclass copy.
		return this.spinner.getValue();
	}

	@Override
	public boolean supportsCustomEditor()
	{
		return true;
	}

	@Override
	public Component getCustomEditor()
	{
		return panel;
	}

}
