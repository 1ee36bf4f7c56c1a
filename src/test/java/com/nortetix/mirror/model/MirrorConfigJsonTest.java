/*
 * Checks that MirrorConfig survives toJSON followed by fromJSON. A MySQL hub with a FileMaker Go
 * spoke and two table pairs must come back equal, with the hub password and spoke database kept.
 * An IMAP hub with an unsigned TINYINT column must keep its hub type across two round trips. The
 * table helper builds a table with a VARCHAR id key and one VARCHAR data column.
 */
package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.mirrorsync.imap.IMAP;

import java.io.StringReader;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class MirrorConfigJsonTest {

	private static TableConfig table(String name) {
		TableConfig result = new TableConfig();
		result.setTableName(name);
		result.setPrimaryKey1(new ColumnInfo("id", Types.VARCHAR, true));
		result.addDataColumn(new ColumnInfo("name", Types.VARCHAR, true));
		return result;
	}

	@Test
	void sqlHubAndGoSpokeWithTwoTablesReadBackEqual() {
		MirrorConfig config = new MirrorConfig();
		config.setName("Orders");
		// createDatabaseProperties returns a general properties type, so it is cast to
		// SqlProperties to reach the connection setters.
		SqlProperties hub = (SqlProperties) new MySQL().createDatabaseProperties();
		hub.setHostname("db.local");
		hub.setDatabase("orders");
		hub.setUsername("sync");
		hub.setPassword("secret");
		config.setHubDatabaseProperties(hub);
		FileMakerGoPropertiesV6 spoke = new FileMakerGoPropertiesV6();
		spoke.getServerProperties().setDatabase("Orders.fmp12");
		config.addSpokeDatabaseProperties(spoke);
		config.addTablesToSync(table("customer"), table("customer"));
		config.addTablesToSync(table("invoice"), table("invoice"));

		MirrorConfig back = MirrorConfig.fromJSON(new StringReader(config.toJSON()));

		assertEquals(config, back);
		// The password is checked on its own to show it is written into the JSON and read back,
		// not left out.
		assertEquals("secret", ((SqlProperties) back.getHubDatabaseProperties()).getPassword());
		assertEquals("Orders.fmp12", ((FileMakerGoPropertiesV6) back.getFirstSpokeProperties()).getServerProperties().getDatabase());
	}

	@Test
	void imapHubAndUnsignedColumnReadBackUnchanged() {
		MirrorConfig config = new MirrorConfig();
		config.setName("Mail");
		config.setHubDatabaseProperties(new IMAP().createDatabaseProperties());
		config.addSpokeDatabaseProperties(new MySQL().createDatabaseProperties());
		TableConfig table = table("message");
		// The column keeps its native type name TINYINT UNSIGNED, and the assertion below expects
		// its JDBC type to read back as SMALLINT.
		table.addDataColumn(new ColumnInfo("flags", Types.TINYINT, null, null, true, false, false, true, false, AutoEnter.None, "TINYINT UNSIGNED"));
		config.addTablesToSync(table, table("message"));

		// Two full round trips: write, read, write, read.
		MirrorConfig back = MirrorConfig.fromJSON(new StringReader(MirrorConfig.fromJSON(new StringReader(config.toJSON())).toJSON()));

		assertEquals(IMAP.class, back.getHubDatabaseProperties().getType().getClass());
		// Index 1 is the flags column, since the helper added name at index 0. After two round
		// trips it must still be SMALLINT.
		assertEquals(Types.SMALLINT, back.getHubTables().get(0).getDataColumns().get(1).getDataType(), "widened once, when read from the database");
	}
}
