/*
 * Static helpers shared across the application: HTTP calls to media servers that turn responses
 * into JSON objects, null or an error string; SQLite access on the file named by MainApp.dbFile;
 * schema setup and migration; storage for settings, blocklist entries, cached objects and
 * auto-record history; and JavaFX tooltip, table and save-dialog helpers. Most database methods
 * open their own connection through openConnection, bind every parameter as a string through
 * bindParameters, and close the connection in finally, logging SQLException rather than throwing
 * it. Shared state lives in MainApp's static maps (serverMap, channelMap, tooltipMap). initalize
 * creates the tables that the other database methods read and write.
 */
package com.midanix;

import com.midanix.model.Channel;
import com.midanix.model.Constants;
import com.midanix.model.NVPair;
import com.midanix.model.Recording;
import com.midanix.model.TabloServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Functions {

	/**
	 * Logs under MainApp's category, so messages from these helpers appear as if they came from
	 * MainApp.
	 */
	private static Logger logger = Logger.getLogger(MainApp.class);

    // Method for opening the connection to the database.
	public static Connection openConnection() { 

	    // The local starts as null, so the check below always passes and every call opens a new
	    // SQLite connection on MainApp.dbFile; the caller owns that connection and must close it.
	    // On SQLException the error is logged and null is returned.
	    Connection dbConn = null;
	    
	    try {
	    	if (dbConn == null || dbConn.isClosed()) {
	    		dbConn = DriverManager.getConnection("jdbc:sqlite:" + MainApp.dbFile); 
	    	}
	    } catch (SQLException e) {
	    	logger.error("SQLException Opening connection with DB: " + e.getMessage());
	    } 
		return dbConn;
	}
	
	/**
	 * Returns null when url is null or the fetch fails; a body that is not a JSON array makes the
	 * constructor throw JSONException to the caller.
	 */
	public static JSONArray getJsonArrayFromGet(String url) {
			
		if (url != null) {
			String json = getStringFromUrl(url);
			if (json != null) {
				return new JSONArray(json);
			}
		}
		return null;
	}
	
	/**
	 * Same flow as getJsonArrayFromGet, but the body must be a JSON object.
	 */
	public static JSONObject getJsonFromGet(String url) {
		if (url != null) {
			String json = getStringFromUrl(url);
			if (json != null) {
				return new JSONObject(json);
			}
		}
		return null;
	}

	/**
	 * Tooltips are cached in MainApp.tooltipMap by URL, so each image is built once. A URL ending
	 * in /0 gets a cached text tooltip instead of an image, and a null URL gets a new text tooltip
	 * that is not cached.
	 */
	public static Tooltip getTooltipImage(String url) {
		Tooltip tooltip = null;
		if (url != null) {
			if (MainApp.tooltipMap.containsKey(url)) {
				tooltip = MainApp.tooltipMap.get(url);
			} else {
				if (!url.endsWith("/0")) {
					Image image = new Image(url);
					tooltip = new Tooltip();
					tooltip.setGraphic(new ImageView(image));
					MainApp.tooltipMap.put(url, tooltip);
				} else {
					tooltip = new Tooltip();
					tooltip.setText("No Image Available");
					MainApp.tooltipMap.put(url, tooltip);
				}
			}
		} else {
			tooltip = new Tooltip();
			tooltip.setText("No Image Available");
		}
		return tooltip;
	}

	/**
	 * POSTs postBody wrapped in square brackets, so a caller passing "a","b" (each quoted) sends
	 * the JSON array ["a","b"]. Returns the parsed response object, or null on any non-200 status
	 * or I/O failure. When the body is empty and the URL contains batch, no request is sent and
	 * null is returned.
	 */
	public static JSONObject getJsonFromPost(String urlString, String postBody) {

		try {
		    URL url = new URL(urlString);
	        
	        HttpURLConnection webConn = (HttpURLConnection) url.openConnection();
			webConn.setDoOutput(true);
			webConn.setRequestMethod("POST");
			webConn.setRequestProperty("Accept", "application/json");
			webConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			if (postBody != null && !postBody.isEmpty()) {
				postBody = "[" + postBody + "]";
				byte[] bodyArray = postBody.getBytes(StandardCharsets.UTF_8);
				int bodySize = bodyArray.length;
				webConn.setRequestProperty("Content-Length", Integer.toString(bodySize));

				OutputStream os = webConn.getOutputStream();
				os.write(postBody.getBytes());
				os.close();
			} else {
				// An empty batch request is never sent; processBatch depends on this when its last
				// chunk is empty.
				if (urlString.contains("batch")) {
					return null;
				}
			}

            // responseCode stays 0 if reading the status throws, so that case falls into the
            // failure branch below and is logged.
            int responseCode = 0;
            String responseMessage = null;
			try {
				responseCode = webConn.getResponseCode();
				responseMessage = webConn.getResponseMessage();
			} catch (IOException e) {
	        	logger.error("IOException getting response: " + e.getMessage());
			}
			if (responseCode != 200) {
				logger.error("Failed getJsonFromPost:");
				logger.error("URL: " + urlString);
				logger.error("Body: " + postBody);
				logger.error("HTTP error code : " + responseCode + " - " + responseMessage);
				return null;
			}
			
			InputStream is = webConn.getInputStream();
			
		    // The response is read as UTF-8 and parsed as one JSON object; a body that is not an
		    // object throws JSONException, which the catches below do not handle.
		    BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		    String jsonText = readAll(br);
		    br.close();
		    
		    return new JSONObject(jsonText);

		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException: " + e.getMessage());
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Sends DELETE to urlString/player/sessions/token. Only status 204 counts as success, and any
	 * I/O failure yields false.
	 */
	public static boolean deleteWatchToken(String urlString, String token) {

		try {
		    URL url = new URL(urlString + "/player/sessions/" + token);
	        
	        HttpURLConnection webConn = (HttpURLConnection) url.openConnection();
			webConn.setDoOutput(true);
			webConn.setRequestMethod("DELETE");
			
            int responseCode = 0;
            String responseMessage = null;
			try {
				responseCode = webConn.getResponseCode();
				responseMessage = webConn.getResponseMessage();
			} catch (IOException e) {
	        	logger.error("IOException getting response: " + e.getMessage());
			}
			if (responseCode == 204) {
				return true;
			} else {
				logger.error("Delete Token Failed: HTTP error code : " + responseCode + " - " + responseMessage);
				return false;
			}
		} catch (IOException ex) {
		}
		return false;
	}
	
	/**
	 * Builds a one-key JSON body: type Show sets schedule, type Airing sets scheduled, and any
	 * other type sends an empty object. The result follows modifyShow: null on success, otherwise
	 * an error message.
	 */
	public static String modifyShowAiringRecording(String urlString, String value, String type) {
		
		JSONObject json = new JSONObject();
		if (type.equals("Show")) {
			json.put("schedule", value);
		} else if (type.equals("Airing")) {
			json.put("scheduled", value);
		}
		
		return modifyShow(urlString, json.toString());
	}

	/**
	 * PATCHes body to urlString with a new HTTP client that try-with-resources closes. Returns
	 * null for status 200 and a message string otherwise, so callers test for null to detect
	 * success. For other statuses an HTML response body, if there is one, is logged through
	 * responseToErrorMessage.
	 */
	public static String modifyShow(String urlString, String body) {
		
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			
	  		HttpPatch request = new HttpPatch(urlString);

	  		//add request header
	  		request.addHeader("Accept", "application/json");
	        
	  		StringEntity entity = new StringEntity(body);
	  		request.setEntity(entity);

  			HttpResponse response = client.execute(request);
	  		
	  		int responseCode = response.getStatusLine().getStatusCode();
	  		if (responseCode == 200) {
	  			return null;
	  		} else {
	  			logger.error("Error modifying Show: " + responseCode);
	  			logger.error("Response: " + responseToErrorMessage(response));
	  			return "Error code modifying show: " + responseCode;
	  		}
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
			return "Error modifying Show: " + e.getMessage();
		}
		
	}
	
	public static String modifyRecording(String urlString, String variable, String value) {
		
		// value is inserted without quoting, so it must already be a JSON literal: variable a with
		// value true gives {"a": true}, while a text value must arrive with its own quotes.
		String body = "{\"" + variable + "\": " + value + "}";
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			
	  		HttpPatch request = new HttpPatch(urlString);

	  		//add request header
	  		request.addHeader("Accept", "application/json");
	        
	  		StringEntity entity = new StringEntity(body);
	  		request.setEntity(entity);

  			HttpResponse response = client.execute(request);
	  		
	  		int responseCode = response.getStatusLine().getStatusCode();
	  		if (responseCode == 200) {
	  			return null;
	  		} else {
	  			logger.error("Error modifying recording: " + responseCode);
	  			return "Error code modifying recording: " + responseCode;
	  		}
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
			return "Error modifying recording: " + e.getMessage();
		}
	}
	
    /**
     * Sends DELETE with an Accept JSON header. Status 204 gives true; any other status or any
     * exception gives false, with status failures logged at info level.
     */
    public static boolean getResultFromDelete(String urlString) {
        
        try {
            URL url = new URL(urlString);
            HttpURLConnection webConn = (HttpURLConnection) url.openConnection();
            webConn.setDoOutput(true);
            webConn.setRequestMethod("DELETE");
            webConn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
            webConn.setRequestProperty("User-Agent", "Tablo-SmartTV/0.1");
            webConn.setRequestProperty("Accept", "application/json");
            
            int responseCode = 0;
            String responseMessage = null;
			try {
				responseCode = webConn.getResponseCode();
				responseMessage = webConn.getResponseMessage();
			} catch (IOException e) {
				logger.info("IOException getting response: " + e.getMessage());
				return false;
			}
            if (responseCode == 204) {
            	return true;
            } else {
            	logger.info("Failed : HTTP error code : " + responseCode + " - " + responseMessage + " - URL: " + urlString);
            	return false;
            }

        } catch (UnsupportedEncodingException ex) {
        } catch (MalformedURLException ex) {
        } catch (IOException ex) {
        }
        
        return false;
    }
	
	/**
	 * Reads the whole response as UTF-8 text. Returns null on a malformed URL or any I/O error,
	 * and the stream is closed in finally either way.
	 */
	public static String getStringFromUrl(String url) {
		
		InputStream is = null;
		
		try {
			is = new URL(url).openStream();

		    BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		    return readAll(br);

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns "" when key is missing (json.get throws and the exception is caught) or when it
	 * holds a non-string value.
	 */
	public static String getString(JSONObject json, String key) {
		String output = "";
		try {
			Object obj = json.get(key);
			if (obj instanceof String) {
				output = json.getString(key);
	    	}
		} catch (Exception e) {
		}
		return output;
	}

	/**
	 * Returns 0 when key is missing or the value is not an Integer, so a number that org.json
	 * parsed as Long or Double, such as 5000000000 or 1.5, also gives 0.
	 */
	public static int getInt(JSONObject json, String key) {
		int output = 0;
		try {
			Object obj = json.get(key);
			if (obj instanceof Integer) {
				output = json.getInt(key);
	    	}
		} catch (Exception e) {
		}
		return output;
	}

	/**
	 * Accepts Integer or Long values. Missing keys and other types, such as 1.5 parsed as a
	 * Double, give 0.
	 */
	public static long getLong(JSONObject json, String key) {
		long output = 0;
		try {
			Object obj = json.get(key);
			if ((obj instanceof Long) || (obj instanceof Integer)) {
				output = json.getLong(key);
	    	}
		} catch (Exception e) {
		}
		return output;
	}

	/**
	 * Never returns null: a missing or non-boolean value gives false, and that includes the string
	 * "true".
	 */
	public static Boolean getBool(JSONObject json, String key) {
		boolean output = false;
		try {
			Object obj = json.get(key);
			if (obj instanceof Boolean) {
				output = json.getBoolean(key);
	    	}
		} catch (Exception e) {
		}
		return output;
	}

	/**
	 * Reads one char at a time until the end of the stream, so the whole body is held in memory
	 * before it is parsed.
	 */
	private static String readAll(BufferedReader br) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    int cp;
	    while ((cp = br.read()) != -1) {
	      sb.append((char) cp);
	    }
	    return sb.toString();
	  }

    /**
     * Serializes serverMap to TabloCache.dat in the working directory, so every value in it must
     * be Serializable. A failed attempt is logged and retried after 2 seconds, up to 10 attempts,
     * which is about 20 seconds at worst. Returns true on the first success.
     */
    public static boolean writeFile(Map<String, TabloServer> serverMap) {
    	
    	String fileName = "TabloCache.dat";

   		int i = 0;
	   	while (i < 10) {
    		try (FileOutputStream fos = new FileOutputStream(fileName);
	            ObjectOutputStream out = new ObjectOutputStream(fos))
	        {
	            out.writeObject(serverMap);
	            
	            return true;
	        }
	                      
	        catch(IOException ex)
	        {
	            logger.error("IOException writing file: " + ex.getMessage());
	            try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					logger.error("InterruptedException: " + e.getMessage());
				}
	        }
   			i++;
    	}
	   	 
    	return false;
    }
    
    /**
     * Creates or migrates the schema, with each step guarded by a table or column check so that a
     * second run skips the steps already done. Settings is created first because later steps call
     * updateSetting. If a Control table is present, its OutputProgram and OutputDir are copied
     * into Settings and it is dropped. Blacklist rows are moved into Blocklist and Blacklist is
     * dropped. Object gains a VERSION column if it lacks one.
     */
    static void initalize() {

	   	String sql = "";
		if (!tableExists("Settings")) {
			logger.info("Initalizing DB");
			sql = "CREATE TABLE Settings (";
			sql += "Setting VARCHAR(1000) NULL,";
			sql += "Value VARCHAR(1000) NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
		}
		if (tableExists("Control")) {
			// With no where clause this reads the first row's column; a missing or NULL value
			// comes back as an empty string and is stored that way.
			String s = getValueFromTable("OutputProgram", "Control", null);
			updateSetting("OutputProgram", s);
			s = getValueFromTable("OutputDir", "Control", null);
			updateSetting("OutputDir", s);
			sql = "drop table control";
			insertUpdateEntry(null, sql);
		}
		if (!tableExists("Server")) {
			sql = "CREATE TABLE Server (";
			sql += "SID VARCHAR(30) NOT NULL,";
			sql += "ACTIVE VARCHAR(10) NULL,";
			sql += "INTERNALIP VARCHAR(20) NULL,";
			sql += "INSERTED VARCHAR(50) NULL,";
			sql += "MODIFIED VARCHAR(50) NULL,";
			sql += "LASTSEEN VARCHAR(50) NULL,";
			sql += "VERSION VARCHAR(50) NULL,";
			sql += "NAME VARCHAR(500) NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
			// These defaults are written only when Server is first created, which happens on a
			// fresh database; they match the fallbacks in getValueFromTable.
			updateSetting("DiscoverOnStartup", "true");
			updateSetting("DeleteAfterExport", "false");
			updateSetting("OverwriteExistingOnExport", "false");
		}
		if (!tableExists("Blocklist")) {
			sql = "CREATE TABLE Blocklist (";
			sql += "TYPE VARCHAR(255) NOT NULL,";
			sql += "VALUE VARCHAR(255) NOT NULL,";
			sql += "SID VARCHAR(255) NULL,";
			sql += "URL VARCHAR(255) NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
		}
		if (tableExists("Blacklist")) {
			// Blocklist was created just above, so the copy has a target; Blacklist is dropped
			// right after the copy statement.
			sql = "INSERT INTO Blocklist (type, value, sid, url) SELECT type, value, sid, url FROM blacklist";
			insertUpdateEntry(null, sql);
			sql = "DROP TABLE Blacklist";
			insertUpdateEntry(null, sql);
		}
		if (!tableExists("Object")) {
			sql = "CREATE TABLE Object (";
			sql += "TYPE VARCHAR(255) NOT NULL,";
			sql += "PATH VARCHAR(255) NOT NULL,";
			sql += "VALUE VARCHAR(255) NOT NULL,";
			sql += "VERSION VARCHAR(10) NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
		}
		// Runs on every start so that an Object table created without VERSION gets the column;
		// addColumn does nothing when the column is already there.
		addColumn("Object", "VERSION", "VARCHAR(10)", "NULL");
		if (!tableExists("AutoRecord")) {
			sql = "CREATE TABLE AutoRecord (";
			sql += "TYPE VARCHAR(255) NOT NULL,";
			sql += "VALUE VARCHAR(2000) NOT NULL,";
			sql += "TYPE2 VARCHAR(20) NULL,";
			sql += "SID VARCHAR(20) NOT NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
		}
		if (!tableExists("AutoRecordHistory")) {
			sql = "CREATE TABLE AutoRecordHistory (";
			sql += "TYPE VARCHAR(255) NOT NULL,";
			sql += "TITLE VARCHAR(2000) NOT NULL,";
			sql += "DATE VARCHAR(20) NULL,";
			sql += "SID VARCHAR(20) NOT NULL";
			sql += ")";
			insertUpdateEntry(null, sql);
		}
    }
    
    /**
     * Looks the name up in sqlite_master; any SQL error is logged and reported as false.
     */
    private static boolean tableExists(String table) {
	    
	    Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    
		try {
		
		    dbConn = Functions.openConnection();
		    String sql = "SELECT name from sqlite_master where type='table' and name=?";
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, table);
		    
		    ResultSet rs = stmt.executeQuery();
		    
		    if (rs == null) {
		    	return false;
		    }
	
		    while(rs.next()) {
		    	String value = rs.getString("name");
		    	if (value != null && !value.isEmpty()) {
		    		if (value.equalsIgnoreCase(table)) {
		    			return true;
		    		}
		    	}
		    }
		    rs.close();
		    
		} catch (SQLException e) {    	
	        logger.error("SQLException while validating table existence: " + e.getMessage());
		} finally {
			try	{
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {
			}
	    }
		
		return false;
    }
    
    private static void addColumn(String table, String column, String type, String nulVal) {
	    
	    Connection dbConn = null;
	    Statement  stmt = null;
	    
		try {
		
		    dbConn = Functions.openConnection();
		    stmt = dbConn.createStatement(); 
		    String sql = "PRAGMA table_info(" + table + ")";
		    
		    ResultSet rs = stmt.executeQuery(sql);
		    
		    boolean exists = false;
		    if (rs != null) {
			    while (rs.next()) {
			    	String value = rs.getString("name");
			    	if (value != null && !value.isEmpty()) {
			    		if (value.equalsIgnoreCase(column)) {
			    			exists = true;
			    			break;
			    		}
			    	}
			    }
			    rs.close();
		    }
		    
		    if (!exists) {
		    	sql = "ALTER TABLE " + table + " ADD " + column + " " + type + " " + nulVal;
		    	logger.info("SQL: " + sql);
		    	stmt.execute(sql);
		    }
		} catch (SQLException e) {    	
	        logger.error("SQLException while adding column: " + e.getMessage());
		} finally {
			try	{
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {
			}
	    }
    }
    
    /**
     * Deletes cached Object rows whose VERSION is missing or lower than MainApp.ver. The version
     * is bound as a string, so SQLite compares the two as text.
     */
    public static void cleanObjectCache() {
    	
	    Connection dbConn = Functions.openConnection();
	    PreparedStatement  stmt = null;
	    
		try {
		
		    String sql = "delete from object where Version < ? or Version is null";
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, MainApp.ver);
		    stmt.execute();
		    
		} catch (SQLException e) {    	
	        logger.error("SQLException while cleaning object cache: " + e.getMessage());
		} finally {
			try	{
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {
			}
	    }
    	
    }
    
    /**
     * Returns a LinkedHashMap that iterates in ascending value order. Collections.sort is stable,
     * so equal values keep the input map's iteration order. Values must be mutually Comparable, or
     * compare throws ClassCastException. Example: {a=3, b=1, c=2} comes back as b=1, c=2, a=3.
     */
    public static HashMap sortByValues(HashMap map) { 
        List list = new LinkedList(map.entrySet());

        // Defined Custom Comparator here
        Collections.sort(list, new Comparator() {
             public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getValue())
                               .compareTo(((Map.Entry) (o2)).getValue());
             }
        });
       
        // Here I am copying the sorted list in HashMap
        // using LinkedHashMap to preserve the insertion order
        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
               Map.Entry entry = (Map.Entry) it.next();
               sortedHashMap.put(entry.getKey(), entry.getValue());
        } 
        return sortedHashMap;
   }
    
    /**
     * Builds a one-line drive usage summary for every server in MainApp.serverMap by fetching each
     * server's /server/harddrives list. Servers whose request fails are left out.
     */
    public static String getHDStats() {
    	
    	// Byte counts are divided by 10^9, so a size of 2000000000000 becomes 2000 and is reported
    	// in GB.
    	int divisor=1000000000;
    	
    	logger.info("Starting HD data collection");
    	String output = "";
    	
    	logger.debug("Starting loop through Tablos to get their HD status");
    	Collection<TabloServer> tabloList = MainApp.serverMap.values();
    	for (TabloServer tabloServer: tabloList) {
    		
    		String serverName = tabloServer.getName();
    		// serverOutput is reassigned for every drive, so only the last drive listed for a
    		// server reaches the summary.
    		String serverOutput = "";
	    	logger.debug("Getting details of " + serverName);
    		JSONArray hdJSONArray = getJsonArrayFromGet(tabloServer.getRootURL() + "/server/harddrives");
    		// An unreachable server is left out of the status.
    		if (hdJSONArray == null) {
    			continue;
    		}
    		
    		for (Object jsonObject: hdJSONArray) {
    			
    			JSONObject json = (JSONObject) jsonObject;
		    	
		    	boolean connected = Functions.getBool(json, "connected");
		    	if (connected) {
		    	
			    	String formatState = Functions.getString(json, "format_state");
			    	String busyState = Functions.getString(json, "busy_state");
			    	String name = Functions.getString(json, "name");
			    	String error = Functions.getString(json, "error");
			    	long size = Functions.getLong(json, "size") / divisor;
			    	long limit = Functions.getLong(json, "limit") / divisor;
			    	long usage = Functions.getLong(json, "usage") / divisor;
			    	long free = Functions.getLong(json, "free") / divisor;
			    	String kind = Functions.getString(json, "kind");
			    	String storageClass = Functions.getString(json, "storage_class");
			    	
			    	try {
				    	// The hour conversion runs only when the drive has a measurements object;
				    	// if getJSONObject throws, the values keep the units computed above. For
				    	// storage class time, a limit of 7200000000000 becomes 7200 after the
				    	// divisor and 2 after the two divisions by 60, and size is reset to that
				    	// same limit.
				    	json = json.getJSONObject("measurements");
				    	if (!storageClass.equals("data")) {
				    		if (storageClass.equals("time")) {
					    		size = limit / 60 / 60;
					    		limit = limit / 60 / 60;
					    		usage = usage / 60 / 60;
					    		free = free / 60 / 60;
				    		}
				    	}
			    	} catch (Exception e) { }
			    	
			    	// The percentage is usage over size: usage 500 and size 2000 give 25.00.
			    	float percentFull = ((float) usage / (float) size * 100);
			    	String percentS = String.format("%.2f", percentFull);
			    	
			    	// Storage class data or an empty class reports the limit in GB, time reports
			    	// hours, and any other class ends the text after "of".
			    	serverOutput = serverName + " " + percentS + "% used of ";
			    	if (storageClass.equals("data") || storageClass.isEmpty()) {
			    		serverOutput += limit + "GB";
			    	} else if (storageClass.equals("time")) {
			    		serverOutput += limit + " Hours";
			    	}
			    	
			    	logger.info(serverOutput);
			    	
			    	logger.debug("Format State: " + formatState);
			    	logger.debug("busyState: " + busyState);
			    	logger.debug("Name: " + name);
			    	if (error != null && !error.isEmpty()) {
			    		logger.debug("Error: " + error);
			    	}
			    	logger.debug("Size: " + size);
			    	logger.debug("Limit: " + limit);
			    	logger.debug("Usage: " + usage);
			    	logger.debug("Free: " + free);
			    	logger.debug("Kind: " + kind);
			    	logger.debug("Storage Class: " + storageClass);
		    	
		    	} else {
			    	serverOutput = serverName + ": No Hard Drive Connected";
			    	logger.info(serverOutput);
		    	}
    		}
    		
	    	output += " " + serverOutput;
    	}
    	
    	return output.trim();
    }

	/**
	 * Runs raw SQL. A connection passed in is left open for the caller; with null, one is opened
	 * here and closed afterwards. Errors are logged together with the SQL, not thrown.
	 */
	public static void insertUpdateEntry(Connection dbConn, String sql) {
    	
		boolean close = false;
		Statement  stmt = null;
    	
    	try {
    		
    		if (dbConn == null) {
    			dbConn = Functions.openConnection();
    			close = true;
    		}
		    stmt = dbConn.createStatement(); 
		    stmt.executeUpdate(sql);

    	} catch (SQLException e) {    	
        	logger.error("SQLException Inserting Data: " + e.getMessage());
        	logger.info("Attempted SQL: " + sql);
    	} finally {
			try	{
				stmt.close();
			} catch (SQLException e) {}
				
			// Only close connections opened here
			if (close) {
				try	{
					dbConn.close();
				} catch (SQLException e) {}
			}
    	}
	}

	/**
	 * Parameterized counterpart of insertUpdateEntry: it always uses its own connection, binds
	 * params in order, and logs failures instead of throwing.
	 */
	private static void updateEntry(String sql, Object... params) {

		Connection dbConn = null;
		PreparedStatement stmt = null;

		try {
			dbConn = Functions.openConnection();
			stmt = dbConn.prepareStatement(sql);
			bindParameters(stmt, params);
			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("SQLException Inserting Data: " + e.getMessage());
			logger.info("Attempted SQL: " + sql);
		} finally {
			try	{
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {}
			try	{
				if (dbConn != null) {
					dbConn.close();
				}
			} catch (SQLException e) {}
		}
	}

	/**
	 * Binds params to placeholders 1 to n in order, all as strings through String.valueOf. A null
	 * argument is therefore stored as the text null rather than SQL NULL, and numbers arrive as
	 * their decimal text.
	 */
	private static void bindParameters(PreparedStatement stmt, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, String.valueOf(params[i]));
		}
	}

	/**
	 * Runs every statement in sqlList inside one transaction on one connection, so the writes go
	 * through as a batch. The first failing statement ends the loop and is logged, and END
	 * TRANSACTION is then not issued.
	 */
	public static void insertUpdateList(List<String> sqlList) {
    	
		Connection dbConn = null;
		Statement  stmt = null;
    	
    	try {
    		
    		dbConn = Functions.openConnection();
		    stmt = dbConn.createStatement(); 
		    stmt.executeUpdate("BEGIN TRANSACTION");
		    
		    for (String sql: sqlList) {
			    stmt.executeUpdate(sql);
		    }
			stmt.executeUpdate("END TRANSACTION");
			stmt.close();
		    
    	} catch (SQLException e) {    	
        	logger.error("SQLException Inserting Data: " + e.getMessage());
    	} finally {
			try	{
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
    	}
	}

	/**
	 * Posts urlList to rootURL/batch in chunks of 50 quoted entries and merges the returned
	 * objects into one. With 120 URLs the requests carry 50, 50 and 20 entries. When the count is
	 * a multiple of 50 the final chunk is empty, getJsonFromPost returns null without sending a
	 * request, and that null is skipped in the merge. A key returned by more than one chunk keeps
	 * the later value.
	 */
	public static JSONObject processBatch(String rootURL, JSONArray urlList) {

		List<JSONObject> outputList = new ArrayList<JSONObject>();
		JSONObject outputJSON = new JSONObject();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		
		if (urlList != null) {
			
			for (Object url : urlList) {
				
				// A comma goes before every entry except the first of each chunk.
				if (!sb.toString().isEmpty()) {
					sb.append(",");
				} 
				sb.append("\"" + url.toString() + "\"");
				
				i++;
				
				if (i == 50) {
					JSONObject showJSONObject = Functions.getJsonFromPost(rootURL + "/batch", sb.toString());
					sb = new StringBuilder();
					i = 0;
					outputList.add(showJSONObject);
				}
			}
		
			// Sends whatever is left after the last full chunk, which may be nothing.
			JSONObject showJSONObject = Functions.getJsonFromPost(rootURL + "/batch", sb.toString());
			outputList.add(showJSONObject);

			for (JSONObject curJSON : outputList) {
				if (curJSON != null) {
					Set<String> curKeys = curJSON.keySet();
					for (String key : curKeys) {
						outputJSON.put(key, curJSON.get(key));
					}
				}
			}

			return outputJSON;
			
		} else {
			
			return outputJSON;
		}
		
	}

	public static TabloServer getServer(TabloServer tabloServer) {

	    // Syncs one server's row in Server by SID and returns the same object. For a known SID,
	    // the stored ACTIVE flag is copied onto the object while name, IP, timestamps and version
	    // are updated. An unknown SID is inserted with ACTIVE true. The update branch never
	    // changes ACTIVE in the database.
	    Connection dbConn = Functions.openConnection();
		String sql = "SELECT ACTIVE from Server where sid = ?";
	    PreparedStatement  stmt = null;
		ResultSet  resultSet = null;
		
		try {
		         
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, tabloServer.getSid());
		    resultSet = stmt.executeQuery();
	        
	        int recordsReturned = 0;
	        if (resultSet != null) {
			    while (resultSet.next()) {
	        		String active = resultSet.getString("ACTIVE");
	        		tabloServer.setActive(active);
			    	recordsReturned++;
			    }
	        }
		    
		    if (recordsReturned == 0) {
		    	updateEntry("insert into server (sid, active, name, internalip, inserted, modified, lastseen, version) values (?,?,?,?,?,?,?,?)",
		    			tabloServer.getSid(),
		    			"true",
		    			tabloServer.getName(),
		    			tabloServer.getIpAddress(),
		    			tabloServer.getInserted(),
		    			tabloServer.getModified(),
		    			tabloServer.getLastSeen(),
		    			tabloServer.getVersion());
	    		tabloServer.setActive("true");
		    } else {
		    	updateEntry("update server set name = ?" +
		    			", internalip = ?" +
		    			", inserted = ?" +
		    			", modified = ?" +
		    			", lastseen = ?" +
		    			", version = ?" +
		    			" where sid = ?",
		    			tabloServer.getName(),
		    			tabloServer.getIpAddress(),
		    			tabloServer.getInserted(),
		    			tabloServer.getModified(),
		    			tabloServer.getLastSeen(),
		    			tabloServer.getVersion(),
		    			tabloServer.getSid());
		    }
		} catch (SQLException e) {
		    logger.error(sql);
		    logger.error("SQLException Getting Blocklist Data: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		return tabloServer;
}

	/**
	 * Returns distinct TYPE and VALUE pairs with each value lowercased, which matches the
	 * lowercase form that setBlocklistList compares against and stores.
	 */
	public static List<NVPair> getBlocklistList() {
	    
	    Connection dbConn = Functions.openConnection();		    
	    List<NVPair> blocklistList = new ArrayList<NVPair>();
		String sql = "SELECT DISTINCT TYPE, VALUE from Blocklist";
	    Statement  stmt = null;
		ResultSet  resultSet = null;
		
		try {
		         
		    stmt = dbConn.createStatement(); 
		    resultSet = stmt.executeQuery(sql);
	        
	        if (resultSet != null) {
			    while (resultSet.next()) {
	        		String type = resultSet.getString("TYPE");
	        		String value = resultSet.getString("VALUE");
			        
	    	    	blocklistList.add(new NVPair(type, value.toLowerCase()));
			    }
	        }
		} catch (SQLException e) {
		    logger.error(sql);
		    logger.error("SQLException Getting Blocklist Data: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		return blocklistList;
	}
	
	/**
	 * Returns the cached VALUE for this type and path. If several rows match, the last one read
	 * wins; null means no row or an SQL error.
	 */
	public static String getObject(String type, String url) {
	    
		String sql = "SELECT VALUE from Object where Type = ? AND PATH = ?";
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    ResultSet  resultSet = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, type, url);
		    resultSet = stmt.executeQuery();

	        String value = null;
	        if (resultSet != null) {
			    while (resultSet.next()) {
			    	value = resultSet.getString("VALUE");
			    }
	        }
		    
			return value;
		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Getting ObjectList: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		return null;
	}
	
	/**
	 * Only updates existing rows; when no row has this type and path, nothing is written.
	 */
	public static void updateObject(String type, String url, String value) {
	    
		String sql = "update Object set value = ? where Type = ? AND PATH = ?";
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, value, type, url);
		    stmt.execute();

		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Updating Object: " + e.getMessage());
		} finally {
			try	{
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		return;
	}
	
	/**
	 * Loads every Object row whose TYPE is in typeList, grouped by type. The IN list gets one
	 * placeholder per type, so three types give in (?,?,?).
	 */
	public static Map<String, List<String>> getObjectList(List<String> typeList) {
	    
		Map<String, List<String>> listMap = new HashMap<String, List<String>>();
		String types = "";
		for (String type : typeList) {
			if (types.isEmpty()) {
				types = "?";
			} else {
				types += ",?";
			}
		}
		
		String sql = "SELECT TYPE, VALUE from Object where Type in (" + types + ")";
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    ResultSet  resultSet = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, typeList.toArray());
		    resultSet = stmt.executeQuery();

	        if (resultSet != null) {
			    while (resultSet.next()) {
			    	String type = resultSet.getString("TYPE");
			    	List<String> curList = listMap.get(type);
			    	if (curList == null) {
			    		curList = new ArrayList<String>();
			    	}
			    	curList.add(resultSet.getString("VALUE"));
			    	listMap.put(type, curList);
			    }
	        }
	        
		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Getting ObjectList: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		// Filled in after the query so that a lookup by any requested type never returns null,
		// even when that type had no rows or the query failed.
		for (String type : typeList) {
			List<String> curList = listMap.get(type);
			if (curList == null) {
				curList = new ArrayList<String>();
				listMap.put(type, curList);
			}
		}
		
		return listMap;
	}

	/**
	 * True when at least one history row matches all four values exactly; false on no match or on
	 * an SQL error.
	 */
	public static boolean getAutoRecordHistory(String type, String title, String date, String sid) {
	    
		String sql = "SELECT * from AutoRecordHistory where Type=? AND Title=? AND Date=? AND SID=?";
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    ResultSet  resultSet = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, type, title, date, sid);
		    resultSet = stmt.executeQuery();
	        
	        if (resultSet != null) {
			    if (resultSet.next()) {
			    	return true;
			    }
	        }
		    
			return false;
		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Getting ObjectList: " + e.getMessage());
		} finally {
			try	{
				if (resultSet != null) resultSet.close();
				if (stmt != null) stmt.close();
				dbConn.close();
			} catch (Exception e) { 
				logger.error("Error cleaning up DB Connection after AutoRecordHistory call: " + e.getMessage());
			}
	    }
	    
		return false;
	}

	/**
	 * Adds each value that is not already present, compared in lowercase against the current
	 * blocklist. The single-value overload reads the blocklist again for each value it receives.
	 */
	public static void setBlocklistList(String type, List<String> blocklistList) {
		List<NVPair> currentBlocklist = getBlocklistList();
		for (String value : blocklistList) {
			NVPair blocklist = new NVPair(type, value.toLowerCase());
			if (!currentBlocklist.contains(blocklist)) {
				setBlocklistList(type, value);
			}
		}
	}
	
	/**
	 * Lowercases value before both the duplicate check and the insert, so Drama and drama count as
	 * one entry.
	 */
	public static void setBlocklistList(String type, String value) {
		List<NVPair> currentBlocklist = getBlocklistList();
		NVPair blocklist = new NVPair(type, value.toLowerCase());
		if (!currentBlocklist.contains(blocklist)) {
			setBlocklistList(type, value.toLowerCase(), null, null);
		}
	}
	
	/**
	 * Inserts with no duplicate check and lowercases the value here as well. A null sid leaves SID
	 * and URL out of the insert, so both stay NULL.
	 */
	public static void setBlocklistList(String type, String value, String sid, String url) {
	    
		if (sid == null) {
			updateEntry("insert into blocklist (TYPE,VALUE) values (?,?)", type, value.toLowerCase());
		} else {
			updateEntry("insert into blocklist (TYPE,VALUE,SID,URL) values (?,?,?,?)", type, value.toLowerCase(), sid, url);
		}
		
		return;
	}
	
	/**
	 * Every entry is removed as a Genre entry; show entries are removed with
	 * removeShowFromBlocklist instead.
	 */
	public static void removeFromBlocklist(Collection<String> list) {
		for (String genre: list) {
			removeGenreFromBlocklist(genre.toLowerCase());
		}
	}

	/**
	 * Matches the lowercased key, the form in which setBlocklistList stores values.
	 */
	public static void removeShowFromBlocklist(String key) {
	    
		String command = "delete from blocklist where TYPE = 'Show' AND VALUE = ?";
		updateEntry(command, key.toLowerCase());

		return;
	}

	public static void removeGenreFromBlocklist(String genre) {
		
		String command = "delete from blocklist where TYPE = 'Genre' AND VALUE = ?";
		updateEntry(command, genre.toLowerCase());

		return;
	}

	/** Read the object from Base64 string. */
	public static Object deserializeObject(String serializedObject) {
	    // Decodes the Base64 and reads one Java-serialized object. Any failure, including an
	    // invalid Base64 string or an unknown class, is logged and yields null.
	    try {
	    	byte [] b = Base64.getDecoder().decode(serializedObject);
	        ByteArrayInputStream bi = new ByteArrayInputStream(b);
	        ObjectInputStream si = new ObjectInputStream(bi);
	        return si.readObject();
	    } catch (Exception e) {
	        logger.error("Error converting String to Object: " +  e.getMessage());
	        return null;
	    }
	}

	/** Write the object to a Base64 string. */
	public static String serializeObject(Object object) {
	    // If writing fails, the error is logged and the method still returns the Base64 of
	    // whatever bytes were written up to that point.
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    ObjectOutputStream so;
		try {
			so = new ObjectOutputStream(bo);
		    so.writeObject(object);
		    so.flush();
		} catch (IOException e) {
	        logger.error("Error serializing object: " + e.getMessage());
		}
		
		return Base64.getEncoder().encodeToString(bo.toByteArray());
	}
	
	/**
	 * Returns the MD5 digest as 32 uppercase hex characters, or null if MD5 is unavailable. The
	 * string is encoded with the platform default charset before hashing.
	 */
	public static String generateHash(String string) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	    md.update(string.getBytes());
	     
	    byte[] digest = md.digest();
	    return DatatypeConverter.printHexBinary(digest).toUpperCase();	
	}

	/**
	 * Converts a frame index to seconds first: frame 450 at 30 fps is 15 seconds, which formats as
	 * 00:00:15;00.
	 */
	public static String frameToFormatted(int curFrame, double frameRate) {
		double curSecond = curFrame / frameRate;
		return secondToFormatted(curSecond, frameRate);
	}
	
	/**
	 * Formats seconds as HH:MM:SS;FF, with each field truncated and padded to at least two digits.
	 * For 3725.5 seconds at 30 fps: hours 1.03 prints 01, minutes 62.09 minus 60 prints 02, 3725.5
	 * mod 60 gives 5.5, which prints 05, and the 0.5 fraction times 30 gives frame 15, so the
	 * result is 01:02:05;15.
	 */
	public static String secondToFormatted(double curSecond, double frameRate) {
		
		  double hour = 0;
		  double minute = 0;
		  double second = 0;
		  double frame = 0;
		  
		  hour = curSecond / 3600;
		  minute = curSecond / 60 - (int)hour * 60;
		  second =  curSecond % 60;
		  frame = (second - (int)second) * frameRate;
		  

		  String out = "";
		  out += String.format("%02d", (int)hour);
		  out += ":" + String.format("%02d", (int)minute);
		  out += ":" + String.format("%02d", (int)second);
		  out += ";" + String.format("%02d", (int)frame);
		  
		  return out;
	}
	
    /**
     * Returns the Channel cached for url in MainApp.channelMap, creating and storing one on the
     * first request, so repeated calls share one instance per URL.
     */
    public static Channel getChannel(String url) {
    	
    	if (MainApp.channelMap.containsKey(url)) {
    		return MainApp.channelMap.get(url);
    	}
    	
    	Channel channel = new Channel(url);
    	MainApp.channelMap.put(url, channel);
    	return channel;
    }
    
    /**
     * Scans MainApp.channelMap for the first channel whose number and call sign, joined by one
     * space, equal name and whose URL passes the path check; returns null if none does.
     */
    public static Channel getChannelPath(String name, String path) {
    
	    Collection<Channel> channels = MainApp.channelMap.values();
	    
	    for (Channel channel: channels) {
	    	if (name.equals(channel.getChannel() + " " + channel.getCallSign())) {
	    		if (channel.getUrl().contains(path.substring(0, path.indexOf("")))) {
	    			return channel;
	    		}
	    	}
	    }
    	return null;
    }
    
	/**
	 * Counts rows in table, optionally only those where column equals value; the filter applies
	 * only when both are given. Table and column are pasted into the SQL, while value is bound.
	 * Returns 0 on error.
	 */
	public static int getTableCount(String table, String column, String value) {
	    
		String sql = "SELECT COUNT(*) FROM " + table;
		if (column != null && value != null) {
			sql += " where " + column + "=?";
		}
		
	    int count = 0;
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    ResultSet  resultSet = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    if (column != null && value != null) {
		    	bindParameters(stmt, value);
		    }
		    resultSet = stmt.executeQuery();
	        
		    if (resultSet != null) {
			    while (resultSet.next()) {
			    	count = resultSet.getInt(1);
			    }
		    }
		    return count;
		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Getting Count: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
	    
		return count;
	}

	/**
	 * Returns true when shows should be fetched again: there is no LastShowGet setting, there is
	 * no parseable server modified time, or the last fetch is older than the newest modified time.
	 * If LastShowGet cannot be parsed, the result is false.
	 */
	public static boolean refreshShows() {
		
		boolean out = false;

		Date lastGet = null;
		Date lastModified = getLastTabloModified();
		
		try {
			
			String lastGetS = getSetting("LastShowGet");
			if (lastGetS != null && !lastGetS.isEmpty()) {
				lastGet = Constants.tabloDateFormatter.parse(lastGetS);
			}
			
			if (lastGet == null || lastModified == null) {
				out = true;
			} else if (lastGet.getTime() < lastModified.getTime()) {
				out = true;
			}
	
		} catch (ParseException e) {
			logger.error("Error converting string value to String: " + e.getMessage());
		}
		
		return out;
	}
    
	/**
	 * Returns the newest modified time across MainApp.serverMap, calling setIpAddress on each
	 * server with its current address before reading that time. Unparseable dates are logged and
	 * skipped, and an empty map gives null.
	 */
	public static Date getLastTabloModified() {

		Date lastModified = null;
		Collection<TabloServer> tabloList = MainApp.serverMap.values();
		for (TabloServer tablo: tabloList) {
			tablo.setIpAddress(tablo.getIpAddress(), true);
			try {
				if (lastModified == null || (Constants.tabloDateFormatter.parse(tablo.getModified()).getTime() > lastModified.getTime())) {
					lastModified = Constants.tabloDateFormatter.parse(tablo.getModified());
				}
			} catch (ParseException e) {
				logger.error("Error parsing Tablo Modified Date value: " + e.getMessage());
			}
		}

		return lastModified;
	}
	
	/**
	 * Reads one column using a where clause without parameters; the private overload supplies the
	 * defaults.
	 */
	public static String getValueFromTable(String value, String table, String where) {
		return getValueFromTable(value, table, where, new Object[0]);
	}

	/**
	 * Returns the value column of the first row, and a SQL NULL comes back as "". value is also
	 * used as the result column label, so it must be a plain column name.
	 */
	private static String getValueFromTable(String value, String table, String where, Object... params) {
	    
		String sql = "SELECT " + value + " FROM " + table;
		if (!(where == null || where.isEmpty())) {
			sql += " where " + where;
		}
		
		Connection dbConn = null;
	    PreparedStatement  stmt = null;
	    ResultSet  resultSet = null;
		
		try {
		
		    dbConn = Functions.openConnection();		    
		    stmt = dbConn.prepareStatement(sql);
		    bindParameters(stmt, params);
		    resultSet = stmt.executeQuery();
	        
		    if (resultSet != null && resultSet.next()) {
			    String result = resultSet.getString(value);
			    if (resultSet.wasNull()) {
			    	return "";
			    }
			    return result;
		    }
		} catch (SQLException e) {    	
	        logger.error(sql);
	        logger.error("SQLException Getting Value: " + e.getMessage());
		} finally {
			try	{
				resultSet.close();
				stmt.close();
				dbConn.close();
			} catch (SQLException e) {}
	    }
		
		// Defaults for settings that have no stored value
		String criteria = where;
		// With no row or an SQL error, the where text and parameters are joined and searched for
		// setting names. For example, getSetting("DiscoverOnStartup") builds "setting = ?
		// DiscoverOnStartup" and returns "true". Anything that matches no name returns "".
		for (Object param : params) {
			criteria += " " + param;
		}
		if (criteria != null) {
	        if (criteria.contains("DiscoverOnStartup")) {
	        	return "true";
	        }
	        if (criteria.contains("DeleteAfterExport")) {
	        	return "false";
	        }
	        if (criteria.contains("OverwriteExistingOnExport")) {
	        	return "false";
	        }
		}
		
	    return "";
	}
	
    /**
     * Upserts by counting rows first and then inserting or updating. The two steps use separate
     * connections and do not run as one transaction.
     */
    public static void updateSetting(String setting, String value) {
    	
    	if (getTableCount("settings", "setting", setting) == 0) {
    		updateEntry("insert into settings (setting,value) values (?,?)", setting, value);
    	} else {
    		updateEntry("update settings set value=? where setting=?", value, setting);
    	}
    }
	
	/**
	 * Looks the setting up by name; a missing setting falls back to getValueFromTable's defaults
	 * or "".
	 */
	public static String getSetting(String setting) {
		return getValueFromTable("value", "Settings", "setting = ?", setting);
	}

	/**
	 * Deletes the recording on its server using its path. On success, the log names the server
	 * found by the recording's SID.
	 */
	public static boolean deleteRecording(Recording recording) {
		
		boolean success = getResultFromDelete(recording.getPath());
		if (success) {
    		logger.info(recording.getOutputTitle() + " removed from " + getTabloBySID(recording.getSid()).getName());
		}
		return success;
	}
    
    /**
     * Starts at index 1 to leave out element 0, which is normally the getStackTrace call itself,
     * and logs each frame at debug level.
     */
    public static void printStack() {
    	logger.debug("Printing stack trace:");
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		for (int i = 1; i < elements.length; i++) {
		    StackTraceElement s = elements[i];
	    	logger.debug("\tat " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
		}
    }
    
    /**
     * True when version is at least checkVersion, comparing the dot-separated parts numerically
     * from the left. "1.10.0" against "1.9.5" stops at 10 > 9 and gives true; "1.2" against
     * "1.2.0" gives false because the part counts differ. A non-numeric part throws
     * NumberFormatException.
     */
    public static boolean checkVersion(String version, String checkVersion) {
    	boolean atLeast = true;
    	String[] curTokens = version.split("\\.");
    	String[] checkTokens = checkVersion.split("\\.");
    	if (curTokens.length == checkTokens.length) {
    		for (int i = 0; i < curTokens.length; i++) {
    			int cur = Integer.valueOf(curTokens[i]);
    			int check = Integer.valueOf(checkTokens[i]);
    			if (cur < check) {
    				atLeast = false;
    				break;
    			} else if (cur > check) {
    				break;
    			}
    		}
    	} else {
    		atLeast = false;
    	}
    	return atLeast;
    }
    
    /**
     * Shows a save dialog with a dated default name and writes sb as UTF-8; cancelling the dialog
     * writes nothing. The dialog has no owner window and must be shown from the JavaFX application
     * thread.
     */
    public static void saveTable(StringBuffer sb) {
		File file = null;
		
	    String fileName = "APLTabloTableExport-" + Constants.ymdDateFormatter.format(new Date()) + ".csv";
    	FileChooser fileChooser = new FileChooser();
    	fileChooser.setInitialFileName(fileName);
    	fileChooser.setTitle("Save Table Contents");
    	file = fileChooser.showSaveDialog(null);
		
		if (file != null) {
			
			try {
				FileOutputStream fos = new FileOutputStream(file.toString());
			    fos.write(sb.toString().getBytes(Charset.forName("UTF-8")));
			    fos.close();
			} catch (IOException e) {
				logger.error("IOException writing output file: " + e.getMessage());
			}
			
		}
    }

    /**
     * Sizes every column to its widest text, header included, plus 15 pixels. The unconstrained
     * policy is set first so the table does not redistribute the preferred widths. Every cell is
     * measured, so the cost grows with rows times columns.
     */
    public static void resizeColumns(TableView<?> table) {
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        table.getColumns().stream().forEach( ( col ) -> 
        { 
            Text text = new Text (col.getText());
            double max = text.getLayoutBounds().getWidth();
            for (int i = 0; i < table.getItems().size(); i++) {
                if (col.getCellData(i) != null) {
                	text = new Text(col.getCellData(i).toString());
                	double calcwidth = text.getLayoutBounds().getWidth();
                    if (calcwidth > max) {
                        max = calcwidth;
                    }
                }
            }
            col.setPrefWidth (max + 15);
        });
    }

    /**
     * Same sizing as resizeColumns, but only for the column whose id equals desiredColumn's id.
     * The return ends only that lambda call, so the remaining columns are still checked.
     */
    public static void resizeColumn(TableView<?> table, TableColumn<?, ?> desiredColumn) {
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

    	table.getColumns().stream().forEach( ( col ) -> { 
    		if (col.getId().equals(desiredColumn.getId())) {
	            Text text = new Text (col.getText());
	            double max = text.getLayoutBounds().getWidth();
	            for (int i = 0; i < table.getItems().size(); i++) {
	                if (col.getCellData(i) != null) {
	                	text = new Text(col.getCellData(i).toString());
	                	double calcwidth = text.getLayoutBounds().getWidth();
	                    if (calcwidth > max) {
	                        max = calcwidth;
	                    }
	                }
	            }
	            col.setPrefWidth (max + 15);
	            return;
    		}
        });
    }
    
	/**
	 * Field mapping: NVPair type goes to TYPE, value to TITLE, type2 to DATE and sid to SID. A
	 * null autoRecord does nothing.
	 */
	public static void deleteAutoRecordHistory(NVPair autoRecord) {
		
		if (autoRecord != null) {
			String sql = "delete from AutoRecordHistory where type = ?" +
					" and title = ?" +
					" and date = ?" +
					" and sid = ?";
			
			updateEntry(sql, autoRecord.getType(), autoRecord.getValue(), autoRecord.getType2(), autoRecord.getSid());
		}
		
	}

	/**
	 * Returns the body only for text/html responses, with or without a charset, otherwise null.
	 * Lines are joined without separators.
	 */
	private static String responseToErrorMessage(HttpResponse response) throws IOException {
		
		ContentType contentType = ContentType.get(response.getEntity());
		if (contentType != null && "text/html".equals(contentType.getMimeType())) {
			try (BufferedReader rd = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), Charset.forName("UTF-8")))) {

				StringBuffer result = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				return result.toString();
			}
		}
		return null;
	}
	
	/**
	 * Expands the series naming template; a null or blank template becomes %1 - S%2E%3 - %4. %2
	 * and %3 are zero-padded to two digits, %5 and %6 are not, and .mp4 is always appended.
	 * Example: show News, season 3, episode 7, title Pilot gives News - S03E07 - Pilot.mp4, and a
	 * null recording gives Series - S01E05 - Episode.mp4.
	 */
	public static String formatSeriesFileName(String s, Recording recording) {
		
		//%1=Show Title
		//%2=Season
		//%3=Episode Number
		//%4=Episode Title
		//%5=Season No Padding
		//%6=Episode No Padding
		//%7=YMD Date
		if (s == null || s.isBlank()) {
			s = "%1 - S%2E%3 - %4";
		}
		
		String output = s;
		
		if (s.contains("%1")) {
			// Null recording produces a preview built from sample values. Real titles are put in
			// as written, so '$' and '\' in them stay.
			output = recording == null ? output.replaceAll("%1", "Series") : output.replace("%1", recording.getShowTitle());
		}
		if (s.contains("%2")) {
			output = recording == null ? output.replaceAll("%2", "01") : output.replaceAll("%2", String.format("%02d", recording.getSeason()));
		}
		if (s.contains("%3")) {
			output = recording == null ? output.replaceAll("%3", "05") : output.replaceAll("%3", String.format("%02d", recording.getEpisode()));
		}
		if (s.contains("%4")) {
			output = recording == null ? output.replaceAll("%4", "Episode") : output.replace("%4", recording.getEpisodeTitle());
		}
		if (s.contains("%5")) {
			output = recording == null ? output.replaceAll("%5", "1") : output.replaceAll("%5", String.valueOf(recording.getSeason()));
		}
		if (s.contains("%6")) {
			output = recording == null ? output.replaceAll("%6", "5") : output.replaceAll("%6", String.valueOf(recording.getEpisode()));
		}
		if (s.contains("%7")) {
			output = recording == null ? output.replaceAll("%7", "2020-01-15") : output.replaceAll("%7", recording.getDatetimeYMD());
		}
		
		output += ".mp4";
		
		return output;
	}

	/**
	 * Sport template with default %1 - %2. %1 is the show title, %2 the episode title, %3 the
	 * original air date and %7 the YMD date, and .mp4 is appended. A null recording previews as
	 * Sport - Event.mp4.
	 */
	public static String formatSportFileName(String s, Recording recording) {
		
		//%1=Show Title
		//%2=Episode Title
		//%3=Season Number
		//%7=YMD Date
		if (s == null || s.isBlank()) {
			s = "%1 - %2";
		}
		
		String output = s;
		
		if (s.contains("%1")) {
			output = recording == null ? output.replaceAll("%1", "Sport") : output.replace("%1", recording.getShowTitle());
		}
		if (s.contains("%2")) {
			output = recording == null ? output.replaceAll("%2", "Event") : output.replace("%2", recording.getEpisodeTitle());
		}
		if (s.contains("%3")) {
			output = recording == null ? output.replaceAll("%3", "Season") : output.replaceAll("%3", recording.getOriginalAirDate());
		}
		if (s.contains("%7")) {
			output = recording == null ? output.replaceAll("%7", "2020-01-15") : output.replaceAll("%7", recording.getDatetimeYMD());
		}
		
		output += ".mp4";
		
		return output;
	}
	
	/**
	 * Movie template with default %1 (%2), where %2 is the recording's year, so Movie and 1999
	 * give Movie (1999).mp4. A null recording previews as Movie (Year).mp4.
	 */
	public static String formatMovieFileName(String s, Recording recording) {
		
		//%1=Show Title
		//%2=Year
		//%7=YMD Date
		if (s == null || s.isBlank()) {
			s = "%1 (%2)";
		}
		
		String output = s;
		
		if (s.contains("%1")) {
			output = recording == null ? output.replaceAll("%1", "Movie") : output.replace("%1", recording.getShowTitle());
		}
		if (s.contains("%2")) {
			output = recording == null ? output.replaceAll("%2", "Year") : output.replaceAll("%2", String.valueOf(recording.getYear()));
		}
		if (s.contains("%7")) {
			output = recording == null ? output.replaceAll("%7", "2020-01-15") : output.replaceAll("%7", recording.getDatetimeYMD());
		}
		
		output += ".mp4";
		
		return output;
	}
	
	/**
	 * Linear search of the MainApp.serverMap values; returns the first server whose name equals
	 * name exactly, or null.
	 */
	public static TabloServer getTabloByName(String name) {
   	
    	Collection<TabloServer> tabloList = MainApp.serverMap.values();
    	for (TabloServer tablo: tabloList) {
    		if (tablo.getName().equals(name)) {
    			return tablo;
    		}
    	}
    	return null;
    }
    
    /**
     * Same linear search, matching the root URL as an exact string.
     */
    public static TabloServer getTabloByRoot(String root) {
       	
    	Collection<TabloServer> tabloList = MainApp.serverMap.values();
    	for (TabloServer tablo: tabloList) {
    		if (tablo.getRootURL().equals(root)) {
    			return tablo;
    		}
    	}
    	return null;
    }
    
    /**
     * Looks sid up as a key of MainApp.serverMap; returns null when it is absent.
     */
    public static TabloServer getTabloBySID(String sid) {
    	
    	return MainApp.serverMap.get(sid);
  		
    }
}
