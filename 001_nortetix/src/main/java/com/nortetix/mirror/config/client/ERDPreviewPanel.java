/*
 * Shows a wizard step that previews the ERD for the model's current config in a scroll pane, with
 * a header and help text from the "com.nortetix.strings" bundle and a reset button at the bottom.
 * The constructor builds the layout and one ERD instance, and that instance is kept for the
 * panel's life. Each time the step is about to appear, Application.resetERD refills that instance
 * from the current config. The step is hidden in express setup.
 */
package com.nortetix.mirror.config.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ERDPreviewPanel extends WizardPanel {

    private static final Logger log = Logger.getLogger(ERDPreviewPanel.class.getName());
    final WizardModel model;
    /**
     * Created once in initComponents and refilled rather than replaced, so the reset button and
     * saveChanges act on the diagram that was last loaded.
     */
    private ERD erd;
    /**
     * Kept from initComponents so getCrumbName can look up its text later without loading the
     * bundle again.
     */
    private ResourceBundle resourceBundle;


    public ERDPreviewPanel(final WizardModel model) {
        this.model = model;
        initComponents();
    }

    /**
     * Stops the animation first, then calls arrangeTogs on the same ERD.
     */
    private void resetButtonActionPerformed() {
        erd.stopAnimate();
        erd.arrangeTogs();
    }

    private void initComponents() {

        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");

        panel2 = new JPanel();
        resetButton = new JButton();
        panel1 = new JPanel();
        header = new JLabel();
        panel4 = new JPanel();
        help = new JLabel();
        erdHolder = new JScrollPane();

        //======== this ========
        setLayout(new BorderLayout());

        //======== panel2 ========
        {
            panel2.setLayout(new FlowLayout());

            //---- resetButton ----
            resetButton.setText(bundle.getString("ERDPreviewPanel.resetButton.text"));
            resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ERDPreviewPanel.this.resetButtonActionPerformed();
                }
            });
            panel2.add(resetButton);
        }
        add(panel2, BorderLayout.SOUTH);

        //======== panel1 ========
        {
            panel1.setLayout(new BorderLayout());

            //---- header ----
            header.setText(bundle.getString("ERDPreviewPanel.header.text"));
            header.setHorizontalAlignment(SwingConstants.CENTER);
            // Keeps the label's existing style, adds bold and enlarges it by 5 points, so a 12pt
            // plain font becomes 17pt bold.
            header.setFont(header.getFont().deriveFont(header.getFont().getStyle() | Font.BOLD, header.getFont().getSize() + 5f));
            panel1.add(header, BorderLayout.NORTH);

            //======== panel4 ========
            {
                panel4.setBorder(new EmptyBorder(0, 0, 12, 0));
                panel4.setLayout(new BorderLayout(5, 0));

                //---- help ----
                help.setText(bundle.getString("ERDPreviewPanel.help.text"));
                panel4.add(help, BorderLayout.CENTER);
            }
            panel1.add(panel4, BorderLayout.CENTER);
        }
        add(panel1, BorderLayout.NORTH);
        add(erdHolder, BorderLayout.CENTER);

        resourceBundle = bundle;

        // The field is assigned inside the call, so the field and the viewport view are the same
        // object.
        erdHolder.setViewportView(erd = new ERD());
    }

    @Override
    DisplayMode shouldDisplay() {
        // if we are doing express set up, don't show the erd preview
        return model.getCurrentConfig().isExpressSetup() ? DisplayMode.invisible : DisplayMode.display;
    }

    @Override
    void prepareToMakeVisible(WizardDialog dialog) {
        try {
            Application.resetERD(erd, model.getCurrentConfig());
            // Sets the ERD as the view again because an earlier failure may have replaced it with
            // the error label.
            erdHolder.setViewportView(erd);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not show ERD", e);
            // Any exception from the reset is logged and then shown as a label in place of the
            // diagram. The label text includes the exception's toString.
            erdHolder.setViewportView(new JLabel("Error while loading ERD: " + e));
        }
    }

    @Override
    boolean saveChanges() {
        // Always returns true. The only work done here is stopping the diagram's animation.
        erd.stopAnimate();
        return true;
    }

    @Override
    public String getCrumbName() {
        // Relies on the constructor having run initComponents, which sets resourceBundle.
        return resourceBundle.getString("crumb.relationships");
    }


    private JPanel panel2;
    private JButton resetButton;
    private JPanel panel1;
    private JLabel header;
    private JPanel panel4;
    private JLabel help;
    private JScrollPane erdHolder;
}
