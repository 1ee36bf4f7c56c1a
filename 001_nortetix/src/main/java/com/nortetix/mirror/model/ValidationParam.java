package com.nortetix.mirror.model;

import java.util.EnumSet;

/**
 * Validation parameters.
 */
public enum ValidationParam {

    /**
     * Whether to check if the local database exists (e.g., if accessing via jdbc, 
     * try connecting to the database, if accessing via file, check if the file exists).
     */
    CHECK_DATABASE,
    
    /**
     * Whether to validate the server cache.
     * This is when you want to check if the server is connected.
     */
    CHECK_SERVER,

    /**
     * Whether to validate the tables.
     * This is when you want to check if the syncTableInfo and actual tables are a good match.
    */
    CHECK_TABLE,

    /**
     * Whether to validate the script
     */
    CHECK_SCRIPT,

    /**
     * whether to validate the schema version
     */
    CHECK_SCHEMA_VERSION,

    /**
     * Whether to delete the schema
     */
    DELETE_SCHEMA,

    /**
     * Whether to check if we have an Internet connection
     */
    CHECK_NETWORK,

    /**
     * Whether to check if we have a valid license
     */
    CHECK_LICENSE,

    /**
     * Whether to check if the fields required for sync have been added
     */
    CHECK_SYNC_FIELDS;

    /**
     * Gets the default validation params (i.e., all except DELETE_SCHEMA, CHECK_SYNC_FIELDS, CHECK_DATABASE and CHECK_NETWORK)
     * @return  Default validation params
     */
    public static EnumSet<ValidationParam> defaultParams() {
        // Starting from allOf means any newly added constant is on by default unless removed here.
        // Each call returns a fresh, modifiable set, so changing it does not affect other callers.
        EnumSet<ValidationParam> result = EnumSet.allOf(ValidationParam.class);
        result.remove(ValidationParam.DELETE_SCHEMA);
        result.remove(ValidationParam.CHECK_SYNC_FIELDS);
        result.remove(ValidationParam.CHECK_DATABASE);
        result.remove(ValidationParam.CHECK_NETWORK);

        return result;
    }
}
