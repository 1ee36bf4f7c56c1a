/*
 * Maps one Java class, plain or record, to table rows through JDBC, building SELECT, INSERT,
 * REPLACE, UPDATE and DELETE statements from a JdbcClassDescription that is created once per class
 * and shared through a static map. Reads run through select, which logs and times the query, then
 * objectForId or resultSetToMap, which build or reuse objects, fill them by reflection from the
 * row, hand relationship values the database and notify fetch listeners. Writes bind writeable
 * columns first and id columns after them, run through execute and copy any driver-returned
 * generated keys back into the object. Save and insert call LifeCycle hooks when the object
 * implements them. An optional global filter is spliced into the selects built by objectForId and
 * the public searches, and an optional caller-supplied map lets rows with the same key resolve to
 * one object.
 */
package com.nortetix.database;

import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import static com.nortetix.shared.StringUtils.CR;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * Base class for an object interface to the database. The class abstracts saving
 * objects to their underlying table as well as loading them from it. It
 * uses reflection when translating between java and JDBC values, and an optional cache
 * so that multiple rows with the same primary key map to the same java object.
 */
public class ObjectStore<E> {

    /**
     * Filter that is appended to the end of every select statement
     */
    private final String globalFilter;

    /**
     * Callback run after a fetch with a map from record id to object; an SQLException it throws
     * reaches the fetching caller after the objects are already built.
     */
    public interface FetchListener<E> {
        void didFetch(  DatabaseManager db, Map<Object, E> fetched ) throws SQLException;
    }

    private static final Logger log = Logger.getLogger(ObjectStore.class.getName());

    /**
     * Keyed by class identity and shared by all stores; every access in this class synchronizes on
     * the map itself.
     */
    static final Map<Class<?>, JdbcClassDescription> classDescriptions = new IdentityHashMap<>();
	/**
	 * Matches the two-number "LIMIT offset," form, e.g. "LIMIT 40, 20", but not "LIMIT 20" or
	 * "LIMIT 20 OFFSET 40"; only the matching form triggers a total row count.
	 */
	private static final Pattern LIMIT_OFFSET_PATTERN = Pattern.compile("LIMIT\\s+[0-9]+\\s*,");

	/**
     * The log level to use when logging SQL statements that actually execute a change against the database.
     */
    public static Level LOG_LEVEL_EXECUTE = FINE;
    /**
     * The log level to use when logging SQL statements that are SELECTS against the database.
     */
    public static Level LOG_LEVEL_SELECT = FINE;

    /**
     * The threshold in ms after which a query or a deserialization is considered to be slow.
     */
    public static long SLOW_QUERY_THRESHOLD = 1000;
    /**
     * The log level to use when logging slow queries or deserialization operations
     */
    public static Level LOG_LEVEL_SLOW_QUERY = WARNING;
    /**
     * Shared with every other store built for the same class while the entry stays in
     * classDescriptions.
     */
    private final JdbcClassDescription classDescription;
	private final Class<E> theClass;
    private boolean disableLogging;
	/**
	 * Created by the first addFetchListener; while null, didFetch does nothing.
	 */
	private @Nullable HashSet<FetchListener<E>> fetchListeners;
	/**
	 * Milliseconds passed to DebugTimer.stop when resultSetToMap finishes reading a result set.
	 */
	private int debugTimerThreshold = 1000;
	/**
	 * Boolean.getBoolean is true only when the system property holds "true", ignoring case, so the
	 * timer is off unless that property is set.
	 */
	private boolean enableDebugTimer = Boolean.getBoolean( "com.nortetix.devmode" );

	/**
	 * Same as passing a null global filter, so no filter is added to any select.
	 */
	public ObjectStore( Class<E> theClass) {
        this( theClass, null );
    }

    /**
     * Looks up or builds the description under the map lock, so stores created concurrently for
     * one class never build two descriptions.
     */
    public ObjectStore(Class<E> theClass, String globalFilter) {
        this.theClass = theClass;
        synchronized( classDescriptions ) {
            JdbcClassDescription cd = classDescriptions.get( theClass );
            if( cd == null ) {
                cd = new JdbcClassDescription( theClass );
                classDescriptions.put( theClass, cd );
            }
            classDescription = cd;
        }
        this.globalFilter = globalFilter;
    }

    public JdbcClassDescription getClassDescription() {
        return classDescription;
    }

    /**
     * Only drops the shared entry; this store keeps its own reference, and the next store made for
     * the class builds a fresh description.
     */
    public void clearClassDescription() {
        synchronized( classDescriptions ) {
            classDescriptions.remove( theClass );
        }
    }

	public Class getEntityClass() {
		return theClass;
	}

    /**
     * Get a single object based on its primary key
     * @param id The id
     * @return The new object, or {@code null} if it does not exist.
     */
    public @Nullable E objectForId( final DatabaseManager db, final Object id ) throws SQLException {
        PreparedStatement statement = null;
        E result;
        try {
            if ( statement == null ) {
                // Builds "SELECT fields FROM tables WHERE idColumn = ?" plus the global filter;
                // the id column carries its alias only when supportsFullyQualifiedFields says the
                // database accepts that.
                StringBuilder sql = new StringBuilder();
                sql.append( "SELECT " );
                classDescription.appendSelectFields( db, sql );
                String quote = classDescription.getIdentifierQuoteString( db );
                sql.append( " FROM " );
                classDescription.appendTables( sql, quote, db );
                sql.append( " WHERE " );

                if ( classDescription.supportsFullyQualifiedFields( db ) ) {
                    sql.append(classDescription.getSingleIdColumn().getColumnNameWithAlias(quote));
                } else {
                    sql.append(classDescription.getSingleIdColumn().getColumnName());
                }

                sql.append( " = ?" );
                appendGlobalFilter( sql );

                String sqlString = sql.toString();
                statement = db.openConnection().prepareStatement(sqlString);
            }

            // The statement is already prepared at this point and is closed in finally; callers
            // pass a UUID id as its string form instead.
            if ( id instanceof UUID ) {
                throw new IllegalArgumentException("Use UUID.toString() when fetching, as UUID is not a supported database type." );
            }
            statement.setObject( 1, id );
            ResultSet rs = select( statement );
            result = null;
			int n = 0;
            // A key should match at most one row, so a second row throws rather than returning an
            // arbitrary match.
            while ( rs.next() ) {
                if ( n++ > 0 ) {
                    throw new IllegalStateException( "More than one object found for id " + id );
                }
				// Records are built in one step through their canonical constructor; other classes
				// need a no-arg constructor and are filled field by field afterwards.
				if ( theClass.isRecord() ) {
					result = createRecordInstance( rs, db );
				} else {
					result = newInstanceOfClass();
					populateFromResultItem( result, rs, db );
				}
            }

			// Listeners are only told when a row was found; a missing id returns null with no
			// callback.
			if ( result != null ) {
				Object recordId;
				try {
					// If the id cannot be read, the object itself becomes the map key so listeners
					// still see the fetch.
					recordId = getRecordId( result );
				} catch ( Exception e ) {
					log.log( WARNING, "Cannot get recordId for " + result, e);
					recordId = result;
				}
				didFetch( db, Collections.singletonMap( recordId, result ) );
			}
        } finally {
            if ( statement != null ) {
                statement.close();
            }
        }

        return result;
    }

	/**
	 * Calls each listener with the same map in HashSet iteration order, not the order added; a
	 * listener that throws stops the rest.
	 */
	private void didFetch( DatabaseManager db, Map<Object, E> fetched )
		throws SQLException {

		if ( fetchListeners != null ) {
			for ( FetchListener<E> eachListener : fetchListeners ) {
				eachListener.didFetch( db, fetched );
			}
		}
	}

	/**
	 * Skipped when logging is disabled on this store or the select level is not loggable, so
	 * stringForStatement only runs when its text will be logged.
	 */
	private void logQuery( final PreparedStatement statement ) {
        if  ( ! disableLogging && log.isLoggable( LOG_LEVEL_SELECT ) ) {
            log.log( LOG_LEVEL_SELECT, stringForStatement( statement ) );
        }
    }

	/**
	 * The caller's fragment supplies everything after the select list, FROM included, so no table
	 * list and no global filter are added here; parameters bind in array order from index 1, and a
	 * null array means none.
	 */
	protected LinkedHashMap<Object, E> objectsForSearch( final DatabaseManager db, final String sqlFragment, Object[] params,
														 Map<Object, E> cache)
        throws SQLException {

		if ( params == null ) {
			params = new Object[0];
		}
		StringBuilder sql = new StringBuilder();
        sql.append( "SELECT " );

        classDescription.appendSelectFields( db, sql );

		sql.append(' ');
		sql.append(sqlFragment);

		log.log(FINE, "Constructing new preparedStatement: {0}", sql.toString());

		PreparedStatement statement = db.openConnection().prepareStatement(sql.toString());
		try {
			for ( int n = 0; n < params.length; n++ ) {
				statement.setObject( n+1, params[n] );
			}

			return resultSetToMap( select(statement), cache, db, sql );
		} finally {
			statement.close();
		}
	}

	/**
	 * Searches with no batch context and no cache, so every row becomes a new object.
	 */
	public LinkedHashMap<Object, E> objectsForSearch( final DatabaseManager db, final String whereClause, @Nullable String orderByClause, Object[] params )
		throws SQLException {
		return objectsForSearch( db, whereClause, orderByClause, params, null );
	}

	/**
	 * Delegates with no batch context, so no total row count is computed.
	 */
	public LinkedHashMap<Object, E> objectsForSearch( final DatabaseManager db, final String whereClause, String orderByAndLimitClause, Object[] params,
														 @Nullable Map<Object, E> cache)
        throws SQLException {

	    return objectsForSearch( db, whereClause, orderByAndLimitClause, params, null, cache );

	}

	/**
	 *
	 * @param whereClause An SQL fragment that will be inserted in the WHERE clause of the resulting query.
	 *                    A "WHERE" prefix will be added unless it starts with WHERE, LEFT JOIN or INNER JOIN.
	 * @param orderByAndLimitClause An ORDER BY and/or LIMIT fragment; pass {@code null} to omit this.
	 *                              An "ORDER BY" prefix will be added unless it starts with ORDER BY, LIMIT or GROUP BY.
	 * @return A map of primary keys to their objects
	 */
	public LinkedHashMap<Object, E> objectsForSearch( final DatabaseManager db, final String whereClause, final String orderByAndLimitClause,
													  Object[] params,
													  @Nullable BatchContext batchContext, @Nullable Map<Object, E> cache)
		throws SQLException {

		// A null params array is treated as no parameters.
		if ( params == null ) {
			params = new Object[0];
		}
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT ");

		// The total count is only requested when a batch context is given and the limit has an
		// offset, e.g. "ORDER BY name LIMIT 40, 20"; SQL_CALC_FOUND_ROWS has to come directly
		// after SELECT, so it goes in before the field list.
		boolean hasBatchContext = batchContext != null && orderByAndLimitClause != null && LIMIT_OFFSET_PATTERN.matcher(orderByAndLimitClause).find();

		if ( hasBatchContext ) {
			sql.append("SQL_CALC_FOUND_ROWS ");
		}

		classDescription.appendSelectFields( db, sql );

        String quote = classDescription.getIdentifierQuoteString( db );
        sql.append( " FROM " );
        classDescription.appendTables( sql, quote, db );

        // A clause starting with WHERE, LEFT JOIN or INNER JOIN is used as given, ignoring case;
        // anything else, e.g. "status = ?", gets a WHERE in front.
        if ( whereClause != null ) {
			String upperWhere = whereClause.trim().toUpperCase();
			if ( ! ( upperWhere.startsWith("WHERE" ) || upperWhere.startsWith( "LEFT JOIN" ) || upperWhere.startsWith( "INNER JOIN" ) )) {
				sql.append(" WHERE ");
			}

			sql.append(' ').append(whereClause);
		}

        // The global filter goes after the where clause and before ORDER BY or LIMIT, so it stays
        // part of the condition.
        appendGlobalFilter( sql );

	    // A bare sort list such as "name DESC" gets an ORDER BY prefix; a clause already starting
	    // with ORDER BY, "LIMIT " or GROUP BY is added after a single space.
	    if ( orderByAndLimitClause != null ) {
			String upper = orderByAndLimitClause.trim().toUpperCase();
			if ( !upper.startsWith( "ORDER BY" ) && ! upper.startsWith( "LIMIT " ) && ! upper.startsWith("GROUP BY") ) {
				sql.append( " ORDER BY ");
			} else {
				sql.append(" ");
			}
			sql.append(orderByAndLimitClause );
		}

        PreparedStatement statement = db.openConnection().prepareStatement(sql.toString());
		try {
			for ( int n = 0; n < params.length; n++ ) {
				Object eachParam = params[n];
				// UUID parameters are bound as their text form here, whereas objectForId rejects a
				// UUID id.
				if ( eachParam instanceof UUID ) {
					eachParam = String.valueOf( eachParam );
				}

				statement.setObject( n+1, eachParam );
			}

			ResultSet resultSet = select(statement);
			// FOUND_ROWS() is read right after the main query and before the rows are mapped,
			// since it reports the count of the latest SQL_CALC_FOUND_ROWS select; with "LIMIT 40,
			// 20" over 135 matching rows it yields 135, though at most 20 rows come back.
			if ( hasBatchContext ) {
				batchContext.setTotalRecordCount( new JDBCHelper( db.getConnection() ).executeQuerySingleInt( "SELECT FOUND_ROWS()" ) );
			}

			return resultSetToMap( resultSet, cache, db, sql );
		} catch ( SQLException e ) {
			log.log( WARNING, statement.toString() );
			throw e;
		} finally {
			JDBCUtils.closeQuietly( statement );
		}
	}

	/**
	 * Times only executeQuery; reading the rows is timed separately in resultSetToMap. A query
	 * that takes longer than SLOW_QUERY_THRESHOLD, e.g. 1500 ms against 1000, is logged with a new
	 * Exception so the log carries the caller's stack trace.
	 */
	private ResultSet select( PreparedStatement statement )
        throws SQLException {
        logQuery( statement );
        long start = System.currentTimeMillis();
        ResultSet result = statement.executeQuery();
        long elapsed = System.currentTimeMillis() - start;
        if ( elapsed > SLOW_QUERY_THRESHOLD && log.isLoggable( LOG_LEVEL_SLOW_QUERY ) ) {
            String sqlString = stringForStatement( statement );
            log.log( LOG_LEVEL_SLOW_QUERY, "SLOW QUERY (" + elapsed + "ms): " + sqlString, new Exception( "Slow query" ) );
        }
        return result;
    }

    /**
     * Gets a string version of the statement, used for logging.
     * @param statement The statement
     * @return A string representation of the statement in question.
     */
    protected String stringForStatement( final PreparedStatement statement ) {
        // Subclasses may override this to change the logged text; select logging and slow-query
        // logging both use it, while execute logs statement.toString directly.
        return statement.toString();
    }

	/**
	 * Creates an empty instance through the no-arg constructor. On InstantiationException it
	 * checks for a public no-arg constructor: if one exists the failure is wrapped and rethrown,
	 * otherwise an IllegalStateException names the class. getConstructor only sees public
	 * constructors.
	 */
	@SuppressWarnings ( "unchecked" )
    private E newInstanceOfClass() {
        try {
            return theClass.newInstance();
        } catch ( IllegalAccessException e ) {
            log.log( SEVERE, "Couldn't access via reflection", e );
            throw new RuntimeException( e );
        } catch ( InstantiationException e ) {
            try {
                theClass.getConstructor();
                log.log( SEVERE, "Exception while trying to create a new object", e );
                throw new RuntimeException( e );
            } catch (NoSuchMethodException e1) {
                throw new IllegalStateException( "The class " + theClass + " does not have a no-arg constructor; it cannot be used with this class." );
            }
        }
    }

	private E createRecordInstance( final ResultSet rs, final DatabaseManager db ) throws SQLException {
		assert theClass.isRecord();

		try {
			RecordComponent[] recordComponents = theClass.getRecordComponents();
			Class<?>[] paramTypes = Arrays.stream(recordComponents).map(RecordComponent::getType).toArray(Class[]::new);
			Constructor<E> declaredConstructor = theClass.getDeclaredConstructor(paramTypes);
			Object[] values = new Object[recordComponents.length];
			for ( int i = 0; i < recordComponents.length; i++ ) {
				RecordComponent recordComponent = recordComponents[i];

				Field declaredField = theClass.getDeclaredField( recordComponent.getName() );
				Column annotation = declaredField.getAnnotation(Column.class);
				if ( annotation == null ) {
					throw new IllegalStateException( theClass + " constructor must have @Column annotations on all fields: " + recordComponent.getName() );
				}
				String colName = StringUtils.firstNonEmpty(annotation.columnName(), recordComponent.getName() );

				ColumnInfo columnInfo = classDescription.getColumnsByName().get( colName );
				values[i] = columnInfo.sqlToJava( rs, colName );
			}

			return declaredConstructor.newInstance( values );

		} catch ( Exception e ) {
            String msg = "Exception while trying to create a new " + theClass;
			log.log( SEVERE, msg, e );
			throw new RuntimeException( msg, e );
		}
	}

	/**
	 * Builds one object per row and keeps them in row order. With a cache, a row whose key is
	 * already cached reuses that object, and new objects are added, so one key maps to one
	 * instance across calls. Rows sharing an id collapse into a single entry. The result set is
	 * closed, a slow deserialization is logged, and fetch listeners are called once with the whole
	 * map.
	 */
	protected LinkedHashMap<Object, E> resultSetToMap( ResultSet rs, @Nullable Map<Object, E> cache,
                                                          DatabaseManager db, StringBuilder sql ) throws SQLException {
        DebugTimer dt = new DebugTimer( "Fetch each item to ResultSet", enableDebugTimer );
        long start = System.currentTimeMillis();

        LinkedHashMap<Object, E> result = new LinkedHashMap<>();

		boolean isRecord = theClass.isRecord();
		long elapsed;
		try {
            while ( rs.next() ) {
                dt.markTime( "Get primary key" );
                // The cache key is read from the row's leading id columns before any object
                // exists.
                Object resultSetId = getResultSetId(rs);
                try {
                    E eachItem = null;
					if ( cache != null ) {
						dt.markTime( "Check cache for object " + resultSetId );
						eachItem = cache.get( resultSetId );
					}
                    if ( eachItem == null ) {
                        dt.markTime( "Not found in cache; create new instance" );
						if ( isRecord ) {
							eachItem = createRecordInstance( rs, db );
						} else {
							eachItem = newInstanceOfClass();
						}

						if ( cache != null ) {
							cache.put( resultSetId, eachItem );
						}
                    } else {
                        dt.markTime( "Found in cache" );
                    }
                    dt.markTime( "Populate from resultset for id " + resultSetId );
					// A cached non-record object is repopulated from the current row.
					if ( ! isRecord ) {
						populateFromResultItem( eachItem, rs, db );
					}
					// The result map is keyed by getIdForObject on the object, while the cache is
					// keyed by resultSetId read from the row.
					Object objectId = classDescription.getIdForObject(eachItem);
					result.put( objectId, eachItem );

                } catch( RuntimeException e) {
                    throw new RuntimeException("Could not read id " + resultSetId, e);
                }
            }
            rs.close();

            elapsed = System.currentTimeMillis() - start;
        } finally {
            // Stopped in finally, so the timer also ends when a row fails to load.
            dt.stop( debugTimerThreshold );
        }
        // elapsed covers the whole row loop, including object creation and population, but not the
        // query itself.
        if (  elapsed > SLOW_QUERY_THRESHOLD  && log.isLoggable( LOG_LEVEL_SLOW_QUERY ) ) {
            log.log( LOG_LEVEL_SLOW_QUERY, "SLOW DESERIALIZATION OF " + result.size() + " ROWS: (" + elapsed + "ms)" + CR + sql, new RuntimeException("Slow deserialization") );
        }
        didFetch( db, result );
		return result;
    }

    /**
     * Reads the key by position from the leading columns, so the select list must begin with the
     * id columns in getIdFields order. A single id column gives its plain value; several give a
     * map from field name to value, e.g. {orderId=7, lineNo=2}, and a null part throws because
     * such a key cannot identify a row.
     */
    private Object getResultSetId( ResultSet rs ) throws SQLException {
        if ( classDescription.getIdFields().size() == 1 ) {
            ColumnInfo idField = classDescription.getIdFields().iterator().next();
            return idField.sqlToJava( rs, 1 );
        } else {
			Map<String,Object> result = new LinkedHashMap<>( classDescription.getIdFields().size() );
            int i = 1;
            for ( ColumnInfo eachInfo : classDescription.getIdFields() ) {
                Object pkValue = eachInfo.sqlToJava( rs, i++ );
                if ( pkValue == null ) {
                    throw new IllegalStateException("Fetched an object from the database with a null primary key part: " + eachInfo );
                }
                result.put( eachInfo.getField().getName(), pkValue);
            }
            return result;
        }
    }

    /**
     * Reads columns by position in getSelectFields order from index 1, so that order must match
     * the list appendSelectFields wrote. getTarget picks the object that receives each value, and
     * a null there skips the column. After the columns, relationship values get the db and
     * LifeCycle objects get didLoad.
     */
    protected void populateFromResultItem(E target, ResultSet rs, DatabaseManager db ) throws SQLException {
        int n = 1;
        for ( ColumnInfo eachSelectColumn : classDescription.getSelectFields() ) {
            try {
                Object value = eachSelectColumn.sqlToJava( rs, n++ );

	            Object objToSetValueIn = eachSelectColumn.getTarget(target, value);
				if ( objToSetValueIn != null ) {
					setField( eachSelectColumn.getField(), objToSetValueIn, value );
				}
            } catch ( SQLException e ) {
                throw new SQLException( "Could not get value for " + eachSelectColumn, e );
            }
        }

        initializeRelationships( target, db );
	    if ( target instanceof LifeCycle) {
		    ((LifeCycle) target).didLoad( db );
	    }
    }

	/**
	 * Gives the database manager to each relationship field holding a RelationshipValue; fields
	 * holding null or another type are left alone.
	 */
	private void initializeRelationships( E target, DatabaseManager db ) {
		try {
			for ( Field eachRelField : classDescription.getRelationships() ) {
				Object collection = eachRelField.get(target);
				if ( collection instanceof RelationshipValue ) {
					((RelationshipValue) collection).setDb( db );
				}
			}
		} catch ( IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
     * Saves the target object, inserting it if it has no primary key yet and updating it otherwise.
     * @param db  The database connection
     * @param target The target object.
	 *
	 * @see #insertToDatabase(DatabaseManager, Object)
     */
    public void saveToDatabase( final DatabaseManager db, E target )
    throws SQLException, InvalidDataException {
        if ( target == null ) {
            log.warning( "Nothing to save to db." );
            return;
        }

        Object id = classDescription.getIdForObject(target);
        // Only null or a numeric zero counts as unsaved.
        boolean isInsert = id == null || ( id instanceof Number && ((Number) id).longValue() == 0 );
        if ( isInsert && classDescription.hasGeneratedPrimaryKey() ) {
            // The system is set up to automatically retrieve a generated key after inserting;
            // avoid specifying the primary key in this case, so things just work.
            insertToDatabase( db, target);
            return;
        }

        // willSave runs here only on the paths not handed to insertToDatabase, which calls it
        // itself, so it never runs twice for one save.
        if ( target instanceof LifeCycle ) {
            ( (LifeCycle) target ).willSave( db );
        }

        PreparedStatement statement;
        // With no generated key, an id of null or 0 leads to an INSERT that leaves the id columns
        // out, and any other id, e.g. 42, leads to an UPDATE keyed on it.
        if ( isInsert ) {
            statement = _insertWithoutSpecifyingPrimaryKeys(db, target);
        } else {
            statement = _updateRecordStatementWithBindingsSet(db, target);
        }

		try {
			int rows = execute( statement );

			// An update whose row no longer exists affects 0 rows and throws here after executing,
			// so no keys are refreshed and didSave is skipped.
			if ( rows != 1 ) {
				throw new IllegalStateException( "Expected to execute 1 row, but " + rows + " were affected for statement: " + statement );
			}

			// Driver-returned keys are written into the object before relationships and didSave
			// run, so both see the final id.
			refreshAutoGeneratedKeys( statement.getGeneratedKeys(), target );

			initializeRelationships( target, db );

            if ( target instanceof LifeCycle ) {
                ( (LifeCycle) target ).didSave( db );
            }
		} finally {
			statement.close();
		}
	}

	/**
     * Insert the target object to the database, generating a primary key if none is set.
     *
     * @param db The database connection to use
     * @param target The target object.
     * @throws InvalidDataException if target contains invalid data
     * @throws SQLException if a DB error occurs
     * @see #replaceIntoDatabase(DatabaseManager, Object)
     */
    public void insertToDatabase( final DatabaseManager db, E target )
	    throws InvalidDataException, SQLException {
        PreparedStatement whichStmt;
        // willSave runs before any id is assigned and before the statement is built, so values it
        // sets are written.
        if ( target instanceof LifeCycle ) {
            ( (LifeCycle) target ).willSave( db );
        }

        // For classes with generated keys, id fields that are still null are filled from their
        // suppliers and then inserted explicitly.
        _setSupplierPrimaryKey(db, target);

        Object id = classDescription.getIdForObject(target);
        // Same zero rule as saveToDatabase: with no usable id the id columns are left out of the
        // INSERT, otherwise they are added as extra columns.
        if ( id == null || (( id instanceof Number && ((Number) id).longValue() == 0 )) ) {
            whichStmt = _insertWithoutSpecifyingPrimaryKeys(db, target);
        } else {
            whichStmt = _insertWithPrimaryKeys(db, target);
        }

		try {
			int rows = execute(whichStmt);

			if ( rows != 1 ) {
				throw new IllegalStateException( "Expected to execute 1 row, but " + rows + " were affected." );
			}

			refreshAutoGeneratedKeys(whichStmt.getGeneratedKeys(), target);

			initializeRelationships( target, db );

            if ( target instanceof LifeCycle ) {
                ( (LifeCycle) target ).didSave( db );
            }
		} finally {
			whichStmt.close();
		}
	}

	/**
     * Inserts a lot of records at once as a single batch.
     */
    public void insertBulk( final DatabaseManager db, Collection<E> target )
		throws SQLException {

		// An empty collection returns at once, so executeBatch never runs without a statement.
		if ( target.isEmpty() ) {
			return;
		}

		long start = System.currentTimeMillis();
	    PreparedStatement ps = null;
	    try {
	    // The statement is prepared for the first object and reused; each pass rebinds every
	    // parameter and adds one batch entry, ids included. No LifeCycle hooks run and generated
	    // keys are not read back.
	    for ( E each : target ) {
			_setSupplierPrimaryKey( db, each );
		    ps = _insertOrReplaceWithPrimaryKeys( db, each, "INSERT", ps );
			ps.addBatch();
	    }

		assert ps != null;
		ps.executeBatch();
	    } finally {
		    if ( ps != null ) {
			    ps.close();
		    }
	    }
	    // Covers binding and batch execution; logged at INFO with the row count.
	    long elapsed = System.currentTimeMillis() - start;
		log.log ( INFO, "Batch insert " + target.size() + " in " + elapsed + " ms" );
    }

	/**
	 * Runs only for classes with a generated primary key and gives each id field that is still
	 * null a value from its column's default-value supplier, called with an open connection. A
	 * primitive id field reads back as a boxed value, never null, so it is passed over.
	 */
	private void _setSupplierPrimaryKey( final DatabaseManager db, final E target )
		throws SQLException {
		if ( classDescription.hasGeneratedPrimaryKey() ) {
			for ( ColumnInfo column : classDescription.getIdFields() ) {
				try {
					Object existingID = column.getField().get(target);
					if ( existingID != null ) {
						continue;
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException( "Error while checking for pre-existing ID in " + target, e );
				}

				Function<Connection,?> supplier = column.getDefaultValueSupplier();
				Object newDefaultValue = supplier == null ? null : supplier.apply( db.openConnection() );
				assert newDefaultValue != null;

				// A UUID headed for a String field is stored as its text form.
				if ( column.getField().getType() == String.class && newDefaultValue.getClass() == UUID.class ) {
					newDefaultValue = String.valueOf( newDefaultValue );
				}
				// Other mismatches fall back to text only when the field type can hold a String,
				// such as String, CharSequence or Object; a Long for an Integer field throws
				// instead.
				if (! column.getField().getType().isAssignableFrom( newDefaultValue.getClass() ) ) {
					if ( column.getField().getType().isAssignableFrom( String.class ) ) {
						// The default value doesn't map neatly to the field type. So
						// use its string representation.
						newDefaultValue = String.valueOf( newDefaultValue );
					} else {
						throw new IllegalStateException("Cannot set " + column.getField() + " to " + newDefaultValue + ", wrong type (" + newDefaultValue.getClass().getName() + ")" );
					}
				}
				setField( column.getField(), target, newDefaultValue );
			}
		}
	}

	/**
     * Inserts or replaces the object's entry in the database, if one exists.
     *
     * @param db The database to throw this into
     * @param target The object to replace
	 * @see #insertToDatabase(DatabaseManager, Object)
     */
    public void replaceIntoDatabase( final DatabaseManager db, final E target )
    throws SQLException {

        Object id = classDescription.getIdForObject(target);
        // Null or zero ids are refused before any statement is built.
        if ( id == null || (( id instanceof Number && ((Number) id).longValue() == 0 )) ) {
            throw new IllegalStateException( "Replace operations must specify a primary key" );
        } else {
			PreparedStatement whichStmt = _insertOrReplaceWithPrimaryKeys(db, target, "REPLACE", null);
			try {
				int rows = execute( whichStmt );

				// REPLACE reports 1 affected row for a new row and 2 when an existing row was
				// deleted and reinserted; anything else throws. No LifeCycle hooks run on this
				// path.
				if ( rows != 1 && rows != 2 ) {
					throw new IllegalStateException( "Expected to execute 1 or 2 rows, but " + rows + " were affected." );
				}

				refreshAutoGeneratedKeys( whichStmt.getGeneratedKeys(), target );

				initializeRelationships( target, db );
			} finally {
				whichStmt.close();
			}
		}

    }

	/**
     * The INSERT statement to use for all inserts that do not specify a primary key.
     *
     */
    private PreparedStatement _insertWithoutSpecifyingPrimaryKeys(DatabaseManager db, E target )
	    throws SQLException {

        PreparedStatement stmt = null;
        if ( stmt == null ) {
            Connection connection = db.openConnection();
            StringBuilder sql = new StringBuilder( 255 );
            // The column list comes from appendInsertFields and the placeholder count from
            // getWriteableColumns, so both must cover the same columns in the order
            // setStatementParams binds them; three writeable columns give "VALUES(?,?,?)".
            sql.append( "INSERT INTO " ).append( classDescription.getTableName() ).append( "(" );
	        classDescription.appendInsertFields( db, sql );
	        sql.append( ") VALUES(" );
            int numParams = classDescription.getWriteableColumns().size();
            for (int i = 0; i < numParams; i++) {
                if ( i > 0 ) {
                    sql.append( ',' );
                }
                sql.append( '?' );
            }
            sql.append( ")" );
	        // RETURN_GENERATED_KEYS lets refreshAutoGeneratedKeys read the database-made id
	        // afterwards.
	        stmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS );
        }

	    PreparedStatement statement = stmt;

	    int n = 1;
	    n = setStatementParams(target, statement, classDescription.getWriteableColumns(), n, false );
	    return statement;
    }

	private int setStatementParams(Object target, PreparedStatement statement, Collection<ColumnInfo> columns, int n, boolean isUpdateValues) throws SQLException {
		for ( ColumnInfo eachColumn : columns ) {
            if (isUpdateValues && eachColumn.getField().getAnnotation(Column.class).isInsertOnly()) {
                // skip this field during updates
                continue;
            }
			Object eachValue = getValue(eachColumn, target);
			statement.setObject(n++, eachValue );
		}
		return n;
	}

	private PreparedStatement _insertWithPrimaryKeys(DatabaseManager db, E target )
	    throws SQLException {
		return _insertOrReplaceWithPrimaryKeys( db, target, "INSERT", null );
    }

	/**
	 * Builds "verb INTO quoted table (writeable columns, id columns) VALUES(?,...)" only when stmt
	 * is null; a passed-in statement is only rebound. Writeable values bind first and ids after,
	 * matching the column list, so two writeable columns and one id give three placeholders with
	 * the id at 3.
	 */
	private PreparedStatement _insertOrReplaceWithPrimaryKeys( final DatabaseManager db, final E target, final String verb, PreparedStatement stmt )
		throws SQLException {

		if ( stmt == null ) {
			StringBuilder sql = new StringBuilder();
			String quote = classDescription.getIdentifierQuoteString( db );
			sql.append( verb ).append( " INTO " ).append( quote).append(classDescription.getTableName()).append(quote).append( " (" );

			classDescription.appendInsertFields( db, sql );
			for ( ColumnInfo eachPk : classDescription.getIdFields() ) {
				sql.append( ", " ).append( quote ).append( eachPk.getColumnName()).append( quote );
			}

			sql.append( ") VALUES(" );
			int numParams = classDescription.getWriteableColumns().size() + classDescription.getIdFields().size();

			for ( int n = 0; n < numParams; n++ ) {
				if ( n > 0 ) {
					sql.append( ',' );
				}
				sql.append( '?' );
			}
			sql.append( ")" );

			stmt = db.openConnection().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS );
		}
		int n = 1;

		n = setStatementParams( target, stmt, classDescription.getWriteableColumns(), n, false );

		n = setStatementParams( target, stmt, classDescription.getIdFields(), n, false );
		return stmt;
	}

	/**
	 * Adds the database's identifier quote string on both sides of the given name.
	 */
	public String quote( String columnOrTableName, final DatabaseManager db ) throws SQLException {
        String q = classDescription.getIdentifierQuoteString(db);
        return q + columnOrTableName + q;
    }

    private PreparedStatement _updateRecordStatementWithBindingsSet( DatabaseManager db, Object target )
	    throws SQLException {

	    PreparedStatement stmt = null;
        if ( stmt == null ) {
            // A class with no writeable columns is refused before anything is prepared.
            if ( classDescription.getWriteableColumns().size() == 0 ) {
                throw new IllegalStateException( "Cannot execute an object with no writeable columns: " + classDescription );
            }

            Connection connection = db.openConnection();
            String quote = classDescription.getIdentifierQuoteString( db );
            StringBuilder sql = new StringBuilder( 255 );
            // Produces "UPDATE t SET a=?,b=? WHERE id=?" with insert-only columns left out of SET;
            // setStatementParams skips the same columns when binding, keeping placeholders and
            // values aligned.
            sql.append( "UPDATE ").append( quote ).append( classDescription.getTableName() ).append( quote ).append( " SET ");

            boolean needsComma = false;
	        for ( ColumnInfo eachWriteableColumn : classDescription.getWriteableColumns() ) {
                Column columnAnno = eachWriteableColumn.getField().getAnnotation(Column.class);
                if ( columnAnno.isInsertOnly()  ) {
                    continue;
                }
                if ( needsComma ) {
                    sql.append(',');
                }
                needsComma = true;
                sql.append(quote).append(eachWriteableColumn.getColumnName()).append(quote).append("=?");
            }

            sql.append( " WHERE " );
            String delim = "";
            // Composite keys join their conditions with AND, so every key part must match.
            for ( ColumnInfo eachIdColumn : classDescription.getIdFields() ) {
                sql.append( delim ).append( quote ).append( eachIdColumn.getColumnName() ).append( quote ).append( "=?" );
                delim = " AND ";
            }

	        stmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS );
        }

	    PreparedStatement statement = stmt;

	    int n = 1;

	    n = setStatementParams( target, statement, classDescription.getWriteableColumns(), n, true );
	    n = setStatementParams( target, statement, classDescription.getIdFields(), n, false );

	    return statement;
    }

	/**
	 * Deletes the row matching all of target's id values and returns true if at least one row went
	 * away; a missing row gives false, not an error. The global filter is not applied.
	 */
	public boolean deleteFromDatabase( DatabaseManager db, E target )
	    throws SQLException, InvalidDataException {

		StringBuilder sql = new StringBuilder( "DELETE FROM " + classDescription.getTableName() + " WHERE " );
		String delimiter = "";
		for ( ColumnInfo eachPk : classDescription.getIdFields() ) {
            sql.append( delimiter ).append( eachPk.getColumnName() ).append( "= ? " );
			delimiter = " AND ";
		}

		PreparedStatement statement = db.openConnection().prepareStatement(sql.toString());
		try {
			int columnIndex = 1;
			columnIndex = setStatementParams( target, statement, classDescription.getIdFields(), columnIndex, false );
			return execute( statement ) > 0;
		} finally {
			statement.close();
		}
	}

	/**
	 * Logs at LOG_LEVEL_EXECUTE unless logging is disabled, runs the statement and returns its
	 * update count; a failure is logged at WARNING and rethrown unchanged.
	 */
	private int execute( PreparedStatement statement ) throws SQLException {
        try {
            if ( ! disableLogging && log.isLoggable( LOG_LEVEL_EXECUTE ) ) {
                log.log( LOG_LEVEL_EXECUTE, statement.toString() );
            }
            return statement.executeUpdate();
        } catch ( SQLException e ) {
            log.warning("Exception occurred while trying to execute statement: " + statement + ": " + e );
            throw e;
        }
    }

	/**
	 * Resets the key(s) for any auto-generated columns within target
	 * @param keys Retured from Statement.getGeneratedKeys
	 * @param target The target object
	 */
	private void refreshAutoGeneratedKeys( ResultSet keys, Object target )
	    throws SQLException {

		// Only the first row of keys is read, one row per single-row insert; key columns that
		// match no known column name are ignored.
		ResultSetMetaData metadata = keys.getMetaData();
		int columnCount = metadata.getColumnCount();

		if ( ! keys.next() ) {
			// no generated keys
			return;
		}

		// Some JDBC drivers name the column GENERATED_KEY instead of the
		// real column name, so map that to the single id column
		for (int n =1; n <= columnCount; n++ ) {
			String columnName = metadata.getColumnName(n);
			ColumnInfo column;
			if ( "GENERATED_KEY".equals( columnName )){
				column = classDescription.getSingleIdColumn();
			} else {
				column = classDescription.getColumnsByName().get(columnName);
			}

			// Each key is converted by its column's sqlToJava and set through setField, so a null
			// key leaves a primitive field as it was.
			if ( column != null ) {
				setField( column.getField(), target, column.sqlToJava( keys, n ) );
			}
		}
	}

    /**
     * Converts through the column's javaToSql; a reflection access failure is logged and rethrown
     * as RuntimeException.
     */
    private Object getValue( ColumnInfo column, Object target ) {
        try {
            return column.javaToSql( target );
        } catch ( IllegalAccessException e) {
            log.log(SEVERE, "Could not get value for field " + column.getField(), e );
            throw new RuntimeException( e );
        }
    }

    /**
     * Gets the record ID for the specified target, as determined by the class description.
     * @param target The object to get the ID for.
     * @return The ID for the target.
     */
    protected Object getRecordId( Object target ) {
        return classDescription.getIdForObject(target);
    }

	/**
	 * A null for a primitive field is skipped, so an int field keeps 0 when the column is SQL
	 * NULL; a type mismatch's IllegalArgumentException goes to the caller.
	 */
	private void setField( Field field, Object target, Object value  ) {
		try {
			if ( value == null && field.getType().isPrimitive() ) {
					return;
			}

			field.set( target, value );
        } catch ( IllegalAccessException e ) {
            log.log(SEVERE, "Could not set the value for field " + field, e );
            throw new RuntimeException( e );
        } catch ( IllegalArgumentException e ) {
			throw e;
		}
	}

	/**
     * Deletes all content for a table queried by this class
     *
     * @param db The DB connection
     * @throws SQLException On error
     * @throws InvalidDataException On error
     */
    public void deleteAll(DatabaseManager db) throws SQLException, InvalidDataException {
        // Runs one DELETE with no condition and no global filter, emptying the whole table.
        Statement statement = db.openConnection().createStatement();
        try {
            String sql = "DELETE FROM " + getClassDescription().getTableName();
            log.info( sql );
            statement.execute( sql );
        } finally {
            statement.close();
        }
    }

	public boolean isDisableLogging() {
		return disableLogging;
	}

	public void setDisableLogging( final boolean disableLogging ) {
		this.disableLogging = disableLogging;
	}

	public boolean isEnableDebugTimer() {
		return enableDebugTimer;
	}

	public void setEnableDebugTimer( boolean enableDebugTimer ) {
		this.enableDebugTimer = enableDebugTimer;
	}

	/**
	 * Listeners sit in a HashSet, so adding an equal listener again keeps one copy and logs
	 * nothing the second time.
	 */
	public void addFetchListener( FetchListener<E> fetchListener ) {
		if ( fetchListeners == null ) {
			fetchListeners = new HashSet<>();
		}
		boolean added = fetchListeners.add( fetchListener );
		if ( added ) {
			log.log( INFO, "Added FetchListener " + fetchListener );
		}
	}

	/**
	 * Returns false when the listener was not registered, including before any listener was added.
	 */
	public boolean removeFetchListener( FetchListener<E> fetchListener ) {
		if ( fetchListeners != null ) {
			return fetchListeners.remove( fetchListener );
		}
		return false;
	}

	public int getDebugTimerThreshold() {
		return debugTimerThreshold;
	}

	/**
	 * Takes effect on the next resultSetToMap call.
	 */
	public void setDebugTimerThreshold( int debugTimerThreshold ) {
		this.debugTimerThreshold = debugTimerThreshold;
	}

    /**
     * Joins the global filter with AND, or starts a WHERE when the statement has none, unless it
     * starts with GROUP BY. For example, "deleted=0" turns "WHERE id = ?" into "WHERE id = ? AND deleted=0".
     */
    private void appendGlobalFilter( StringBuilder sql ) {
        // Append any global filters we have set up
        if ( globalFilter != null ) {
			// A filter starting with GROUP BY is added after a space with no keyword; otherwise
			// WHERE is searched for as a whole word anywhere in the statement so far, ignoring
			// case, and the filter is joined with AND if it is found.
			String upper = globalFilter.trim().toUpperCase();
            sql.append( " " );
			if ( sql.length() > 0 && !upper.startsWith("GROUP BY") ) {
				sql.append( Pattern.compile( "\\bWHERE\\b", Pattern.CASE_INSENSITIVE ).matcher( sql ).find() ? "AND" : "WHERE" );
				sql.append(" ");
			}
            sql.append( globalFilter );
        }
    }

}
