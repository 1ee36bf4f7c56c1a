/*
 * Property editor that edits a value as text in a JTextComponent. With the default JTextField,
 * edits made while it has focus only mark it dirty and are committed when focus leaves or the
 * input verifier runs; other edits, and every edit in a supplied component, commit at once.
 * setValue writes the value's text back into the component unless a commit is in progress.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;

public class StringEditor extends PropertyEditorSupport {
  private static final Logger log = Logger.getLogger(com.nortetix.swing.editors.StringEditor.class.getName());
  /**
   * True while processChanges commits, so setValue does not write the same text back into the
   * component.
   */
  private boolean ignoreUpdates = false;
  protected JTextComponent textField;
  private boolean dirty;

  public StringEditor() {
    this.textField = new JTextField(16);
    this.textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(UndoableEditEvent e) {
        if (StringEditor.this.textField.isFocusOwner()) {
          StringEditor.this.dirty = true;
        } else {
          StringEditor.this.processChanges();
        }

      }
    });
    this.textField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        if (!e.isTemporary()) {
          ;
        }

      }

      public void focusLost(FocusEvent e) {
        if (StringEditor.this.dirty) {
          StringEditor.this.processChanges();
        }

      }
    });
    // Serves only as a hook to commit before focus moves; it always accepts.
    this.textField.setInputVerifier(new InputVerifier() {
      public boolean verify(JComponent input) {
        if (StringEditor.this.dirty) {
          StringEditor.this.processChanges();
        }

        return true;
      }
    });
  }

  public StringEditor(final JTextComponent textComponent){
    this.textField = textComponent;
    this.textField.getDocument().addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(UndoableEditEvent e) {
        StringEditor.this.processChanges();
      }
    });
  }

  private void processChanges() {
    this.ignoreUpdates = true;

    try {

      try {
        this.setValue(this.textField.getText());
      } catch (Exception e) {
        // Failures from setValue propagate as RuntimeException; the finally block still resets
        // both flags.
        throw new RuntimeException(e);
      }

    } finally {
      this.ignoreUpdates = false;
      this.dirty = false;
    }

  }

  public void setValue(Object value){
    super.setValue(value);
    if (!this.ignoreUpdates) {
      // setText raises document edits that reach the listeners above; a null value clears the
      // text.
      this.textField.setText(value == null ? null : this.getAsText());
    }

  }

  public boolean supportsCustomEditor(){
    return true;
  }

  public Component getCustomEditor(){
    // Any component other than a JTextField comes wrapped in a new JScrollPane on each call.
    return this.textField instanceof JTextField ? this.textField : new JScrollPane(this.textField);

  }
}
