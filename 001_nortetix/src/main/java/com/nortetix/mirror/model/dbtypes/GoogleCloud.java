/*
 * Defines the "Google Cloud SQL" type on SQLDB with fixed constructor settings. It supplies only
 * its database and server-info class names as strings and inherits everything else.
 */
package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;

@SuppressWarnings("UnusedDeclaration")
public class GoogleCloud extends SQLDB {

    private static final long serialVersionUID = 1L;

    public GoogleCloud() {
        super("Google Cloud SQL", DatabaseClassification.jdbc, false, true, null, true, false, true, true);
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.mirror.config.server.GoogleCloudDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.mirror.config.server.GoogleCloudServerInfo";
    }
}
