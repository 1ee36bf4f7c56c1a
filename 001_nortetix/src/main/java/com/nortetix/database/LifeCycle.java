package com.nortetix.database;

/**
 * Represents the events related to database lifecycle
 */
public interface LifeCycle {

    /**
     * Implement this method to do any post-processing of the entity.
     * @param db the database manager the entity was loaded from
     */
    default void didLoad(DatabaseManager db) {
    }

    /**
     * Override this method to do any pre-save tasks such as consolidating fields into a json string for a
     * sql_to_java-annotated field.
     * @param db the database manager the entity will be saved to
     */
    default void willSave(DatabaseManager db) {
    }

    /**
     * All hooks are no-op defaults, so an implementer overrides only the ones it needs.
     */
    @SuppressWarnings("UnusedParameters") //For derived classes, the database manager object is likely/logically helpful
    default void didSave(DatabaseManager db) {
    }


}
