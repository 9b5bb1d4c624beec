/*
 * Controller for the dialog that adds an auto-record rule. initialize fills the Tablo choice box
 * with server names from MainApp.serverMap, and handleOk builds one SQL INSERT into AutoRecord,
 * hands it to Functions.insertUpdateEntry and raises MainApp.checkAutoRecordNow. setStage must be
 * called before either button can close the window.
 */
package com.midanix.view;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.model.TabloServer;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class AutoRecordController {
    private static Logger logger = Logger.getLogger(MainApp.class);

    private Stage stage;
    @FXML
    private ChoiceBox<String> typeChoiceBox = new ChoiceBox<String>();
    @FXML
    private TextField valueTextField = new TextField();
    @FXML
    private ChoiceBox<String> seriesTypeChoiceBox = new ChoiceBox<String>();

    @FXML
    private ChoiceBox<String> tabloChoiceBox = new ChoiceBox<String>();

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void initialize() {
        // A name already in the list is skipped, so servers that share a name show up once.
        for (TabloServer tabloServer : MainApp.serverMap.values()) {
            if (!tabloChoiceBox.getItems().contains(tabloServer.getName())) {
                tabloChoiceBox.getItems().add(tabloServer.getName());
            }
        }
        if (tabloChoiceBox.getSelectionModel().getSelectedItem() == null) {
            tabloChoiceBox.getSelectionModel().selectFirst();
        }
    }

    @FXML
    private void handleCancel() {
        stage.close();
    }

    @FXML
    private void handleOk() {
        String sql = "insert into AutoRecord (type, value";
        String type = typeChoiceBox.getValue();
        // The column type2 and its value are both added only for "Text" or "Cast". The two checks
        // must stay the same so the column and value counts match.
        if (type.equals("Text") || type.equals("Cast")) {
            sql += ", type2";
        }
        // For example, type Text, value Bob's and series type Series give "insert into AutoRecord
        // (type, value, type2, sid) VALUES ('Text', 'Bob''s', 'Series', '<sid>')".
        sql += ", sid) VALUES ('" + quoteLiteral(type) + "', '" + quoteLiteral(valueTextField.getText()) + "'";
        if (type.equals("Text") || type.equals("Cast")) {
            sql += ", '" + quoteLiteral(seriesTypeChoiceBox.getValue()) + "'";
        }
        String tabloSid = null;
        TabloServer tablo = Functions.getTabloByName(tabloChoiceBox.getValue());
        if (tablo != null) {
            tabloSid = tablo.getSid();
        }
        // If no server matches the chosen name, tabloSid stays null and is written as the text
        // 'null'.
        sql += ", '" + quoteLiteral(tabloSid) + "')";
        Functions.insertUpdateEntry(null, sql);
        // The flag is raised only after the insert call has returned.
        MainApp.checkAutoRecordNow = true;
        stage.close();
    }

    /**
     * Doubles each single quote for an SQL string literal. String.valueOf turns null into the text
     * "null".
     */
    private static String quoteLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

}
