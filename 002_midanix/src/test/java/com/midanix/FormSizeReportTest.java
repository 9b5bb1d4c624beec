/*
 * Starts the report window the way MainApp does and drives it against a server started once for
 * the class by TestServer. The tests cover connect, the form table with its totals, error
 * reporting, CSV export and the context-menu actions. UI reads and writes go through
 * TestServer.onFx, and waitFor polls until a condition holds, such as the status bar settling
 * after a connect. Each test gets a fresh stage that is closed afterwards, while the server keeps
 * running across tests.
 */
package com.midanix;

import static com.midanix.TestServer.onFx;
import static com.midanix.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.model.Form;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window as MainApp starts it, against the AR server stand-in. */
class FormSizeReportTest {

	/**
	 * Kept as text because it is typed into the port field.
	 */
	private static String port;
	private Stage stage;

	@BeforeAll
	static void startServer() throws Exception {
		port = String.valueOf(TestServer.start());
	}

	@BeforeEach
	void start() throws Exception {
		stage = onFx(() -> {
			Stage s = new Stage();
			new MainApp().start(s);
			return s;
		});
	}

	@AfterEach
	void close() throws Exception {
		onFx(() -> {
			stage.close();
			return null;
		});
	}

	private Node node(String id) {
		return stage.getScene().lookup("#" + id);
	}

	@SuppressWarnings("unchecked")
	private TableView<Form> table() {
		return (TableView<Form>) node("entryTable");
	}

	private String status() throws Exception {
		return onFx(() -> ((Label) node("statusBar")).getText());
	}

	private void connect(String port, String password) throws Exception {
		onFx(() -> {
			((TextField) node("serverName")).setText("127.0.0.1");
			((TextField) node("serverPort")).setText(port);
			((TextField) node("userName")).setText("Demo");
			((TextField) node("password")).setText(password);
			((Button) node("connectButton")).fire();
			return null;
		});
		// A connect counts as finished when the status reads Ready or starts with Error.
		waitFor(() -> ((Label) node("statusBar")).getText().matches("Ready|Error.*"));
	}

	private void select(String formName) throws Exception {
		onFx(() -> {
			table().getItems().stream().filter(f -> f.getName().get().equals(formName)).findFirst()
					.ifPresent(table().getSelectionModel()::select);
			return null;
		});
	}

	private void menu(int item) throws Exception {
		onFx(() -> {
			// Items are fired by position, in the order checked in startShowsTheEmptyReport: 0
			// copies the name, 1 the table ID, 2 opens details.
			MenuItem menuItem = table().getContextMenu().getItems().get(item);
			menuItem.fire();
			return null;
		});
	}

	/** Waits for the program's dialog, returns its content, and closes it with OK. */
	private String dialogText() throws Exception {
		waitFor(() -> dialog() != null);
		return onFx(() -> {
			DialogPane pane = dialog();
			// A details dialog holds a TextArea as the first child of a GridPane; plain alerts
			// carry content text instead.
			String text = pane.getContent() instanceof GridPane grid ? ((TextArea) grid.getChildren().get(0)).getText()
					: pane.getContentText();
			((Button) pane.lookupButton(ButtonType.OK)).fire();
			return text;
		});
	}

	private static DialogPane dialog() {
		// Returns the first open DialogPane, or null when there is none, so waitFor keeps polling.
		return Window.getWindows().stream().map(w -> w.getScene().getRoot())
				.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
	}

	@Test
	void startShowsTheEmptyReport() throws Exception {
		assertTrue(stage.isShowing());
		assertEquals("APL DB Size Report", stage.getTitle());
		assertEquals(11, onFx(() -> table().getColumns().size()));
		assertEquals(List.of("Copy Form Name", "Copy Table ID", "Form Details"),
				table().getContextMenu().getItems().stream().map(MenuItem::getText).collect(Collectors.toList()));
	}

	@Test
	void connectListsEveryFormWithCountsSizesAndTotals() throws Exception {
		connect(port, "demo");
		assertEquals("Ready", status());
		List<String> rows = onFx(() -> table().getItems().stream()
				.map(f -> String.join(" ", f.getName().get(), f.getTotalSize().get(), f.getTCount().get(), f.getTSize().get(),
						f.getSCount().get(), f.getSSize().get(), f.getHCount().get(), f.getHSize().get(),
						f.getBCount().get(), f.getBSize().get(), f.getBCCount().get()))
				.collect(Collectors.toList()));
		// The join form has no schemaType 1 id, so it is left out; the total leaves out the S size.
		assertEquals(List.of("Sample:Customers 0 2 0 0 0 0 0 0 0 0", "Sample:Documents 3 2 0 0 0 0 0 2 3 4",
				"Sample:Orders 6 20,000 4 1,500 1 2,500 2 0 0 0"), rows);
		// 9 MB is the sum of the three total sizes 0, 3 and 6.
		assertEquals("Connected Server: 127.0.0.1  Form Count: 3  DB Size: 9 MB",
				onFx(() -> ((Label) node("recordCountLabel")).getText()));
	}

	@Test
	void failedLoginShowsItsErrorInTheStatusBar() throws Exception {
		connect(port, "wrong");
		assertTrue(status().startsWith("Error Connecting to") && status().contains("Wrong user name or password"), status());
		// An empty port gives Connection refused, and the failed connects leave the table empty.
		connect("", "demo");
		assertTrue(status().contains("Connection refused"), status());
		assertTrue(onFx(() -> table().getItems().isEmpty()));
	}

	@Test
	void exportWritesTheCsvOrAlertsBeforeAConnect() throws Exception {
		// Fired with runLater so the modal alert does not block the test thread before dialogText
		// answers it.
		Platform.runLater(((Button) node("exportButton"))::fire);
		assertEquals("Please connect before trying to export the results", dialogText());

		connect(port, "demo");
		// The save dialog opens in the working directory with the report's name; Enter saves there.
		Path csv = Path.of("APLDBSizeReport-127.0.0.1-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".csv");
		Files.deleteIfExists(csv);
		try {
			onFx(() -> {
				javafx.application.Platform.runLater(((Button) node("exportButton"))::fire);
				return null;
			});
			// The native save dialog has no JavaFX nodes to fire, so the AWT Robot presses Enter
			// once a second, for up to 30 s, until the file appears. It then waits half a second
			// before reading the file.
			Robot robot = new Robot();
			for (int i = 0; i < 30 && !Files.exists(csv); i++) {
				Thread.sleep(1000);
				robot.mouseMove(20, 20);
				robot.keyPress(KeyEvent.VK_ENTER);
				robot.keyRelease(KeyEvent.VK_ENTER);
			}
			Thread.sleep(500);
			assertEquals(List.of(
					"\"Form Name\",\"Table ID\",\"Total Size (MB)\",\"Data Records\",\"Data Size (MB)\",\"Security Records\",\"Security Size (MB)\",\"History Records\",\"History Size (MB)\",\"Attachment Records\",\"Attachment Size (MB)\",\"Attachment Count\"",
					"\"Sample:Customers\",101,0,2,0,0,0,0,0,0,0,0", "\"Sample:Documents\",102,3,2,0,0,0,0,0,2,3,4",
					"\"Sample:Orders\",100,7,20000,4,1500,1,2500,2,0,0,0"), Files.readAllLines(csv));
		} finally {
			Files.deleteIfExists(csv);
		}
	}

	@Test
	void copyPutsTheSelectedFormsNameOrIdOnTheClipboard() throws Exception {
		connect(port, "demo");
		select("Sample:Documents");
		menu(0);
		assertEquals("Sample:Documents", onFx(() -> Clipboard.getSystemClipboard().getString()));
		menu(1);
		assertEquals("102", onFx(() -> Clipboard.getSystemClipboard().getString()));
	}

	@Test
	void formDetailsShowTheOldestAndNewestRecordDates() throws Exception {
		connect(port, "demo");
		select("Sample:Orders");
		menu(2);
		// Dates are written as MMM dd yyyy, with tabs padding each label from its value.
		assertEquals("Form Name:\t\tSample:Orders\nForm ID:\t\t\t100\nOldest Record:\t\tJan 01 2020\nNewest Record:\tMar 11 2022",
				dialogText());
		assertEquals("Ready", status());
	}
}
