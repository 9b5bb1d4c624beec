/*
 * Builds Show objects from hand-made JSON on a device URL from serverMap and checks the Scheduled
 * column text, the rule that results from merging one series' copies from two devices, NVPair
 * matching for blocklist entries, and the blocklist reason text. TestDevices.start is needed only
 * so serverMap holds both devices.
 */
package com.midanix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.MainApp;
import com.midanix.TestDevices;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the Shows window's Scheduled and Blocklist columns rest on. */
class ShowRulesTest {

	@BeforeAll
	static void start() throws Exception {
		TestDevices.start();
	}

	/** A series on one device, with its schedule rule and counts. */
	private static Show show(String sid, String rule, int scheduled, int conflicted) {
		JSONObject json = new JSONObject().put("object_id", 1).put("path", "/guide/series/1")
				.put("series", new JSONObject().put("title", "Same Title"))
				.put("schedule", new JSONObject().put("rule", rule))
				.put("show_counts", new JSONObject().put("scheduled_count", scheduled).put("conflicted_count", conflicted));
		return new Show(MainApp.serverMap.get(sid).getRootURL(), json);
	}

	private static Show merged(String denRule, String atticRule) {
		Show show = show("SID_0001", denRule, 1, 0);
		show.merge(show("SID_0002", atticRule, 1, 1));
		return show;
	}

	@Test
	void scheduleTextShowsRuleCountsAndConflicts() {
		// The text is the rule's letter, then the scheduled count, then the conflicted count when
		// nonzero: N-3-1. Rule none drops the letter, and with nothing scheduled conflicts show as
		// C2.
		assertEquals("N-3-1", show("SID_0001", "new", 3, 1).isScheduledS());
		assertEquals("A-0", show("SID_0001", "all", 0, 0).isScheduledS());
		assertEquals("2", show("SID_0001", "none", 2, 0).isScheduledS());
		assertEquals("2-1", show("SID_0001", "none", 2, 1).isScheduledS());
		assertEquals("C2", show("SID_0001", "none", 0, 2).isScheduledS());
		assertEquals("", show("SID_0001", "none", 0, 0).isScheduledS());
	}

	@Test
	void copiesOnTwoDevicesCombineTheirRules() {
		// Merging adds the counts, 1+1 scheduled and 0+1 conflicted; new with all becomes B, both,
		// in either order, and none with another rule keeps the other rule.
		assertEquals("B-2-1", merged("new", "all").isScheduledS());
		assertEquals("both", merged("all", "new").getScheduleRule());
		assertEquals("N-2-1", merged("none", "new").isScheduledS());
		assertEquals("A-2-1", merged("all", "none").isScheduledS());
		assertEquals("new", merged("new", "new").getScheduleRule());
	}

	@Test
	void blocklistEntryWithoutAValueMatchesItsType() {
		// An entry with a null value matches any value of the same name, but not another name.
		assertTrue(new NVPair("Genre", null).equals(new NVPair("Genre", "drama")));
		assertFalse(new NVPair("Genre", null).equals(new NVPair("Show", "drama")));
	}

	@Test
	void blocklistReasonsAreJoinedOnce() {
		Show show = show("SID_0001", "none", 0, 0);
		show.setBlocklisted("N");
		assertEquals("N", show.isBlocklistedS());
		show.setBlocklisted("G");
		// A reason already present is not appended again, so N, G, N gives NG.
		show.setBlocklisted("N");
		assertEquals("NG", show.isBlocklistedS());
	}
}
