/*
 * Property editor for a Font whose custom editor shows a one-line summary with a Select Font
 * button and a Clear button. Select opens a FontPicker dialog seeded with the current font, and a
 * non-null result becomes the value; Clear sets null. setValue refreshes the labels and shows
 * Clear only while a font is set.
 */
package com.nortetix.swing.editors;

import com.nortetix.swing.FontPicker;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class FontEditor extends PropertyEditorSupport
  {
    JPanel editorPanel = new JPanel();
    private JLabel fontName;
    private JLabel fontFamily;
    private JLabel fontSize;
    private JLabel fontSummary;
    private JButton clearButton = new JButton("Clear");

    public FontEditor()
      {
        super();

        fontName = new JLabel("Font Name: ");
        fontFamily = new JLabel("Font Family: ");
        fontSize = new JLabel("Font Size: ");
        fontSummary = new JLabel("");
        JButton button = new JButton("Select Font");

        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
              {
                FontPicker fontPicker = new FontPicker();
                fontPicker.setStartingFont((Font) getValue());
                // A null result leaves the value unchanged.
                Font font = fontPicker.showDialog(null);
                if(font != null)
                  setValue(font);
              }
        });
        clearButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
              {
                FontEditor.this.setValue(null);
              }
        });
        // Runs after the labels are created, since setValue writes to them; it fills them with
        // empty text and hides Clear.
        setValue(null);
        editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(button);
        buttonPanel.add(clearButton);
        editorPanel.add(fontSummary);
        editorPanel.add(buttonPanel);
      }

    @Override
    public void setValue(@Nullable final Object value)
      {
        super.setValue(value);
        // A value that is not a Font throws ClassCastException here, after the superclass has
        // already stored and announced it.
        Font font = (Font) value;
        fontName.setText("Font Name: " + (font == null ? "" : font.getFontName()));
        fontFamily.setText("Font Family: " + (font == null ? "" : font.getFamily()));
        fontSize.setText("Font Size: " + (font == null ? "" : font.getSize()));
        // e.g. a font named Serif at size 12 shows "Serif 12pt".
        fontSummary.setText(font == null ? "" : font.getName() + " " + font.getSize() + "pt");

        clearButton.setVisible(value != null);
      }

    @Override
    public boolean supportsCustomEditor()
      {
        return true;
      }

    @Override
    public Component getCustomEditor()
      {
        return editorPanel;
      }
  }
