/*
 * Builds a menu bar with one menu holding two items, Open and Save, whose texts come from the
 * com.nortetix.strings resource bundle. The class attaches no actions to the items; callers get
 * them through getOpenMenu and getSaveMenu and add their own listeners.
 */
package com.nortetix.mirror.config.client;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ApplicationMenu extends JMenuBar
{

    private JMenuItem openMenu;
    private JMenuItem saveMenu;
    private JMenu menu1;

    public ApplicationMenu()
    {
        initComponents();
    }

    /**
     * Returns the item built by initComponents in the constructor, so it is non-null once the menu
     * bar exists.
     */
    public JMenuItem getOpenMenu()
    {
        return openMenu;
    }

    public JMenuItem getSaveMenu()
    {
        return saveMenu;
    }

    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        menu1 = new JMenu();
        openMenu = new JMenuItem();
        saveMenu = new JMenuItem();

        // ======== menu1 ========
        {
            menu1.setText(bundle.getString("ApplicationMenu.menu1.text"));

            // ---- openMenu ----
            openMenu.setText(bundle.getString("ApplicationMenu.openMenu.text"));
            // getMenuShortcutKeyMask gives the platform's menu modifier (Command on macOS, Control
            // elsewhere), so the accelerator follows each platform's convention.
            openMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            menu1.add(openMenu);

            // ---- saveMenu ----
            saveMenu.setText(bundle.getString("ApplicationMenu.saveMenu.text"));
            saveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            menu1.add(saveMenu);
        }
        add(menu1);
    }
}
