/*
 * Edits a byte array as a JavaBeans property: the value is shown on a label as an image, exchanged
 * as text in Base64, and each setValue notifies the registered PropertyChangeListeners with a null
 * property name.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Base64;

import javax.swing.ImageIcon;

public class ByteArrayEditor
implements PropertyEditor
{
   /**
    * A HashSet, so a listener added twice is held once and notification order is unspecified.
    */
   private java.util.Set listeners =
      new java.util.HashSet(1);
   private javax.swing.JLabel label =
      new javax.swing.JLabel();
   private byte[] bytes;

   public void setValue(Object value)
   {
      // Anything but a byte array, null included, is rejected before any state changes.
      if (!(value instanceof byte[]))
      { throw new IllegalArgumentException (
         "You can only use byte arrays with the ByteArrayEditor");
      }
      Object oldValue = bytes;
      bytes = (byte[])value;
      try
      {
         label.setIcon(new ImageIcon(bytes));
      }
      catch (Exception e)
      {
         // If building the icon throws, the label is replaced by a new one showing the array's
         // toString, and getCustomEditor returns that replacement from then on.
         label = new javax.swing.JLabel(bytes.toString());
      }
      PropertyChangeEvent evt = new PropertyChangeEvent(this,null, oldValue, bytes);
      firePropertyChangeEvent(evt);
   }

   public Object getValue()  {return bytes;}
   public boolean isPaintable() {return false;}
   public void paintValue(java.awt.Graphics gfx,java.awt.Rectangle box)
   {
      throw new AbstractMethodError ("This feature has not been implemented yet.");
      // would be used when isPaintable returns true.
   }
   public String getJavaInitializationString()
   // fold: no support, spit out null
   {
      return null;
   }

   public String getAsText() {
      return Base64.getEncoder().encodeToString(bytes);
   }
   public void setAsText(String text)
   throws IllegalArgumentException
   {
      // Malformed Base64 throws IllegalArgumentException here, before the value is touched; this
      // reverses getAsText, e.g. bytes {1,2,3} encode as "AQID".
      byte[] array = Base64.getDecoder().decode(text);
      setValue(array);
   }
   // fold: not supported
   public String[] getTags() {return null;}
   public java.awt.Component getCustomEditor()
   // fold: return component with value
   {
      return label;
   }
   public boolean supportsCustomEditor()
   // fold: the label is always available
   {
      return true;
   }
   public void addPropertyChangeListener(PropertyChangeListener listener) {
       listeners.add(listener);
   }
   public void removePropertyChangeListener(PropertyChangeListener listener) {
       listeners.remove(listener);
   }
   protected void firePropertyChangeEvent(PropertyChangeEvent evt)
   // fold: dispatch the event to all listeners
   {
      java.util.Iterator it = listeners.iterator();
      while (it.hasNext())
      {
         ((PropertyChangeListener)it.next()).
            propertyChange(evt);
      }
   }
}
