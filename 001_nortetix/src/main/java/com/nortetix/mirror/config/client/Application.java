/*
 * Drives the configuration client's top-level actions: editing a sync configuration, downloading
 * or linking its database, turning remote failures into readable messages and rebuilding the
 * relationship diagram. create builds one instance around a ServerMonitorModel and keeps it for
 * getSharedInstance; the model's config server does the remote work. Linking and revoking change
 * the configuration on the server, so the returned config replaces the local copy and becomes the
 * model's current config. A direct download runs in a background worker into a temporary file.
 * That file is then extracted or copied to a folder the user picks, and deleted afterwards.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.io.InputStreamRangeModel;
import com.nortetix.io.ZipExtractor;
import com.nortetix.mirror.model.DatabaseDownloadInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.swing.NortetixDialogBuilder;
import com.nortetix.swing.SwingUtils;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.util.UrlUtil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Application {
    private static final Logger log = Logger.getLogger(Application.class.getName());
    private static final ResourceBundle resourceBundle =
            ResourceBundle.getBundle("com.nortetix.strings");
    /**
     * Set by create. getSharedInstance returns null until create has run, and each later create
     * call replaces the instance.
     */
    private static Application sharedInstance;
    static {
        // Keeps tooltips up for 60000 ms. Any Throwable is only logged, so a failure here does not
        // stop the class from loading.
        try {
            ToolTipManager.sharedInstance().setDismissDelay(60000);
        } catch (Throwable t) {
            log.log(Level.WARNING, "Failure during Application static initializer", t);
        }
    }

    public static Application getSharedInstance() {
        return sharedInstance;
    }

    public static Application create(ServerMonitorModel model) {
        sharedInstance = new Application(model);
        return sharedInstance;
    }

    private final ServerMonitorModel model;
	private ServerAdminLoginDialog serverAdminDialog;
    private Application(ServerMonitorModel model) {
        this.model = model;
    }

    /**
     * A configuration with an active schedule has its scheduled sync removed before the wizard
     * opens. If the user declines, nothing is changed and no wizard appears. The starting frame is
     * hidden while the wizard shows and made visible again by the close listener. A
     * RemoteException from the config server is passed through convertException and reported with
     * its converted message.
     */
    public void editConfig(final Frame startingFrame, @NotNull final MirrorConfig mirrorConfig) {
        try {
            Map<UUID, Integer> schedules = model.getConfigServer().getSchedules();
            Integer frequency = schedules.get(mirrorConfig.getId());
            // A missing entry and -1 both mean no automatic schedule, so only other values trigger
            // the warning.
            if (frequency != null && frequency != -1) {
                int choice = JOptionPane.showConfirmDialog(startingFrame,
                        resourceBundle.getString("gui.autosync.disable.warning.body"),
                        resourceBundle.getString("gui.autosync.disable.warning.title"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
                model.getConfigServer().removeScheduledSync(mirrorConfig.getId());
            }

            WizardDialog wizardDialog = new WizardDialog(model, mirrorConfig);
            // Registered before the dialog is shown, so that closing the wizard brings the
            // starting frame back.
            wizardDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    startingFrame.setVisible(true);
                }
            });
            wizardDialog.setLocationRelativeTo(null);
            startingFrame.setVisible(false);
            wizardDialog.setVisible(true);
        } catch (RemoteException e) {
            Throwable t = convertException(e);

            new ConfigClientBugReport().reportAndLogException(Level.SEVERE,
                    startingFrame,
                    t.getMessage(),
                    e);
        }
    }

    /**
     * A static flag shared by every instance, written through setFmGo and read through
     * isFmServer2FmGo.
     */
    static private boolean fmGo = false;

    public static void setFmGo(boolean fmGo) {
        Application.fmGo = fmGo;
    }

    public static boolean isFmServer2FmGo() {
        return fmGo;
    }

    public static Icon getHelpIcon() {
        return new ImageIcon(Application.class.getResource("/com/nortetix/mirror/config/images/help-icon.png"));
    }

    /**
     * Returns silently when the model has no current config. Otherwise it offers one dialog with
     * direct download, link creation and link revocation, plus cancel.
     */
    public void downloadDatabase(@Nullable final ActionListener didDownload, Component activeComponent) {
        final Frame activeWindow = JOptionPane.getFrameForComponent(activeComponent);
        final MirrorConfig config = model.getCurrentConfig();
        if (config == null) {
            return;
        }

        DatabaseProperties db;
        // When spokes are duplicates of the hub, the hub's properties are checked; otherwise the
        // first spoke's are. These properties are used only to stop early for JDBC-only servers.
        if (config.isSpokeDuplicate()) {
            db = config.getHubDatabaseProperties();
        } else {
            db = config.getFirstSpokeProperties();
        }

        if (db instanceof FMServerProperties && ((FMServerProperties) db).isJdbcOnly()) {
            JOptionPane.showMessageDialog(activeWindow, "For FileMaker Cloud, the only way to download an offline copy of the database is by using the FileMaker Server web console.");
            return;
        }

        String question = resourceBundle.getString("gui.download.db.body");

        final ImageIcon imageIcon = new ImageIcon(Application.class.getResource("/com/nortetix/mirror/config/images/database_save.png"));
        final ImageIcon linkAddIcon = new ImageIcon(Application.class.getResource("/com/nortetix/mirror/config/images/link_add.png"));
        final ImageIcon linkBreakIcon = new ImageIcon(Application.class.getResource("/com/nortetix/mirror/config/images/link_break.png"));
        final ImageIcon closeIcon = new ImageIcon(Application.class.getResource("/com/nortetix/mirror/config/images/cancel.png"));

        final JDialog downloadDatabaseDialog = new NortetixDialogBuilder(activeWindow, resourceBundle.getString("gui.download.db.title"), new JLabel(question))
                .addButton(new JButton(new AbstractAction(resourceBundle.getString("gui.download.db.button.download"), imageIcon) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        try {
                            // Passing all three flags as false requests a direct file download.
                            // The dialog is disposed only when doDownload returns without an
                            // IOException, so a failed attempt leaves it open after the error
                            // report.
                            doDownload(false, false, false);
                            SwingUtilities.getWindowAncestor(((Component) e.getSource())).dispose();
                        } catch (IOException ioException) {
                            new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                                    activeWindow,
                                    resourceBundle.getString("gui.error.couldNotDownloadDatabase") + ": " + ioException.getLocalizedMessage(),
                                    ioException);
                        }
                    }
                }))
                .addButton(new JButton(new AbstractAction(resourceBundle.getString("gui.download.db.button.createLink"), linkAddIcon) {

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // The choice dialog is closed first. On OK, the states of emptyRadio and
                        // serverRadio become doDownload's emptyClone and syncOnServer arguments;
                        // cancel just closes the link dialog.
                        final LinkGenerationDialog linkDialog = new LinkGenerationDialog(activeWindow);
                        SwingUtilities.getWindowAncestor(((Component) e.getSource())).dispose();
                        linkDialog.pack();
                        linkDialog.setVisible(true);
                        linkDialog.cancelButton.addActionListener(event -> {
                            linkDialog.dispose();
                        });

                        linkDialog.okButton.addActionListener(event -> {
                            linkDialog.dispose();
                            try {
                                doDownload(true, linkDialog.emptyRadio.isSelected(), linkDialog.serverRadio.isSelected());
                            } catch (IOException ioException) {
                            	new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                               		     activeWindow,
                               		     resourceBundle.getString("gui.error.couldNotDownloadDatabase") + ": " + ioException.getLocalizedMessage(),
                               		     ioException);
                            }
                        });
                    }
                }))
                .addButton(new JButton(new AbstractAction(resourceBundle.getString("gui.download.db.button.disableLink"), linkBreakIcon) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Any answer other than OK, including closing the prompt, abandons the
                        // revoke.
                        if (JOptionPane.showConfirmDialog((Component) e.getSource(),
                                resourceBundle.getString("gui.confirm.link.disable.body"),
                                resourceBundle.getString("gui.confirm.link.disable.title"),
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                            return;
                        }
                        try {
                            final String configId = config.getId().toString();
                            new SwingWaiter<Void>(new SwingWorker<Void, Object>() {
                                @Override
                                protected Void doInBackground() throws Exception {
                                    // The server revokes the link and returns a changed config.
                                    // The old local copy is deleted, then the new one is saved and
                                    // made current, the same replacement sequence doDownload uses
                                    // after creating a link.
                                    MirrorConfig updatedConfig = model.getConfigServer().revokeDownloadURL(configId);
                                    model.deleteMirrorConfig(config, false);

                                    try {
                                        model.save(updatedConfig, false);
                                    } catch (Exception e) {
                                        // How did we get here?
                                        throw new RuntimeException(e);
                                    }
                                    model.setCurrentConfig(updatedConfig);
                                    return null;
                                }
                            }, (Component) e.getSource(), null, resourceBundle.getString("gui.link.disable.status")).execute();
                            SwingUtilities.getWindowAncestor(((Component) e.getSource())).dispose();
                            // Single quotes are doubled because MessageFormat treats a single
                            // quote as a quoting character. For example, Don't becomes Don''t and
                            // is shown again as Don't, while the {0} placeholder still receives
                            // the config name.
                            JOptionPane.showMessageDialog(activeWindow, MessageFormat.format(resourceBundle.getString("gui.link.revoked.body").replace("'", "''"), config.getName()));
                        } catch (Exception revokeException) {
                            // Any failure while starting or running the revoke is reported as a
                            // warning with the revoke error text.
                            new ConfigClientBugReport().reportAndLogException(Level.WARNING,
                             		    activeWindow,
                             		    resourceBundle.getString("gui.error.link.revoke"),
                             		    revokeException);                        }
                    }
                }))
                .addButtonCancel()
                .build();

        downloadDatabaseDialog.setVisible(true);
    }

    /**
     * With createLink true, emptyClone and syncOnServer are sent to the server and the result is a
     * URL placed on the clipboard. With createLink false, both flags are ignored and the database
     * files are downloaded and saved locally. Server-side failures are reported here, while local
     * file errors propagate as IOException.
     */
    private void doDownload(final boolean createLink, boolean emptyClone, boolean syncOnServer) throws IOException {
        final MirrorConfig config = model.getCurrentConfig();
        // Callers are expected to check for a current config first, as downloadDatabase does.
        if (config == null) {
            // How did we get here?
            throw new IllegalStateException("model.getCurrentConfig() returns null");
        }

        if (createLink) {
            try {
                String host = config.getSyncServerExternalAddress();
                final String configId = config.getId().toString();
                // The returned info carries both the updated config and the download UUID used in
                // the link path.
                DatabaseDownloadInfo downloadInfo = model.getConfigServer().createDownloadURL(configId, emptyClone, syncOnServer);
                final MirrorConfig updatedConfig = downloadInfo.mirrorConfig;
                // The server's updated config replaces the local one by deleting, saving and then
                // making it current, in that order. This keeps the model in step with the server's
                // copy, which now holds the link.
                model.deleteMirrorConfig(config, false);

                try {
                    model.save(updatedConfig, false);
                } catch (Exception e) {
                    // How did we get here?
                    throw new RuntimeException(e);
                }
                model.setCurrentConfig(updatedConfig);

                // The link reuses the protocol and port of the sync URL but takes its host from
                // the config's external address. For example, with context name ctx, server-side
                // syncing and UUID U, the path is /ctx/dbDownload/server-side/U. A port of -1,
                // meaning none is set in the sync URL, gives a URL without an explicit port.
                String urlPath = "/dbDownload/" + (syncOnServer ? "server-side/" : "client-side/") + downloadInfo.downloadUUID;
                String protocol = model.getMirrorSyncUrl().getProtocol();
                int port = model.getMirrorSyncUrl().getPort();
                String urlString = new URL(protocol, UrlUtil.convertToURL(host, false).getHost(), port, "/" + model.getContextName() + urlPath).toExternalForm();
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(urlString), null);
				if (serverAdminDialog != null) {
                    serverAdminDialog.dispose();
                }

                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "<html>The download URL has been copied to your clipboard.<br>You can use the revoke feature to prevent it from working in the future.</html>");
            } catch (CanceledException | MissingConfigurationException | FeedbackException e) {
                // These failures are reported at INFO level with the server's message, and the
                // method then returns normally.
                new ConfigClientBugReport().reportAndLogException(Level.INFO,
                 		JOptionPane.getRootFrame(),
               		    "<html>Error from server: " + e.getMessage() + "<p><p>Could not create the download link.</html>",
               		    resourceBundle.getString("error.while.communicating.with.filemaker.server"),
               		    e); 
            }
        } else {
            final File downloadedDatabase;
            try {
                // The download runs in a background worker. A zip goes to a uniquely named temp
                // file. Any other file keeps the server's name in the temp directory, replacing an
                // older file of that name, because that name is reused for the saved copy and for
                // finding the main file.
                downloadedDatabase = new SwingWaiter<File>(new SwingWorker<File, Object>() {
                    @Override
                    protected File doInBackground() throws Exception {
                        log.info("Direct download of files from server for configuration " + config.getName());
                        InputStreamInfo fileDownload = model.getConfigServer().downloadDatabases(config);

                        File tmp;
                        if (fileDownload.getName().endsWith(".zip")) {
                            tmp = File.createTempFile("DbDownload", ".zip");
                        } else {
                            tmp = new File(System.getProperty("java.io.tmpdir"), fileDownload.getName());
                            if (tmp.exists()) {
                                if (!tmp.delete()) {
                                    log.log(Level.WARNING, "Application: Could not delete temp dbDownload zip file at " + tmp.getAbsolutePath());
                                }
                            }
                        }
                        firePropertyChange("message", null, resourceBundle.getString("gui.download.db.status"));

                        InputStream in;
                        // Progress is reported only when the length is known. The percentage is
                        // computed in long, so 30,000,000 of 60,000,000 bytes gives 3,000,000,000
                        // / 60,000,000 = 50 without overflowing int.
                        if (fileDownload.getLength() > 0) {
                            final InputStreamRangeModel rangeModel = new InputStreamRangeModel(fileDownload.getStream(), fileDownload.getLength());
                            rangeModel.addChangeListener(new ChangeListener() {
                                @Override
                                public void stateChanged(ChangeEvent e) {
                                    int newValue = (int) ((rangeModel.getValue() * 100L / fileDownload.getLength()));
                                    setProgress(newValue);
                                }
                            });
                            in = rangeModel;
                        } else {
                            in = fileDownload.getStream();
                        }

                        // The source stream is closed in the finally block even when writing to
                        // the temp file fails.
                        try (DebugTimer dt = new DebugTimer("Downloading file from server")) {
                            try (FileOutputStream out = new FileOutputStream(tmp)) {
                                IOUtils.writeInputToOutput(in, out, 65536);
                            } finally {
                                dt.markTime("Closing InputStream");
                                in.close();
                            }
                        }

                        return tmp;
                    }
                }, JOptionPane.getRootFrame(),
                        resourceBundle.getString("gui.download.db.loggingInAndPausing"),
                        resourceBundle.getString("gui.download.db.status"),
                        true)
                        .execute();
            } catch (ExecutionException ex) {
                // Failures inside the worker arrive as ExecutionException and are unwrapped by
                // convertException for the report; the method then returns with nothing saved. A
                // cancel also returns, without any message.
                Throwable converted = convertException(ex);

                new ConfigClientBugReport().reportAndLogException(Level.INFO,
                		JOptionPane.getRootFrame(),
               		    "<html>Error from server: " + converted.getMessage() + "<p><p>Could not download the database for you.<p>You can try again, or get a copy of the database from your FileMaker Server machine.",
               		    resourceBundle.getString("error.while.communicating.with.filemaker.server"),
               		    ex);
                return;
            } catch (CanceledException e) {
                return;
            }

            // The save steps sit inside try/finally, so the temporary download is deleted whether
            // the user saves, cancels the chooser or an error is thrown.
            try {
                if (serverAdminDialog != null) {
                    serverAdminDialog.dispose();
                }

				ZipInputStream zipStream = null;
				if (downloadedDatabase.getName().endsWith(".zip")) {
					zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(downloadedDatabase), 65536));
				}
				try {
					JFileChooser fileSaveDialog = new JFileChooser(System.getProperty("user.home"));
					fileSaveDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fileSaveDialog.setDialogTitle(resourceBundle.getString("gui.select.folder.title"));
					try {
						// The chooser only picks folders, so the search walks upward from its
						// first text field to the enclosing panel and hides it. Any failure is
						// logged, and the chooser is still shown.
						JComponent fileNamePanel = SwingUtils.findChildRecursive(fileSaveDialog, JTextComponent.class);

						while (fileNamePanel != null && !(fileNamePanel instanceof JPanel)) {
							fileNamePanel = (JComponent)fileNamePanel.getParent();
						}
						if (fileNamePanel != null) {
							log.log(Level.INFO, "Hiding " + fileNamePanel + " for directory chooser");
							fileNamePanel.setVisible(false);
						}
					} catch (Throwable e) {
						log.log(Level.SEVERE, "Could not hide input ");
					}

					File mainFile = null;
					if (fileSaveDialog.showSaveDialog(JOptionPane.getRootFrame()) == JFileChooser.APPROVE_OPTION) {
						File directory = fileSaveDialog.getSelectedFile();
						// A selected path that does not exist falls back to its parent folder.
						if (!directory.exists()) {
							log.log(Level.INFO, "Directory does not exist, using parent file: " + directory);
							directory = directory.getParentFile();
						}

						File[] files;
						// A zip download is unpacked into the folder; a single file is copied
						// there under its own name, overwriting any existing file.
						if (zipStream != null) {
							files = new ZipExtractor().extractZip(zipStream, directory);
						} else {
							File target = new File(directory, downloadedDatabase.getName());
							Files.copy(downloadedDatabase.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
							files = new File[]{target};
						}

						// The main file is the first whose name before the first dot matches the
						// hub database name, ignoring case. With database Sales, sales.db matches
						// but Sales_Backup.db does not. The cast requires the hub properties to be
						// SqlProperties.
						for (File eachFile : files) {
							int index = eachFile.getName().indexOf('.');
							if (index != -1 && eachFile.getName().substring(0, index).equalsIgnoreCase(
									((SqlProperties) config.getHubDatabaseProperties()).getDatabase())) {
								mainFile = eachFile;
								break;
							}
						}

						// Opens the main file if one matched, otherwise the folder itself.
						if (mainFile != null) {
							new LaunchBrowser(true).launch(mainFile);
						} else {
							new LaunchBrowser(true).launch(directory);
						}
					}
				} finally {
					if (zipStream != null) {
						zipStream.close();
					}
				}
			} finally {
                if (downloadedDatabase.exists()) {
                    if (!downloadedDatabase.delete()) {
                        log.log(Level.WARNING, "Application: Could not delete download zip file at " + downloadedDatabase.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Unwraps at most one ExecutionException and then one RemoteException that has a cause, then
     * maps connection problems to FeedbackException messages. For example, an ExecutionException
     * around a RemoteException around a ConnectException saying Connection refused becomes the
     * server-not-running message. Any other throwable is returned in its unwrapped form.
     */
    public static Throwable convertException(Throwable t) {
        if (t instanceof ExecutionException) {
            t = t.getCause();
        }

        if (t instanceof RemoteException && t.getCause() != null) {
            t = t.getCause();
        }

        if (t instanceof ConnectException && t.getMessage().contains("Connection refused")) {
            return new FeedbackException(resourceBundle.getString("gui.server.not.running"));
        }

        // A ConnectIOException reaches this check only when it has no cause, since it is a
        // RemoteException and would otherwise have been unwrapped above.
        if (t instanceof ConnectIOException) {
            return new FeedbackException(resourceBundle.getString("gui.server.not.reachable"));
        }
        return t;
    }

    /**
     * Rebuilds the diagram from scratch. Each foreign key with both a target table and a source
     * column becomes a join from the target table's first primary key to the source column; keys
     * missing either are skipped. The target must exist among the hub tables and have a first
     * primary key. Every hub table is also added as unconnected, after its joins, before layout
     * and repaint.
     */
    public static void resetERD(final ERD erd, final MirrorConfig config) {
        erd.clear();
        for (TableConfig tableConfig : config.getHubTables()) {
            for (ForeignKeyInfo fk : tableConfig.getForeignKeys()) {
                if (fk.getToTable() == null || fk.getFromColumn() == null) {
                	continue;
                }
                erd.addJoin(fk.getToTable(), config.getHubTableWithName(fk.getToTable()).getPrimaryKey1().getName(), tableConfig.getTableName(), fk.getFromColumn());
            }
            erd.addUnconnectedTable(tableConfig.getTableName());
        }

        erd.arrangeTogs();
        erd.repaint();
    }
}
