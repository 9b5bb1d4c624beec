/*
 * JavaFX desktop entry point that fills a shared registry of Tablo servers before the window
 * opens. main configures log4j from the properties file, initializes Functions, sets the Tablo
 * date formatter to GMT and fills serverMap through processTablos. It then logs the tuner total,
 * starts a daemon AutoRecord thread and launches JavaFX. JavaFX's start method loads the root FXML
 * layout and puts the main overview in its center. Discovery asks an online lookup service first
 * and falls back to a local listener thread. Active rows from the server table are added only for
 * ids that discovery did not already supply.
 */
package com.midanix;

import com.midanix.model.AutoRecord;
import com.midanix.model.Channel;
import com.midanix.model.Constants;
import com.midanix.model.DiscoveryListenThread;
import com.midanix.model.TabloServer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainApp extends Application {

	private static Logger logger = Logger.getLogger(MainApp.class);	
	private Stage primaryStage;
	private BorderPane rootLayout = new BorderPane();

	public static boolean checkAutoRecordNow = true;
	public static String title = "APL Tablo";
	public static String ver = ".25";
	public static String configFile = "APLTablo.properties";
	public static String dbFile = "APLTablo.db";
	/**
	 * TreeMap keyed by server sid, so every iteration over the servers runs in sorted sid order.
	 */
	public static Map<String, TabloServer> serverMap = new TreeMap<String, TabloServer>();
	public static Map<String, Channel> channelMap = new HashMap<String, Channel>();
	public static Map<String, Tooltip> tooltipMap = new HashMap<>();
	
	public static void main(String[] args) {
		PropertyConfigurator.configure(configFile);
		logger.info(title + " " + ver);
		logger.info("Logging set at " + logger.getEffectiveLevel());
		logger.info("Starting Processing");

		Functions.initalize();

		// Set before processTablos and before the AutoRecord thread starts, so both see GMT on the
		// shared formatter.
		Constants.tabloDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		processTablos();
		int tuners = 0;
		for (TabloServer server : serverMap.values())
			tuners += server.getTuners();

		logger.info("Loaded " + serverMap.size() + " Tablos with " + tuners + " tuners");

		Thread autoRecordThread = new AutoRecord();
		// As a daemon, this thread does not keep the JVM alive once launch returns after the
		// window closes.
		autoRecordThread.setDaemon(true);
		autoRecordThread.start();

		// Blocks until the JavaFX application exits; JavaFX calls start on its own application
		// thread.
		launch(args);
	}
	

	public static void processTablos() {
		// Clearing first lets a repeat call rebuild the map from scratch instead of merging with
		// stale entries.
		serverMap.clear();
		// Only the exact setting value "true" turns discovery on; any other value skips straight
		// to the database rows.
		if (Functions.getSetting("DiscoverOnStartup").equals("true"))
			discover();
		
		loadTabloFromTable();	
	}

	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle(title + " " + ver);

		initRootLayout();
		this.primaryStage.getIcons().add(new Image(MainApp.class.getResourceAsStream("icon.png")));
		showMainOverview();
	}


	public void initRootLayout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
			// Replaces the field's initial empty BorderPane, which is why showMainOverview must
			// run after this: it sets the center of whatever rootLayout holds.
			rootLayout = (BorderPane) loader.load();

			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showMainOverview() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/MainOverview.fxml"));
			AnchorPane mainOverview = (AnchorPane) loader.load();

			rootLayout.setCenter(mainOverview);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Stage getPrimaryStage() {
		return primaryStage;
	}
	
	
	private static void discover() {
		String connection = "https://api.tablotv.com/assocserver/getipinfo/";
		logger.info("Retrieving list of Tablos from " + connection);
		JSONObject serverJSON = Functions.getJsonFromGet(connection);
		
		// Falls back to local discovery when the request returned nothing or the serialized reply
		// lacks the text "cpes".
		if (serverJSON == null || !serverJSON.toString().contains("cpes")) {
			logger.info("Unable to get list of Tablos from internet, discovering locally");
			DiscoveryListenThread discoveryListener = new DiscoveryListenThread();
			Thread  discoveryThread = new Thread( discoveryListener );
			discoveryThread.start();
			long discoverySeconds = 2;
			long now = System.currentTimeMillis();
			long quitAt = now + (discoverySeconds * 1000);
			boolean finished = false;
			// The time is read before each one-second sleep and compared after it. With
			// discoverySeconds = 2 and a start at t, checks at about t, t+1000 and t+2000 do not
			// pass the limit of t+2000. The listener is therefore stopped roughly three to four
			// seconds after it starts.
			while (!finished) {
				now = System.currentTimeMillis();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				if (now > quitAt) {
					discoveryListener.die();
					finished = true;
				}
			}
			
			// Each entry in serverMap at this point is refreshed through Functions.getServer, and
			// active results are stored back under their sid.
			for (TabloServer tabloServer : serverMap.values()) {
				tabloServer = Functions.getServer(tabloServer);
				if (tabloServer.isActive()) {
					String message = "Adding Tablo '" + tabloServer.getName() + "' (" + tabloServer.getIpAddress() + ") Firmware " + tabloServer.getVersion();
					if (tabloServer.isBeta())
						message += " (Beta)";
					logger.info(message);
					serverMap.put(tabloServer.getSid(), tabloServer);
				}
			}
			
		} else {
			JSONArray serverListArray = serverJSON.getJSONArray("cpes");
			if (serverListArray != null) {
				Iterator<Object> serverListArrayIterator = serverListArray.iterator();
				JSONObject curObject;
				while (serverListArrayIterator.hasNext()) {
					curObject = (JSONObject) serverListArrayIterator.next();
					TabloServer tabloServer = new TabloServer();
					tabloServer.setSid(Functions.getString(curObject, "serverid"));
					tabloServer.setName(Functions.getString(curObject, "name"));
					tabloServer.setIpAddress(Functions.getString(curObject, "private_ip"), false);
					tabloServer.setInserted(Functions.getString(curObject, "inserted"));
					tabloServer.setVersion(Functions.getString(curObject, "server_version"));
					tabloServer.setModified(Functions.getString(curObject, "modified"));
					tabloServer.setLastSeen(Functions.getString(curObject, "last_seen"));
					tabloServer = Functions.getServer(tabloServer);
					if (tabloServer.isActive()) {
						tabloServer.setIpAddress(curObject.getString("private_ip"), true);
						String message = "Adding Tablo '" + tabloServer.getName() + "' (" + tabloServer.getIpAddress() + ") Firmware " + tabloServer.getVersion();
						if (tabloServer.isBeta())
							message += " (Beta)";
						logger.info(message);
						serverMap.put(tabloServer.getSid(), tabloServer);
					}
				}
			}
		}
	}
	
	private static void loadTabloFromTable() {
		Connection dbConn = null;
		Statement stmt = null;
		try {
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			// Only rows whose active column holds the string 'true' are read.
			String sql = "SELECT internalip, name, version, sid from server where active = 'true'";
			ResultSet rs = stmt.executeQuery(sql);

			if (rs != null) {
				while (rs.next()) {
					TabloServer tabloServer = new TabloServer();
					tabloServer.setActive("true");
					tabloServer.setName(rs.getString("name"));
					tabloServer.setVersion(rs.getString("version"));
					tabloServer.setSid(rs.getString("sid"));
					tabloServer.setIpAddress(rs.getString("internalip"), true);
					// Servers already found by discover keep their freshly fetched data; table
					// rows only fill in sids that discovery missed.
					if (!serverMap.containsKey(tabloServer.getSid())) {
						serverMap.put(tabloServer.getSid(), tabloServer);
					}
				}
				rs.close();
			}

		} catch (SQLException e) {
			// On failure, serverMap keeps whatever discovery and earlier rows put into it.
			logger.error("SQLException while getting Tablo Servers: " + e.getMessage());
		} finally {
			// Closing happens in finally so the statement and connection are released on both
			// paths; errors while closing are ignored.
			try {
				if (stmt != null)
					stmt.close();
				if (dbConn != null)
					dbConn.close();			
			} catch (SQLException se) {
			}
		}
	}
}
