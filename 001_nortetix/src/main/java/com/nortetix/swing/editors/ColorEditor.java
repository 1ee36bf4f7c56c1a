/*
 * Property editor for a Color whose custom editor is a small panel with a colour swatch button and
 * an optional Clear button. Clicking the swatch opens a modal JColorChooser dialog whose OK stores
 * the chosen colour, and Clear stores null. Values set through the Color overload also refresh the
 * swatch's background and tooltip, and each change is announced through the inherited listener
 * list and through pcs.
 */
package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorSupport;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorEditor extends PropertyEditorSupport
{
   private final JPanel colorPanel;
   protected JButton colorButton;
   /**
    * Second listener list, fired as a "value" change alongside the inherited one; this class's add
    * method registers only with the superclass, while remove clears both.
    */
   transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
   private JButton clearButton;

   public ColorEditor()
   {
      this(false);
   }
   
   public ColorEditor(boolean nullable)
   {
      super();
      colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
      colorButton = new JButton("") {

         @Override
         public void paintComponent(Graphics g)
         // fold: fill with the colour, then draw
         {
            // Paints the current colour, or light grey when the value is null, before the normal
            // button painting; setContentAreaFilled(false) below keeps that painting from covering
            // the fill.
            if (getValue() != null) g.setColor(getValue());
            else g.setColor(new Color(238, 238, 238));
            g.fillRect(0, 0, getSize().width, getSize().height);
            super.paintComponent(g);
         }
        };
      colorButton.setOpaque(true);
      colorButton.setBackground(getValue());
      colorButton.setContentAreaFilled(false);
      colorButton.setBorder(BorderFactory.createLineBorder(java.awt.Color.BLACK));
      colorButton.setPreferredSize(new Dimension(16,  16));
      colorButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) 
         // fold: action
         {
         // create, fill and set the preview label
            JLabel previewLabel = new JLabel("----------------", SwingConstants.CENTER);
            previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
            previewLabel.setSize(previewLabel.getPreferredSize());
            previewLabel.setBorder(BorderFactory.createEmptyBorder(
            0, 0, 1, 0));
            previewLabel.setOpaque(true);
                  
            final JColorChooser colorChooser;
            // With no value the chooser and preview start at black.
            if (getValue() != null)
            {
               previewLabel.setBackground(getValue());
               colorChooser = new JColorChooser(ColorEditor.this.getValue());
            }
            else
            {
               previewLabel.setBackground((java.awt.Color.black));
               colorChooser = new JColorChooser(java.awt.Color.black);
            }
            
            colorChooser.setPreviewPanel(previewLabel);
            ColorSelectionModel model = colorChooser.getSelectionModel();
            // Keeps the preview label's background in step with the chooser's selection while the
            // dialog is open.
            ChangeListener colorChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e )
            {
               ColorSelectionModel model = (ColorSelectionModel) e.getSource();
               previewLabel.setBackground(model.getSelectedColor());
            }
            };
            model.addChangeListener(colorChangeListener);

            ActionListener okActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            if (colorChooser.getColor() != null)
            ColorEditor.this.setValue(colorChooser.getColor() );
            }
            };
            // The dialog is modal, so setVisible blocks until it closes; with no cancel listener,
            // cancelling leaves the value as it was.
            JDialog dialog =
            JColorChooser.createDialog(
            null, "Change Color", true, colorChooser, okActionListener,null );
            dialog.setVisible(true);
         }
      });
   
      colorPanel.add(colorButton);

      clearButton = new JButton(new AbstractAction("Clear") {
         @Override
         public void actionPerformed(ActionEvent e) {
            // null selects the Color overload, so the swatch is refreshed too and its tooltip
            // reads "null".
            setValue(null);
         }
      });
      // The Clear button's visibility doubles as the nullable flag that isNullable reads.
      clearButton.setVisible(nullable);
      colorPanel.add(clearButton); 
   }

   public void setNullable(boolean nullable)
   {
      clearButton.setVisible(nullable);
   }
   
   public boolean isNullable()
   {
      return clearButton.isVisible();
   }
   
   /**
    * Overload for Color arguments. Calls typed as Object, such as through the PropertyEditor
    * interface, reach the inherited setValue and skip the background and tooltip refresh, though
    * the swatch still paints from getValue. The inherited setValue calls firePropertyChange, so
    * both listener lists hear the change.
    */
   public void setValue(Color value) 
   // fold: change tool tip text
   // fold: set value
   {
      super.setValue(value);      
      colorButton.setBackground(value);
      colorButton.setToolTipText(colorDescription(value));
   }
   
    public boolean supportsCustomEditor() 
    // fold: yes, the panel was set up in the ctor.
    { 
      return true; 
    }
    
    public java.awt.Color getValue()
    // fold: cast super.getValue()
    {
      return (java.awt.Color)super.getValue();
    }
    
    public Component getCustomEditor() 
    // fold: custom editor is the form with button and clear button
    {
      return colorPanel;
    }

   private String colorDescription(java.awt.Color c)
   // fold: null
   // fold: RGB desctiption
   { 
      if (c == null) return "null";
      // e.g. pure red gives "rgb(255, 0, 0)".
      return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
   }
   
   // keep track of registered listeners
   public synchronized void addPropertyChangeListener(final PropertyChangeListener listener)
   {
      // pass on to super class so it can use it's own implementation.
      super.addPropertyChangeListener(listener);
   }

   // de-register the colorPropertyChangeListener
   public synchronized void removePropertyChangeListener(final PropertyChangeListener listener)
   {
      // pass on to super class so it can use it's own implementation.
      super.removePropertyChangeListener(listener);

      // intercept registration info, an remove from our own collection.
      pcs.removePropertyChangeListener(listener);
   }

   /**
    * Called by the inherited setValue; after the superclass notifies its listeners, pcs sends a
    * "value" event with null as the old value.
    */
   public void firePropertyChange()
   {
      super.firePropertyChange();

      // we also need to notify our propertyChangeListeners
      pcs.firePropertyChange("value", null, getValue());
   }
   
   /**
    * Component form of a non-nullable ColorEditor, for places that need a Swing component rather
    * than a property editor.
    */
   public static final class Wrapper extends PropertyEditorComponent
   {
      public Wrapper()
      {
         super(new ColorEditor());
      }
   }
}
