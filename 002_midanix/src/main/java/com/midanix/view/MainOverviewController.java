/*
 * Drives the main window of a JavaFX tool that lists forms from a server with their record counts
 * and sizes, and can export that list or show one form's details. handleConnect and
 * handleFormDetails each build a DBCommands from the input fields or the selected row, bind the
 * status bar to its messages and run it on a new thread. Results come back through
 * handleTableRefresh and openDetailAlert, which push their UI work onto the JavaFX thread. The
 * server name stored at refresh time is later used by handleExport for the CSV file name.
 */
package com.midanix.view;

import com.midanix.MainApp;
import com.midanix.model.DBCommands;
import com.midanix.model.Form;
import com.midanix.model.ComparatorString;
import com.zaldetra.arsys.api.ARServerUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;

/**
 * The controller for the main view
 */
public class MainOverviewController {

	/**
	 * Each field starts as a plain new control, and FXMLLoader replaces it with the control from
	 * the FXML file when that file has a matching fx:id.
	 */
	@FXML
	private TextField serverName = new TextField();
	@FXML
	private TextField serverPort = new TextField();
	@FXML
	private TextField userName = new TextField();
	@FXML
	private TextField password = new TextField();
	@FXML
	private TableView<Form> entryTable = new TableView<Form>();
	@FXML
	private TableColumn<Form, String> formNameColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> totalSizeColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> tCountColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> tSizeColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> sCountColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> sSizeColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> hCountColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> hSizeColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> bCountColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> bSizeColumn = new TableColumn<Form, String>();
	@FXML
	private TableColumn<Form, String> bcCountColumn = new TableColumn<Form, String>();
	@FXML
	private Label recordCountLabel = new Label();
	@FXML
	private Label statusBar = new Label();

	/**
	 * The logger uses the MainApp class as its category, so its output shares that logger's
	 * configuration.
	 */
	private static Logger logger = Logger.getLogger(MainApp.class);
	/**
	 * Set only when a table refresh runs, so the export file name follows the server that produced
	 * the rows, even if the server field is edited afterwards.
	 */
	private static String loadedServerName;
	private DBCommands dbCommands;
	/**
	 * Public, and used by handleFormDetails as the connection for the detail query, so it must be
	 * set before a details request is made.
	 */
	public ARServerUser conn; 

	/**
	 * The constructor is called before the initialize() method.
	 */
	public MainOverviewController() {
	}

	/**
	 * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {

		// Initialize the table columns.
		formNameColumn.setCellValueFactory(cellData -> cellData.getValue().getName());
		// Each column reads its own property from the Form in the row, so the table redraws when
		// that property changes.
		totalSizeColumn.setCellValueFactory(cellData -> cellData.getValue().getTotalSize());
		tCountColumn.setCellValueFactory(cellData -> cellData.getValue().getTCount());
		tSizeColumn.setCellValueFactory(cellData -> cellData.getValue().getTSize());
		sCountColumn.setCellValueFactory(cellData -> cellData.getValue().getSCount());
		sSizeColumn.setCellValueFactory(cellData -> cellData.getValue().getSSize());
		hCountColumn.setCellValueFactory(cellData -> cellData.getValue().getHCount());
		hSizeColumn.setCellValueFactory(cellData -> cellData.getValue().getHSize());
		bCountColumn.setCellValueFactory(cellData -> cellData.getValue().getBCount());
		bSizeColumn.setCellValueFactory(cellData -> cellData.getValue().getBSize());
		bcCountColumn.setCellValueFactory(cellData -> cellData.getValue().getBCCount());

		// This does the sorting
		totalSizeColumn.setComparator(new ComparatorString());
		// Every column except the form name gets ComparatorString, while the name column keeps the
		// default string sort.
		tCountColumn.setComparator(new ComparatorString());
		tSizeColumn.setComparator(new ComparatorString());
		sCountColumn.setComparator(new ComparatorString());
		sSizeColumn.setComparator(new ComparatorString());
		hCountColumn.setComparator(new ComparatorString());
		hSizeColumn.setComparator(new ComparatorString());
		bCountColumn.setComparator(new ComparatorString());
		bSizeColumn.setComparator(new ComparatorString());
		bcCountColumn.setComparator(new ComparatorString());

	}

	public void setMainApp(MainApp mainApp) {
	}

	@FXML
	private void handleConnect() {

		// The field values are read once, when the button is pressed; later edits do not affect a
		// connection that is already running.
		dbCommands = new DBCommands(this, serverName.getText(), userName.getText(), password.getText(),
				serverPort.getText());
		// Binding before start() lets the first message reach the status bar, and a new bind
		// replaces the binding from any earlier run.
		statusBar.textProperty().bind(dbCommands.messageProperty());
		Thread dbThread = new Thread(dbCommands);
		dbThread.start();
	}

	public void handleTableRefresh(ObservableList<Form> formList) {

		// runLater queues the update on the JavaFX thread, so this method can be called from a
		// worker thread such as the one started in handleConnect.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				entryTable.setItems(formList);
				formNameColumn.setSortType(TableColumn.SortType.ASCENDING);
				// Sorts the new rows by form name, ascending, when they are shown.
				entryTable.getSortOrder().add(formNameColumn);

				// Show some totals
				int total = 0;
				for (Form form : formList) {
					// Only these three sizes are summed for the label; for example sizes 10, 4 and
					// 2 give a DB Size of 16 MB.
					total += (form.getTSizeInt() + form.getHSizeInt() + form.getBSizeInt());
				}
				loadedServerName = serverName.getText();
				recordCountLabel
						.setText("Connected Server: " + loadedServerName + "  Form Count: " + Form.formatInt(formList.size()).getValue()
								+ "  DB Size: " + Form.formatInt(total).getValue() + " MB");
			}
		});
	}

	@FXML
	private void handleExport() {
		ObservableList<Form> formList = entryTable.getItems();

		// Covers both a table that was never filled (null items) and an empty result; either way
		// the user gets an error alert and no file dialog.
		if (formList != null && formList.size() > 0) {
			File file = null;
			Date now = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// The server name is the one captured at the last refresh, and the date part uses the
			// yyyy-MM-dd pattern.
			String fileName = "APLDBSizeReport-" + loadedServerName + "-" + format.format(now) + ".csv";

			// Build CSV file
			StringBuffer sb = new StringBuffer();
			sb.append(
					"\"Form Name\",\"Table ID\",\"Total Size (MB)\",\"Data Records\",\"Data Size (MB)\",\"Security Records\",\"Security Size (MB)\",\"History Records\",\"History Size (MB)\",\"Attachment Records\",\"Attachment Size (MB)\",\"Attachment Count\"\n");
			int tCount;
			int sCount;
			int hCount;
			int bCount;
			int bcCount;
			int tSize;
			int sSize;
			int hSize;
			int bSize;
			for (Form form : formList) {
				// CSV escaping doubles inner quotes, so a name such as a"b is written as "a""b".
				String formName = form.getName().getValue().replace("\"", "\"\""); // Escape Quotes as per CSV rules
				int formID = form.getId();
				tCount = form.getTCountInt();
				sCount = form.getSCountInt();
				hCount = form.getHCountInt();
				bCount = form.getBCountInt();
				bcCount = form.getBCCountInt();
				tSize = form.getTSizeInt();
				sSize = form.getSSizeInt();
				hSize = form.getHSizeInt();
				bSize = form.getBSizeInt();

				sb.append("\"" + formName + "\"");
				sb.append("," + formID);
				// The total column adds all four sizes, for example 10 + 1 + 4 + 2 gives 17.
				sb.append("," + (tSize + sSize + hSize + bSize));
				sb.append("," + tCount);
				sb.append("," + tSize);
				sb.append("," + sCount);
				sb.append("," + sSize);
				sb.append("," + hCount);
				sb.append("," + hSize);
				sb.append("," + bCount);
				sb.append("," + bSize);
				sb.append("," + bcCount + "\n");
			}

			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialFileName(fileName);
			fileChooser.setTitle("Save Attachment");
			// A null owner means the dialog has no parent window, and a null result means the user
			// cancelled, so nothing is written.
			file = fileChooser.showSaveDialog(null);
			if (file != null) {
				// try-with-resources closes the stream even when the write fails, and the whole
				// CSV is written as UTF-8 in a single call.
				try (FileOutputStream fos = new FileOutputStream(file.toString())) {
					fos.write(sb.toString().getBytes(Charset.forName("UTF-8")));

				} catch (IOException e) {
					// A failed write is logged and shown to the user.
					logger.error("IOException writing output file: " + e.getMessage());
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setContentText("Error writing " + file + ": " + e.getMessage());
					alert.showAndWait();
				}
			}

		} else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			String content = "Please connect before trying to export the results";
			alert.setContentText(content);
			alert.showAndWait();
		}

	}

	@FXML
	private void copyTableName() {
		// This handler and the two after it do nothing when no row is selected.
		Form form = entryTable.getSelectionModel().getSelectedItem();
		if (form == null) {
			return;
		}
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(form.getName().getValue());
		clipboard.setContent(content);
	}

	@FXML
	private void copyTableID() {
		Form form = entryTable.getSelectionModel().getSelectedItem();
		if (form == null) {
			return;
		}
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		// The numeric ID is copied to the clipboard as decimal text.
		content.putString(String.valueOf(form.getId()));
		clipboard.setContent(content);
	}

	@FXML
	private void handleFormDetails() {
		Form form = entryTable.getSelectionModel().getSelectedItem();
		if (form == null) {
			return;
		}
		// This query uses the stored conn and the selected row's name and ID, not the text in the
		// connection fields.
		dbCommands = new DBCommands(this, conn, form.getName().getValue(), form.getId());
		Thread dbThread = new Thread(dbCommands);
		statusBar.textProperty().bind(dbCommands.messageProperty());
		dbThread.start();

	}

	/**
	 * Runs on the JavaFX thread through runLater. It expects FormName and FormID keys, and a
	 * missing key shows as null in the text. The Max value is shown only when Min is present.
	 */
	public void openDetailAlert(Map<String, String> formMap) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				String formName = formMap.get("FormName");
				String formID = formMap.get("FormID");
				String content = "Form Name:\t\t" + formName + "\n" + "Form ID:\t\t\t" + formID;
				if (formMap.containsKey("Min")) {
					content += "\n" + "Oldest Record:\t\t" + formMap.get("Min") + "\n"
							+ "Newest Record:\t" + formMap.get("Max");
				}

				// Log form details
				logger.info("Form Details: " + formName + " (" + formID + ")");
				if (formMap.containsKey("Min")) {
					logger.info("Oldest Record: " + formMap.get("Min"));
					logger.info("Newest Record: " + formMap.get("Max"));
				}

				// Format Details
				TextArea textArea = new TextArea(content);
				textArea.setEditable(false);
				textArea.setWrapText(true);

				// Put details in a grid
				GridPane gridPane = new GridPane();
				// Lets the grid, and with it the text area, grow to the full width of the dialog
				// pane.
				gridPane.setMaxWidth(Double.MAX_VALUE);

				gridPane.add(textArea, 0, 0);

				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle(formName + " Details");
				alert.getDialogPane().setContent(gridPane);

				alert.showAndWait();
			}
		});
	}

	public String getServerName() {
		return serverName.getText();
	}

	public void setServerName(String serverName) {
		this.serverName.setText(serverName);
	}

	public String getServerPort() {
		return serverPort.getText();
	}

	public void setServerPort(String tcpPort) {
		this.serverPort.setText(tcpPort);
	}

	public String getUserName() {
		return userName.getText();
	}

	public void setUserName(String userName) {
		this.userName.setText(userName);
	}

	/**
	 * Reads the same TextField that is passed as the password to DBCommands in handleConnect.
	 */
	public String getPassword() {
		return password.getText();
	}

	public void setPassword(String password) {
		this.password.setText(password);
	}

}
