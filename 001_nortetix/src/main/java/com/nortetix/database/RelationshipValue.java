package com.nortetix.database;

/**
 * This class exist so you can annotate fields as being related by a many-to-one or one-to-many thing,
 * get a reference to the db and delay the fetch of related rows until a request is made.
 */
public interface RelationshipValue {

    /**
     * Gives the value the DatabaseManager to use when the deferred fetch happens.
     */
    void setDb(DatabaseManager db);
}
