/*
 * Controller for the main window. initialize starts a background stats task whose message drives
 * the status label. Each button handler calls defineStage, which replaces the stage and loader
 * fields with a new window built from an FXML file. The handler then takes that loader's
 * controller, sets it up and shows the window. defineStage must run before getController, because
 * the loader field is replaced each time.
 */
package com.midanix.view;

import com.midanix.MainApp;
import com.midanix.model.GetHDStatsTask;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class MainOverviewController {

    private Stage stage;
    /**
     * Holds the loader of the most recent window, which the handlers read right after defineStage.
     */
    private FXMLLoader loader;

    @FXML
    private Label currentStatus = new Label();

    @FXML
    private void initialize() {
        GetHDStatsTask task = new GetHDStatsTask();
        // The label follows the task's updateMessage calls, which Task delivers on the FX thread.
        currentStatus.textProperty().bind(task.messageProperty());
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive after the windows close.
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    private void handleShows() throws IOException {
        defineStage("Shows", "view/Show.fxml");

        ShowsController controller = loader.getController();
        controller.openShows(stage);

        stage.show();

    }

    @FXML
    private void handleScheduled() throws IOException {
        defineStage("Scheduled Airings", "view/Airing.fxml");

        AiringController controller = loader.getController();
        controller.setStage(stage);
        // The scheduled and all-airings windows share Airing.fxml and differ only in this URL and
        // in the type string passed to getAirings.
        controller.addURL("/views/guide/upcoming");
        controller.getAirings("upcoming", true, false);
        stage.show();

    }

    @FXML
    private void handleAirings() throws IOException {
        defineStage("All Airings", "view/Airing.fxml");

        AiringController controller = loader.getController();
        controller.setStage(stage);
        controller.addURL("/guide/airings");
        controller.getAirings("all", true, false);
        stage.show();

    }

    @FXML
    private void handleRecorded() throws IOException {
        defineStage("Recorded Shows", "view/Recording.fxml");

        RecordingsController controller = loader.getController();
        // RecordingsController receives its stage through getRecordings, not through setStage.
        controller.getRecordings(stage, false);
        stage.show();
    }

    @FXML
    private void handleSettings() throws IOException {
        defineStage("Settings", "view/Settings.fxml");

        SettingsController controller = loader.getController();
        controller.setStage(stage);
        stage.show();
    }

    private void defineStage(String title, String resource) throws IOException {
        stage = new Stage();
        stage.setTitle(title);

        loader = new FXMLLoader();
        // The path is resolved relative to MainApp's package.
        loader.setLocation(MainApp.class.getResource(resource));
        // The root element of each FXML file must be an AnchorPane, or this cast throws.
        AnchorPane page = (AnchorPane) loader.load();

        Scene scene = new Scene(page);
        stage.setScene(scene);
    }

}
