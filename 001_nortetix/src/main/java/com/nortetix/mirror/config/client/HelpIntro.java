package com.nortetix.mirror.config.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The first window of the configuration client: it says what the client is for and what is needed to
 * log in, and leads to the {@link LoginFrame}. It is a frame, not a modal dialog, because it is shown
 * from inside invokeAndWait.
 */
public class HelpIntro extends JFrame {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");

    public HelpIntro() {
        initComponents();
    }

    /**
     * Opens the login window and closes this one.
     */
    private void continueToLogin() {
        final LoginFrame loginFrame = new LoginFrame();
        loginFrame.pack();
        loginFrame.setLocationRelativeTo(null);
        loginFrame.setVisible(true);
        dispose();
    }

    private void initComponents() {
        setTitle(bundle.getString("HelpIntro.this.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Closing the intro without going on ends the program, as no other window is open then.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        final JPanel dialogPane = new JPanel(new BorderLayout(12, 12));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

        final JLabel header = new JLabel(bundle.getString("HelpIntro.header.text"));
        header.setIcon(Application.getHelpIcon());
        header.setFont(header.getFont().deriveFont(header.getFont().getStyle() | Font.BOLD, header.getFont().getSize() + 5f));
        dialogPane.add(header, BorderLayout.NORTH);

        final JLabel body = new JLabel(bundle.getString("HelpIntro.body.text"));
        dialogPane.add(body, BorderLayout.CENTER);

        final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final JButton quitButton = new JButton(bundle.getString("HelpIntro.quitButton.text"));
        quitButton.addActionListener(e -> System.exit(0));
        buttonBar.add(quitButton);
        final JButton continueButton = new JButton(bundle.getString("HelpIntro.continueButton.text"));
        continueButton.addActionListener(e -> continueToLogin());
        buttonBar.add(continueButton);
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(continueButton);
        pack();
        setLocationRelativeTo(null);
    }
}
