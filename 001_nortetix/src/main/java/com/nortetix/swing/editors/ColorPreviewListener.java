/*
 * Mirrors each change of a color selection model onto a preview label's background, so the label
 * shows the chosen color as it changes.
 */
package com.nortetix.swing.editors;

import javax.swing.JLabel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("Convert2Lambda")
class ColorPreviewListener implements ChangeListener {
  final JLabel previewLabel;

  ColorPreviewListener(final ColorEditor owner, final JLabel previewLabel) {
    this.previewLabel = previewLabel;
  }

  @Override
  public void stateChanged(ChangeEvent evt) {
    // The cast requires this listener to be registered on a ColorSelectionModel; any other event
    // source throws ClassCastException.
    ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
    previewLabel.setBackground(model.getSelectedColor());
  }
}
