package com.midanix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.TestServer;
import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.SQLResult;
import com.zaldetra.arsys.api.Value;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The rules that connecting to a server rests on: the loops of DBCommands.getCounts, and the sizes a Form adds up. */
class DBCommandsTest {

	private static int port;

	@BeforeAll
	static void start() throws Exception {
		port = TestServer.start();
	}

	private static void sql(String... statements) throws Exception {
		// Uses the same URL, database and user that ARServerUser.login opens, so rows written here
		// are seen by the sessions that forms() logs in afterwards.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + port + "/ar", "Demo", "demo");
				Statement statement = conn.createStatement()) {
			for (String sql : statements)
				statement.execute(sql);
			// Runs once, after every statement in the batch.
			statement.execute("CHECKPOINT");
		}
	}

	/**
	 * Returns a list rather than one Form because getCounts can give several rows under one name,
	 * as the duplicate-name test expects.
	 */
	private static List<Form> forms(String name) throws Exception {
		ARServerUser conn = new ARServerUser("Demo", "demo", null, "127.0.0.1", port);
		conn.login();
		return new DBCommands(null, conn, "", 0).getCounts().stream().filter(f -> f.getName().get().equals(name))
				.collect(Collectors.toList());
	}

	@Test
	void eachAttachmentFieldTableAddsItsRowsAndSize() throws Exception {
		// Front's table holds one row of 1,200,000 bytes (4 × 300000). Back's table holds two such
		// rows, SCN1 and SCN2 from SYSTEM_RANGE(1, 2). The two counted tables therefore give 3
		// rows and 3,600,000 bytes.
		sql("INSERT INTO arschema VALUES (104, 'Sample:Scans', 1)",
				"INSERT INTO field VALUES (104, 536880912, 'Front', 2), (104, 536880914, 'Back', 2), (104, 536880915, 'Label', 4)",
				"INSERT INTO field_attach VALUES (104, 536880912), (104, 536880914), (104, 536880915)",
				"CREATE TABLE B104 (c1 VARCHAR(15))", "INSERT INTO B104 VALUES ('SCN1')",
				"CREATE TABLE B104C536880912 (entryId VARCHAR(15), c536880912 VARBINARY(2000000))",
				"INSERT INTO B104C536880912 VALUES ('SCN1', CAST(REPEAT('scan', 300000) AS VARBINARY))",
				"CREATE TABLE B104C536880914 (entryId VARCHAR(15), c536880914 VARBINARY(2000000))",
				"INSERT INTO B104C536880914 SELECT 'SCN' || X, CAST(REPEAT('scan', 300000) AS VARBINARY) FROM SYSTEM_RANGE(1, 2)",
				// fOption 4 is not below 4, so this field's table is not counted.
				"CREATE TABLE B104C536880915 (entryId VARCHAR(15))", "INSERT INTO B104C536880915 VALUES ('SCN1')");
		Form scans = forms("Sample:Scans").get(0);
		// The expected values are, in order: the one row of B104, the 3 attachment rows, and the
		// size 3 that Form reports for those 3,600,000 bytes.
		assertEquals(List.of(1, 3, 3), List.of(scans.getBCountInt(), scans.getBCCountInt(), scans.getBSizeInt()));
	}

	@Test
	@Timeout(60)
	void loopsEndWithADuplicateFormNameAndOverAThousandTables() throws Exception {
		// Besides schema 105 and its one-row T105, this adds 1000 one-row tables, H1000 to H1999,
		// so the database holds over a thousand tables.
		List<String> statements = new ArrayList<>(List.of("INSERT INTO arschema VALUES (105, 'Sample:Orders', 1)",
				"CREATE TABLE T105 (c1 VARCHAR(15))", "INSERT INTO T105 VALUES ('ORD1')"));
		for (int id = 1000; id < 2000; id++)
			statements.addAll(List.of("CREATE TABLE H" + id + " (c1 INT)", "INSERT INTO H" + id + " VALUES (1)"));
		sql(statements.toArray(new String[0]));
		// The name is listed twice but keeps one schema id, so both rows show that id's tables.
		List<Form> orders = forms("Sample:Orders");
		assertEquals(2, orders.size());
		assertEquals(orders.get(0).getId(), orders.get(1).getId());
		// The test does not fix which of the two ids the name keeps, so the expected T count
		// follows that id: 20000 for id 100, otherwise the single row put in T105.
		assertEquals(orders.get(0).getId() == 100 ? 20000 : 1, orders.get(1).getTCountInt());
	}

	/** A server whose replies to the form query hold one row each, with the total of all rows. */
	@Test
	@Timeout(60)
	void formListReadOneRowAPassIsWhole() throws Exception {
		// Two schema ids under one name, so the form query has more rows than a single reply
		// carries.
		sql("INSERT INTO arschema VALUES (106, 'Sample:Cases', 1), (107, 'Sample:Cases', 1)");
		ARServerUser conn = new ARServerUser("Demo", "demo", null, "127.0.0.1", port) {
			@Override
			public SQLResult getListSQL(String sql, int maxRetrieve, boolean retrieveTotalMatches) throws ARException {
				SQLResult all = super.getListSQL(sql, maxRetrieve, retrieveTotalMatches);
				// Every other query passes through whole, including the name query at the end of
				// this test.
				if (!sql.startsWith("select distinct name, schemaid from arschema"))
					return all;
				// Math.min keeps an empty result from failing here, since subList(0, 0) is
				// allowed.
				return new SQLResult(all.getContents().subList(0, Math.min(1, all.getContents().size()))) {
					@Override
					public int getTotalNumberOfMatches() {
						// The total still counts every row, so a caller can tell the reply is
						// short and has to ask again.
						return all.getTotalNumberOfMatches();
					}
				};
			}
		};
		conn.login();
		// The expected names are read at run time, so they include forms added by the other tests,
		// whatever order the tests run in.
		Set<String> names = new HashSet<>();
		for (List<Value> row : conn.getListSQL("select name from arschema where schemaType = 1", 0, false).getContents())
			names.add(row.get(0).toString());
		// Comparing sets folds the two Sample:Cases rows into one name.
		assertEquals(names, new DBCommands(null, conn, "", 0).getCounts().stream().map(f -> f.getName().get()).collect(Collectors.toSet()));
	}

	@Test
	void totalSizeAddsDataHistoryAndAttachmentsButNotSecurity() {
		// Built in memory only; this test needs no server.
		Form form = new Form("Sample:Orders", 100);
		form.setTSize(1000);
		form.setSSize(7);
		form.setHSize(200);
		form.setBSize(30);
		form.setBSize(4);
		// 1234 is 1000 + 200 + 30 + 4, so the two setBSize calls add together rather than the
		// second replacing the first. The security size of 7 is left out of the total, and the
		// result is formatted with a grouping comma.
		assertEquals("1,234", form.getTotalSize().get());
	}
}
