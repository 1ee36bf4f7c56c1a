package com.nortetix.database;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A base class for a collection that fetches its data from the database the first time its contents are accessed.
 */
public abstract class DeferredFetch<E> extends AbstractCollection<E> implements RelationshipValue {

    /**
     * Nothing is fetched until the first iterator() or size() call. After that the results are
     * kept and never refreshed.
     */
    private Class<E> destinationEntity;
    private String sqlFragment;
    private Collection<E> fetched;

    private DatabaseManager db;

    /**
     * Sets the database manager used to fetch the contents of this collection.
     */
    @Override
    public void setDb(DatabaseManager db) {
        this.db = db;
    }

    /**
     * Creates a deferred fetch.
     *
     * @param destinationEntity - the entity that is being searched on when this collection gets populated
     * @param sqlFragment       - the partial WHERE clause to select on. For example, if your destinationEntity has
     *                          customerId as the field and the property name Customer, then supply "customerId = ?".
     *                          The first question mark will correspond to the results of getParams().
     */
    public DeferredFetch(Class<E> destinationEntity, String sqlFragment) {
        this.destinationEntity = destinationEntity;
        this.sqlFragment = sqlFragment;
    }

    /**
     * Fetches the objects on first use; later calls reuse the fetched objects.
     */
    @Override
    public Iterator<E> iterator() {
        fireFault();
        return fetched.iterator();
    }

    private void fireFault() {
        if (fetched == null) {
            // Uses whatever DatabaseManager setDb last set, so setDb must be called before first
            // access.
            ObjectStore<E> objectStore = ObjectStoreFactory.getInstance().forClass(destinationEntity);

            try {
                Object[] params = getParams();
                fetched = objectStore.objectsForSearch(db, sqlFragment, null, params).values();
            } catch (SQLException e) {
                // Collection methods cannot throw checked exceptions, so SQL errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Values for the placeholders in the SQL fragment.
     */
    protected abstract Object[] getParams();

    @Override
    public int size() {
        // size(), and therefore isEmpty(), triggers the fetch just as iteration does.
        fireFault();
        return fetched.size();
    }

    public String toString() {
        // Overridden so that printing the collection does not iterate it and trigger a database
        // fetch.
        return "DeferredFetch{destinationEntity=" + destinationEntity + ", sqlFragment='" + sqlFragment + "'}";
    }
}
