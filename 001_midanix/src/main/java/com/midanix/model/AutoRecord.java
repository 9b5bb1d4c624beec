/*
 * Runs as a background thread that matches each server's program guide against saved auto-record
 * rules and schedules the shows or airings that match. run() polls the shared
 * MainApp.checkAutoRecordNow flag every five seconds and calls check() when it is set or when a
 * due time has passed and the guide has changed. check() first loads AutoRecordHistory and deletes
 * entries whose date is past. It then replaces autoList with the AutoRecord rules and walks the
 * sports, movie, series and airing guide sections, writing a history row for each match it
 * schedules. startSection and startTablo read the reloaded autoList to decide which sections and
 * servers to visit.
 */
package com.midanix.model;

import com.midanix.Functions;
import com.midanix.MainApp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AutoRecord extends Thread{
	private static Logger logger = Logger.getLogger(AutoRecord.class);
	/**
	 * Shared by every step of check(): it first holds AutoRecordHistory rows (TYPE, TITLE, DATE,
	 * SID in the type, value, type2, sid slots), then the AutoRecord rule rows.
	 */
	List<NVPair> autoList = new ArrayList<NVPair>();
	/**
	 * Set at the start of each check() and compared with Functions.getLastTabloModified() to tell
	 * whether guide data changed since the last pass.
	 */
	Date lastCheck;
	/**
	 * Starts at construction time, so the time gate in run() is already open at the first poll.
	 */
	Date nextCheck = new Date();
	
	/**
	 * Loops forever; the flag is cleared only after check() returns, so a request raised while a
	 * check is running is cleared along with it.
	 */
	public void run(){
		while(true){
			if(MainApp.checkAutoRecordNow == true){
				check();
				MainApp.checkAutoRecordNow = false;
			}else{
				try {
					// An interrupt is swallowed and polling simply continues.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				// Both gates must pass: the due time and a guide change since lastCheck. A check
				// at 10:00 sets nextCheck to 14:00; a guide change at 12:00 then triggers a pass
				// at the first poll after 14:00, while with no change the loop keeps polling every
				// 5 seconds.
				if(MainApp.checkAutoRecordNow == false && System.currentTimeMillis() > nextCheck.getTime()){
					if(lastCheck.getTime() < Functions.getLastTabloModified().getTime()){
						MainApp.checkAutoRecordNow = true;
					}
				}
			}
		}
	}
	
	private void check(){
		logger.info("AutoRecord: Starting Processing");
		// Set before any work, so guide changes made during this pass will trigger the next one.
		lastCheck = new Date();
		// 60*60*1000*4 = 14,400,000 ms, which is four hours and fits easily in an int.
		nextCheck = new Date(System.currentTimeMillis() + (60 * 60 * 1000 * 4));
		logger.info("Next Check: " + nextCheck);
		Connection dbConn = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		String sql = "SELECT TYPE, TITLE, DATE, SID from AutoRecordHistory";
		try{
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			resultSet = stmt.executeQuery(sql);
			if (resultSet != null) {
				while(resultSet.next()){
					String type = resultSet.getString("TYPE");
					String value = resultSet.getString("TITLE");
					String date = resultSet.getString("DATE");
					String sid = resultSet.getString("SID");
					// DATE goes into the type2 slot, so the pruning loop below reads it through
					// getType2().
					autoList.add(new NVPair(type, value, date, sid));
				}
			}
		}catch(SQLException e) {
			logger.error("AutoRecord: " + sql);
			logger.error("AutoRecord: SQLException Getting ObjectList: " + e.getMessage());
		}finally {
			try {
				if (resultSet != null) resultSet.close();
				if (stmt != null) stmt.close();
				if (dbConn != null) dbConn.close();
			} catch (SQLException e) {
			}					
		}

		logger.info("AutoRecord: Removing old AutoRecordHistory records");
		Date now = new Date();
		// Each history date is parsed with Constants.outputDateFormatter, and rows dated before
		// now are deleted. A row whose date fails to parse throws and is skipped by the empty
		// catch, so it stays in the table.
		for(NVPair autoRecord : autoList){
			try{
				Date autoRecordDate = Constants.outputDateFormatter.parse(autoRecord.getType2());
				if(autoRecordDate.getTime() < now.getTime()){
					Functions.deleteAutoRecordHistory(autoRecord);
				}
			}catch(Exception e){}
		}

		logger.info("AutoRecord: Removing old AutoRecordHistory records complete");
		// Clears the history rows so they are not matched as rules below.
		autoList.clear();
		// Rule rows: TYPE is the rule kind compared below (Team, Cast, Director, Text), VALUE is
		// the text to match, TYPE2 is passed lowercased as the recording setting for show-level
		// scheduling, and SID selects the server.
		sql = "SELECT TYPE, VALUE, TYPE2, SID from AutoRecord";
		try{
			dbConn = Functions.openConnection();
			stmt = dbConn.createStatement();
			resultSet = stmt.executeQuery(sql);
			if (resultSet != null) {
				while(resultSet.next()){
					String type = resultSet.getString("TYPE");
					String value = resultSet.getString("VALUE");
					String type2 = resultSet.getString("TYPE2");
					String sid = resultSet.getString("SID");
					autoList.add(new NVPair(type, value, type2, sid));
				}
			}
		}catch(SQLException e) {
			logger.error("AutoRecord: " + sql);
			logger.error("AutoRecord: SQLException Getting ObjectList: " + e.getMessage());
		}finally {
			try {
				if (resultSet != null) resultSet.close();
				if (stmt != null) stmt.close();
				if (dbConn != null) dbConn.close();
			} catch (SQLException e) {
			}					
		}
		logger.debug("AutoRecord: List loaded from DB");
				
		if(startSection("Sport")){
			logger.debug("AutoRecord: Starting Sports");
			for(TabloServer tabloServer : MainApp.serverMap.values()){
				if(startTablo("Sport", tabloServer.getSid())){
					logger.debug("AutoRecord: Getting list of Sports Shows from " + tabloServer.getName());
					JSONArray jsonArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL() + "/guide/sports");

					logger.debug("AutoRecord: Getting Sports Details from " + tabloServer.getName());
					// processBatch returns one object keyed by each URL in jsonArray, which the
					// loop below looks up by the same URL.
					JSONObject sportJSON = Functions.processBatch(tabloServer.getRootURL(), jsonArray);
					logger.debug("AutoRecord: Processing Sports Details (" + jsonArray.length() + ")");
					for (Object obj : jsonArray) {
						String url = obj.toString();
						JSONObject sportObject = sportJSON.getJSONObject(url);
						Show show = new Show(tabloServer, sportObject, true);
						Collection<Airing> airingList = show.getAiringMap().values();
						// A Text rule is matched at show level only while the show is not
						// scheduled. It is a case-insensitive substring test on the title or the
						// description.
						if(!show.isScheduled()){
							for(NVPair nv : autoList){
								if(nv.getType().equals("Text")){
									if(show.getTitle().toLowerCase().contains(nv.getValue().toLowerCase()) || show.getDescription().toLowerCase().contains(nv.getValue().toLowerCase())){
										if(tabloServer.getSid().equals(nv.getSid())){
											// Show-level history is keyed by (rule type, title,
											// "Show", sid), so a title is scheduled at most once
											// per rule type per server while that row exists.
											if(!Functions.getAutoRecordHistory(nv.getType(), show.getTitle(), "Show", tabloServer.getSid())){
												logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
												Functions.modifyShowAiringRecording(show.getPath(), nv.getType2().toLowerCase(), "Show");
												// The show is fetched again after scheduling to read
												// its conflict count; a conflict is only logged, and
												// the history row is still written.
												Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
												if(newShow.getConflictedCount() > 0){
													logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");
												}
												logAutoRecord(nv.getType(), show.getTitle(), "Show", tabloServer.getSid());
											}
										}
									}
								}
							}
						}
						
						// Team rules are checked for every airing, even when the show-level Text
						// step above ran. The team name must be an exact member of the airing's
						// team list.
						for(Airing airing : airingList){							
							for(NVPair nv : autoList){
								if(nv.getType().equals("Team")){
									if(airing.getTeamList().contains(nv.getValue())){
										if(tabloServer.getSid().equals(nv.getSid())){
											if(!airing.isScheduled()){
												// Airing-level history is keyed by output title and
												// output time, so each airing is scheduled once.
												if(!Functions.getAutoRecordHistory(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid())){
													logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + airing.getOutputTitle());
													Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing");
													Airing newAiring = new Airing(tabloServer, Functions.getJsonFromGet(airing.getPath()));
													if(newAiring.getRecStatus().equals("Conflict")){
														logger.error("AutoRecord: " + newAiring.getOutputTitle() + " scheduled, but caused conflict");
													}
													logAutoRecord(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			logger.debug("AutoRecord: Finished Sports");
		}

		if(startSection("Movie")){
			logger.debug("AutoRecord: Starting Movie");
			for(TabloServer tabloServer : MainApp.serverMap.values()){
				if(startTablo("Movie", tabloServer.getSid())){
					logger.debug("AutoRecord: Getting list of Movies from " + tabloServer.getName());
					JSONArray jsonArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL() + "/guide/movies");

					logger.debug("AutoRecord: Getting Movie Details from " + tabloServer.getName());
					JSONObject movieJSON = Functions.processBatch(tabloServer.getRootURL(), jsonArray);
					logger.debug("AutoRecord: Processing Movie Details (" + jsonArray.length() + ")");
					for (Object obj : jsonArray) {
						String url = obj.toString();
						JSONObject movieObject = movieJSON.getJSONObject(url);						
						// Movies are checked per airing. Once scheduled is true, the Director and
						// Text checks and the remaining airings are skipped; the Cast check is not
						// gated by the flag.
						Show show = new Show(tabloServer, movieObject, true);
						if(!show.isScheduled()){
							boolean scheduled = false;
							Collection<Airing> airingList = show.getAiringMap().values();
							for(Airing airing : airingList){
								if(!scheduled){
									for(NVPair nv : autoList){
										if(nv.getType().equals("Cast")){
											// Cast and Director rules need an exact entry in the
											// show's list, unlike Text rules, which use a
											// case-insensitive substring test.
											if(show.getCastList().contains(nv.getValue())){
												if(tabloServer.getSid().equals(nv.getSid())){
													if(!Functions.getAutoRecordHistory(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid())){
														logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
														Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing");
														// The conflict count is read from the whole show
														// after one airing is scheduled.
														Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
														if(newShow.getConflictedCount() > 0){
															logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");
														}
														scheduled = true;
														logAutoRecord(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid());
													}
												}
											}
										}
										if(!scheduled){
											if(nv.getType().equals("Director")){
												if(show.getDirectorList().contains(nv.getValue())){
													if(tabloServer.getSid().equals(nv.getSid())){
														if(!Functions.getAutoRecordHistory(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid())){
															logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
															Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing");
															Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
															if(newShow.getConflictedCount() > 0){
																logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");
															}
															scheduled = true;
															logAutoRecord(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid());
														}
													}
												}
											}
										}
										
										if(!scheduled && nv.getType().equals("Text")){
											if(show.getTitle().toLowerCase().contains(nv.getValue().toLowerCase()) || show.getDescription().toLowerCase().contains(nv.getValue().toLowerCase())){
												if(tabloServer.getSid().equals(nv.getSid())){
													if(!Functions.getAutoRecordHistory(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid())){
														logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
														Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing");
														Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
														if(newShow.getConflictedCount() > 0){
															logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");
														}
														scheduled = true;
														logAutoRecord(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid());
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			logger.debug("AutoRecord: Finished Movie");
		}

		if(startSection("Series")){
			logger.debug("AutoRecord: Starting Series");
			for(TabloServer tabloServer : MainApp.serverMap.values()){
				if(startTablo("Series", tabloServer.getSid())){
					logger.debug("AutoRecord: Getting list of Series from " + tabloServer.getName());
					JSONArray jsonArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL() + "/guide/shows");

					logger.debug("AutoRecord: Getting Series Details from " + tabloServer.getName());
					JSONObject seriesJSON = Functions.processBatch(tabloServer.getRootURL(), jsonArray);
					logger.debug("AutoRecord: Processing Series Details (" + jsonArray.length() + ")");
					for (Object obj : jsonArray) {
						String url = obj.toString();
						JSONObject seriesObject = seriesJSON.getJSONObject(url);
						Show show = new Show(tabloServer, seriesObject, false);
						if(!show.isScheduled()){
							for(NVPair nv : autoList){
								if(nv.getType().equals("Cast")){
									if(show.getCastList().contains(nv.getValue())){
										if(tabloServer.getSid().equals(nv.getSid())){
											// A Cast rule schedules the series only when the show
											// has no schedule rule or one that differs from the
											// lowercased TYPE2. For example, TYPE2 "All" against
											// an existing rule "all" is skipped.
											if(show.getScheduleRule().isEmpty() || !show.getScheduleRule().equals(nv.getType2().toLowerCase())){
												if(!Functions.getAutoRecordHistory(nv.getType(), show.getTitle(), "Show", tabloServer.getSid())){
													logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
													Functions.modifyShowAiringRecording(show.getPath(), nv.getType2().toLowerCase(), "Show");
													Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
													if(newShow.getConflictedCount() > 0){
														logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");
													}
													logAutoRecord(nv.getType(), show.getTitle(), "Show", tabloServer.getSid());
												}
											}
										}
									}
								}
								// Text rules here have no schedule-rule test, so any matching,
								// unscheduled series is scheduled with TYPE2 unless history
								// already holds it.
								if(nv.getType().equals("Text")){
									if(show.getTitle().toLowerCase().contains(nv.getValue().toLowerCase()) || show.getDescription().toLowerCase().contains(nv.getValue().toLowerCase())){
										if(tabloServer.getSid().equals(nv.getSid())){
											if(!Functions.getAutoRecordHistory(nv.getType(), show.getTitle(), "Show", tabloServer.getSid())){
												logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + show.getTitle());
												Functions.modifyShowAiringRecording(show.getPath(), nv.getType2().toLowerCase(), "Show");
												Show newShow = new Show(tabloServer, Functions.getJsonFromGet(show.getPath()));
												if(newShow.getConflictedCount() > 0){
													logger.error("AutoRecord: " + newShow.getTitle() + " scheduled, but caused conflict");												
												}
												logAutoRecord(nv.getType(), show.getTitle(), "Show", tabloServer.getSid());												
											}
										}
									}
								}
							}
						}
					}
				}
			}
			logger.debug("AutoRecord: Finished Series");
		}

		if(startSection("Airing")){
			logger.debug("AutoRecord: Starting Airings");
			for(TabloServer tabloServer : MainApp.serverMap.values()){
				if(startTablo("Airing", tabloServer.getSid())){
					logger.debug("AutoRecord: Getting list of Airings from " + tabloServer.getName());
					JSONArray jsonArray = Functions.getJsonArrayFromGet(tabloServer.getRootURL() + "/guide/airings");
	
					logger.debug("AutoRecord: Getting Airing Details from " + tabloServer.getName());
					JSONObject airingsJSON = Functions.processBatch(tabloServer.getRootURL(), jsonArray);
					logger.debug("AutoRecord: Processing Airing Details (" + jsonArray.length() + ")");
					for (Object obj : jsonArray) {
						String url = obj.toString();
						// Any exception for one airing, such as a missing key in the batch result,
						// skips just that airing.
						try{
							JSONObject jsonObject = airingsJSON.getJSONObject(url);
							Airing airing = new Airing(tabloServer, jsonObject);
							if(!airing.isScheduled()){
								for(NVPair nv : autoList){
									if(nv.getType().equals("Text")){
										if(airing.getOutputTitle().toLowerCase().contains(nv.getValue().toLowerCase()) || airing.getDescription().toLowerCase().contains(nv.getValue().toLowerCase())){
											if(tabloServer.getSid().equals(nv.getSid())){
												if(!Functions.getAutoRecordHistory(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid())){
													logger.info("AutoRecord: Scheduling '" + nv.getType() + " - " + nv.getValue() + "' " + airing.getOutputTitle());
													Functions.modifyShowAiringRecording(airing.getPath(), "true", "Airing");
													JSONObject airingJSON = Functions.getJsonFromGet(airing.getPath());
													Airing newAiring = new Airing(tabloServer, airingJSON);
													if(newAiring.getRecStatus().equals("Conflict")){
														logger.error("AutoRecord: " + newAiring.getOutputTitle() + " scheduled, but caused conflict");
													}
													logAutoRecord(nv.getType(), airing.getOutputTitle(), airing.getOutputTime(), tabloServer.getSid());
												}
											}
										}
									}
								}
							}
						}catch(Exception e){
						}
					}
				}
			}
			logger.debug("AutoRecord: Finished Series");
		}
		
		logger.info("AutoRecord: Finished Processing");
	}
	
	/**
	 * Writes the history row that later getAutoRecordHistory calls use to skip repeats. The date
	 * column holds either an airing's output time or the literal "Show" for show-level matches.
	 * Single quotes are doubled in every value, so O'Brien is stored through the literal
	 * 'O''Brien'.
	 */
	private void logAutoRecord(String type, String title, String date, String sid){
		String sql = "insert into AutoRecordHistory (type, title, date, sid) VALUES ('" + escape(type) + "','" + title.replaceAll("'", "''") + "','" + escape(date) + "','" + escape(sid) + "')";
		Functions.insertUpdateEntry(null, sql);
	}

	// Doubles single quotes for use inside an SQL string literal; null stays as before
	private static String escape(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Maps rule types to sections: Team opens Sport; Cast opens Series and Movie; Director opens
	 * Movie; Text opens Series, Movie and Airing. Text rules are matched inside Sport only when a
	 * Team rule opens that section. An empty autoList returns false, so every section is skipped.
	 */
	private boolean startSection(String section){
		for(NVPair nv : autoList){
			if(nv.getType().equals("Team")){
				if(section.equals("Sport")){
					return true;
				}
			}
			if(nv.getType().equals("Cast")){
				if(section.equals("Series") || section.equals("Movie")){
					return true;
				}
			}
			if(nv.getType().equals("Director")){
				if(section.equals("Movie")){
					return true;
				}
			}
			if(nv.getType().equals("Text")){
				if(section.equals("Series") || section.equals("Movie") || section.equals("Airing")){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same type-to-section mapping as startSection and also requires the rule's SID to
	 * equal this server's. For example, a Cast rule for server A opens Movie and Series for A
	 * only.
	 */
	private boolean startTablo(String section, String sid){
		for(NVPair nv : autoList){
			if(nv.getType().equals("Team")){
				if(section.equals("Sport")){
					if(nv.getSid().equals(sid)){
						return true;
					}
				}
			}
			if(nv.getType().equals("Cast")){
				if(section.equals("Series") || section.equals("Movie")){
					if(nv.getSid().equals(sid)){
						return true;
					}
				}
			}
			if(nv.getType().equals("Director")){
				if(section.equals("Movie")){
					if(nv.getSid().equals(sid)){
						return true;
					}
				}
			}
			if(nv.getType().equals("Text")){
				if(section.equals("Series") || section.equals("Movie") || section.equals("Airing")){
					if(nv.getSid().equals(sid)){
						return true;
					}
				}
			}
		}
		return false;
	}
}
