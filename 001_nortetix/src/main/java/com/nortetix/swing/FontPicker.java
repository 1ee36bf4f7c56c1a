package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for selecting a font, like {@code JFileChooser}.
 * <p/>It's up to the caller to determine which fonts they want
 * supported.  You may exclude certain fonts by subclassing this class
 * and overriding {@link #includeFont(java.awt.Font)}.
 * <p/>The fonts are broken down into their families and styles.  The
 * font's size is altered with {@link Font#deriveFont(float)} according
 * to the selected size.
 */
public class FontPicker extends JPanel {
    private static final Logger log = Logger.getLogger(FontPicker.class.getName());
    private JList family;
    private JList style;
    private JList size;
    private JLabel sampleText;
    private Map<java.lang.String, List<Font>> fontFamilies;
    private Font selectedFont;

    /**
     * Fonts are gathered before the components are built, since the family list is filled from
     * fontFamilies.
     */
    public FontPicker() {
        generateFontLists();
        initComponents();
    }

    /** Return the selected font.  It's up to the caller to show the dialog. */
    public Font getSelectedFont() {
        return selectedFont;
    }

    /** Show the font picker dialog and return the selected font.  If nothing is selected for any reason, {@code null} is returned.  The starting font is the one given to {@link #setStartingFont(Font)}. */
    public Font showDialog() {
        return showDialog(null);
    }

    /** Show the font picker dialog and return the selected font.  If nothing is selected for any reason, {@code null} is returned.  The starting font is the one given to {@link #setStartingFont(Font)}.*/
    public Font showDialog(Frame owner) {
        JOptionPane jp = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION /* OK and cancel */);
        JDialog dialog = jp.createDialog(owner, "Choose Font");
        dialog.setSize(400, 300);
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);
        dialog.dispose();
        // The dialog is modal, so this runs after it closes. Only OK (value 0,
        // JOptionPane.OK_OPTION) returns a font; Cancel gives 1, and closing the window leaves the
        // value null.
        if (jp.getValue() == null || !new Integer(JOptionPane.OK_OPTION).equals(jp.getValue())) return null;
        return getSelectedFont();
    }

    /**
     * Order matters: selecting the family makes its listener refill the style list and select the
     * first face, and the style selection that follows then replaces it. A null font changes
     * nothing.
     */
    public void setStartingFont(Font font) {
        if (font != null) {
            family.setSelectedValue(font.getFamily(), true);
            // The style list holds fonts from getAllFonts, which have size 1, so the font is
            // resized to 1 to compare equal with its list entry.
            style.setSelectedValue(font.deriveFont(1.0F), // This is just a hack to get it to match.
                    true);
            size.setSelectedValue(font.getSize(), true);
            setSelectedFont(font);
        }
    }

    public void setSampleText(String sampleText) {
        this.sampleText.setText(sampleText);
    }

    /**
     * The sample uses the face from the style list at the size chosen in the size list; a null
     * face is ignored.
     */
    private void setSelectedFont(final Font input) {
        if (input != null) {
            Font actualFont = input.deriveFont(((Number) size.getSelectedValue()).floatValue());
            selectedFont = actualFont;
            Dimension dimension = sampleText.getSize();
            // Pinning the preferred size to the current size keeps the label, and so the dialog
            // layout, from growing or shrinking with each sample font. Before the first layout the
            // size is zero and is left alone.
            if (dimension.width  != 0 && dimension.height != 0) sampleText.setPreferredSize(dimension);
            sampleText.setFont(actualFont);
            sampleText.revalidate();
        }
    }

    private void initComponents() {

        Box selectionLists = Box.createHorizontalBox();
        family = new JList(fontFamilies.keySet().toArray());
        style = new JList();
        // Must be one of the listed sizes so the initial selection matches.
        Integer defaultSize = 12;
        size = new JList(new Integer[]{6, 8, 10, defaultSize, 14, 16, 18, 24, 36, 72});
        // The prototype sets the cell width wide enough for five digits instead of measuring every
        // value.
        size.setPrototypeCellValue(99999);
        size.setSelectedValue(defaultSize, true);
        JScrollPane familyScrollPane = new JScrollPane(family);
        // Only the style column may grow wider; family is capped at 120 pixels and size at 50.
        familyScrollPane.setMaximumSize(new Dimension(120, Integer.MAX_VALUE));
        selectionLists.add(familyScrollPane);
        selectionLists.add(Box.createHorizontalStrut(5));
        selectionLists.add(new JScrollPane(style));
        selectionLists.add(Box.createHorizontalStrut(5));
        JScrollPane sizeScrollPane = new JScrollPane(size);
        sizeScrollPane.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
        selectionLists.add(sizeScrollPane);

        sampleText = new JLabel("The quick brown fox jumped over the lazy dogs.");
        sampleText.setHorizontalAlignment(JLabel.CENTER);

        setLayout(new BorderLayout());
        add(selectionLists, BorderLayout.NORTH);
        add(sampleText, BorderLayout.CENTER);

        style.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Shows the font's face name rather than Font.toString().
                return super.getListCellRendererComponent(list, ((Font) value).getName(), index, isSelected, cellHasFocus);
            }
        });

        family.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                if (!evt.getValueIsAdjusting()) { // plain selection change
                    final String selectedFontName = (String) family.getSelectedValue();
                    List<Font> styleList = fontFamilies.get(selectedFontName);
                    if (styleList == null) return;
                    style.setListData(styleList.toArray());
                    // Selecting the first face fires the style listener, which updates the sample.
                    style.setSelectedIndex(0);
                }
            }
        });

        style.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                // setListData clears the selection and fires an event with no selected value,
                // hence the null check.
                if (!evt.getValueIsAdjusting() && style.getSelectedValue() != null) { // plain selection change
                    setSelectedFont((Font) style.getSelectedValue());
                }
            }
        });

        size.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // Re-derives the current font at the newly selected size.
                setSelectedFont(selectedFont);
            }
        });
    }

    /**
     * The map keeps insertion order, so families appear in the list as getAllFonts returns them.
     * Only fonts passing includeFont are kept, and a family with none passing gets no entry.
     */
    private void generateFontLists() {
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        fontFamilies = new LinkedHashMap<java.lang.String, List<Font>>(gEnv.getAvailableFontFamilyNames().length);
        List<Font> faces = null;
        String currentFamily = null;  // All fonts of the same family share one list of faces.
        for (final Font eachFont : gEnv.getAllFonts()) {
            if (includeFont(eachFont)) {
                if (!eachFont.getFamily().equals(currentFamily)) {  // when the last family changed
                    currentFamily = eachFont.getFamily();
                    faces = fontFamilies.computeIfAbsent(currentFamily, f -> new LinkedList<Font>());
                }
                if (faces != null) faces.add(eachFont);
            }
        }
    }

    /**
     * Determine whether this font should be included in the font list.
     * By default, all fonts are included.  Subclasses may override this
     * method to perform the filtering.  Filtering may be performed using
     * any metric of the font family, style and size/weight.
     * <p/>To prevent the UI from freezing when there are large font lists,
     * It's recommended that you implement filtering using a map instead
     * of a sequential search.
     * @param font the font sought in this list
     * @return {@code true} for this font to be included in the list
     */
    protected boolean includeFont(final Font font) {
        boolean result = true;
        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Include font {0}? " + result, font);
        }
        return result;
    }

    public static void main(final String[] args) {
        FontPicker fontPicker = new FontPicker();
        Font startingFont = new Font("Gill Sans", Font.PLAIN, 18);
        fontPicker.setStartingFont(startingFont);

        Font selectedFont = fontPicker.showDialog(null);
        log.info("Selected font: " + selectedFont);
    }
}
