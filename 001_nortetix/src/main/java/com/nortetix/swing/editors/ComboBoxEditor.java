/*
 * Property editor backed by a caller-supplied JComboBox: picking an item stores it as the value,
 * storing a value selects it, and getValue reads the combo box's selection rather than the stored
 * copy.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ComboBoxEditor extends PropertyEditorSupport
{
   private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
   private final JComboBox comboBox;

   public ComboBoxEditor(final JComboBox comboBox)
   {
      super();
      this.comboBox = comboBox;
      this.panel.add(comboBox);

      comboBox.addActionListener(new ActionListener()
      {
         public boolean ignoreEvents;
         @Override
         public void actionPerformed(final ActionEvent e)
         {
            // The flag stops the action event that setValue's setSelectedItem raises from
            // re-entering; it is cleared on a later event-queue turn, so events arriving within
            // the same dispatch are ignored too.
            if(!ignoreEvents)
            {
               ignoreEvents = true;
               try
                 {
                  setValue(comboBox.getSelectedItem());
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
      // The superclass stores the value and notifies listeners before the selection moves.
      comboBox.setSelectedItem(value);
   }

   @Override
   public Object getValue()
   {
      return comboBox.getSelectedItem();
   }

   @Override
   public boolean supportsCustomEditor()
   {
      return true;
   }

   @Override
   public Component getCustomEditor()
   {
      return comboBox;
   }

}
