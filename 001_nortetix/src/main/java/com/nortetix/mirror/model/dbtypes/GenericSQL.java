/*
 * Defines the generic JDBC database type on top of SQLDB. It names its database and server-info
 * classes as strings. Its properties are CustomJDBCProperties, and anything not overridden here is
 * inherited from SQLDB.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;

import java.util.UUID;

/**
 * Represents a Generic SQL database.
 */
@SuppressWarnings("UnusedDeclaration")
public class GenericSQL extends SQLDB {

    private static final long serialVersionUID = 1L;
    
    public GenericSQL() {
        super("JDBC Database", DatabaseClassification.jdbc, false, true, "Generic JDBC database", true,
                true, true, true);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.CustomJDBCServerDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.CustomJDBCServerInfo";
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Hands this type and a new random UUID to each properties object created.
        return new CustomJDBCProperties(this, UUID.randomUUID());
    }
}
