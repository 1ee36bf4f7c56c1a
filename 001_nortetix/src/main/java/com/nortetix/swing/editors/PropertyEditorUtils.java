package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyEditorManager;

/**
 * Registers the editors of this package that can be made without arguments with
 * {@link PropertyEditorManager}. SpinnerEditor and ComboBoxEditor wrap a component given by the
 * caller, so they are not registered.
 */
public final class PropertyEditorUtils {

    private PropertyEditorUtils() {
    }

    public static void registerAll() {
        PropertyEditorManager.registerEditor(Color.class, ColorEditor.class);
        PropertyEditorManager.registerEditor(Font.class, FontEditor.class);
        PropertyEditorManager.registerEditor(byte[].class, ByteArrayEditor.class);
        PropertyEditorManager.registerEditor(String.class, StringEditor.class);
    }
}
