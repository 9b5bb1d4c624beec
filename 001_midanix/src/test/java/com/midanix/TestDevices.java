package com.midanix;

import com.midanix.model.Constants;

import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.PropertyConfigurator;

import tablostub.TabloDevice;

/**
 * Starts the program as MainApp.main does, against the device stand-in, once per test JVM: a
 * database in a temporary folder, Functions.initalize, then MainApp.processTablos.
 */
public final class TestDevices {

	private static List<TabloDevice> devices;

	public static synchronized void start() throws Exception {
		if (devices != null)
			return;
		PropertyConfigurator.configure(MainApp.configFile);
		devices = TabloDevice.start();
		MainApp.dbFile = Files.createTempDirectory("apltablo").resolve("APLTablo.db").toString();
		Functions.initalize();
		Constants.tabloDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		MainApp.processTablos();
	}

	/** Fresh device state for a test class that changes it; the program's state stays. */
	public static synchronized void resetDevices() throws Exception {
		start();
		TabloDevice.stop(devices);
		devices = TabloDevice.start();
	}

	/** Runs on the JavaFX thread, starting the toolkit first when needed, and waits for it. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		try {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	/** The program's window with this title; call on the JavaFX thread. */
	public static Stage window(String title) {
		for (Window window : Window.getWindows())
			if (window instanceof Stage stage && title.equals(stage.getTitle()))
				return stage;
		throw new AssertionError("no window " + title);
	}

	public static Button button(Parent root, String text) {
		for (Node node : root.lookupAll(".button"))
			if (node instanceof Button button && text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}
}
