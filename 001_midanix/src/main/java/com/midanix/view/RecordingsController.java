/*
 * Lists recordings from every server in MainApp.serverMap in a JavaFX table and keeps a local
 * store of them in step with the servers. showRecorded fetches each server's airing list and
 * compares a hash of each entry's JSON with the stored Recording. It reuses unchanged entries and
 * queues insert, update and delete statements for the rest. getRecordings puts that list in the
 * table and either restores the previous sort or applies the radio-button sort. The menu handlers
 * act on the current selection: export, analyze and watch start a Recording on its own thread,
 * while delete, protection, URL copy and CSV save call Functions helpers. The stage saved by
 * getRecordings owns the alerts these handlers show.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.ComparatorChannel;
import com.midanix.model.ComparatorDate;
import com.midanix.model.ComparatorDuration;
import com.midanix.model.ComparatorString;
import com.midanix.model.ComparatorTitle;
import com.midanix.model.Recording;
import com.midanix.model.TabloServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingsController {

	/**
	 * Holds sortAlpha and sortDate; sortTable reads whichever is selected.
	 */
	@FXML
	private ToggleGroup tableSortButtonGroup = new ToggleGroup();

	/**
	 * Multiple selection is turned on in initialize, so the handlers below read both the selected
	 * index and the whole selected-items list.
	 */
	@FXML
	private TableView<Recording> recordingTable = new TableView<Recording>();
	@FXML
	private TableColumn<Recording, String> recordingTitleColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> channelColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> dateColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> originalDateColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> lengthColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> comSkipColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> resolutionColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> sizeColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> mbpsColumn = new TableColumn<Recording, String>();
	@FXML
	private RadioButton sortAlpha = new RadioButton();
	@FXML
	private RadioButton sortDate = new RadioButton();
	@FXML
	private TableColumn<Recording, String> tabloColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> tabloRecordingStatusColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> statusColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> descriptionColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> cleanColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> audioColumn = new TableColumn<Recording, String>();
	@FXML
	private TableColumn<Recording, String> thumbnailsColumn = new TableColumn<Recording, String>();

	@FXML
	private Label hdStatus = new Label();

	/**
	 * handleRightClick adds these three items to the table's context menu and removes them again,
	 * depending on the selection.
	 */
	@FXML
	private MenuItem protectMenuItem = new MenuItem();
	@FXML
	private MenuItem unprotectMenuItem = new MenuItem();
	@FXML
	private MenuItem copyURLMenuItem = new MenuItem();

	/**
	 * Set by getRecordings and used as the owner of most alerts; it stays null until getRecordings
	 * has run once.
	 */
	private Stage stage;

	private static Logger logger = Logger.getLogger(MainApp.class);

	/**
	 * FXMLLoader calls this after injection. Each column gets a factory that wraps one Recording
	 * getter in a new SimpleStringProperty. That property is a snapshot taken when the cell is
	 * built, so later changes to the Recording show only after the table refreshes its cells.
	 */
	@FXML
	private void initialize() {
		recordingTitleColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getOutputTitle()));
		channelColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getChannelNetwork()));
		dateColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getDatetimeS()));
		originalDateColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getOriginalAirDate()));
		comSkipColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getComSkip()));
		lengthColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getDuration()));
		resolutionColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getResolution()));
		sizeColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getSizeS()));
		mbpsColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getMbps()));
		tabloColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getTabloName()));
		tabloRecordingStatusColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getRecordingState()));

		// PropertyValueFactory looks for a messageProperty() method first, so if Recording has
		// one, this column follows later changes live, unlike the snapshot columns above.
		statusColumn.setCellValueFactory(new PropertyValueFactory<Recording, String>("message"));

		// The boolean flags are shown as the text "true" or "false" through String.valueOf.
		cleanColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(String.valueOf(cellData.getValue().isClean())));
		audioColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAudio()));
		thumbnailsColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				String.valueOf(cellData.getValue().isThumbnailsGenerated())));
		descriptionColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getDescription()));

		// These columns get custom comparators; the other columns sort by the column's default
		// comparator.
		recordingTitleColumn.setComparator(new ComparatorTitle());
		channelColumn.setComparator(new ComparatorChannel());
		sizeColumn.setComparator(new ComparatorString());
		mbpsColumn.setComparator(new ComparatorString());
		dateColumn.setComparator(new ComparatorDate());
		lengthColumn.setComparator(new ComparatorDuration());

		resolutionColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
		sizeColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

		// The commercial-skip column stays only if at least one server passes both the isVersion
		// check and isComSkip; otherwise it is taken out of the table.
		boolean comSkipAvailable = false;

		for (TabloServer server : MainApp.serverMap.values()) {
			if (server.isVersion("2.2.26") && server.isComSkip()) {
				comSkipAvailable = true;
			}
		}
		if (!comSkipAvailable) {
			recordingTable.getColumns().remove(comSkipColumn);
		}

		// With zero or one server every row would carry the same server name, so that column is
		// dropped.
		if (MainApp.serverMap.size() < 2) {
			recordingTable.getColumns().remove(tabloColumn);
		}

		recordingTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// Each row rebuilds its tooltip whenever hover changes to true. The image URL is the
		// server root URL plus "/images/" plus the recording's image ID. If no server matches the
		// recording's SID, getTooltipImage receives null.
		recordingTable.setRowFactory(tv -> {
			final TableRow<Recording> row = new TableRow<>();
			row.hoverProperty().addListener(ov -> {
				Recording recording = row.getItem();
				if (recording != null && row.isHover()) {
					TabloServer tablo = Functions.getTabloBySID(recording.getSid());
					String imageURL = null;
					if (tablo != null) {
						imageURL = tablo.getRootURL() + "/images/" + recording.getImageID();
					}
					row.setTooltip(Functions.getTooltipImage(imageURL));
				}
			});
			return row;
		});

	}

	/**
	 * Reloads the table from showRecorded. With retainSort true, the sort columns active before
	 * the reload are put back; otherwise sortTable applies the radio-button choice. Every row's
	 * progress is cleared after the load, and the status label is refreshed in either case.
	 */
	public void getRecordings(Stage stage, boolean retainSort) {

		this.stage = stage;

		ObservableList<Recording> recordedList = showRecorded();

		if (recordedList != null) {
			// setItems clears the sort order, so it is kept here to be put back.
			List<TableColumn<Recording, ?>> sortOrder = new ArrayList<TableColumn<Recording, ?>>(recordingTable.getSortOrder());
			// resizeColumns runs after setItems so that column widths are computed from the new
			// rows.
			recordingTable.setItems(recordedList);
			Functions.resizeColumns(recordingTable);
			if (retainSort) {
				recordingTable.getSortOrder().setAll(sortOrder);
			} else {
				sortTable();
			}

			// Rows reused unchanged from the store keep their earlier progress, so clearing it for
			// every row after loading resets all of them alike.
			for (Recording recording : recordingTable.getItems()) {
				recording.clearProgress();
			}

		} else {
			logger.info("The Recorded list is null");
		}

		hdStatus.setText(Functions.getHDStats());
	}

	/**
	 * Refreshing keeps whatever sort the user set, unlike a first load that can pass false.
	 */
	@FXML
	public void handleRefreshRecordings() {
		getRecordings(stage, true);
	}

	public void handleHover(Recording recording) {
	}

	/**
	 * Export and analyze share exportRecord; only the analyze flag given to each Recording
	 * differs.
	 */
	@FXML
	private void handleExportRecord() {
		exportRecord(false);
	}

	@FXML
	private void handleAnalyzeRecord() {
		exportRecord(true);
	}

	/**
	 * The confirmation is asked once for the whole selection. Only recordings for which
	 * Functions.deleteRecording returns true leave the table; a recording that fails to delete
	 * stays listed.
	 */
	@FXML
	private void handleDeleteRecord() {
		int selectedIndex = recordingTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex > -1) {

			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.initOwner(stage);
			alert.setTitle("Confirm Delete");
			alert.setContentText("Are you sure you want to delete selected record(s)");

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == ButtonType.OK) {
				ObservableList<Recording> selectedItems = recordingTable.getSelectionModel().getSelectedItems();
				List<String> recordingURLList = new ArrayList<String>();
				// Removals are collected first and done after the loop, because selectedItems is
				// tied to the table's items and removing rows while iterating it would change the
				// list being walked.
				List<Recording> deleteRecordingList = new ArrayList<Recording>();
				for (Recording recording : selectedItems) {
					if (Functions.deleteRecording(recording)) {
						recordingURLList.add(recording.getPath());
						deleteRecordingList.add(recording);
					}
				}
				for (Recording recording : deleteRecordingList) {
					recordingTable.getItems().remove(recording);
				}
			}
		} else {
			// Nothing selected.
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(stage);
			alert.setTitle("No Selection");
			alert.setHeaderText("No Recording Selected");
			alert.setContentText("Please select a Recording from the table.");

			alert.showAndWait();
		}

	}

	/**
	 * Public so that another object can remove a single row once its own delete has succeeded.
	 */
	public void handleDeleteOnSuccess(Recording recording) {
		recordingTable.getItems().remove(recording);
	}

	/**
	 * Checks four settings in turn and stops at the first failure with an error alert: the output
	 * program is set, that path exists, the output directory is set, and that path exists. It then
	 * starts every selected recording whose state is "Finished"; any other selected recording gets
	 * the status "Not Finished Yet" instead.
	 */
	private void exportRecord(boolean analyze) {
		String outputProgramS = Functions.getSetting("OutputProgram");

		if (outputProgramS == null || outputProgramS.isEmpty()) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("Select Valid Output Program");
			alert.setHeaderText("No program selected");
			alert.setContentText("Please select a valid output program in settings.");
			alert.showAndWait();
			return;
		}

		File file = new File(outputProgramS);

		if (file.exists()) {
			// continue
		} else {
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("Select Valid Output Program");
			alert.setHeaderText("No program selected");
			alert.setContentText("Please select a valid output program in settings.");
			alert.showAndWait();
			return;
		}

		String outputDirS = Functions.getSetting("OutputDir");

		if (outputDirS == null || outputDirS.isEmpty()) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("Select Valid Output Directory");
			alert.setHeaderText("No directory selected");
			alert.setContentText("Please select a valid output directory in settings.");
			alert.showAndWait();
			return;
		}

		file = new File(outputDirS);

		if (file.exists()) {
			// continue
		} else {
			Alert alert = new Alert(AlertType.ERROR);
			alert.initOwner(stage);
			alert.setTitle("Select Valid Output Directory");
			alert.setHeaderText("No directory selected");
			alert.setContentText("Please select a valid output directory in settings.");
			alert.showAndWait();
			return;
		}

		// getSelectedIndex is -1 only when nothing is selected; with several rows selected, the
		// loop below still walks all of them.
		int selectedIndex = recordingTable.getSelectionModel().getSelectedIndex();

		if (selectedIndex > -1) {
			ObservableList<Recording> selectedItems = recordingTable.getSelectionModel().getSelectedItems();

			for (Recording recording : selectedItems) {
				if (recording.getRecordingState().equals("Finished")) {
					recording.setProgram(outputProgramS);
					recording.setOutDir(outputDirS);
					recording.setExport(true);
					recording.setAnalyze(analyze);
					// Gives the running recording a reference to this controller, such as for
					// handleDeleteOnSuccess.
					recording.setController(this);

					// The failure handler only logs: the row stays in the table and no alert is
					// shown.
					recording.setOnFailed(e -> {
						Throwable ex = recording.getException();

						if (ex != null) {
							logger.error("The task failed with the following exception:");
							logger.error(ex.getCause());
							logger.error(ex.getMessage());
							logger.error(ex.getStackTrace());
							ex.printStackTrace();
						} else {
							logger.error("Task failed without exception");
						}
						logger.error("Recording Task failed");
					});

					Thread thread = new Thread(recording);
					// Daemon threads do not keep the JVM running, so closing the application ends
					// any export still in progress.
					thread.setDaemon(true);
					thread.start();
				} else {
					recording.setExpStatus("Not Finished Yet");
				}
			}
		} else {
			// Nothing selected.
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(stage);
			alert.setTitle("No Selection");
			alert.setHeaderText("No Recording Selected");
			alert.setContentText("Please select a Recording from the table.");

			alert.showAndWait();
		}

	}

	/**
	 * Only the row at the selected index is played, even when several are selected. The output
	 * program setting is passed without the checks that exportRecord makes. The thread is not a
	 * daemon, so it keeps the JVM alive until it ends.
	 */
	@FXML
	private void handleWatchRecord() {

		int selectedIndex = recordingTable.getSelectionModel().getSelectedIndex();

		if (selectedIndex > -1) {
			Recording selectedRecording = recordingTable.getItems().get(selectedIndex);
			selectedRecording.setProgram(Functions.getSetting("OutputProgram"));
			selectedRecording.setWatch(true);
			Thread thread = new Thread(selectedRecording);
			thread.start();
		} else {
			// Nothing selected.
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(stage);
			alert.setTitle("No Selection");
			alert.setHeaderText("No Recording Selected");
			alert.setContentText("Please select a Recording from the table.");

			alert.showAndWait();
		}

	}

	/**
	 * Alphabetical sorts by title ascending, with date ascending as the tie-break for equal
	 * titles. Date sorts by the date column alone, descending. If neither button is selected, the
	 * current sort order is left as it is.
	 */
	@FXML
	private void sortTable() {
		if (sortAlpha.isSelected()) {
			recordingTable.getSortOrder().clear();
			recordingTitleColumn.sortTypeProperty().set(SortType.ASCENDING);
			recordingTable.getSortOrder().add(recordingTitleColumn);
			dateColumn.sortTypeProperty().set(SortType.ASCENDING);
			recordingTable.getSortOrder().add(dateColumn);
		} else if (sortDate.isSelected()) {
			recordingTable.getSortOrder().clear();
			dateColumn.sortTypeProperty().set(SortType.DESCENDING);
			recordingTable.getSortOrder().add(dateColumn);
		}
	}

	/**
	 * Runs only when exactly one row is selected, so the loop body runs once. It copies the first
	 * entry of that recording's playlist to the system clipboard.
	 */
	@FXML
	private void handlStreamingURL() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();

		ObservableList<Recording> selectedItems = recordingTable.getSelectionModel().getSelectedItems();

		if (selectedItems.size() == 1) {
			for (Recording recording : selectedItems) {
				content.putString(Recording.getPlaylist(recording).get(0));
				clipboard.setContent(content);
			}
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(stage);
			alert.setTitle("Selection Problem");
			alert.setContentText("Please select one and only one record for this option");

			alert.showAndWait();
		}
	}

	/**
	 * Copies the recording's path, which showRecorded builds as the server root URL followed by
	 * the airing entry.
	 */
	@FXML
	private void handlRecordingURL() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();

		ObservableList<Recording> selectedItems = recordingTable.getSelectionModel().getSelectedItems();

		if (selectedItems.size() == 1) {
			for (Recording recording : selectedItems) {
				content.putString(recording.getPath());
				clipboard.setContent(content);
			}
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(stage);
			alert.setTitle("Selection Problem");
			alert.setContentText("Please select one and only one record for this option");

			alert.showAndWait();
		}

	}

	/**
	 * All three items are removed first so that repeated right-clicks never add duplicates. Then
	 * the first selected recording decides whether Protect or Unprotect is offered, and Copy URL
	 * is added after it. With an empty selection, none of the three appear.
	 */
	@FXML
	private void handleRightClick() {
		ObservableList<Recording> recordingList = recordingTable.getSelectionModel().getSelectedItems();
		recordingTable.getContextMenu().getItems().remove(protectMenuItem);
		recordingTable.getContextMenu().getItems().remove(unprotectMenuItem);
		recordingTable.getContextMenu().getItems().remove(copyURLMenuItem);
		if (recordingList != null && !recordingList.isEmpty()) {
			Recording recording = recordingList.get(0);

			if (recording.isRecProtected()) {
				recordingTable.getContextMenu().getItems().remove(protectMenuItem);
				recordingTable.getContextMenu().getItems().add(unprotectMenuItem);
			} else {
				recordingTable.getContextMenu().getItems().add(protectMenuItem);
				recordingTable.getContextMenu().getItems().remove(unprotectMenuItem);
			}

			recordingTable.getContextMenu().getItems().add(copyURLMenuItem);
		}
	}

	/**
	 * Sends the opposite of the current protected flag to the server, then reloads with the sort
	 * kept so the menu and rows show the new state.
	 */
	@FXML
	private void handleModifyProtection() {
		Recording recording = recordingTable.getSelectionModel().getSelectedItem();
		if (recording.isRecProtected()) {
			Functions.modifyRecording(recording.getPath(), "protected", "false");
		} else {
			Functions.modifyRecording(recording.getPath(), "protected", "true");
		}
		handleRefreshRecordings();
	}

	/**
	 * Builds the table list and brings the store up to date in one pass. Stored Recordings are
	 * keyed by path. For each server, the airing list gives relative entries, and processBatch
	 * returns their details in one JSON object keyed by those entries. All SQL is collected and
	 * run as one list at the end.
	 */
	public ObservableList<Recording> showRecorded() {

		List<String> retrievedList = new ArrayList<String>();

		List<String> typeList = new ArrayList<String>();

		typeList.add("Recording");

		List<String> objectList = Functions.getObjectList(typeList).get("Recording");

		Map<String, Recording> recordingDBMap = new HashMap<String, Recording>();

		// Each stored value is a serialized Recording; its path becomes the key that is matched
		// against the paths fetched below.
		for (String string : objectList) {
			Recording tempRecording = (Recording) Functions.deserializeObject(string);
			recordingDBMap.put(tempRecording.getPath(), tempRecording);
		}

		ObservableList<Recording> recordingList = FXCollections.observableArrayList();

		List<String> sqlList = new ArrayList<String>();

		for (TabloServer server : MainApp.serverMap.values()) {
			logger.info("Starting: " + server.getName() + " recording list");
			JSONArray recordingsArray = Functions.getJsonArrayFromGet(server.getRootURL() + "/recordings/airings");
			JSONObject recordingBatchJSON = Functions.processBatch(server.getRootURL(), recordingsArray);
			if (recordingsArray != null) {
				Recording recording;

				for (Object object : recordingsArray) {

					try {
						// The path is the server root URL followed by the entry exactly as the
						// list gave it, and it is recorded before anything that can fail.
						String path = server.getRootURL() + object;
						retrievedList.add(path);

						JSONObject recordingJSON = recordingBatchJSON.getJSONObject(object.toString());

						// The hash of the entry's JSON text decides reuse. For example, if path P
						// is stored with hash h1 and the server's JSON now hashes to h2, a new
						// Recording is built and an update is queued; if the hash is still h1, the
						// stored object is shown without rebuilding.
						String hash = Functions.generateHash(recordingJSON.toString());

						if (recordingDBMap.containsKey(path)) {

							if (recordingDBMap.get(path).getHash().equals(hash)) {
								recordingList.add(recordingDBMap.get(path));
							} else {
								recording = new Recording(server, recordingJSON);
								recordingList.add(recording);
								sqlList.add("update object set value = '" + sqlLiteral(Functions.serializeObject(recording))
										+ "' where type = 'Recording' and path = '" + sqlLiteral(recording.getPath()) + "'");
							}

						} else {
							recording = new Recording(server, recordingJSON);
							recordingList.add(recording);

							sqlList.add("insert into object (type, path, value) values ('Recording','"
									+ sqlLiteral(recording.getPath()) + "','"
									+ sqlLiteral(Functions.serializeObject(recording)) + "')");
						}
					} catch (Exception e) {
						// A failing entry is logged and left out of the table. Its path is already in
						// retrievedList, so its stored row is kept. Other entries and servers still load.
						logger.error("Error reading recording " + object + ": " + e.getMessage());
						continue;
					}
				}
			}
		}

		// Any stored path missing from retrievedList is deleted. That includes every path of a
		// server whose list came back null.
		for (String path : recordingDBMap.keySet()) {
			if (!retrievedList.contains(path)) {
				sqlList.add("delete from object where type = 'Recording' and path = '" + sqlLiteral(path) + "'");
			}
		}

		if (sqlList.size() > 0) {
			logger.info("Starting Recording DB Updates");
			Functions.insertUpdateList(sqlList);
		}

		logger.info("Finished recording list");

		return recordingList;
	}

	/**
	 * Doubles each single quote so the value fits inside a single-quoted SQL literal; for example,
	 * O'Brien becomes O''Brien. A null value stays null, and string concatenation then writes it
	 * as the text null.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Writes one header line and then one line per row in current table order, with ten quoted
	 * fields each. An empty table gets an error alert instead; that alert has no owner set.
	 */
	@FXML
	private void handleSaveToCSV() {
		String content;

		if (recordingTable != null && recordingTable.getItems().size() > 0) {
			StringBuffer sb = new StringBuffer();

			sb.append("\"Title\",\"Channel\",\"Date\",\"Commercial Skip\",\"Length\","
					+ "\"Resolution\",\"Size\",\"Mbps\",\"Tablo\",\"Recording Status\"" + System.lineSeparator());

			for (Recording recording : recordingTable.getItems()) {
				// The replacement text is backslash, quote, quote; replaceAll reads the backslash
				// as escaping the next quote, so each quote in a title is doubled, for example a"b
				// becomes a""b.
				sb.append("\"" + recording.getOutputTitle().replaceAll("\"", "\\\"\""));
				sb.append("\",\"" + recording.getChannelNetwork());
				sb.append("\",\"" + recording.getDatetimeS());
				sb.append("\",\"" + recording.getComSkip());
				sb.append("\",\"" + recording.getDuration());
				sb.append("\",\"" + recording.getResolution());
				// Uses getSize rather than the getSizeS text shown in the size column.
				sb.append("\",\"" + recording.getSize());
				sb.append("\",\"" + recording.getMbps());
				sb.append("\",\"" + recording.getTabloName());
				sb.append("\",\"" + recording.getRecordingState() + "\"");
				sb.append(System.lineSeparator());
			}

			Functions.saveTable(sb);
		} else {
			Alert alert = new Alert(AlertType.ERROR);
			content = "Please have results in the table first";
			alert.setContentText(content);
			alert.showAndWait();
		}
	}

}
