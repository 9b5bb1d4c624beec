/*
 * Holds shared static values: server paths, date formatters, a channel query, default setting
 * strings and file name templates.
 */
package com.midanix.model;

import java.text.SimpleDateFormat;

public class Constants {

	/**
	 * Each path has a leading slash and no host part.
	 */
	public static final String urlChannelGuide = "/guide/channels";
	public static final String urlShows = "/guide/shows";
	public static final String urlSeries = "/guide/series";
	public static final String urlMovies = "/guide/movies";
	public static final String urlSports = "/guide/sports";
	public static final String urlAirings = "/guide/airings";
	public static final String urlServerGuideStatus = "/server/guide/status";
	public static final String urlServerHD = "/server/harddrives";
	public static final String urlServerInfo = "/server/info";
	public static final String urlSettingsInfo = "/settings/info";
	public static final String urlUpcoming = "/views/guide/upcoming";
	public static final String urlImages = "/images";
	public static final String urlRecordingAirings = "/recordings/airings";
	/**
	 * Only this path ends in a slash, so text added after it needs no separator.
	 */
	public static final String urlDeleteToken = "/player/sessions/";

	/**
	 * SimpleDateFormat keeps state while it parses, so these shared instances must not be used by
	 * several threads at once.
	 */
	public static final SimpleDateFormat tabloDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * kk reads hours from 1 to 24, and ZZZ reads a numeric zone offset such as +0000.
	 */
	public static final SimpleDateFormat tabloAiringDateFormatter = new SimpleDateFormat("yyyy-MM-dd kk:mm ZZZ");
	public static final SimpleDateFormat ymdDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat outputDateFormatter = new SimpleDateFormat("EEE MM/dd/yyyy h:mm aa");
	public static final SimpleDateFormat endDateFormatter = new SimpleDateFormat("hh:mm aa");
	/**
	 * ComparatorDate parses with this format unless a value contains a dash.
	 */
	public static final SimpleDateFormat mdyDateFormatter = new SimpleDateFormat("MMM dd yyyy hh:mm aa");

	/**
	 * Reads six columns from the Channel table in no set order.
	 */
	public static final String sqlChannel = "SELECT SID,OBJECTID,CHANNEL,CALLSIGN,NETWORK,RESOLUTION FROM Channel";
	
	/**
	 * These defaults are held as text, not as booleans.
	 */
	public static final String DiscoverOnStartup = "true";
	public static final String DeleteAfterExport = "false";
	public static final String OverwriteExistingOnExport = "false";
	
	/**
	 * Templates with numbered placeholders from %1 to %4.
	 */
	public static final String seriesFileNameDefault = "%1 - S%2E%3 - %4";
	public static final String sportFileNameDefault = "%1 - %2";
	public static final String movieFileNameDefault = "%1 (%2)";

}
