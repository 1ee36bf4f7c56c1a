/*
 * Defines the "MS SQL Server" type on SQLDB with fixed constructor settings. It supplies only its
 * database and server-info class names and inherits all other behaviour.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;

@SuppressWarnings("UnusedDeclaration")
public class MSSQLServer extends SQLDB {

    private static final long serialVersionUID = 1L;
    
    public MSSQLServer() {
        super("MS SQL Server", DatabaseClassification.jdbc, false, true, null, true, true, true, true);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.MSSQLServerDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.MSSQLServerInfo";
    }
}
