/*
 * Drives the recordings window through its buttons, context menu and dialogs, then checks the
 * results in three places: the table, the two device URLs and the program's stored Recording
 * objects. Each test calls open so RecordingsController fills the table, then selects rows by path
 * and fires controls by their text. UI work runs through TestDevices.onFx while the test thread
 * polls with short sleeps. Device state is reset before each test and after all of them, and the
 * three settings the tests change are cleared after each test.
 */
package com.midanix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.TestDevices;
import com.midanix.model.Recording;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The recordings window as MainOverviewController opens it, against the stand-in. */
class RecordingsTest {

	/**
	 * Root URLs of the two devices, which differ only in host address; every recording path below
	 * is one of these roots plus the device-side path.
	 */
	private static final String DEN = "http://127.0.0.1:8885";
	private static final String ATTIC = "http://127.0.0.2:8885";

	/**
	 * Both are set by open, with the table found by its fx:id in the loaded page, so open must run
	 * before any helper that uses them.
	 */
	private AnchorPane root;
	private TableView<Recording> table;

	@BeforeEach
	void start() throws Exception {
		TestDevices.resetDevices();
	}

	@AfterAll
	static void reset() throws Exception {
		TestDevices.resetDevices();
	}

	@AfterEach
	void settingsBack() {
		Functions.updateSetting("OutputProgram", "");
		Functions.updateSetting("OutputDir", "");
		Functions.updateSetting("DeleteAfterExport", "false");
	}

	@SuppressWarnings("unchecked")
	private void open() throws Exception {
		// The controller gets the new Stage and false before the page is returned; the table is
		// looked up only after this, on the test thread.
		root = TestDevices.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/Recording.fxml"));
			AnchorPane page = loader.load();
			Stage stage = new Stage();
			stage.setScene(new Scene(page));
			((RecordingsController) loader.getController()).getRecordings(stage, false);
			return page;
		});
		table = (TableView<Recording>) root.lookup("#recordingTable");
	}

	private Recording select(String path) throws Exception {
		return TestDevices.onFx(() -> {
			// The selection is cleared first so that only the row with the given path is selected.
			// When no row matches, null is returned.
			table.getSelectionModel().clearSelection();
			for (Recording recording : table.getItems())
				if (recording.getPath().equals(path))
					table.getSelectionModel().select(recording);
			return table.getSelectionModel().getSelectedItem();
		});
	}

	/** Fires the button as a click does; a dialog it opens is left open. */
	private void click(String text) {
		// Posted with runLater so the caller does not wait on the action. The action may open a
		// dialog that stays open until answerDialog handles it. Radio buttons are matched as well
		// as buttons, and a missing text makes get() throw on the FX thread.
		Platform.runLater(() -> Stream.concat(root.lookupAll(".button").stream(), root.lookupAll(".radio-button").stream())
				.filter(b -> text.equals(((ButtonBase) b).getText())).findFirst().map(b -> (ButtonBase) b).get().fire());
	}

	/** Waits for the open dialog, answers OK and gives its title and text. */
	private String answerDialog() throws Exception {
		// Polls 100 times at 100 ms, about ten seconds, for any window whose scene root is a
		// DialogPane; the first one found is answered.
		for (int i = 0; i < 100; i++) {
			String text = TestDevices.onFx(() -> {
				for (Window window : Window.getWindows())
					if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
						// Title and text are read before OK is fired, because firing OK closes the
						// dialog.
						String answer = ((Stage) window).getTitle() + ": " + pane.getContentText();
						((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
						return answer;
					}
				return null;
			});
			if (text != null)
				return text;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	private String waitFor(Recording recording, String message) throws Exception {
		String now = null;
		// Stops as soon as the message matches. After 600 polls of 100 ms, about a minute, it
		// returns the last message seen, so a failed assertEquals shows it.
		for (int i = 0; i < 600 && !message.equals(now); i++) {
			Thread.sleep(100);
			now = TestDevices.onFx(recording::getMessage);
		}
		return now;
	}

	private static int sessions(String root) {
		// Counts the device's player sessions; tests compare counts taken before and after an
		// action to see whether a streaming session was opened or released.
		return Functions.getJsonArrayFromGet(root + "/player/sessions").length();
	}

	private static List<String> recordingPaths() {
		List<String> paths = new ArrayList<>();
		// Paths come from the Recording objects the program stored, not from the table, so this
		// checks what was persisted.
		for (String value : Functions.getObjectList(List.of("Recording")).get("Recording"))
			paths.add(((Recording) Functions.deserializeObject(value)).getPath());
		return paths;
	}

	@Test
	void listsSortsCopiesProtectsAndDeletes() throws Exception {
		open();
		List<String> all = List.of(DEN + "/recordings/series/episodes/600", DEN + "/recordings/movies/airings/610",
				DEN + "/recordings/sports/events/620", ATTIC + "/recordings/series/episodes/900");
		// Both sides are sorted because only the set of paths matters here, not the stored order.
		assertEquals(all.stream().sorted().toList(), recordingPaths().stream().sorted().toList());
		assertEquals(List.of("College Football - Bears at Lions", "Harbor Lights - S02E01 - Anchors",
				"Kitchen Hour - S01E00 - Soup", "The Long Road"),
				table.getItems().stream().map(Recording::getOutputTitle).collect(Collectors.toList()));
		assertTrue(((Label) root.lookup("#hdStatus")).getText().startsWith("Den Tablo 25.00% used"));
		click("Date");
		// The empty round trip through onFx lets the click posted just before it run before the
		// table is read.
		TestDevices.onFx(() -> null);
		// Sorted by date, the sports event 620 comes first.
		assertEquals(DEN + "/recordings/sports/events/620", table.getItems().get(0).getPath());

		// context menu of an unprotected recording: protect, then both URLs
		select(all.get(0));
		// Taken before the menu, because copying the streaming URL is expected to open one session
		// on the den.
		int den = sessions(DEN);
		List<String> items = TestDevices.onFx(() -> {
			// The menu is filled by the request handler from the current selection, so the handler
			// is called with a null event before its items are read.
			table.getOnContextMenuRequested().handle(null);
			List<String> texts = new ArrayList<>(table.getContextMenu().getItems().stream().map(MenuItem::getText).toList());
			// A clipboard read is appended after each of the three items fires. The last three
			// entries are therefore clipboard reads, and only the first two of them, the two URLs,
			// are compared.
			for (String text : List.of("Copy Recording URL", "Copy Streaming URL", "Protect")) {
				table.getContextMenu().getItems().stream().filter(item -> item.getText().equals(text)).findFirst().get().fire();
				texts.add(Clipboard.getSystemClipboard().getString());
			}
			return texts;
		});
		assertTrue(items.contains("Protect") && !items.contains("Unprotect"), items.toString());
		assertEquals(List.of(all.get(0), DEN + "/stream/600.mp4"), items.subList(items.size() - 3, items.size() - 1));
		assertEquals(den + 1, sessions(DEN));
		// Protection is checked in two places: in the device's user_info and in the table's own
		// Recording.
		assertTrue(Functions.getJsonFromGet(all.get(0)).getJSONObject("user_info").getBoolean("protected"));
		assertTrue(select(all.get(0)).isRecProtected());

		// delete the Attic recording after confirming
		select(all.get(3));
		click("Delete");
		assertEquals("Confirm Delete: Are you sure you want to delete selected record(s)", answerDialog());
		// Deletion finishes asynchronously, so this waits up to about five seconds for the row
		// count to drop from four.
		for (int i = 0; i < 50 && TestDevices.onFx(() -> table.getItems().size()) == 4; i++)
			Thread.sleep(100);
		assertEquals(3, (int) TestDevices.onFx(() -> table.getItems().size()));
		// The device's airing list must no longer hold the path, and fetching the recording must
		// give null.
		assertFalse(Functions.getJsonArrayFromGet(ATTIC + "/recordings/airings").toList().contains("/recordings/series/episodes/900"));
		assertNull(Functions.getJsonFromGet(all.get(3)));
		click("Refresh");
		TestDevices.onFx(() -> null);
		assertEquals(all.subList(0, 3).stream().sorted().toList(), recordingPaths().stream().sorted().toList());
		// The table keeps the date order chosen earlier, so the rows come as 620, 610, 600.
		assertEquals(List.of(all.get(2), all.get(1), all.get(0)), table.getItems().stream().map(Recording::getPath).toList());
	}

	@Test
	void exportChecksSettingsThenWritesTheFile() throws Exception {
		open();
		select(DEN + "/recordings/series/episodes/600");
		Path dir = Files.createTempDirectory("export");
		// Each pair is OutputProgram then OutputDir. The empty and nonexistent programs fail the
		// program check. /usr/bin/ffmpeg with an empty or missing folder fails the folder check,
		// which gives the four alerts asserted below.
		String[][] cases = { { "", "" }, { "/no/such/ffmpeg", "" }, { "/usr/bin/ffmpeg", "" },
				{ "/usr/bin/ffmpeg", dir + "/missing" } };
		List<String> alerts = new ArrayList<>();
		for (String[] settings : cases) {
			Functions.updateSetting("OutputProgram", settings[0]);
			Functions.updateSetting("OutputDir", settings[1]);
			click("Export");
			alerts.add(answerDialog());
		}
		String program = "Select Valid Output Program: Please select a valid output program in settings.";
		String folder = "Select Valid Output Directory: Please select a valid output directory in settings.";
		assertEquals(List.of(program, program, folder, folder), alerts);

		Functions.updateSetting("OutputDir", dir.toString());
		// This sports recording is expected to be unfinished, so Export sets its message instead
		// of writing a file.
		Recording unfinished = select(DEN + "/recordings/sports/events/620");
		click("Export");
		assertEquals("Not Finished Yet", waitFor(unfinished, "Not Finished Yet"));

		int den = sessions(DEN);
		Recording recording = select(DEN + "/recordings/series/episodes/600");
		click("Export");
		assertEquals("Export Done", waitFor(recording, "Export Done"));
		// The file is named after the output title. Its length, which the grabber gives in
		// microseconds, must be 16 s within half a second.
		File file = dir.resolve("Harbor Lights - S02E01 - Anchors.mp4").toFile();
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
			grabber.start();
			assertEquals(16, grabber.getLengthInTime() / 1_000_000.0, 0.5);
		}
		// Equal counts show the export released the player session it used.
		assertEquals(den, sessions(DEN));

		// an existing file stays without overwrite, and delete after export removes the recording
		File movie = dir.resolve("The Long Road (1999).mp4").toFile();
		// The file written here must keep its contents, because an existing file is not
		// overwritten. With DeleteAfterExport on, the movie is still removed from the device, and
		// the folder ends with only the two files.
		Files.writeString(movie.toPath(), "kept");
		Functions.updateSetting("DeleteAfterExport", "true");
		recording = select(DEN + "/recordings/movies/airings/610");
		click("Export");
		// Waits up to about ten seconds for the recording to report done.
		for (int i = 0; i < 100 && !recording.isDone(); i++)
			Thread.sleep(100);
		assertEquals("kept", Files.readString(movie.toPath()));
		assertNull(Functions.getJsonFromGet(DEN + "/recordings/movies/airings/610"));
		assertEquals(List.of(file.getName(), movie.getName()), List.of(dir.toFile().list()).stream().sorted().toList());
	}

	@Test
	void analyzeWritesTheEditListFromCutlistAndFromFrames() throws Exception {
		open();
		// The directory name holds a $, and the resource path asserted below must contain it
		// unchanged.
		Path dir = Files.createTempDirectory("analyze$1");
		Functions.updateSetting("OutputProgram", "/usr/bin/ffmpeg");
		Functions.updateSetting("OutputDir", dir.toString());
		int sessions = sessions(DEN) + sessions(ATTIC);
		Recording ready = select(DEN + "/recordings/series/episodes/600");
		// The Attic recording is added without clearing the selection, so Analyze runs on two
		// recordings at once.
		Recording plain = TestDevices.onFx(() -> {
			Recording attic = table.getItems().stream().filter(r -> r.getPath().startsWith(ATTIC)).findFirst().get();
			table.getSelectionModel().select(attic);
			return attic;
		});
		click("Analyze");
		assertEquals("Analysis Done", waitFor(ready, "Analysis Done"));
		assertEquals("Analysis Done", waitFor(plain, "Analysis Done"));

		String cut = Files.readString(dir.resolve("Harbor Lights - S02E01 - Anchors.mlt"));
		// The cutlist gives five back-to-back ranges covering 0 to 16 s; the header must also
		// carry 1280x720 and 10 frames per second.
		assertEquals(List.of("00:00:00;00-00:00:04;00", "00:00:04;00-00:00:06;00", "00:00:06;00-00:00:10;00",
				"00:00:10;00-00:00:12;00", "00:00:12;00-00:00:16;00"), entries(cut));
		assertTrue(cut.contains("width=\"1280\" height=\"720\"") && cut.contains("frame_rate_num=\"10.0\""), cut);

		String frames = Files.readString(dir.resolve("Kitchen Hour - S01E00 - Soup.mlt"));
		// Frame analysis gives three ranges, each ending on ;09, with the next range starting at
		// the following whole second.
		assertEquals(List.of("00:00:00;00-00:00:05;09", "00:00:06;00-00:00:11;09", "00:00:12;00-00:00:15;09"), entries(frames));
		assertTrue(frames.contains("<property name=\"resource\">" + dir + "/Kitchen Hour - S01E00 - Soup.mp4</property>"));
		assertEquals(List.of("Harbor Lights - S02E01 - Anchors.mlt", "Harbor Lights - S02E01 - Anchors.mp4",
				"Kitchen Hour - S01E00 - Soup.mlt", "Kitchen Hour - S01E00 - Soup.mp4"),
				List.of(dir.toFile().list()).stream().sorted().toList());
		// The sum over both devices must be unchanged, so every session Analyze opened was
		// released.
		assertEquals(sessions, sessions(DEN) + sessions(ATTIC));
	}

	private static List<String> entries(String mlt) {
		List<String> list = new ArrayList<>();
		// Collects each entry's in and out attributes, in document order, as in-out; for example
		// in="00:00:00;00" out="00:00:04;00" becomes 00:00:00;00-00:00:04;00. An entry with its
		// attributes in another order is not matched.
		Matcher m = Pattern.compile("<entry producer=\"producer\\d+\" in=\"([^\"]+)\" out=\"([^\"]+)\"/>").matcher(mlt);
		while (m.find())
			list.add(m.group(1) + "-" + m.group(2));
		return list;
	}

	@Test
	void watchStartsThePlayerAndReleasesTheToken() throws Exception {
		Path dir = Files.createTempDirectory("watch");
		Path args = dir.resolve("args");
		Path player = dir.resolve("ffplay");
		// The script named ffplay writes each argument on its own line to args, so the command
		// line the program built can be read back.
		Files.writeString(player, "#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > " + args + "\n");
		player.toFile().setExecutable(true);
		// OutputProgram names an ffmpeg that does not exist in this folder, yet the arguments
		// below are expected from the ffplay beside it.
		Functions.updateSetting("OutputProgram", dir.resolve("ffmpeg").toString());
		Functions.updateSetting("DeleteAfterExport", "true");
		open();
		int den = sessions(DEN);
		Recording recording = select(DEN + "/recordings/series/episodes/600");
		click("Watch");
		for (int i = 0; i < 100 && !recording.isDone(); i++)
			Thread.sleep(100);
		assertTrue(recording.isDone());
		assertEquals(List.of("-i", DEN + "/stream/600.mp4", "-window_title", "Harbor Lights - S02E01 - Anchors"),
				Files.readAllLines(args));
		assertEquals(den, sessions(DEN));
		// Delete after export leaves a watched recording.
		assertEquals(600, Functions.getJsonFromGet(recording.getPath()).getInt("object_id"));
	}
}
