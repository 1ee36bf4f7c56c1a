package com.nortetix.mirror.config.client;

import javax.swing.JDialog;

/**
 * The dialog asking for the database server's administrator account. Application keeps one to dispose
 * of; no code creates it.
 */
public class ServerAdminLoginDialog extends JDialog {
}
