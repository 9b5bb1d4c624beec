/*
 * Runs the AutoRecord thread's rule pass against devices that TestDevices resets before each test
 * and once more after the class. Rules and history rows go straight into the database through
 * SettingsTest's update helper. Results are read back with rows and from the schedule JSON the
 * devices return. pass raises MainApp.checkAutoRecordNow and waits until it is cleared, so each
 * assertion after pass sees one finished pass. One static thread is started on the first pass and
 * keeps running through every later test.
 */
package com.midanix;

import static com.midanix.SettingsTest.rows;
import static com.midanix.SettingsTest.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midanix.model.AutoRecord;
import com.midanix.model.Constants;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AutoRecord thread applies the stored rules to the devices and keeps its history. */
class AutoRecordTest {

	private static final String DEN = "http://127.0.0.1:8885";
	private static final String ATTIC = "http://127.0.0.2:8885";
	/**
	 * Created by the first pass and reused afterwards; as a daemon it does not keep the JVM alive.
	 */
	private static AutoRecord thread;

	@BeforeEach
	void start() throws Exception {
		TestDevices.resetDevices();
	}

	@AfterEach
	void clear() throws Exception {
		// Both tables are emptied so a rule or history row from one test is not applied by the
		// next test's pass.
		update("delete from AutoRecord");
		update("delete from AutoRecordHistory");
	}

	@AfterAll
	static void reset() throws Exception {
		TestDevices.resetDevices();
	}

	@Test
	void textRuleSchedulesShowOnceAndExpiredHistoryIsDropped() throws Exception {
		long day = 24 * 60 * 60 * 1000L;
		// Yesterday's and tomorrow's dates in the output format, with the same time suffix; the
		// pass is expected to drop the row dated yesterday and keep the one dated tomorrow.
		String expired = Constants.outputDateFormatter.format(new Date(System.currentTimeMillis() - day)) + "-01:30 AM";
		String coming = Constants.outputDateFormatter.format(new Date(System.currentTimeMillis() + day)) + "-01:30 AM";
		update("insert into AutoRecord (type, value, type2, sid) values (?, ?, ?, ?)", "Text", "port town", "New", "SID_0002");
		update("insert into AutoRecordHistory (type, title, date, sid) values (?, ?, ?, ?), (?, ?, ?, ?)",
				"Text", "Old Show", expired, "SID_0002", "Text", "Next Show", coming, "SID_0002");
		pass();
		// The rule is tied to SID_0002, so the attic's series 700 gets rule new and its episode
		// 710 is scheduled, while the den's series 200 stays at none.
		assertEquals("new", schedule(ATTIC + "/guide/series/700").getString("rule"));
		assertEquals("scheduled", schedule(ATTIC + "/guide/series/episodes/710").getString("state"));
		assertEquals("none", schedule(DEN + "/guide/series/200").getString("rule"));
		// The matched show is recorded with the date text Show, the future row is kept and the
		// expired row is gone.
		assertEquals(List.of("Text|Harbor Lights|Show|SID_0002", "Text|Next Show|" + coming + "|SID_0002"),
				rows("select type, title, date, sid from AutoRecordHistory order by title"));

		// Dropped by hand on the device, the show is not scheduled again.
		Functions.modifyShowAiringRecording(ATTIC + "/guide/series/700", "none", "Show");
		// The history row for Harbor Lights makes this pass leave the series alone, so the rule
		// set to none stands and no history row is added.
		pass();
		assertEquals("none", schedule(ATTIC + "/guide/series/700").getString("rule"));
		assertEquals(2, rows("select * from AutoRecordHistory").size());
	}

	@Test
	void eachRuleKindReachesItsSectionOnItsOwnDevice() throws Exception {
		update("insert into AutoRecord (type, value, type2, sid) values (?, ?, ?, ?), (?, ?, null, ?)",
				"Cast", "Ann Lee", "All", "SID_0002", "Team", "Hawks", "SID_0002");
		pass();
		assertEquals("all", schedule(ATTIC + "/guide/series/700").getString("rule"));
		// The sports event is on the den, so a Team rule tied to the attic leaves it unscheduled.
		assertEquals("none", schedule(DEN + "/guide/sports/events/410").getString("state"));

		update("update AutoRecord set sid = ? where type = ?", "SID_0001", "Team");
		pass();
		assertEquals("scheduled", schedule(DEN + "/guide/sports/events/410").getString("state"));
		assertEquals(List.of("Cast|Harbor Lights|SID_0002", "Team|College Football - Hawks at Owls|SID_0001"),
				rows("select type, title, sid from AutoRecordHistory order by type"));
	}

	@Test
	void rulesStillApplyWhenTheHistoryCannotBeRead() throws Exception {
		update("insert into AutoRecord (type, value, type2, sid) values (?, ?, ?, ?)", "Text", "port town", "New", "SID_0002");
		// The pass must still apply the rule without the history table; Functions.initalize runs
		// again in finally so later tests have the database set up.
		update("drop table AutoRecordHistory");
		try {
			pass();
		} finally {
			Functions.initalize();
		}
		assertEquals("new", schedule(ATTIC + "/guide/series/700").getString("rule"));
	}

	private static JSONObject schedule(String path) {
		return Functions.getJsonFromGet(path).getJSONObject("schedule");
	}

	/** Raises the flag the program raises for a new rule and waits for the thread's pass. */
	private static void pass() throws InterruptedException {
		// The flag asks the thread for a pass; the loop waits up to 300 times 100 ms, 30 seconds,
		// for it to be cleared.
		MainApp.checkAutoRecordNow = true;
		if (thread == null) {
			thread = new AutoRecord();
			thread.setDaemon(true);
			thread.start();
		}
		for (int i = 0; i < 300 && MainApp.checkAutoRecordNow; i++)
			Thread.sleep(100);
		assertFalse(MainApp.checkAutoRecordNow);
	}
}
