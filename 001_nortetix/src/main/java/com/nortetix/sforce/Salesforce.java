/*
 * Describes the Salesforce database type to the rest of the program. It passes fixed capability
 * flags to the base type and answers capability queries with constants. It names the database,
 * server-info and configuration-panel classes as strings. createDatabaseProperties pairs each new
 * SalesforceProperties with this instance, which that object later returns as its type.
 */
package com.nortetix.sforce;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;

import javax.swing.ImageIcon;

public class Salesforce extends DatabaseType2 {
    private static final long serialVersionUID = 8108447698687713896L;

    /**
     * The positional flags are passed to DatabaseType2 as they stand, so their order must match
     * that constructor's parameters.
     */
    public Salesforce() {
        super("Salesforce", DatabaseClassification.salesforce, false, false, null, false, false,
                true, false, true, true, false);
    }

    @Override
    public boolean canDetectCreationTimestamp() {
        return true;
    }

    @Override
    public boolean canDetectModificationTimestamp() {
        return true;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        return new SalesforceProperties(this);
    }

    @Override
    public boolean supportsMultiSpoke() {
        return false;
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.sforce.SalesforceDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.sforce.SalesforceServerInfo";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {
        return "com.nortetix.sforce.SalesforceDatabaseConfigPanel";
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return DatabaseClassification.salesforce;
    }

    @JsonIgnore
    @Override
    public ImageIcon getIcon() {
        // Yields null rather than failing when salesforce.png is missing beside this class, and
        // @JsonIgnore keeps the icon out of JSON.
        return ClassUtils.getResource(getClass(), "salesforce.png").map(ImageIcon::new).orElse(null);
    }

    @Override
    public boolean supportsCustomQualifier(DatabaseProperties properties) {
        return true;
    }
}
