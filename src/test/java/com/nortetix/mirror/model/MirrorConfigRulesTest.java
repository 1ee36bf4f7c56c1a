/*
 * Tests model validation and conversion. TableConfig.validate rejects a table without a primary
 * key, and accepts MISSING_COLUMN with true and MySQL but not with false and FileMakerServerV6. A
 * FileMaker hub with a FileMaker Go spoke rejects a table pair with different names as soon as it
 * is added, and a pair with different column counts at validate. A cloned TableConfig gets its own
 * foreign-key list. Pre-version-6 server and Go properties carry their fields into the V6 classes.
 */
package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.sql.Types;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MirrorConfigRulesTest {

	private static TableConfig table(String name) {
		TableConfig result = new TableConfig();
		result.setTableName(name);
		result.setPrimaryKey1(new ColumnInfo("id", Types.VARCHAR, true));
		result.addDataColumn(new ColumnInfo("name", Types.VARCHAR, true));
		return result;
	}

	@Test
	void tableNeedsAPrimaryKeyAndMayMissAColumnOnlyWhereTheSchemaCanChange() throws Exception {
		TableConfig noKey = new TableConfig();
		noKey.setTableName("customer");
		// A table with only a name has no key at all, and the check matches the cause in the
		// message text.
		FeedbackException e = assertThrows(FeedbackException.class, () -> noKey.validate(true, new MySQL()));
		assertTrue(e.getMessage().contains("no primary key"));

		TableConfig missing = table("customer");
		missing.addDataColumn(TableConfig.MISSING_COLUMN);
		// The same table passes here and fails below only because the flag and database type
		// differ.
		missing.validate(true, new MySQL());
		assertThrows(FeedbackException.class, () -> missing.validate(false, new FileMakerServerV6()));
	}

	@Test
	void fileMakerToFileMakerPairsTablesByNameAndColumnCount() throws Exception {
		MirrorConfig config = new MirrorConfig();
		// The null is cast to UUID to pick the constructor overload that takes a UUID. A bare null
		// would be ambiguous with the overload taking FMServerProperties used further down.
		config.setHubDatabaseProperties(new FMServerPropertiesV6((UUID) null));
		config.addSpokeDatabaseProperties(new FileMakerGoPropertiesV6());
		config.addTablesToSync(table("customer"), table("customer"));
		config.validate();

		// A name mismatch throws IllegalStateException at once, so nothing is added.
		assertThrows(IllegalStateException.class, () -> config.addTablesToSync(table("customer"), table("invoice")));
		TableConfig spokeInvoice = table("invoice");
		spokeInvoice.addDataColumn(new ColumnInfo("total", Types.NUMERIC, true));
		// Equal names pass at add time, but the spoke has three columns (id, name, total) against
		// the hub's two. validate then fails and quotes the table name.
		config.addTablesToSync(table("invoice"), spokeInvoice);
		FeedbackException e = assertThrows(FeedbackException.class, config::validate);
		assertTrue(e.getMessage().contains("'invoice'"));
	}

	@Test
	void aCopiedTableHasItsOwnForeignKeysAndLeavesTheOriginalsAlone() {
		TableConfig orders = table("orders");
		orders.getForeignKeys().add(new ForeignKeyInfo("customer_id", "customer"));
		TableConfig copy = orders.clone();
		assertEquals("[customer]", copy.getForeignKeys().stream().map(ForeignKeyInfo::getToTable).toList().toString());
		// Clearing the copy's list while the original keeps its one entry shows clone gave each
		// its own list.
		copy.getForeignKeys().clear();
		assertEquals(1, orders.getForeignKeys().size());
	}

	@Test
	void preVersion6FileMakerPropertiesConvertToV6() {
		FMServerProperties server = new FMServerProperties(new FileMakerServerV6(), null);
		server.setHostname("fms.local");
		server.setDatabase("Orders");
		server.setUsername("admin");
		server.setPassword("secret");
		server.setDbServerExternalIp("fms.example");
		server.setHub(false);
		// The conversion constructor takes each field from the old server properties, including
		// the hub flag and the type.
		FMServerPropertiesV6 v6 = new FMServerPropertiesV6(server);
		assertEquals("fms.local", v6.getHostname());
		assertEquals("Orders", v6.getDatabase());
		assertEquals("secret", v6.getPassword());
		assertEquals("fms.example", v6.getDbServerExternalIp());
		assertFalse(v6.isHub());
		assertTrue(v6.getType() instanceof FileMakerServerV6);

		FileMakerGoProperties go = new FileMakerGoProperties();
		go.setDatabase("Orders");
		FileMakerGoPropertiesV6 goV6 = new FileMakerGoPropertiesV6(go);
		assertEquals("Orders", goV6.getServerProperties().getDatabase());
		// The Go conversion turns on ignoreSslWarnings although the source never set it.
		assertTrue(goV6.getServerProperties().isIgnoreSslWarnings());
		// The description joins the database name with " on FileMaker Pro/Go".
		assertEquals("Orders on FileMaker Pro/Go", goV6.getDescription());
	}
}
