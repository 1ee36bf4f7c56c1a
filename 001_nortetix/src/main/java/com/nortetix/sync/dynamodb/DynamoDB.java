/*
 * Describes the DynamoDB database type to the DatabaseType2 framework. It fixes the type's name,
 * classification, description and flags, and answers each capability question with a constant. It
 * names the database, server-info and two configuration-panel classes as fully qualified strings
 * rather than class references. createDatabaseProperties is the factory that pairs this type with
 * a new DynamoProperties.
 */
package com.nortetix.sync.dynamodb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;

import java.util.UUID;

import javax.swing.ImageIcon;

public class DynamoDB extends DatabaseType2 {
    @SuppressWarnings("unused")
    private static final long serialVersionUID =  3031349108451669737L;

    public DynamoDB() {
        // Passes the display name, the "other" classification and the description, together with
        // fixed flags whose meaning DatabaseType2 defines.
        super("DynamoDB", DatabaseClassification.other, false, false, "DynamoDB is a no-SQL database with unlimited scalability, managed by AWS", false,
                      false, false, false, false, false, true );
    }

    @Override
    public boolean canDetectCreationTimestamp() {
        return false;
    }

    @Override
    public boolean canDetectModificationTimestamp() {
        return false;
    }

    @Override
    public DatabaseProperties createDatabaseProperties() {
        // Each call draws a random UUID, so properties made by separate calls differ in uuid and
        // compare unequal under DynamoProperties.equals.
        return new DynamoProperties( this, UUID.randomUUID() );
    }

    @Override
    public boolean supportsMultiSpoke() {
        return true;
    }

    @Override
    public boolean isPrimaryKeySelectable() {
        return false;
    }

    @Override
    public String getDatabaseClassName() {
        return "com.nortetix.sync.dynamodb.DynamoDatabase";
    }

    @Override
    public String getServerInfoClassName() {
        return "com.nortetix.sync.dynamodb.DynamoServerInfo";
    }

    @Override
    public String getDatabaseConfigPanelClassName() {
        return "com.nortetix.sync.dynamodb.DynamoDBConfigPanel";
    }

    @Override
    public String getDatabasePostConfigPanelClassName() {
        return "com.nortetix.sync.dynamodb.DynamoDBPostConfigPanel";
    }

    @JsonIgnore
    @Override
    public ImageIcon getIcon() {
        // Looks up the image beside this class; when the resource is absent, the Optional is empty
        // and null is returned. JsonIgnore keeps the icon out of Jackson output.
        return ClassUtils.getResource( getClass(), "aws-dynamodb.png" )
                         .map( ImageIcon::new )
                         .orElse( null )
                ;
    }

    @Override
    public boolean isDynamicFields() {
        return true;
    }

    @Override
    public boolean isDynamicTables() {
        return true;
    }
}
