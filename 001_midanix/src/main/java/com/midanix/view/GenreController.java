/*
 * Controller for a window that lists genre strings in a table where several rows can be selected.
 * The caller fills it through setList. OK passes each selected, non-empty genre to
 * Functions.setBlocklistList under the "Genre" category, while Cancel closes without changes.
 * setStage must be called first, because both buttons close the stage.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class GenreController {

    private static Logger logger = Logger.getLogger(MainApp.class);

    @FXML
    private TableView<String> genreTable = new TableView<String>();
    @FXML
    private TableColumn<String, String> showGenreColumn = new TableColumn<String, String>();

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Appends without clearing, so a second call adds the genres again.
     */
    public void setList(List<String> list) {
        for (String genre : list) {
            genreTable.getItems().add(genre);
        }
        genreTable.refresh();
    }

    @FXML
    private void initialize() {
        // Rows are plain strings, so each cell shows the row value itself.
        showGenreColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue()));
        genreTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    @FXML
    private void handleOk() {
        ObservableList<String> selectedItems = genreTable.getSelectionModel().getSelectedItems();

        for (String genre : selectedItems) {
            // Null or empty selections are skipped, so no blank genre is added to the blocklist.
            if (genre != null && !genre.isEmpty()) {
                Functions.setBlocklistList("Genre", genre);
            }
        }
        stage.close();
    }

    @FXML
    private void handleCancel() {
        stage.close();
    }

    @FXML
    private void handleSelectAll() {
        genreTable.getSelectionModel().selectAll();
    }
}
