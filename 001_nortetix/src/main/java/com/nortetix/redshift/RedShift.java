/*
 * Describes the RedShift database type as an SQLDB subclass: the constructor passes fixed settings
 * to the superclass, several methods return fully qualified class names as strings for the
 * database, server info and config panel, another builds new properties, and the icon is loaded
 * from a resource next to the class.
 */
package com.nortetix.redshift;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.dbtypes.SQLDB;

import java.util.UUID;

import javax.swing.ImageIcon;

public class RedShift extends SQLDB {

    private static final long serialVersionUID = 1l;

    public RedShift() {
        super("RedShift", DatabaseClassification.jdbc, false, true, "Amazon Web Services RedShift", true, true, true, false);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.redshift.RedShiftDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.redshift.RedShiftServerInfo";
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Each call yields a new properties object with its own random UUID.
        return new RedShiftProperties(this, UUID.randomUUID());
    }

    @Override
    public String getDatabaseConfigPanelClassName() {
        return "com.nortetix.redshift.RedShiftConfigPanel";
    }

    @Override
    @JsonIgnore
    public ImageIcon getIcon() {
        // Yields null rather than throwing when redshift.jpg is not found, because an empty
        // Optional falls through to orElse(null).
        return ClassUtils.getResource(getClass(), "redshift.jpg").map(ImageIcon::new).orElse(null);
    }

    @Override
    public String getSelectionName() {
        return "";
    }
}
