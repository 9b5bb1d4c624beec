/*
 * Opens the Shows window through the main window's Shows button and checks its rows, filters, copy
 * action and blocklist actions across both devices. Each row is read as
 * Title|Scheduled|Blocklist|Tags. Changes run inside act so they happen through TestDevices.onFx
 * before rows are read. After each test the blocklist is emptied, devices are reset, all windows
 * are hidden and ShowsController reloads the shows, so the next test starts from the initial
 * cache.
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
import com.midanix.model.NVPair;
import com.midanix.model.Show;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Shows window opened from the main window, its filters and blocklist actions. */
class ShowsWindowTest {

	/**
	 * Root of the Shows window, found by its title after the button fires.
	 */
	private Parent shows;

	@BeforeEach
	void openFromMainWindow() throws Exception {
		TestDevices.start();
		shows = TestDevices.onFx(() -> {
			Parent overview = new FXMLLoader(MainApp.class.getResource("view/MainOverview.fxml")).load();
			button(overview, "Shows").fire();
			return window("Shows").getScene().getRoot();
		});
	}

	/** Device state changed by a test is reset, and the program's show cache refreshed from it. */
	@AfterEach
	void close() throws Exception {
		// Emptied before the reset so that the reload below is not filtered by entries a test
		// added.
		Functions.insertUpdateEntry(null, "delete from blocklist");
		TestDevices.resetDevices();
		TestDevices.onFx(() -> {
			// Copied first because hiding a window removes it from the live window list.
			for (Window window : new ArrayList<>(Window.getWindows()))
				window.hide();
			new ShowsController().getShows(true, false);
			return null;
		});
	}

	@Test
	void listsShowsOfBothDevicesMergedAndFiltersThem() throws Exception {
		// Firing the checkbox toggles it; here it brings scheduled shows into the list, so all
		// four appear.
		act(() -> ((CheckBox) shows.lookup("#showScheduledCheck")).fire());
		assertEquals(List.of("College Football|||", "Harbor Lights|1||New", "Kitchen Hour|N-1||Premiering", "The Long Road|C1||"), rows());
		// Five stored Show objects give four rows because Harbor Lights exists on both devices and
		// is merged into one row, as the copied URL below shows.
		assertEquals("5", Functions.getValueFromTable("count(*)", "Object", "type = 'Show'"));

		act(() -> choice("#tagsFilter").getSelectionModel().select("New"));
		assertEquals(List.of("Harbor Lights|1||New", "Kitchen Hour|N-1||Premiering"), rows());
		act(() -> choice("#tagsFilter").getSelectionModel().select("Premiering"));
		assertEquals(List.of("Kitchen Hour|N-1||Premiering"), rows());
		act(() -> choice("#tagsFilter").getSelectionModel().select("All"));
		act(() -> choice("#genreFilter").getSelectionModel().select("Drama"));
		assertEquals(List.of("Harbor Lights|1||New"), rows());

		act(() -> {
			select("Harbor Lights");
			menu("Copy Show URL");
		});
		String url = TestDevices.onFx(() -> Clipboard.getSystemClipboard().getString());
		// The merged show's copied text holds the series path from each device.
		assertTrue(url.contains("http://127.0.0.1:8885/guide/series/200") && url.contains("http://127.0.0.2:8885/guide/series/700"), url);

		act(() -> choice("#genreFilter").getSelectionModel().select("All"));
		String football = MainApp.serverMap.get("SID_0001").getRootURL() + "/guide/sports/400";
		// Setting the football show to record all makes its Scheduled cell read A-1 after Refresh.
		Functions.modifyShowAiringRecording(football, "all", "Show");
		act(() -> button(shows, "Refresh").fire());
		assertEquals("College Football|A-1||", rows().get(0));

		// Toggling the checkbox back hides scheduled shows; football is now scheduled too, so no
		// row is left.
		act(() -> ((CheckBox) shows.lookup("#showScheduledCheck")).fire());
		assertEquals(List.of(), rows());
	}

	@Test
	void blocklistsShowNameAndGenresThenRemovesThem() throws Exception {
		// With the default filter, only the unscheduled football show is listed.
		assertEquals(List.of("College Football|||"), rows());
		act(() -> {
			select("College Football");
			menu("Add Show Name to Blocklist");
		});
		// Once its name is blocklisted, the show is hidden until the blocklist checkbox is ticked.
		// Its Blocklist cell then reads N, and NG after its genre is added too.
		assertEquals(List.of(), rows());
		act(() -> ((CheckBox) shows.lookup("#showBlocklistCheck")).fire());
		assertEquals(List.of("College Football||N|"), rows());
		act(() -> {
			select("College Football");
			menu("Add Genre to Blocklist");
		});
		assertEquals(List.of("College Football||NG|"), rows());

		// Harbor Lights has two genres, so the Genre List dialog asks which to blocklist.
		act(() -> {
			((CheckBox) shows.lookup("#showScheduledCheck")).fire();
			select("Harbor Lights");
			menu("Add Genre to Blocklist");
			Parent genres = window("Genre List").getScene().getRoot();
			TableView<?> genreTable = (TableView<?>) genres.lookup("#genreTable");
			// The dialog lists the show's genres in order. Choosing the second stores comedy in
			// lower case, as the NVPair check shows, and after Refilter the row's Blocklist cell
			// reads G.
			assertEquals(List.of("Drama", "Comedy"), genreTable.getItems());
			genreTable.getSelectionModel().select(1);
			button(genres, "OK").fire();
			button(shows, "Refilter").fire();
		});
		assertEquals("Harbor Lights|1|G|New", rows().get(1));
		assertTrue(Functions.getBlocklistList().contains(new NVPair("Genre", "comedy")));

		act(() -> {
			menu("Select All");
			// Select All followed by Remove clears every entry, which brings back the four rows of
			// the scheduled view.
			menu("Remove from Blocklist");
		});
		assertEquals(List.of("College Football|||", "Harbor Lights|1||New", "Kitchen Hour|N-1||Premiering", "The Long Road|C1||"), rows());
		assertEquals(List.of(), Functions.getBlocklistList());
	}

	/** The All airings list keeps the airings of shows that pass the Shows filters, also on a refilter. */
	@Test
	void allAiringsKeepAiringsOfUnscheduledShowsThatAreNotBlocklisted() throws Exception {
		String den = MainApp.serverMap.get("SID_0001").getRootURL();
		String attic = MainApp.serverMap.get("SID_0002").getRootURL();
		Functions.modifyShowAiringRecording(den + "/guide/series/episodes/210", "false", "Airing");
		AiringController airings = TestDevices.onFx(() -> {
			AiringController controller = new AiringController();
			controller.addURL("/guide/airings");
			controller.getAirings("all", true, false);
			return controller;
		});
		// Before any blocklist, all three show paths appear: the two Harbor Lights series and
		// football.
		assertEquals(Set.of(den + "/guide/series/200", attic + "/guide/series/700", den + "/guide/sports/400"), showPaths(airings));

		Functions.setBlocklistList("Genre", "Drama");
		// A later retrieveAirings(false) call on the same controller drops both Drama series
		// without a reload.
		assertEquals(Set.of(den + "/guide/sports/400"), showPaths(airings));
	}

	private static Set<String> showPaths(AiringController airings) throws Exception {
		return TestDevices.onFx(() -> {
			// A TreeSet, so order and repeated airings of one show do not matter.
			Set<String> showPaths = new TreeSet<>();
			for (Airing airing : airings.retrieveAirings(false))
				showPaths.add(airing.getShowPath());
			return showPaths;
		});
	}

	@SuppressWarnings("unchecked")
	private ChoiceBox<String> choice(String id) {
		return (ChoiceBox<String>) shows.lookup(id);
	}

	@SuppressWarnings("unchecked")
	private TableView<Show> table() {
		return (TableView<Show>) shows.lookup("#showsTable");
	}

	/**
	 * Touches the table directly, so it is only called inside act or onFx.
	 */
	private void select(String title) {
		table().getSelectionModel().clearSelection();
		for (Show show : table().getItems())
			if (show.getTitle().equals(title))
				table().getSelectionModel().select(show);
	}

	private void menu(String text) {
		for (MenuItem item : table().getContextMenu().getItems())
			if (text.equals(item.getText()))
				item.fire();
	}

	/** Title, Scheduled, Blocklist and Tags cells of each row. */
	private List<String> rows() throws Exception {
		return TestDevices.onFx(() -> {
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < table().getItems().size(); i++) {
				String row = "";
				// Columns 0, 2, 3 and 8 are read. The separator goes before every column except
				// the first, so a row with empty cells looks like College Football|||.
				for (int column : new int[] {0, 2, 3, 8})
					row += (column > 0 ? "|" : "") + table().getColumns().get(column).getCellData(i);
				rows.add(row);
			}
			return rows;
		});
	}

	private static void act(Runnable action) throws Exception {
		// Wraps a void action so it can run through onFx, which returns a value.
		TestDevices.onFx(() -> {
			action.run();
			return null;
		});
	}
}
