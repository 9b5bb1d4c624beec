/*
 * Backs the JavaFX settings dialog: it loads saved settings and database rows into its controls,
 * lets the user edit them, and writes them back on OK. initialize fills the checkboxes and text
 * fields from Functions.getSetting, then fills the server table and the two auto-record tables
 * through JDBC queries. Server active flags and most fields change only in memory until handleOk
 * saves each value with Functions.updateSetting, updates each server row, calls
 * MainApp.processTablos and closes. The commercial-skip actions and the auto-record add and delete
 * actions take effect at once, and the auto-record tables are reloaded after each one. setStage
 * must run before cancel, OK or any help alert, since all of them use the stage.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.ComparatorDate;
import com.midanix.model.Constants;
import com.midanix.model.NVPair;
import com.midanix.model.TabloServer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class SettingsController {
	
	/**
	 * Logs under MainApp's logger rather than this class's, so these messages share that logger's
	 * configuration.
	 */
	private static Logger logger = Logger.getLogger (MainApp.class);
	/**
	 * Set by setStage. Closed by handleCancel and handleOk, and used as the owner of the template
	 * help alerts.
	 */
	private Stage stage;
	@FXML
	private CheckBox discoverOnStartCheckBox = new CheckBox();
	@FXML
	private CheckBox saveWindowSettingsCheckBox = new CheckBox();
	@FXML
	private TableView <TabloServer> serverTable = new TableView<>();
	@FXML
	private TableColumn <TabloServer, String> serverActiveColumn = new TableColumn<>();
	@FXML
	private TableColumn <TabloServer, String> serverIPColumn = new TableColumn<>();
	@FXML
	private TableColumn <TabloServer, String> serverNameColumn = new TableColumn<>();
	@FXML
	private TableColumn <TabloServer, String> serverVersionColumn = new TableColumn<>();
	@FXML
	private TableColumn <TabloServer, String> serverSIDColumn = new TableColumn<>();
	@FXML 
	private MenuItem markActiveMenu = new MenuItem();
	@FXML 
	private MenuItem markInactiveMenu = new MenuItem();
	@FXML
	private TextField outputProgram = new TextField();
	@FXML
	private TextField outputDir = new TextField();
	@FXML
	private TextField tempDir = new TextField();
	@FXML
	private CheckBox deleteAfterExportCheckBox = new CheckBox();
	@FXML
	private CheckBox overwriteExistingOnExportCheckBox = new CheckBox();
	@FXML
	private TextField seriesFileFormat = new TextField();
	@FXML
	private Label seriesFileFormatExample = new Label();
	@FXML
	private TextField sportFileFormat = new TextField();
	@FXML
	private Label sportFileFormatExample = new Label();
	@FXML
	private TextField movieFileFormat = new TextField();
	@FXML
	private Label movieFileFormatExample = new Label();
	@FXML
	private TableView <NVPair> 	autoRecordSettingsTable = new TableView<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordSettingsTypeColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordSettingsValueColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordSettingsSeriesColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordSettingsSIDColumn = new TableColumn<>();
	@FXML
	private TableView <NVPair> 	autoRecordHistoryTable = new TableView<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordHistoryTypeColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordHistoryTitleColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordHistoryDateColumn = new TableColumn<>();
	@FXML
	private TableColumn <NVPair, String> autoRecordHistorySIDColumn = new TableColumn<>();
	
	/**
	 * Must be called by whoever opens the dialog, after loading the FXML and before the user can
	 * press a button.
	 */
	public void setStage (Stage stage) {
		this.stage = stage;
	}
	
	@FXML
	private void initialize () {
		
		// A checkbox is selected only when the stored value is exactly "true"; any other value
		// leaves it unchecked.
		if (Functions.getSetting("DiscoverOnStartup").equals("true")) {
			discoverOnStartCheckBox.setSelected(true);
		}
		
		if (Functions.getSetting("SaveWindowSettings").equals("true")) {
			saveWindowSettingsCheckBox.setSelected(true);
		}
		
		serverActiveColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getActive()));
		serverIPColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getIpAddress()));	
		serverNameColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));	
		serverVersionColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVersion()));	
		serverSIDColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSid()));
		
		// Runs once here. getTabloServer appends without clearing, so another call would duplicate
		// the rows.
		getTabloServer ();
		
		outputProgram.setText(Functions.getSetting("OutputProgram"));
		outputDir.setText(Functions.getSetting("OutputDir"));
		tempDir.setText(Functions.getSetting("TempDir"));
		
		if (Functions.getSetting("DeleteAfterExport").equals("true")) {
			deleteAfterExportCheckBox.setSelected(true);
		}
		if (Functions.getSetting("OverwriteExistingOnExport").equals("true")) {
			overwriteExistingOnExportCheckBox.setSelected(true);
		}
		
		// A null or blank stored template falls back to the default, so the field and its example
		// label never start empty.
		if (Functions.getSetting("SeriesFileFormat") == null || Functions.getSetting("SeriesFileFormat").isBlank()) {
			seriesFileFormat.setText("%1 - S%2E%3 - %4");
		}
		else {
			seriesFileFormat.setText(Functions.getSetting("SeriesFileFormat"));
		}
		// Renders a preview of the template with a null second argument;
		// handleSeriesFileNameTemplate refreshes the same label when the text changes.
		seriesFileFormatExample.setText(Functions.formatSeriesFileName(seriesFileFormat.getText(), null));
		
		if (Functions.getSetting("SportFileFormat") == null || Functions.getSetting("SportFileFormat").isBlank()) {
			sportFileFormat.setText("%1 - %2");
		}
		else {
			sportFileFormat.setText(Functions.getSetting("SportFileFormat"));
		}
		sportFileFormatExample.setText(Functions.formatSportFileName(sportFileFormat.getText(), null));
		
		if (Functions.getSetting("MovieFileFormat") == null || Functions.getSetting("MovieFileFormat").isBlank()) {
			movieFileFormat.setText("%1 (%2)");
		}
		else {
			movieFileFormat.setText(Functions.getSetting("MovieFileFormat"));
		}
		movieFileFormatExample.setText(Functions.formatMovieFileName(movieFileFormat.getText(), null));
		
		autoRecordSettingsTypeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getType()));
		autoRecordSettingsValueColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue()));	
		autoRecordSettingsSeriesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getType2()));	
		autoRecordSettingsSIDColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSid()));
		
		getAutoRecordSettings ();
		// Multiple selection lets handleDeleteAutoRecord remove several rules in one action.
		autoRecordSettingsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		autoRecordSettingsTypeColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
		autoRecordSettingsValueColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
		// Rows sort by type first, then by value within the same type, both ascending.
		autoRecordSettingsTable.getSortOrder().add(autoRecordSettingsTypeColumn);
		autoRecordSettingsTable.getSortOrder().add(autoRecordSettingsValueColumn);
		
		autoRecordHistoryTypeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getType()));
		autoRecordHistoryTitleColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue()));	
		autoRecordHistoryDateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getType2()));	
		autoRecordHistorySIDColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSid()));
		// Dates are compared with ComparatorDate instead of plain string order, so the date sort
		// follows the comparator's rules.
		autoRecordHistoryDateColumn.setComparator(new ComparatorDate ());
		getAutoRecordHistory ();
		autoRecordHistoryTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		autoRecordHistoryDateColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
		autoRecordHistoryTitleColumn.sortTypeProperty().set(TableColumn.SortType.ASCENDING);
		// History sorts by date, then by title for rows with the same date.
		autoRecordHistoryTable.getSortOrder().add(autoRecordHistoryDateColumn);
		autoRecordHistoryTable.getSortOrder().add(autoRecordHistoryTitleColumn);
		
	}
	
	@FXML
	private void handleOutputProgramSelection () {
		FileChooser fileChooser = new FileChooser();
		// The dialog has no owner window. Cancelling returns null, which leaves the field
		// unchanged.
		File selectedFile = fileChooser.showOpenDialog(null);
		if (selectedFile != null) {
			outputProgram.setText(selectedFile.getAbsolutePath());
		}
	}
	
	@FXML
	private void handleOutputDirSelection () {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File selectedDirectory = directoryChooser.showDialog(null);
		if (selectedDirectory != null) {
			outputDir.setText(selectedDirectory.getAbsolutePath());
		}
	}
	
	@FXML
	private void handleTempDirSelection () {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		File selectedDirectory = directoryChooser.showDialog(null);
		if (selectedDirectory != null) {
			tempDir.setText(selectedDirectory.getAbsolutePath());
		}
	}
	
	@FXML
	private void handleCancel () {
		stage.close();
	}
	
	/**
	 * Both items are removed before one is added back, so repeated right-clicks never stack
	 * duplicate items. A selected active server gets only "mark inactive", an inactive one only
	 * "mark active", and with no selection neither is shown.
	 */
	@FXML
	private void handleRightClick () {
		
		TabloServer tabloServer = serverTable.getSelectionModel().getSelectedItem();
		
		serverTable.getContextMenu().getItems().remove(markActiveMenu);
		serverTable.getContextMenu().getItems().remove(markInactiveMenu);
		
		if (tabloServer != null) {
			if (tabloServer.isActive()) {
				serverTable.getContextMenu().getItems().add(markInactiveMenu);
			}
			else {
				serverTable.getContextMenu().getItems().add(markActiveMenu);
			}
		}	
	}
	
	@FXML
	private void handleMarkActive () {
		changeTabloState ("true");
	}
	
	@FXML
	private void handleMarkInactive () {
		changeTabloState ("false");
	}
	
	/**
	 * Changes only the in-memory TabloServer. The database is updated in handleOk, so Cancel
	 * discards the change. It relies on a selected row, which handleRightClick ensures by showing
	 * the items only when a server is selected.
	 */
	private void changeTabloState (String state) {
	
		serverTable.getSelectionModel().getSelectedItem().setActive(state);
		serverTable.refresh();
	}
	
	@FXML
	private void handleEnableComSkip () {
		changeComSkip ("on");
	}
	
	@FXML
	private void handleDisableComSkip () {
		changeComSkip ("off");
	}
	
	/**
	 * Unlike the active flag, this sends the change to the selected server at once, posting a JSON
	 * body to its settings URL. For state "on" the body is {"commercial_skip": "on"}. A server
	 * must be selected first.
	 */
	private void changeComSkip (String state) {
		
		TabloServer tabloServer = serverTable.getSelectionModel().getSelectedItem();
		Functions.modifyShow(tabloServer.getRootURL() + Constants.urlSettingsInfo, "{\"commercial_skip\": \"" + state + "\"}");
		serverTable.refresh();
	}
	
	/**
	 * Saves every setting, whether or not it changed. Checkboxes become "true" or "false", and
	 * text fields are stored as typed, including empty text.
	 */
	@FXML
	private void handleOk () {
		
		if (discoverOnStartCheckBox.isSelected()) {
			Functions.updateSetting ("DiscoverOnStartup", "true");
		}
		else {
			Functions.updateSetting ("DiscoverOnStartup", "false");
		}
		
		if (saveWindowSettingsCheckBox.isSelected()) {
			Functions.updateSetting ("SaveWindowSettings", "true");
		}
		else {
			Functions.updateSetting ("SaveWindowSettings", "false");
		}
		
		// Writes one row per server in the table, keyed by sid. Each update opens its own
		// connection through executeUpdate, and a failure is logged without stopping the loop.
		List <TabloServer> tabloList = serverTable.getItems();
		for (TabloServer tabloServer : tabloList) {
			executeUpdate ("update server set active = ? where sid = ?", tabloServer.getActive(), tabloServer.getSid());
		}
		
		Functions.updateSetting ("OutputProgram", outputProgram.getText());
		Functions.updateSetting ("OutputDir", outputDir.getText());
		Functions.updateSetting ("TempDir", tempDir.getText());
		
		if (deleteAfterExportCheckBox.isSelected()) {
			Functions.updateSetting("DeleteAfterExport", "true");
		}
		else {
			Functions.updateSetting("DeleteAfterExport", "false");
		}
		
		if (overwriteExistingOnExportCheckBox.isSelected()) {
			Functions.updateSetting("OverwriteExistingOnExport", "true");
		}
		else {
			Functions.updateSetting("OverwriteExistingOnExport", "false");
		}
		
		Functions.updateSetting("SeriesFileFormat", seriesFileFormat.getText());
		Functions.updateSetting("SportFileFormat", sportFileFormat.getText());
		Functions.updateSetting("MovieFileFormat", movieFileFormat.getText());
		
		// Called only after every setting and server row has been written, then the dialog closes.
		MainApp.processTablos();
		
		stage.close();
	}
	
	/**
	 * The local stage shadows the field. It is the child window for the auto-record dialog, and
	 * this dialog's own stage stays as it is.
	 */
	@FXML
	private void handleAddAutoRecord () {
		Stage stage = new Stage();
		stage.setTitle("Auto Record"); 
    	FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainApp.class.getResource("view/AutoRecord.fxml"));
        
        AnchorPane page = null;
        try {
        	page = (AnchorPane) loader.load();
        } 
        catch (IOException e) {
        	logger.error ("Unable to load auto record: " + e.getMessage());
        	// If the FXML cannot be loaded, the failure is logged and no window opens.
        	return;
        }

        Scene scene = new Scene(page);
        stage.setScene(scene);
        
        // Tell the controller the stage.
        AutoRecordController controller = loader.getController();
        controller.setStage(stage);

        // Blocks until the auto-record window closes, so the reload below picks up any rule it
        // saved.
        stage.showAndWait();
        getAutoRecordSettings ();
	}
	
	/**
	 * Deletes the selected auto-record rules from the database, then reloads the table from it.
	 */
	@FXML
	private void handleDeleteAutoRecord () {
	
		List <NVPair> autoRecordList = autoRecordSettingsTable.getSelectionModel().getSelectedItems();
		
		// Rows are removed only in the database during the loop. The table is rebuilt after the
		// loop, so the selection list does not change while it is being iterated.
		for (NVPair autoRecord : autoRecordList) {
			if (autoRecord != null) {
				// Matches on type, value and sid. type2 is not part of the match, so every row
				// sharing those three values is deleted.
				String sql = "delete from AutoRecord where type = ?" +
						" and value = ?" +
						" and sid = ?";
				executeUpdate (sql, autoRecord.getType(), autoRecord.getValue(), autoRecord.getSid());
			}
		}
		
		getAutoRecordSettings ();
	}
	
	/**
	 * Each selected history row is deleted through Functions.deleteAutoRecordHistory, and the
	 * table is then reloaded as a whole.
	 */
	@FXML
	private void handleDeleteAutoRecordHistory () {
	
		List <NVPair> autoRecordList = autoRecordHistoryTable.getSelectionModel().getSelectedItems();
		
		for (NVPair autoRecord : autoRecordList) {
			Functions.deleteAutoRecordHistory (autoRecord);
		}
		
		getAutoRecordHistory ();
	}
	
	/**
	 * Live preview: recomputes the example label from the current template text, in the same way
	 * as initialize.
	 */
	@FXML
	private void handleSeriesFileNameTemplate () {
		seriesFileFormatExample.setText(Functions.formatSeriesFileName(seriesFileFormat.getText(), null));
	}
	
	/**
	 * Shows the placeholder list for series templates in a modal alert owned by the settings
	 * stage, covering %1 to %7.
	 */
	@FXML
	private void handleSeriesFileNameTemplateHelp () {
		
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initOwner(stage);
		alert.setTitle("File Name Template Help");
		
		StringBuilder sb = new StringBuilder ();
		sb.append("%1 - Series Name\n");
		sb.append("%2 - Season # w/Leading 0\n");
		sb.append("%3 - Episode # w/Leading 0\n");
		sb.append("%4 - Episode Name\n");
		sb.append("%5 - Season # w/o Leading 0\n");
		sb.append("%6 - Episode # w/o Leading 0\n");
		sb.append("%7 - Recorded date in format YYYY-MM-DD");
		alert.setContentText(sb.toString());

		alert.showAndWait();
		
	}
	
	@FXML
	private void handleSportFileNameTemplate () {
		sportFileFormatExample.setText(Functions.formatSportFileName(sportFileFormat.getText(), null));
	}
	
	/**
	 * Sport templates list only %1 to %3 and %7 in this help text.
	 */
	@FXML
	private void handleSportFileNameTemplateHelp () {
		
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initOwner(stage);
		alert.setTitle("File Name Template Help");
		
		StringBuilder sb = new StringBuilder ();
		sb.append("%1 - Sport\n");
		sb.append("%2 - Event\n");
		sb.append("%3 - Season\n");
		sb.append("%7 - Recorded date in format YYYY-MM-DD");
		alert.setContentText(sb.toString());

		alert.showAndWait();	
	}
	
	@FXML
	private void handleMovieFileNameTemplate () {
		movieFileFormatExample.setText(Functions.formatMovieFileName(movieFileFormat.getText(), null));
	}
	
	/**
	 * Movie templates list only %1, %2 and %7 in this help text.
	 */
	@FXML
	private void handleMovieFileNameTemplateHelp () {
		
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initOwner(stage);
		alert.setTitle("File Name Template Help");
		
		StringBuilder sb = new StringBuilder ();
		sb.append("%1 - Movie\n");
		sb.append("%2 - Release Year\n");
		sb.append("%7 - Recorded date in format YYYY-MM-DD");
		alert.setContentText(sb.toString());

		alert.showAndWait();	
	}
	
	/**
	 * Binds the parameters to the ? placeholders in order, starting at index 1. For example,
	 * ("update server set active = ? where sid = ?", "true", sid) sets 1 to "true" and 2 to the
	 * sid. Try-with-resources closes the statement and connection. An SQLException is only logged,
	 * so the caller goes on as if the update had succeeded.
	 */
	private void executeUpdate (String sql, String... params) {
		
		try (Connection dbConn = Functions.openConnection();
				PreparedStatement pstmt = dbConn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setString(i + 1, params[i]);
			}
			pstmt.executeUpdate();
		}
		catch (SQLException e) {
			logger.error("SQLException while updating: " + e.getMessage());
		}
	}
	
	/**
	 * Reads every server row into the table. The ResultSet is closed inside the try, the statement
	 * and connection in the finally, and errors while closing are ignored.
	 */
	private void getTabloServer () {
		
		Connection dbConn = null;
		Statement stmt = null;
		try { 
			
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			String sql = "SELECT active, internalip, name, version, sid from server";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs != null) {
				while (rs.next()) {
					
					TabloServer server = new TabloServer ();
					server.setActive(rs.getString("active"));
					server.setName(rs.getString("name"));
					server.setVersion(rs.getString("version"));
					server.setSid(rs.getString("sid"));
					
					// The IP address is stored with a flag matching the server's active state read
					// just above.
					if (server.isActive()) {
						server.setIpAddress(rs.getString("internalip"), true);	
					}
					else {
						server.setIpAddress(rs.getString("internalip"), false);	
					}
					serverTable.getItems().add(server);
				}
				rs.close();	
			}
		} 
		catch (SQLException e) {
			logger.error("SQLException while getting Tablo Servers: " + e.getMessage());
		} 
		finally {
			
			try {
				if (stmt != null) stmt.close ();
				dbConn.close ();
			}
			catch (SQLException e) {
				
				// Ignore
			}
		}
		
		// Column widths are adjusted after all rows are added, so they fit the loaded data.
		Functions.resizeColumns (serverTable);
	}
	
	/**
	 * Clears the table before querying, because this runs again after each add and delete and
	 * would otherwise duplicate rows.
	 */
	private void getAutoRecordSettings () {
		
		autoRecordSettingsTable.getItems().clear();

		Connection dbConn = null;
		Statement stmt = null;
		try {
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			String sql = "SELECT type, value, type2, sid from AutoRecord";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs != null) {
				while (rs.next()) {

					NVPair nvPair = new NVPair();
					nvPair.setType(rs.getString("type"));
					nvPair.setValue(rs.getString("value"));
					nvPair.setType2(rs.getString("type2"));
					nvPair.setSid(rs.getString("sid"));			
					autoRecordSettingsTable.getItems().add(nvPair);
				}
				rs.close();
			}
		} 
		catch (SQLException e) {
			logger.error("SQLException while getting AutoRecord: " + e.getMessage());
		} 
		finally {

			try {
				if (stmt != null) stmt.close ();
				dbConn.close ();
			} 
			catch (SQLException e) {

				// Ignore
			}
		}

		Functions.resizeColumns(autoRecordSettingsTable);
	}
	
	/**
	 * Clears and reloads like getAutoRecordSettings, putting the title column into value and date
	 * into type2 so that the history table's cell factories line up.
	 */
	private void getAutoRecordHistory () {
		
		autoRecordHistoryTable.getItems().clear();

		Connection dbConn = null;
		Statement stmt = null;
		try {
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			String sql = "SELECT type, title, date, sid from AutoRecordHistory";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs != null) {
				while (rs.next()) {

					NVPair nvPair = new NVPair();
					nvPair.setType(rs.getString("type"));
					nvPair.setValue(rs.getString("title"));
					nvPair.setType2(rs.getString("date"));
					nvPair.setSid(rs.getString("sid"));			
					autoRecordHistoryTable.getItems().add(nvPair);
				}
				rs.close();
			}
		} 
		catch (SQLException e) {
			logger.error("SQLException while getting AutoRecordHistory: " + e.getMessage());
		} 
		finally {

			try {
				if (stmt != null) stmt.close ();
				dbConn.close ();
			} 
			catch (SQLException e) {

				// Ignore
			}
		}

		Functions.resizeColumns(autoRecordHistoryTable);
	}

}
