/*
 * Starts the JavaFX application. main calls launch, and start loads the main overview FXML and
 * gives its controller this application object. It then shows the overview in the primary stage
 * titled APL DB Size Report. If loading throws IOException, the trace is printed and the stage is
 * not shown.
 */
package com.midanix;

import com.midanix.view.MainOverviewController;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class MainApp extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		primaryStage.setTitle("APL DB Size Report");
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/MainOverview.fxml"));
			AnchorPane mainOverview = (AnchorPane) loader.load();

			MainOverviewController controller = loader.getController();
			controller.setMainApp(this);

			primaryStage.setScene(new Scene(mainOverview));
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
