package com.midanix;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import arstub.ARServer;

/** The AR server stand-in on a free loopback port, and the JavaFX thread. */
public final class TestServer {

	/** Starts a stand-in with a fresh seeded database and returns its port. */
	public static int start() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ARServer.start(port);
		return port;
	}

	/** Runs on the JavaFX thread, starting the toolkit first when needed, and waits for the result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		try {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
		}
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Polls the condition on the JavaFX thread for up to 30 seconds. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (onFx(condition::getAsBoolean))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
