/*
 * A dialog that shows the server's license status, registers a license key and name, removes
 * synced devices and opens store pages in a browser. The constructor builds the layout in
 * initComponents, then fetches license info from the config server on a background worker run
 * through SwingWaiter. Every result goes through updateLicenseInfo, which stores the current
 * LicenseInfo, toggles the buttons, fills the fields and rebuilds the device table. Setting a key
 * and removing devices both replace that info with the server's answer and call updateLicenseInfo
 * again. License failures go to the static handleLicenseException; other errors are reported
 * through ConfigClientBugReport.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.format.ByteLengthFormat;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseExceededException;
import com.nortetix.mirror.model.Device;
import com.nortetix.mirror.model.LicenseInfo;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.IEProcessLaunchException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.swing.JavaBeanTableModel;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingWaiter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.IntrospectionException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.Nullable;

public class LicenseManagementDialog extends JDialog {
    private static final Logger log = Logger.getLogger(LicenseManagementDialog.class.getName());

    private final ServerMonitorModel model;
    /**
     * Current license from the server, or null when unlicensed or the fetch failed. Only
     * updateLicenseInfo and the two server-calling handlers assign it, and the store buttons read
     * the key and registered name from it.
     */
    private LicenseInfo licenseInfo;
    /**
     * Saved from initComponents just before the first updateLicenseInfo call, because that method
     * formats the sync-size label from this bundle. Moving the assignment after the fetch would
     * make that formatting fail.
     */
    private ResourceBundle resourceBundle;

    /**
     * Whether to request full device details when fetching license info from the server.
     */
    private static final boolean INCLUDE_DEVICE_DETAILS = false;

    /**
     * The model must be assigned before initComponents runs, since initComponents already calls
     * the config server through it.
     */
    public LicenseManagementDialog(Frame owner, ServerMonitorModel model) {
        super(owner);
        this.model = model;
        initComponents();
    }

    /**
     * Static so code without a dialog instance can show license errors too. The message is wrapped
     * to a fixed 700 pixel width. Choice index 1 is the Upgrade option; closing the window returns
     * a negative value, so nothing is opened. An exceeded license opens the upgrade page with its
     * key and holder, and any other invalid license opens the purchase page.
     */
    public static void handleLicenseException(InvalidLicenseException e) {
        JComponent message = ExceptionUtils.createFixedWidthHtmlMessage(e.getMessage(), 700);
        Frame rootFrame = JOptionPane.getRootFrame();
        String[] options = new String[]{"OK", "Upgrade"};
        int choice = JOptionPane.showOptionDialog(rootFrame, message, "Invalid License", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
        if (choice == 1) {
            if (e instanceof LicenseExceededException) {
                _addDevicesButtonActionPerformed(rootFrame, e.getLicenseKey(), e.getLicensedTo());
            } else {
                _buyLicenseButtonActionPerformed(rootFrame);
            }
        }
    }

    private void setLicenseButtonActionPerformed() {
        try {
            // The server validates the pair and returns the resulting LicenseInfo, which replaces
            // the stored one. A rejection arrives as InvalidLicenseException and gets the same
            // error dialog used elsewhere.
            licenseInfo = model.getConfigServer().setRegistration(nameField.getText(), licenseField.getText());
            updateLicenseInfo(licenseInfo, licenseInfo.getLicenseKey(), licenseInfo.getRegisteredToName());
        } catch (RemoteException e) {
            Throwable t = Application.convertException(e);
            new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, t.toString(), "Error while setting license key", e);
        } catch (InvalidLicenseException e) {
            handleLicenseException(e);
        }

    }

    private void removeDeviceButtonActionPerformed() {
        // The selected rows are view indexes. The table has a row sorter, so each one is mapped
        // back to its model index before the Device is read; otherwise a sorted table would delete
        // the wrong devices.
        int[] rows = deviceTable.getSelectedRows();
        if (rows.length > 0) {
            List<Integer> deviceIds = new ArrayList<>(rows.length);
            List<String> deviceNames = new ArrayList<>(rows.length);
            for (int row : rows) {
                @SuppressWarnings("unchecked") JavaBeanTableModel<Device> tableModel = (JavaBeanTableModel<Device>) deviceTable.getModel();
                Device device = tableModel.getData().getElementAt(deviceTable.convertRowIndexToModel(row));
                deviceIds.add(device.getId());
                deviceNames.add(device.getName());
            }

            // The names list is shown through its toString, so two devices appear as "[Phone,
            // Tablet]" in the prompt.
            int choice = JOptionPane.showConfirmDialog(this,
                    "<html>This will delete " + deviceNames + " from the list of devices that can sync with the server. <br>Databases will remain on the device, but they will no longer be able to sync changes until fresh copies are downloaded. Are you sure you wish to proceed?</html>",
                    "Confirm deletion",
                    JOptionPane.OK_CANCEL_OPTION);
            if (choice == JOptionPane.OK_OPTION) {
                try {
                    // SwingWaiter runs the worker and returns its result here, showing the
                    // progress text meanwhile. The worker removes the devices and then fetches the
                    // license info again, so the table and the device-count message reflect the
                    // removal.
                    licenseInfo = new SwingWaiter<LicenseInfo>(new SwingWorker<LicenseInfo, Object>() {
                        @Override
                        protected LicenseInfo doInBackground() throws Exception {
                            model.getConfigServer().removeDevices(deviceIds);
                            return model.getConfigServer().getLicenseInfo(true, INCLUDE_DEVICE_DETAILS);
                        }
                    }, this, "Removing devices and sync data; this may take several minutes.", "Removing devices").execute();
                    updateLicenseInfo(licenseInfo, licenseInfo.getLicenseKey(), licenseInfo.getRegisteredToName());
                } catch (Exception e) {
                    Throwable t = Application.convertException(e);
                    new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, t.toString(), e);
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "Select one or more devices in the table and then click this button to delete it.");
        }
    }

    private static void _buyLicenseButtonActionPerformed(Component parentComponent) {
        try {
            // open the online store where a license can be bought
            new LaunchBrowser().launch("https://secure.vendor-store.example/store/wa/MirrorSync");
        } catch (IEProcessLaunchException e) {
            // When the browser cannot be launched, the user is shown the store address to open by
            // hand instead.
            log.log(Level.WARNING, "Could not open browser", e);
            JOptionPane.showMessageDialog(parentComponent, "Go to https://vendor-store.example/MirrorSync to purchase a license");
        }
    }

    private static void _addDevicesButtonActionPerformed(Component parentComponent, @Nullable String licenseKey, @Nullable String registeredTo) {
        try {
            // open the online store where the license can be upgraded
            String urlString = "https://store.vendor-store.example/mirrorsync";
            // Query parameters are added only when both the key and the holder are known;
            // otherwise the plain upgrade page opens. Values are form-encoded, so a holder "A & B"
            // becomes "A+%26+B".
            if (licenseKey != null && registeredTo != null) {
                urlString += "?licenseKey=" + URLEncoder.encode(licenseKey, StandardCharsets.UTF_8)
                        + "&registeredTo=" + URLEncoder.encode(registeredTo, StandardCharsets.UTF_8);
            }
            URL upgradeUrl = new URL(urlString);
            new LaunchBrowser().launch(upgradeUrl);
        } catch (Exception e) {
            // Any failure, including a malformed URL or a failed launch, is reported together with
            // the address the user can visit by hand.
            new ConfigClientBugReport().reportAndLogException(Level.WARNING, parentComponent, "Could not launch browser, go to https://vendor-store.example/MirrorSync to upgrade your license", e);
        }
    }

    private void buyLicenseButtonActionPerformed() {
        _buyLicenseButtonActionPerformed(this);
    }

    private void addDevicesButtonActionPerformed() {
        // With no current license both values stay null, and the helper then opens the page
        // without parameters.
        String licenseKey = null;
        String registeredTo = null;
        if (licenseInfo != null) {
            licenseKey = licenseInfo.getLicenseKey();
            registeredTo = licenseInfo.getRegisteredToName();
        }
        _addDevicesButtonActionPerformed(this, licenseKey, registeredTo);
    }

    private void renewLicenseButtonActionPerformed() {
        try {
            // licenseInfo is dereferenced without a check: the renew button is visible only when
            // updateLicenseInfo received a non-null info. Failures are only logged; the user sees
            // no message.
            String encodedKey = URLEncoder.encode(licenseInfo.getLicenseKey(), StandardCharsets.UTF_8);
            String encodedRegisteredTo = URLEncoder.encode(licenseInfo.getRegisteredToName(), StandardCharsets.UTF_8);

            String url = "https://store.vendor-store.example/licenses?licenseKey=%s&registeredTo=%s".formatted(encodedKey, encodedRegisteredTo);

            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            log.log(Level.WARNING, "Failed to open renewal URL in browser", ex);
        }
    }

    private void initComponents() {
        // Texts for the labels and buttons come from this bundle, keyed by dialog and component
        // name.
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.strings");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        licenseInfoLabel = new JLabel();
        label1 = new JLabel();
        licenseField = new JTextField();
        label2 = new JLabel();
        nameField = new JTextField();
        panel1 = new JPanel();
        setLicenseButton = new JButton();
        buyLicenseButton = new JButton();
        addDevicesButton = new JButton();
        deviceListLabel = new JLabel();
        syncDataSizeLabel = new JLabel();
        scrollPane1 = new JScrollPane();
        deviceTable = new JTable();
        removeDeviceButton = new JButton();
        renewLicenseButton = new JButton();

        setMinimumSize(new Dimension(450, 320));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.setLayout(new BorderLayout());

        contentPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[]{0, 265, 0};
        ((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[]{0, 0, 0, 0, 0, 0, 505, 0, 0};
        ((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0E-4};
        ((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0E-4};

        licenseInfoLabel.setText(bundle.getString("LicenseManagementDialog.licenseInfoLabel.text"));
        contentPanel.add(licenseInfoLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        label1.setText(bundle.getString("LicenseManagementDialog.label1.text"));
        contentPanel.add(label1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        contentPanel.add(licenseField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        label2.setText(bundle.getString("LicenseManagementDialog.label2.text"));
        contentPanel.add(label2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        contentPanel.add(nameField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        setLicenseButton.setText(bundle.getString("LicenseManagementDialog.setLicenseButton.text"));
        setLicenseButton.addActionListener(e -> setLicenseButtonActionPerformed());
        panel1.add(setLicenseButton);

        buyLicenseButton.setText(bundle.getString("LicenseManagementDialog.buyLicenseButton.text"));
        buyLicenseButton.addActionListener(e -> buyLicenseButtonActionPerformed());
        panel1.add(buyLicenseButton);

        addDevicesButton.setText(bundle.getString("LicenseManagementDialog.addDevicesButton.text"));
        addDevicesButton.addActionListener(e -> addDevicesButtonActionPerformed());
        panel1.add(addDevicesButton);

        renewLicenseButton.setText(bundle.getString("LicenseManagementDialog.renewLicenseButton.text"));
        renewLicenseButton.addActionListener(e -> renewLicenseButtonActionPerformed());
        panel1.add(renewLicenseButton);

        contentPanel.add(panel1, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        deviceListLabel.setText(bundle.getString("LicenseManagementDialog.deviceListLabel.text"));
        contentPanel.add(deviceListLabel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        syncDataSizeLabel.setText(bundle.getString("LicenseManagementDialog.syncDataSizeLabel.text"));
        contentPanel.add(syncDataSizeLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        scrollPane1.setPreferredSize(null);

        // The table starts in single selection; after the initial load, multiple-interval
        // selection is switched on so several devices can be removed in one go.
        deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deviceTable.setPreferredSize(null);
        deviceTable.setPreferredScrollableViewportSize(null);
        deviceTable.setAutoCreateRowSorter(true);
        scrollPane1.setViewportView(deviceTable);

        contentPanel.add(scrollPane1, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

        removeDeviceButton.setText(bundle.getString("LicenseManagementDialog.removeDeviceButton.text"));
        removeDeviceButton.addActionListener(e -> removeDeviceButtonActionPerformed());
        contentPanel.add(removeDeviceButton, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        dialogPane.add(contentPanel, BorderLayout.CENTER);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        // The dialog is packed and positioned before the server call, so the wait indicator has a
        // placed parent.
        pack();
        setLocationRelativeTo(getOwner());

        resourceBundle = bundle;
        deviceTable.setAutoCreateRowSorter(true);
        try {
            // This local shadows the field; the field is set inside updateLicenseInfo.
            LicenseInfo licenseInfo = new SwingWaiter<LicenseInfo>(new SwingWorker<LicenseInfo, Object>() {
                @Override
                protected LicenseInfo doInBackground() throws Exception {
                    return model.getConfigServer().getLicenseInfo(true, INCLUDE_DEVICE_DETAILS);
                }
            }, this, "Getting License Info", bundle.getString("gui.communicating.with.server")).execute();
            updateLicenseInfo(licenseInfo, licenseInfo.getLicenseKey(), licenseInfo.getRegisteredToName());
            // The server can return info that carries an error message. That info is shown first,
            // then the error is thrown so the catch below switches the display to the unlicensed
            // state using the key and holder carried by the exception.
            if (licenseInfo.getErrorMessage() != null) {
                throw new InvalidLicenseException(licenseInfo.getErrorMessage());
            }
        } catch (Exception ex) {
            // InvalidLicenseException may arrive wrapped, so it is unwrapped before the type
            // check.
            Throwable t = Application.convertException(ex);
            if (t instanceof InvalidLicenseException) {
                String licenseKey = ((InvalidLicenseException) t).getLicenseKey();
                String registeredToName = ((InvalidLicenseException) t).getLicensedTo();
                updateLicenseInfo(null, licenseKey, registeredToName);
            } else {
                new ConfigClientBugReport().reportAndLogException(Level.WARNING, this, t.toString(), "Error while getting license information from server", ex);
            }
        }

        // Hidden whatever text updateLicenseInfo wrote into it.
        syncDataSizeLabel.setVisible(false); // don't display for now
        deviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Disposing on close releases the dialog, so every opening builds a new one and fetches
        // from the server again.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * A null info means unlicensed: the buy button is shown in place of add-devices, and the key
     * and name fields still receive the values passed in, so a rejected key stays editable.
     */
    private void updateLicenseInfo(@Nullable LicenseInfo info, String licenseKey, String registeredToName) {
        licenseInfo = info;
        buyLicenseButton.setVisible(info == null);
        addDevicesButton.setVisible(info != null);

        // offer renewal when the maximum release date is at most 30 days away
        final boolean renewalButtonVisible =
                info != null &&
                info.getMaxReleaseDate() < Long.MAX_VALUE &&
                (info.getMaxReleaseDate() - System.currentTimeMillis()) <= 1000L * 60L * 60L * 24L * 30L;
        // Long.MAX_VALUE marks no release limit and never shows the button. Otherwise it shows
        // when the date is at most 30 days away, which is 2,592,000,000 ms. A date 10 days ahead
        // gives 864,000,000, so the button shows; a date already past gives a negative difference
        // and also shows it.
        renewLicenseButton.setVisible(renewalButtonVisible);

        licenseField.setText(licenseKey);
        nameField.setText(registeredToName);
        String htmlText;
        if (info == null) {
            htmlText = "<html>Not licensed</html>";
        } else {
            // JLabel HTML ignores raw newlines, so each one becomes a line break.
            htmlText = "<html>" + info.getGeneralLicenseInfo().replaceAll("\\n", "<br>") + "</html>";
        }
        licenseInfoLabel.setText(htmlText);
        // When info is null, the device table and both labels below keep their previous contents.
        if (info != null) {
            deviceListLabel.setText(info.getMaxDeviceMessage());
            try {
                // Each table column is bound to a Device bean property by name; a name with no
                // matching property raises IntrospectionException, which is reported as severe.
                JavaBeanTableModel<Device> tableModel = new JavaBeanTableModel<Device>(Device.class, new ListModelWrapper(info.getDevices()),
                        new String[]{"name", "lastIpAddress", "type", "firstSyncTimestamp", "lastSyncTimestamp"});
                deviceTable.setModel(tableModel);
            } catch (IntrospectionException e) {
                new ConfigClientBugReport().reportAndLogException(Level.SEVERE, this, e.toString(), "Incorrect property names", e);
            }
            ByteLengthFormat byteLengthFormat = new ByteLengthFormat();
            // Sizes are formatted with 1000-byte units instead of 1024.
            byteLengthFormat.setKilobyteSize(new BigDecimal(1000));
            // Single quotes are doubled because MessageFormat treats a quote as the start of
            // literal text and would drop it. The formatted sync data size and audit log size fill
            // arguments 0 and 1.
            syncDataSizeLabel.setText(MessageFormat.format(resourceBundle.getString("LicenseManagementDialog.syncDataSizeLabel.text").replace("'", "''"), byteLengthFormat.format(Long.valueOf(info.getSyncDataSize())), byteLengthFormat.format(Long.valueOf(info.getAuditLogSize()))));
        }
    }

    /**
     * These components are all created and laid out in initComponents, and the handlers above rely
     * on them being non-null.
     */
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel licenseInfoLabel;
    private JLabel label1;
    private JTextField licenseField;
    private JLabel label2;
    private JTextField nameField;
    private JPanel panel1;
    private JButton setLicenseButton;
    private JButton buyLicenseButton;
    private JButton addDevicesButton;
    private JButton renewLicenseButton;
    private JLabel deviceListLabel;
    private JLabel syncDataSizeLabel;
    private JScrollPane scrollPane1;
    private JTable deviceTable;
    private JButton removeDeviceButton;
}
