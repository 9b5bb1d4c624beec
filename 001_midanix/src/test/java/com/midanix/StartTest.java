/*
 * Checks the state TestDevices.start leaves behind: both devices in serverMap and in the Server
 * table, the hard-drive summary from Functions.getHDStats, and the main window's status label. Two
 * tests change serverMap or the Server table and restore it in finally, so the other tests still
 * see both devices.
 */
package com.midanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.model.TabloServer;

import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start discovers both devices, stores them and shows their hard-drive status. */
class StartTest {

	@BeforeAll
	static void start() throws Exception {
		TestDevices.start();
	}

	@Test
	void discoversStoresAndReportsBothDevices() throws Exception {
		assertEquals(Set.of("SID_0001", "SID_0002"), MainApp.serverMap.keySet());
		// Active servers are stored with the text 'true'.
		assertEquals("2", Functions.getValueFromTable("count(*)", "Server", "active = 'true'"));
		assertEquals("Den Tablo 25.00% used of 1000GB Attic Tablo 25.00% used of 2000GB", Functions.getHDStats());

		AnchorPane overview = TestDevices.onFx(() -> new FXMLLoader(MainApp.class.getResource("view/MainOverview.fxml")).load());
		Label status = (Label) overview.lookup("#currentStatus");
		// The label fills in after loading, so the test waits up to about 10 seconds for the
		// second device's part.
		for (int i = 0; i < 100 && !status.getText().contains("Attic"); i++)
			Thread.sleep(100);
		assertTrue(status.getText().startsWith("Den Tablo 25.00% used"), status.getText());
	}

	@Test
	void aServerThatDoesNotAnswerIsLeftOutOfTheStatus() {
		TabloServer cellar = new TabloServer();
		// The test expects no device to answer at this address, and getHDStats leaves the entry
		// out of the summary.
		cellar.setIpAddress("127.0.0.9", true);
		cellar.setName("Cellar Tablo");
		MainApp.serverMap.put("SID_0001A", cellar);
		try {
			assertEquals("Den Tablo 25.00% used of 1000GB Attic Tablo 25.00% used of 2000GB", Functions.getHDStats());
		} finally {
			MainApp.serverMap.remove("SID_0001A");
		}
	}

	@Test
	void inactiveServerIsNotLoadedAgain() {
		Functions.insertUpdateEntry(null, "update server set active = 'false' where sid = 'SID_0002'");
		try {
			// With discovery off, processTablos loads servers from the table only, and the
			// inactive SID_0002 is not loaded.
			Functions.updateSetting("DiscoverOnStartup", "false");
			MainApp.processTablos();
			assertEquals(Set.of("SID_0001"), MainApp.serverMap.keySet());
		} finally {
			Functions.insertUpdateEntry(null, "update server set active = 'true' where sid = 'SID_0002'");
			Functions.updateSetting("DiscoverOnStartup", "true");
			MainApp.processTablos();
		}
	}
}
