package com.midanix;

import com.midanix.model.Constants;

import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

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
}
