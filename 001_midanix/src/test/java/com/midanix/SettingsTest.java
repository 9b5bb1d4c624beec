/*
 * Opens the Settings window through the main window's Settings button, drives its fields, server
 * menu, Auto Record dialog and buttons on the JavaFX thread, and checks what lands in the
 * Settings, Server, AutoRecord and AutoRecordHistory tables and on the devices. TestDevices.start
 * brings the program up once per JVM. Each test opens a fresh Settings stage, and the field
 * holding it lets the after-each step close it. The static update and rows helpers run SQL through
 * Functions.openConnection and are also used by AutoRecordTest. File-name templates are checked
 * directly against Functions' format methods, using recordings read from the den device.
 */
package com.midanix;

import static com.midanix.TestDevices.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.model.NVPair;
import com.midanix.model.Recording;
import com.midanix.model.TabloServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Settings window opened from the main window's button, and the file-name templates. */
class SettingsTest {

	/**
	 * Set by openSettings and closed after each test.
	 */
	private Stage settings;

	@BeforeAll
	static void start() throws Exception {
		TestDevices.start();
	}

	@AfterEach
	void close() throws Exception {
		if (settings != null)
			TestDevices.onFx(() -> {
				settings.close();
				return null;
			});
	}

	@Test
	void okStoresSettingsAndServerStatesAndReloadsDevices() throws Exception {
		// The current rows are saved first because OK writes every field, and finally puts these
		// rows back.
		List<String> stored = rows("select setting, value from Settings");
		Parent root = openSettings();
		try {
			TestDevices.onFx(() -> {
				((CheckBox) root.lookup("#discoverOnStartCheckBox")).setSelected(false);
				((CheckBox) root.lookup("#saveWindowSettingsCheckBox")).setSelected(true);
				((TextField) root.lookup("#outputProgram")).setText("/usr/bin/ffmpeg");
				((TextField) root.lookup("#outputDir")).setText("/tmp/out");
				((TextField) root.lookup("#tempDir")).setText("/tmp/temp");
				((CheckBox) root.lookup("#deleteAfterExportCheckBox")).setSelected(true);
				((CheckBox) root.lookup("#overwriteExistingOnExportCheckBox")).setSelected(true);
				((TextField) root.lookup("#seriesFileFormat")).setText("%1 %2");
				((TextField) root.lookup("#sportFileFormat")).setText("%2");
				((TextField) root.lookup("#movieFileFormat")).setText("%1");
				// The server is active, so its menu offers only Mark Inactive; firing it turns the
				// item into Mark Active before OK stores the change.
				assertEquals(List.of("Mark Inactive"), serverMenu(root, "SID_0002"));
				menuItem(root, "Mark Inactive").fire();
				assertEquals(List.of("Mark Active"), serverMenu(root, "SID_0002"));
				button(root, "OK").fire();
				return null;
			});
			// OK closes the window as well as storing the values.
			assertFalse(settings.isShowing());
			for (String row : List.of("DiscoverOnStartup|false", "SaveWindowSettings|true", "OutputProgram|/usr/bin/ffmpeg",
					"OutputDir|/tmp/out", "TempDir|/tmp/temp", "DeleteAfterExport|true", "OverwriteExistingOnExport|true",
					"SeriesFileFormat|%1 %2", "SportFileFormat|%2", "MovieFileFormat|%1"))
				assertTrue(rows("select setting, value from Settings").contains(row), row);
			// The inactive mark is stored as the text false, and the reload that follows OK leaves
			// SID_0002 out of serverMap.
			assertEquals(List.of("SID_0001|true", "SID_0002|false"), rows("select sid, active from Server order by sid"));
			assertEquals(Set.of("SID_0001"), MainApp.serverMap.keySet());
		} finally {
			update("delete from Settings");
			for (String row : stored)
				update("insert into Settings (setting, value) values (?, ?)", row.split("\\|", -1));
			// Both servers are made active again and processTablos reloads them for the later
			// tests.
			update("update Server set active = 'true'");
			MainApp.processTablos();
		}
	}

	@Test
	void templateFieldsShowTheirExampleAsTyped() throws Exception {
		Parent root = openSettings();
		TestDevices.onFx(() -> {
			// With the template left empty, the example shows the default series form.
			assertEquals("Series - S01E05 - Episode.mp4", ((Label) root.lookup("#seriesFileFormatExample")).getText());
			for (String kind : List.of("series", "sport", "movie")) {
				// For each kind, %1 gives the kind's example title and %7 the date 2020-01-15, so
				// the sport label reads "Sport 2020-01-15.mp4".
				type(root, kind + "FileFormat", "%1 %7");
				assertEquals(kind.substring(0, 1).toUpperCase() + kind.substring(1) + " 2020-01-15.mp4",
						((Label) root.lookup("#" + kind + "FileFormatExample")).getText());
			}
			// A blank template falls back to the default example.
			type(root, "seriesFileFormat", " ");
			assertEquals("Series - S01E05 - Episode.mp4", ((Label) root.lookup("#seriesFileFormatExample")).getText());
			button(root, "Cancel").fire();
			return null;
		});
		assertFalse(settings.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	void addsAndDeletesAutoRecordRulesAndHistory() throws Exception {
		// A history row is added before the window opens so the history table has a row to delete.
		update("insert into AutoRecordHistory (type, title, date, sid) values (?, ?, ?, ?)", "Text", "Kitchen Hour", "Show", "SID_0002");
		Parent root = openSettings();
		// Fired later on the JavaFX thread so this thread is free to wait for the dialog by its
		// title.
		Platform.runLater(() -> button(root, "Add").fire());
		Stage dialog = window("Auto Record");
		TestDevices.onFx(() -> {
			Parent page = dialog.getScene().getRoot();
			((ChoiceBox<String>) page.lookup("#typeChoiceBox")).setValue("Text");
			((TextField) page.lookup("#valueTextField")).setText("Kitchen");
			((ChoiceBox<String>) page.lookup("#seriesTypeChoiceBox")).setValue("New");
			((ChoiceBox<String>) page.lookup("#tabloChoiceBox")).setValue("Attic Tablo");
			button(page, "OK").fire();
			return null;
		});
		assertEquals(List.of("Text|Kitchen|New|SID_0002"), rows("select type, value, type2, sid from AutoRecord"));
		TestDevices.onFx(() -> {
			TableView<NVPair> rules = (TableView<NVPair>) root.lookup("#autoRecordSettingsTable");
			assertEquals("Kitchen", rules.getItems().get(0).getValue());
			rules.getSelectionModel().selectFirst();
			// Delete removes the selected rule both from the table view and from the AutoRecord
			// table.
			button(root, "Delete").fire();
			assertTrue(rules.getItems().isEmpty());
			TableView<NVPair> history = (TableView<NVPair>) root.lookup("#autoRecordHistoryTable");
			assertEquals("Kitchen Hour", history.getItems().get(0).getValue());
			history.getSelectionModel().selectFirst();
			button(root, "Delete History").fire();
			assertTrue(history.getItems().isEmpty());
			return null;
		});
		assertEquals(List.of(), rows("select * from AutoRecord"));
		assertEquals(List.of(), rows("select * from AutoRecordHistory"));
	}

	@Test
	void commercialSkipMenuSetsItOnTheDevice() throws Exception {
		Parent root = openSettings();
		// Each round turns commercial skip on, then off, and reads commercial_skip back from the
		// den's settings.
		for (String state : List.of("on", "off")) {
			TestDevices.onFx(() -> {
				// Called only to select the den row and build the context menu; the returned list
				// is not needed.
				serverMenu(root, "SID_0001");
				menuItem(root, state.equals("on") ? "Enable Commercial Skip" : "Disable Commercial Skip").fire();
				return null;
			});
			assertEquals(state, Functions.getJsonFromGet("http://127.0.0.1:8885/settings/info").getString("commercial_skip"));
		}
	}

	@Test
	void fileNamesTakeEachFieldFromTheRecording() {
		TabloServer den = MainApp.serverMap.get("SID_0001");
		Recording episode = new Recording(den, Functions.getJsonFromGet(den.getRootURL() + "/recordings/series/episodes/600"));
		Recording event = new Recording(den, Functions.getJsonFromGet(den.getRootURL() + "/recordings/sports/events/620"));
		Recording movie = new Recording(den, Functions.getJsonFromGet(den.getRootURL() + "/recordings/movies/airings/610"));
		String day = episode.getDatetimeYMD();
		// A null template, like an empty one below, gives the kind's default form.
		assertEquals("Harbor Lights - S02E01 - Anchors.mp4", Functions.formatSeriesFileName(null, episode));
		// %5 and %6 give season and episode without padding, 2 and 1, and %7 the date from
		// getDatetimeYMD.
		assertEquals("Harbor Lights 2x1 " + day + ".mp4", Functions.formatSeriesFileName("%1 %5x%6 %7", episode));
		assertEquals("College Football - Bears at Lions.mp4", Functions.formatSportFileName("", event));
		// For a sports event %2 is the event title and %3 the year, giving "Bears at Lions 2026".
		assertEquals("Bears at Lions 2026.mp4", Functions.formatSportFileName("%2 %3", event));
		assertEquals("The Long Road (1999).mp4", Functions.formatMovieFileName(null, movie));
		// For a movie %1 is the title and %2 the year.
		assertEquals("1999 The Long Road.mp4", Functions.formatMovieFileName("%2 %1", movie));
	}

	/** Clicks the main window's Settings button and returns the window's content. */
	private Parent openSettings() throws Exception {
		Parent overview = TestDevices.onFx(() -> new FXMLLoader(MainApp.class.getResource("view/MainOverview.fxml")).load());
		TestDevices.onFx(() -> {
			button(overview, "Settings").fire();
			return null;
		});
		// The Settings stage is kept so the after-each step can close it.
		settings = window("Settings");
		return settings.getScene().getRoot();
	}

	private static Stage window(String title) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, for a showing Stage with the title;
		// each lookup runs on the JavaFX thread, which owns Window.getWindows.
		for (int i = 0; i < 100; i++) {
			Stage stage = TestDevices.onFx(() -> (Stage) Window.getWindows().stream()
					.filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing()).findFirst().orElse(null));
			if (stage != null)
				return stage;
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** Selects the server, asks for the table's menu and returns its mark items. */
	@SuppressWarnings("unchecked")
	private static List<String> serverMenu(Parent root, String sid) {
		TableView<TabloServer> table = (TableView<TabloServer>) root.lookup("#serverTable");
		table.getSelectionModel().select(table.getItems().stream().filter(s -> s.getSid().equals(sid)).findFirst().get());
		// The handler is called with a null event; it builds the menu for the selected row.
		table.getOnContextMenuRequested().handle(null);
		return table.getContextMenu().getItems().stream().map(MenuItem::getText).filter(t -> t.startsWith("Mark")).toList();
	}

	private static MenuItem menuItem(Parent root, String text) {
		return ((TableView<?>) root.lookup("#serverTable")).getContextMenu().getItems().stream()
				.filter(m -> m.getText().equals(text)).findFirst().get();
	}

	private static void type(Parent root, String id, String text) {
		TextField field = (TextField) root.lookup("#" + id);
		field.setText(text);
		// A key release is fired after the text is set, as typing would fire one.
		field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
	}

	static void update(String sql, String... params) throws SQLException {
		try (Connection db = Functions.openConnection(); PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				statement.setString(i + 1, params[i]);
			statement.executeUpdate();
		}
	}

	/** Each row's columns joined by "|". */
	static List<String> rows(String sql, String... params) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection db = Functions.openConnection(); PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				statement.setString(i + 1, params[i]);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				List<String> columns = new ArrayList<>();
				// A null column joins as the text null, so a Team rule without type2 reads
				// "Team|Hawks|null|SID_0002".
				for (int c = 1; c <= result.getMetaData().getColumnCount(); c++)
					columns.add(result.getString(c));
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}
}
