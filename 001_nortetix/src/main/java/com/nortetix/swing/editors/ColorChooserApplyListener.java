/*
 * Copies the color chooser's current selection into the owning editor's value each time the action
 * this listener is registered on fires.
 */
package com.nortetix.swing.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

class ColorChooserApplyListener implements ActionListener {
  final JColorChooser colorChooser;
  final ColorEditor owner;

  ColorChooserApplyListener(final ColorEditor owner, final JColorChooser colorChooser) {
    this.colorChooser = colorChooser;
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    // A null selection leaves the editor's current value unchanged.
    if (colorChooser.getColor() != null) {
      owner.setValue(colorChooser.getColor());
    }
  }
}
