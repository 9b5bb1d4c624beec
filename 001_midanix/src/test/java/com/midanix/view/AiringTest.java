/*
 * Drives the airing windows and the Options dialog on the JavaFX thread against devices that are
 * reset before each test and after the class, so schedule changes made through menus do not carry
 * over. Windows are opened either by loading Airing.fxml and handing show paths to
 * AiringController, as the details view does, or by firing the main window's buttons. Results are
 * checked through the rows' object ids and through schedule JSON read back from the devices. Every
 * Stage is closed after each test so a title lookup finds only the window just opened.
 */
package com.midanix.view;

import static com.midanix.TestDevices.button;
import static com.midanix.TestDevices.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.TestDevices;
import com.midanix.model.Airing;
import com.midanix.model.ComparatorChannel;
import com.midanix.model.ComparatorDate;
import com.midanix.model.Constants;
import com.midanix.model.Show;
import com.midanix.model.TabloServer;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The airing windows (Airing.fxml) and the Options dialog (Options.fxml). */
class AiringTest {

	private static final String DEN = "http://127.0.0.1:8885";
	private static final String ATTIC = "http://127.0.0.2:8885";

	@BeforeEach
	void freshDevices() throws Exception {
		TestDevices.resetDevices();
	}

	@AfterEach
	void closeWindows() throws Exception {
		TestDevices.onFx(() -> {
			for (Window window : new ArrayList<>(Window.getWindows()))
				if (window instanceof Stage stage)
					stage.close();
			return null;
		});
	}

	@AfterAll
	static void leaveDevicesFresh() throws Exception {
		TestDevices.resetDevices();
	}

	/** Show details as ShowsController.handleShowDetails opens them, for the show's device paths. */
	private static Parent details(String... showPaths) throws Exception {
		FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/Airing.fxml"));
		Parent pane = loader.load();
		AiringController controller = loader.getController();
		for (String path : showPaths) {
			Show show = new Show(path.substring(0, path.lastIndexOf(":") + 5), Functions.getJsonFromGet(path));
			// Only the first airing URL of each show is added.
			controller.addURL(show.getAiringURLList().get(0), show);
		}
		controller.getAirings("details", true, false);
		return pane;
	}

	/** Opens a window from the main window's button, as a user does. */
	private static Parent mainButton(String text, String title) throws Exception {
		// The main window is loaded and its button fired on the calling thread, so callers run
		// this on the JavaFX thread.
		button(new FXMLLoader(MainApp.class.getResource("view/MainOverview.fxml")).load(), text).fire();
		return window(title).getScene().getRoot();
	}

	@SuppressWarnings("unchecked")
	private static TableView<Airing> table(Parent pane) {
		return (TableView<Airing>) pane.lookup("#airingTable");
	}

	@SuppressWarnings("unchecked")
	private static ChoiceBox<String> choice(Parent pane, String id) {
		return (ChoiceBox<String>) pane.lookup("#" + id);
	}

	/** Object ids of the rows, in table order. */
	private static List<Integer> rows(Parent pane) {
		return table(pane).getItems().stream().map(Airing::getObjectID).collect(Collectors.toList());
	}

	/** Selects the row, requests the context menu and fires the item with this text. */
	private static void menu(Parent pane, int objectID, String text) {
		TableView<Airing> table = table(pane);
		table.getSelectionModel().select(table.getItems().stream().filter(a -> a.getObjectID() == objectID).findFirst().get());
		// The handler is called with a null event and fills the menu for the selected row.
		table.getOnContextMenuRequested().handle(null);
		List<String> texts = new ArrayList<>();
		for (MenuItem item : table.getContextMenu().getItems())
			texts.add(item.getText());
		// When the item is missing, the failure message lists the texts that were offered.
		assertTrue(texts.contains(text), texts.toString());
		table.getContextMenu().getItems().get(texts.indexOf(text)).fire();
	}

	private static String state(String airingURL) {
		return Functions.getJsonFromGet(airingURL).getJSONObject("schedule").getString("state");
	}

	private static String rule(String showURL) {
		return Functions.getJsonFromGet(showURL).getJSONObject("schedule").getString("rule");
	}

	/** Fills the open Options dialog and presses OK; answers the channel it showed first. */
	private static Object options(String title, String channel, String keep, String start, String end) {
		Parent pane = window(title).getScene().getRoot();
		ChoiceBox<String> channels = choice(pane, "channelSelection");
		// Read before any change, so the caller learns which channel the dialog chose first.
		Object shown = channels.getValue();
		if (channel != null)
			channels.setValue(channel);
		if (keep != null)
			((TextField) pane.lookup("#keepLastRecordings")).setText(keep);
		((TextField) pane.lookup("#offsetStart")).setText(start);
		((TextField) pane.lookup("#offsetEnd")).setText(end);
		button(pane, "OK").fire();
		return shown;
	}

	@Test
	void detailsListTheShowsAiringsAndSetItsRecordingOptionPerDevice() throws Exception {
		TestDevices.onFx(() -> {
			Parent pane = details(DEN + "/guide/series/200", ATTIC + "/guide/series/700");
			// Airings from both devices share one list, with the attic's 710 between the den's 210
			// and 211.
			assertEquals(List.of(210, 710, 211), rows(pane));
			ChoiceBox<String> tablo = choice(pane, "tabloChoiceBox");
			ChoiceBox<String> recOption = choice(pane, "recOptionChoiceBox");
			assertEquals("Den Tablo", tablo.getValue());
			assertEquals("None", recOption.getValue());
			// The recording option follows the chosen device: after New is set for the attic,
			// switching back shows the den's None.
			tablo.getSelectionModel().select("Attic Tablo");
			recOption.getSelectionModel().select("New");
			tablo.getSelectionModel().select("Den Tablo");
			assertEquals("None", recOption.getValue());
			recOption.getSelectionModel().select("All");
			return null;
		});
		assertEquals("new", rule(ATTIC + "/guide/series/700"));
		assertEquals("all", rule(DEN + "/guide/series/200"));
		// Rule all on the den also schedules its episode 211.
		assertEquals("scheduled", state(DEN + "/guide/series/episodes/211"));
	}

	@Test
	void scheduledAndAllAiringWindows() throws Exception {
		TestDevices.onFx(() -> {
			Parent upcoming = mainButton("Scheduled", "Scheduled Airings");
			assertEquals(List.of(210, 310, 810), rows(upcoming));
			Parent all = mainButton("All Airings", "All Airings");
			// Scheduled shows (Harbor Lights, The Long Road, Kitchen Hour) are left out.
			assertEquals(List.of(410), rows(all));
			((ButtonBase) all.lookup("#refreshTable")).fire();
			assertEquals(List.of(410), rows(all));
			return null;
		});
	}

	@Test
	void saveToCsvDoublesQuotesInTheDescription() throws Exception {
		// The export name carries today's date in the ymd format and is written to the working
		// directory.
		Path csv = Path.of("APLTabloTableExport-" + Constants.ymdDateFormatter.format(new Date()) + ".csv");
		Files.deleteIfExists(csv);
		try {
			TestDevices.onFx(() -> {
				// Loaded as the Scheduled button loads it, but not shown, so no window of the program
				// holds the keyboard.
				FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/Airing.fxml"));
				Parent upcoming = loader.load();
				((AiringController) loader.getController()).addURL("/views/guide/upcoming");
				((AiringController) loader.getController()).getAirings("upcoming", true, false);
				table(upcoming).getItems().get(0).setDescription("Say \"hi\"");
				// Fired later so this call returns before the save dialog waits for input.
				Platform.runLater(button(upcoming, "Save to CSV")::fire);
				return null;
			});
			// The save dialog opens in the working directory with the table's name; Enter saves there.
			Robot robot = new Robot();
			// Presses Enter about once a second, for up to 30 tries, until the file appears.
			for (int i = 0; i < 30 && !Files.exists(csv); i++) {
				Thread.sleep(1000);
				robot.mouseMove(20, 20);
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
			}
			Thread.sleep(500);
			// The quotes inside the quoted field are doubled: Say "hi" becomes "Say ""hi""" at the
			// end of its line.
			assertTrue(Files.readString(csv).contains(",\"Say \"\"hi\"\"\"" + System.lineSeparator()), Files.readString(csv));
		} finally {
			Files.deleteIfExists(csv);
		}
	}

	@Test
	void allAiringsFilterByScheduledShowsAndTagAndSort() throws Exception {
		TestDevices.onFx(() -> {
			Parent all = mainButton("All Airings", "All Airings");
			((CheckBox) all.lookup("#showScheduledCheck")).fire();
			// With scheduled shows included, all six airings are listed.
			assertEquals(List.of(410, 211, 210, 710, 810, 310), rows(all));
			((ButtonBase) all.lookup("#sortSchedule")).fire();
			// Sorting by schedule brings the scheduled 210, 310 and 810 to the front.
			assertEquals(List.of(210, 310, 810, 710, 211, 410), rows(all));
			ChoiceBox<String> tags = choice(all, "tagsFilter");
			// The tag filter lists All and then the tags found, in sorted order.
			assertEquals(List.of("All", "live", "new", "pilot", "premiering"), tags.getItems());
			tags.getSelectionModel().select("new");
			assertEquals(List.of(210, 810, 710), rows(all));
			tags.getSelectionModel().select("pilot");
			assertEquals(List.of(810, 211), rows(all));
			// A change made while the filter hides airings keeps them.
			menu(all, 810, "Don't Record This Airing");
			tags.getSelectionModel().select("All");
			// Sorted first, since the order after the change is not what is being checked.
			assertEquals(List.of(210, 211, 310, 410, 710, 810), rows(all).stream().sorted().toList());
			// With no row selected, the menu offers nothing.
			table(all).getSelectionModel().clearSelection();
			table(all).getOnContextMenuRequested().handle(null);
			assertEquals(List.of(), table(all).getContextMenu().getItems());
			return null;
		});
	}

	@Test
	void channelAndDateColumnsCompareBothWays() {
		ComparatorChannel channels = new ComparatorChannel();
		// The numbers after the dot compare as numbers: 7.10 comes after 7.2 and 7.1 before 7.10,
		// where text order would put 7.10 before 7.2.
		assertTrue(channels.compare("7.10 (CBS) hd_1080", "7.2 (ION) sd") > 0);
		assertTrue(channels.compare("7.1 (CBS) hd_1080", "7.10 (ION) sd") < 0);
		ComparatorDate dates = new ComparatorDate();
		// Swapping the arguments gives the opposite sign, even for text that is not a date.
		assertEquals(-Integer.signum(dates.compare("soon", "later")), Integer.signum(dates.compare("later", "soon")));
	}

	@Test
	void recordAndDontRecordAiringsAndShows() throws Exception {
		String event = DEN + "/guide/sports/events/410";
		String sport = DEN + "/guide/sports/400";
		TestDevices.onFx(() -> {
			Parent all = mainButton("All Airings", "All Airings");
			menu(all, 410, "Record This Airing");
			assertEquals("scheduled", state(event));
			assertEquals("Scheduled", table(all).getItems().get(0).getRecStatus());
			menu(all, 410, "Don't Record This Airing");
			assertEquals("none", state(event));
			menu(all, 410, "Record New of This Show");
			// Record New leaves the current event unscheduled; Record All then schedules it.
			assertEquals("new", rule(sport));
			assertEquals("none", state(event));
			menu(all, 410, "Record All of This Show");
			assertEquals("all", rule(sport));
			assertEquals("scheduled", state(event));
			menu(all, 410, "Don't Record This Show");
			assertEquals("none", rule(sport));
			assertEquals("none", state(event));
			return null;
		});
	}

	@Test
	void optionsDialogSendsShowAndAiringOptions() throws Exception {
		String harbor = DEN + "/guide/series/200";
		List<Object> shown = new ArrayList<>();
		TestDevices.onFx(() -> {
			Parent pane = details(harbor);
			// The Options button opens the dialog and waits, so the filling is queued first and
			// runs while the dialog shows.
			Platform.runLater(() -> shown.add(options("Harbor Lights Options", "2.1 ABC", "3", "-300", "240")));
			button(pane, "Options").fire();
			menu(pane, 210, "Airing Options");
			// The airing dialog takes only offsets: no channel and no keep count.
			options("Fog Options", null, null, "30", "0");
			// Channel 100 of the other device, listed too, shows under its own name.
			pane = details(ATTIC + "/guide/series/800");
			choice(pane, "tabloChoiceBox").getSelectionModel().select("Attic Tablo");
			Platform.runLater(() -> shown.add(options("Kitchen Hour Options", null, null, "60", "120")));
			button(pane, "Options").fire();
			return null;
		});
		// The Harbor Lights dialog first showed Any, and the Kitchen Hour dialog 7.1 CBS.
		assertEquals(List.of("Any", "7.1 CBS"), shown);
		JSONObject show = Functions.getJsonFromGet(harbor);
		// The show's offsets are stored with the source show.
		assertEquals("{\"start\":-300,\"end\":240,\"source\":\"show\"}", show.getJSONObject("schedule").getJSONObject("offsets").toString());
		assertEquals("/guide/channels/100", show.getJSONObject("schedule").getString("channel_path"));
		assertEquals(3, show.getJSONObject("keep").getInt("count"));
		JSONObject airing = Functions.getJsonFromGet(DEN + "/guide/series/episodes/210");
		// The airing keeps its own start offset of 30.
		assertEquals(30, airing.getJSONObject("schedule").getJSONObject("offsets").getInt("start"));
	}

	@Test
	void resolveConflictListsTheAiringsStartingWhileItRuns() throws Exception {
		List<Integer> conflict = new ArrayList<>();
		TestDevices.onFx(() -> {
			Parent upcoming = mainButton("Scheduled", "Scheduled Airings");
			Platform.runLater(() -> {
				// Queued before the menu fires, this reads the conflict window's rows while it
				// shows and then closes it, which lets the menu call return.
				conflict.addAll(rows(window("Conflict Resolution").getScene().getRoot()));
				window("Conflict Resolution").close();
			});
			menu(upcoming, 310, "Resolve Conflict");
			return null;
		});
		// The conflict window lists 210 together with 310.
		assertEquals(List.of(210, 310), conflict);
	}

	@Test
	void liveAiringEndsLaterOnlyWhereTheDeviceExtendsLiveRecordings() throws Exception {
		JSONObject live = Functions.getJsonFromGet(DEN + "/guide/sports/events/410");
		// The live event lasts three hours; on a device that extends live recordings the length is
		// 3 h * 3 / 2 = 4.5 h.
		long hours = 3 * 3600_000L;
		for (TabloServer server : MainApp.serverMap.values()) {
			Airing airing = new Airing(server, live);
			long length = airing.getShowEnd().getTime() - airing.getShowStart().getTime();
			assertEquals(server.isExtendLiveRecordings() ? hours * 3 / 2 : hours, length, server.getName());
		}
		JSONObject notLive = Functions.getJsonFromGet(ATTIC + "/guide/series/episodes/810");
		Airing airing = new Airing(MainApp.serverMap.get("SID_0002"), notLive);
		// The expected length is 1800 + 120 - 60 = 1860 seconds, in milliseconds.
		assertEquals((1800 + 120 - 60) * 1000L, airing.getShowEnd().getTime() - airing.getShowStart().getTime());
	}
}
