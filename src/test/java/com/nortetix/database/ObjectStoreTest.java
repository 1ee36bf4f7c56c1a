/*
 * Exercises the annotation-driven persistence layer against an in-memory H2 database in MySQL
 * mode. It covers saving, fetching, searching and deleting mapped classes and records, to-one and
 * deferred relationships, global filters, enum and long keys, and the caching of search results.
 * It also tests the JDBCHelper query helpers and DatabaseWriter, schema generation and parsing,
 * the database manager variants, and the blob classes with their MD5 and filename logic. Each test
 * starts from tables generated out of the annotated classes and ends by dropping every object. The
 * in-memory database therefore begins empty for the next test.
 */
package com.nortetix.database;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ObjectStoreTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, and
     * DATABASE_TO_LOWER makes unquoted identifiers lower case, which is why "Garage" must be
     * quoted when its table is created.
     */
    static final String URL = "jdbc:h2:mem:os;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    @Table(tableName = "owner")
    public static class Owner {
        @Column(isPrimaryKey = true) Integer id;
        @Column String name;
        /**
         * The '@' in this SQL expression stands for the alias of whichever table this class is
         * joined under, so when Owner is loaded as Car's relationship it resolves to that join's
         * alias.
         */
        @Column(sql = "UPPER(@.name)") String loud;
        /**
         * The deferred fetch stores only the class and the where clause; getParams reads this
         * owner's id when it is called, so the search binds the owner's current key rather than
         * the one at construction.
         */
        @Relationship final DeferredFetch<Car> cars = new DeferredFetch<>(Car.class, "owner_id = ?") {
            protected Object[] getParams() { return new Object[]{id}; }
        };
    }

    @Table(tableName = "car")
    public static class Car implements LifeCycle {
        @Column(isPrimaryKey = true) Integer id;
        @Column(columnName = "owner_id") Integer ownerId;
        @Column String model;
        @Column int doors;
        @Column Kind kind;
        /**
         * A to-one relationship joined in the same select under alias "o"; the test reads
         * owner.name straight after one objectForId call.
         */
        @Relationship(foreignKey = "owner_id", alias = "o") Owner owner;
        /**
         * Counts didLoad calls; it is transient so the count is not mapped, and one fetch must
         * raise it to exactly 1.
         */
        transient int loads;
        public void didLoad(DatabaseManager db) { loads++; }
        enum Kind { SEDAN, VAN }
    }

    /**
     * A subclass with a mixed-case table name, used to check that such a name still works as a
     * select alias; its table is created by copying car during the test.
     */
    @Table(tableName = "Garage")
    public static class Garage extends Car {}

    public static class NoKey { @Column String name; }

    @Table(tableName = "person")
    public record Person(@Column(isPrimaryKey = true) Integer id, @Column(columnName = "full_name") String fullName) {}

    /**
     * A primitive long key, where 0 means "not saved yet" in place of null.
     */
    @Table(tableName = "tag")
    public static class Tag { @Column(isPrimaryKey = true) long id; @Column String label; }

    /**
     * A connection held open from setUp to tearDown alongside the manager's own connection.
     */
    Connection keep;
    DatabaseManager db;

    @BeforeEach
    void setUp() throws Exception {
        keep = DriverManager.getConnection(URL, "sa", "");
        db = new SimpleDatabaseManager(null, URL, "sa", "");
        // Only these four classes get tables here; Garage's table is made inside the first test.
        for (Class<?> c : new Class<?>[]{Owner.class, Car.class, Person.class, Tag.class}) {
            db.openConnection().createStatement().execute(new SchemaGenerator().generateSchema(c));
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        // Drops every table, so the next test regenerates the schema from scratch.
        db.openConnection().createStatement().execute("DROP ALL OBJECTS");
        db.close();
        keep.close();
    }

    /**
     * Saves a four-door car for the owner; kind is left null, and the generated id is copied back
     * into the returned object.
     */
    Car car(Owner o, String model) throws Exception {
        Car c = new Car();
        c.ownerId = o.id; c.model = model; c.doors = 4;
        ObjectStoreFactory.getInstance().forClass(Car.class).saveToDatabase(db, c);
        return c;
    }

    @Test
    void saveFetchSearchDeleteWithRelationships() throws Exception {
        ObjectStore<Owner> owners = ObjectStoreFactory.getInstance().forClass(Owner.class);
        ObjectStore<Car> cars = ObjectStoreFactory.getInstance().forClass(Car.class);
        Owner ann = new Owner();
        ann.name = "Ann";
        owners.saveToDatabase(db, ann);
        assertNotNull(ann.id, "generated key copied back");
        Car a = car(ann, "Alpha"), b = car(ann, "Beta");

        Car fetched = cars.objectForId(db, b.id);
        assertEquals("Beta", fetched.model);
        assertEquals("Ann", fetched.owner.name, "to-one relationship flattened into the select");
        // UPPER applied to "Ann" yields "ANN".
        assertEquals("ANN", fetched.owner.loud, "'@' in the target's sql column is the target's alias");
        assertEquals(1, fetched.loads);
        db.openConnection().createStatement().execute("CREATE TABLE \"Garage\" AS SELECT * FROM car");
        assertEquals("Ann", ObjectStoreFactory.getInstance().forClass(Garage.class).objectForId(db, b.id).owner.name, "mixed-case table name as alias");

        Owner o = owners.objectForId(db, ann.id);
        assertEquals(2, o.cars.size(), "deferred fetch runs the relationship's search");

        // Both "Alpha" and "Beta" end in "a"; ordered by model DESC, Beta comes first, and the
        // map's key order follows the result order.
        Map<Object, Car> found = cars.objectsForSearch(db, "model LIKE ?", "model DESC", new Object[]{"%a"});
        assertEquals(java.util.List.of(b.id, a.id), java.util.List.copyOf(found.keySet()));

        b.model = "Gamma";
        cars.saveToDatabase(db, b);
        assertEquals("Gamma", cars.objectForId(db, b.id).model);
        assertTrue(cars.deleteFromDatabase(db, a));
        assertNull(cars.objectForId(db, a.id));
    }

    @Test
    void globalFilterAndEnumColumn() throws Exception {
        Owner ann = new Owner();
        ObjectStoreFactory.getInstance().forClass(Owner.class).saveToDatabase(db, ann);
        car(ann, "Alpha");
        car(ann, "Beta");
        Car van = new Car();
        van.kind = Car.Kind.VAN;
        ObjectStore<Car> cars = ObjectStoreFactory.getInstance().forClass(Car.class);
        cars.saveToDatabase(db, van);
        assertEquals(Car.Kind.VAN, cars.objectForId(db, van.id).kind);
        // The store's own filter "doors = 4" is ANDed into every search: the two helper cars
        // match, while the van keeps the default doors of 0, giving 2.
        assertEquals(2, new ObjectStore<>(Car.class, "doors = 4").objectsForSearch(db, null, "id", new Object[0]).size());
    }

    @Test
    void recordColumnNamesLongKeysAndNulls() throws Exception {
        db.openConnection().createStatement().execute("INSERT INTO person(id, full_name) VALUES(1, 'Jo Doe')");
        assertEquals("Jo Doe", ObjectStoreFactory.getInstance().forClass(Person.class).objectForId(db, 1).fullName());

        ObjectStore<Tag> tags = ObjectStoreFactory.getInstance().forClass(Tag.class);
        Tag t = new Tag(), u = new Tag();
        t.label = "a";
        tags.saveToDatabase(db, t);
        tags.insertToDatabase(db, u);
        // Both tags start with id 0; saving and inserting must each get a new generated key, with
        // the second larger than the first.
        assertTrue(t.id > 0 && u.id > t.id, "a long key of 0 is not saved yet: " + t.id + ", " + u.id);
        assertThrows(IllegalStateException.class, () -> tags.replaceIntoDatabase(db, new Tag()));
        // A where clause that already begins with "WHERE" is accepted too.
        assertEquals(1, tags.objectsForSearch(db, "WHERE label = ?", null, new Object[]{"a"}).size());

        Map<Object, Tag> cache = new java.util.HashMap<>();
        // Passing a cache map makes the search reuse the cached object for a key it already holds.
        tags.objectsForSearch(db, "id = ?", null, new Object[]{t.id}, cache);
        db.openConnection().createStatement().execute("UPDATE tag SET label = NULL");
        // After the label is set to NULL in the table, the second search must overwrite the cached
        // object's label with null rather than keep the old "a".
        assertNull(tags.objectsForSearch(db, "id = ?", null, new Object[]{t.id}, cache).get(t.id).label, "SQL NULL reaches the cached object");
    }

    @Test
    void storeRules() throws Exception {
        ObjectStore<Car> cars = ObjectStoreFactory.getInstance().forClass(Car.class);
        assertThrows(IllegalStateException.class, () -> new ObjectStore<>(NoKey.class));
        // A UUID does not fit Car's Integer key, so objectForId rejects it with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cars.objectForId(db, UUID.randomUUID()));
        // Replace needs a key already set; a new Car has a null id.
        assertThrows(IllegalStateException.class, () -> cars.replaceIntoDatabase(db, new Car()));
        String ddl = new SchemaGenerator().generateSchema(Car.class);
        // The Integer key becomes an auto-increment primary key, and the primitive int column
        // becomes NOT NULL.
        assertTrue(ddl.contains("id INT NOT NULL PRIMARY KEY AUTO_INCREMENT") && ddl.contains("doors INT NOT NULL"), ddl);
    }

    @Test
    void helperOutputsWriterAndParser() throws Exception {
        Connection c = db.openConnection();
        JDBCHelper h = new JDBCHelper(c);
        // The two names are chosen to need CSV quoting (a comma and quotes) and HTML escaping
        // (angle brackets).
        h.executeUpdate("INSERT INTO owner(name) VALUES(?),(?)", "A,\"1\"", "<b>");
        JDBCHelper.QueryData q = h.executeQueryRows("SELECT id, name FROM owner ORDER BY id");
        // Every CSV field is quoted and embedded quotes are doubled, so A,"1" becomes "A,""1""".
        assertEquals("\"id\",\"name\"\n\"1\",\"A,\"\"1\"\"\"\n\"2\",\"<b>\"\n", q.toCSV());
        assertTrue(q.toHtml().contains("<td>&lt;b&gt;</td>"), q.toHtml());
        assertEquals("<b>", q.toTableModel().getValueAt(1, 1));
        // Column 0 holds the ids 1 and 2, summing to 3.
        assertEquals(3, q.sum(0));
        // A single-value query that returns no row throws instead of returning a default.
        assertThrows(IllegalArgumentException.class, () -> h.executeQuerySingleInt("SELECT id FROM owner WHERE id < 0"));
        // A row of two values under a one-column header is rejected.
        assertThrows(IllegalArgumentException.class, () -> new JDBCHelper.QueryData(new String[]{"a"}, java.util.List.of(java.util.List.of(1, 2))));

        // Owner rows 1 and 2 exist already, so the row written here gets id 3.
        try (DatabaseWriter w = DatabaseWriter.createInsertWriterFromMetadata(c.getMetaData(), "owner")) {
            w.setString("name", "Writer").execute(c);
        }
        assertEquals("Writer", h.executeQuerySingleString("SELECT name FROM owner WHERE id = 3"));
        try (DatabaseWriter w = DatabaseWriter.createUpdateWriterFromMetadata(c.getMetaData(), "owner")) {
            w.setString("name", "W2").setString("name", "Writer", true, null).setInt("id", 3, true, null).setInt("id", 9, true, null).execute(c);
        }
        // After the chained calls above, row 3 must hold "W2".
        assertEquals("W2", h.executeQuerySingleString("SELECT name FROM owner WHERE id = 3"));
        // Generates Java source from the live table; the column owner_id must come out as the
        // field ownerId.
        String src = new SchemaParser(c, "p").parseSchema("car");
        assertTrue(src.contains("@Table(tableName = \"car\")") && src.contains("ownerId;"), src);
        src = new SchemaParser(c, "p").parseSchema("tag");
        assertTrue(src.contains("long id;"), src);
    }

    @Test
    void managersAndBlobs(@TempDir File dir) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(URL);
        ds.setUser("sa");
        for (DatabaseManager m : new DatabaseManager[]{new DataSourceDatabaseManager(ds, "u"), new ExistingConnectionDatabaseManager(keep)}) {
            assertEquals(1, new JDBCHelper(m.openConnection()).executeQuerySingleInt("SELECT 1"));
            // Once openConnection has run, getConnection returns that same connection object.
            assertSame(m.openConnection(), m.getConnection());
        }
        // getConnection on a fresh SimpleDatabaseManager, before any openConnection, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new SimpleDatabaseManager(null, URL, "sa", "").getConnection());

        File f = new File(dir, "x.png");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
        Files.write(f.toPath(), png);
        // Stream, file and URL blobs over the same ten bytes must all report the same MD5.
        String md5 = new BlobAndMetaData2(new StreamBlob(new ByteArrayInputStream(png)), null, null).getMd5Hash();
        assertEquals(md5, new BlobAndMetaData2(new FileBlob(f, false), null, null).getMd5Hash());
        // The empty braces make an anonymous subclass of UrlBlob over the file's URL.
        UrlBlob u = new UrlBlob(f.toURI().toURL(), null, null) {};
        assertEquals(10, u.length());
        assertEquals(md5, new BlobAndMetaData2(u, null, null).getMd5Hash());
        // The reported filename is "Untitled.png", not the file's own name x.png.
        assertEquals("Untitled.png", new BlobAndMetaData2(new FileBlob(f, false), null, null).getFilename());
        assertEquals("Untitled.png", new BlobAndMetaData2(u, null, null).getFilename(), "no substream: the whole stream is read");
    }
}
