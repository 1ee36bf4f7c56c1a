package com.nortetix.database;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one cached ObjectStore per entity class. Subclasses can change how stores are created.
 */
public class ObjectStoreFactory {
    private static final Logger log=Logger.getLogger(ObjectStoreFactory.class.getName());
    private static ObjectStoreFactory instance = null;
    private Map<Class, ObjectStore> objectStoresByClass = new HashMap<Class, ObjectStore>();


    public synchronized static ObjectStoreFactory getInstance() {
        if (instance == null) {
            instance = new ObjectStoreFactory();
        }
        return instance;
    }

    /**
     * Stores cached in the previous instance are not carried over to the new one.
     */
    public synchronized static void setInstance(final ObjectStoreFactory instance) {
        log.log(Level.INFO,"Installing "+instance);
        ObjectStoreFactory.instance=instance;
    }

    /**
     * The first call creates and caches the store. Later calls return that same instance.
     */
    public <E> ObjectStore<E> forClass(final Class<E> entityClass) {
        ObjectStore<E> result=objectStoresByClass.get(entityClass);
        if(result==null){
            result=createDefaultObjectStoreForClass(entityClass);
            objectStoresByClass.put(entityClass,result);
        }

        return result;
    }


    /**
     * Flexible method for creating ObjectStores with different filtering scenarios
     * @param entityClass The type of entity represented by the ObjectStore
     * @param globalFilter When not null, a sql fragment to be appended to filtering fragments to create the where clause
     * @param <E> entity type. Does not have to be the same as the ObjectStore's lookup key type
     * @return a non-null ObjectStore
     */
    public <E> ObjectStore<E> forClass(final Class<E> entityClass, @Nullable String globalFilter) {

        // globalFilter takes effect only when this call creates the store. If a store for the
        // class already exists, the argument is ignored.
        ObjectStore<E> result=objectStoresByClass.get(entityClass);
        if(result==null){
            result=createDefaultObjectStoreForClass(entityClass,globalFilter);
            objectStoresByClass.put(entityClass,result);
        }

        return result;
    }

    /**
     * This is just a sample method for creating ObjectStores. Override it if you need to do something fancy like apply a global where clause
     * across all usages of the entity type.
     */
    public <E> ObjectStore<E> createDefaultObjectStoreForClass(final Class<E> entityClass) {
        // Delegates with a null filter, so overriding the two-argument method affects both
        // creation paths.
        return createDefaultObjectStoreForClass(entityClass,null);
    }

    protected <E> ObjectStore<E> createDefaultObjectStoreForClass(final Class<E> entityClass, @Nullable String globalFilter) {
        return new ObjectStore<E>(entityClass,globalFilter);
    }

    /**
     * Only valid before any store exists for the class, including one created implicitly by
     * forClass. Otherwise it throws.
     */
    public <E> void setObjectStore(final Class<E>entityClass,final ObjectStore<E>objectStore){
        if(objectStoresByClass.containsKey(entityClass))
            throw new IllegalStateException("There is already an ObjectStore for "+entityClass.getName());

        log.log(Level.INFO,"Setting objectStore for "+entityClass+" to "+objectStore);
        objectStoresByClass.put(entityClass,objectStore);
    }

}
