/*
 * Models one recording from a server's JSON description, gives formatted getters for lists and
 * file names, and runs as a JavaFX Task that exports, analyzes and plays the recording through
 * external programs. call() runs export, analysis, playback and optional deletion in that order.
 * Each step builds a ProcessBuilder into the shared processBuilder field, and processCommand runs
 * it, parsing the merged output for progress and setting processError. Analysis takes the server's
 * cutlist when comskipState is "ready" and otherwise scans decoded frames with FFmpegFrameGrabber
 * for breaks; writeTemplateFile turns the boundaries into a .mlt file beside the video. Before
 * running, program, outDir and the export/analyze/watch flags must be set, and controller too when
 * deletion after export is enabled.
 */
package com.midanix.model;

import static com.midanix.Functions.getBool;
import static com.midanix.Functions.getInt;
import static com.midanix.Functions.getLong;
import static com.midanix.Functions.getString;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.testing.ImageTest;
import com.midanix.view.RecordingsController;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extending Task<Void> lets call() run off the UI thread, and its updateMessage and updateProgress
 * calls feed whatever the UI binds to the task's message and progress.
 */
public class Recording extends Task<Void> implements Serializable {
	private static final long serialVersionUID = -794939251257853043L;

	/**
	 * One logger is shared by all instances and by the static command builders.
	 */
	private static Logger logger = Logger.getLogger(Recording.class);
	
	//Primary
	private int objectID; 
	/**
	 * Zero means the resolution is unknown; writeTemplateFile then reads it from the video file
	 * before filling the template.
	 */
	private int width = 0;
	private int height = 0;
	
	// User Info
	private int position; // playback position in seconds

	// Episode Info
	private int season = 0;
	private int episode = 0;
	private int year = 0;
	/**
	 * Length in seconds, read only for recordings in the "Finished" state, so it stays 0 for any
	 * other state.
	 */
	private int duration; 
	private int imageID;
	
	/**
	 * Copied from the TabloServer that supplied the JSON.
	 */
	private String sid;
	private String network;
	private String showTitle = "";
	private String episodeTitle = "";
	private String description = "";
	private String fileTitle;
	private String channel; 
	private String program;
	private String outDir;
	private String tabloName;
	private String recordingState; 
	private String comskipState;
	private String comskipError;
	private String path;

	/**
	 * Built from the whole JSON text, so any change in any field of the recording's JSON gives a
	 * different hash.
	 */
	private String hash;
	
	/**
	 * Plain text: the episode's original air date for series, the event's "season" value for
	 * sports, and the release year for movies.
	 */
	private String origAirDate;
	/**
	 * Set by the constructor to "series", "sport", "movie" or "manual". getFileTitle calls equals
	 * on it, so it must be set before a file name is requested.
	 */
	private String showType;
	private String audio;
	
	private double showProgress;
	/**
	 * Zero means unknown; processCommand fills it once from the first ffmpeg "Duration" line and
	 * then uses it as the denominator for progress.
	 */
	private double lenInSeconds = 0;

	/**
	 * Airing time in epoch milliseconds, as parsed by setDatetime.
	 */
	private long dateTime;
	private long size;
	
	/**
	 * Holds the command for the current step; call, analyze and processCommand replace or read it
	 * in turn, so steps must not overlap.
	 */
	private ProcessBuilder processBuilder;
	
	/**
	 * Only used when the recording is deleted after export.
	 */
	private RecordingsController controller;
	
	// Begin Processing variables
	double frameRate = 0;
	/**
	 * Null until the ffmpeg output parsed by processCommand yields a "Duration:" line; the cutlist
	 * branch of analyze depends on it being filled.
	 */
	String totalLength = null;
	/**
	 * Filled from the first "frame=" line that processCommand sees in ffmpeg output.
	 */
	int totalFrames = 0;
	/**
	 * These three flags choose which steps call() performs; they are independent, so one run can
	 * export, analyze and watch.
	 */
	private boolean export = false;
	private boolean analyze = false;
	private boolean watch = false;
	private boolean recProtected = false;
	private boolean clean = false;
	
	// User Info
	private boolean thumbnailsGenerated;
	/**
	 * Taken from the JSON's user_info section.
	 */
	private boolean watched;
	
	/**
	 * Set to true by processCommand on a start failure, a cancel or a nonzero exit. Nothing here
	 * sets it back to false, so a failed export also skips analysis and the delete-after-export
	 * step.
	 */
	public boolean processError = false;

	/**
	 * Resets any bound progress indicator to 0 out of 1.
	 */
	public void clearProgress() {
		updateProgress(0, 1);
	}

	/**
	 * Leaves every field at its default, including null path and showType.
	 */
	public Recording() {
		
	}
	
	/**
	 * Reads the recording JSON section by section. Each optional section sits in its own try
	 * block, so a missing or malformed section leaves its fields at their defaults and does not
	 * stop the rest. It may also send further requests for channel, movie and snapshot details.
	 */
	public Recording(TabloServer tabloServer, JSONObject recordingJSON) {
		// Log4j is reconfigured from MainApp.configFile every time a recording is built.
		PropertyConfigurator.configure(MainApp.configFile);
	
		// Primary Info
		setSid(tabloServer.getSid());
		// The recording's own path is relative to the server root, so the root URL is prefixed to
		// form a full URL that later gets "/watch" appended.
		setPath(tabloServer.getRootURL() + getString(recordingJSON, "path"));
		this.hash = Functions.generateHash(recordingJSON.toString());
		this.setTabloName(tabloServer.getName());
		this.setObjectID(getInt(recordingJSON, "object_id"));
		String showURL = "";
		
		// Snapshot Image Info
		try {
			JSONObject snapshotJSON = recordingJSON.getJSONObject("snapshot_image");
			// A missing snapshot_image leaves imageID at 0.
			this.setImageID(getInt(snapshotJSON, "image_id"));
		} catch (Exception e) {
			// May not be present
		}

		// Airing Properties
		try {
			JSONObject airingJSON = recordingJSON.getJSONObject("airing_details");
			// The airing datetime is in GMT and is stored as epoch milliseconds.
			setDatetime(getString(airingJSON, "datetime"));
			setShowTitle(getString(airingJSON, "show_title"));
			
			try {
				airingJSON = airingJSON.getJSONObject("channel");
				// The channel section only holds a path, so channel number and network come from a
				// separate request made through Functions.getChannel.
				Channel channel = Functions.getChannel(tabloServer.getRootURL() + getString(airingJSON, "path"));
				this.setChannel(channel.getChannel());
				this.setNetwork(channel.getNetwork());
			} catch (Exception e) {
				// May not be present
			}
		} catch (Exception e) {
			// May not be present
		}
		
		// Video properties
		try {
			JSONObject videoJSON = recordingJSON.getJSONObject("video_details");

			// setRecordingState capitalizes the raw state, which is why the comparison below uses
			// "Finished".
			setRecordingState(getString(videoJSON, "state"));
			setCleanState(getBool(videoJSON, "clean"));
			setAudio(getString(videoJSON, "audio"));
			
			// Values only present when Recording is "Finished"
			if (recordingState.equals("Finished")) {
				setSize(getLong(videoJSON, "size"));
				setDuration(getInt(videoJSON, "duration"));
			}

			setWidth(getInt(videoJSON, "width"));
			setHeight(getInt(videoJSON, "height"));

			// Comskip 
			try {
				// The comskip object is nested inside video_details and may be absent.
				videoJSON = videoJSON.getJSONObject("comskip");
				setComskipState(getString(videoJSON, "state"));
				setComskipError(getString(videoJSON, "error"));
			} catch (Exception e) {
				// May not be present
			}
		} catch (Exception e) {
			// May not be present
		}
		
		try {
			JSONObject userInfoJSON = recordingJSON.getJSONObject("user_info");

			// Stored as seconds; getDuration and getPositionS both read it.
			setPosition(getInt(userInfoJSON, "position"));
			setWatched(getBool(userInfoJSON, "watched"));
			setRecProtected(getBool(userInfoJSON, "protected"));
		} catch (Exception e) {
			// May not be present
		}
		
		// The path decides the show type. The checks run in this order, so a path containing
		// "series" is treated as a series even if it also contains "sports" or "movies".
		if (path.contains("series")) {
			showURL = tabloServer.getRootURL() + getString(recordingJSON, "series_path");
			showType = "series";
			
			try {
				JSONObject episodeJSON = recordingJSON.getJSONObject("episode");
				setEpisodeTitle(getString(episodeJSON, "title"));
				setDescription(getString(episodeJSON, "description"));
				setSeason(getInt(episodeJSON, "season_number"));
				setOrigAirDate(getString(episodeJSON, "orig_air_date"));
				// A series with no episode section keeps season 0, so getOutputTitle and the
				// manual file name add no SxxEyy tag.
				setEpisode(getInt(episodeJSON, "number"));
			} catch (Exception e) {
				// Not sure if this is always present
			}
			
		} else if (path.contains("sports")) {
			showURL = tabloServer.getRootURL() + getString(recordingJSON, "sport_path");
			showType = "sport";
			
			try {
				JSONObject eventJSON = recordingJSON.getJSONObject("event");
				setEpisodeTitle(getString(eventJSON, "title"));
				setDescription(getString(eventJSON, "description"));
				// For sports the event's "season" text is stored where other types keep the air
				// date.
				setOrigAirDate(getString(eventJSON, "season"));
			} catch (Exception e) {
				// Not sure if this is always present
			}
			
		} else if (path.contains("movies")) {
			// Movie metadata is not in the recording JSON, so a further GET on movie_path supplies
			// plot and release year.
			showURL = tabloServer.getRootURL() + getString(recordingJSON, "movie_path");
			showType = "movie";
			
			try {
				JSONObject movieJSON = Functions.getJsonFromGet(showURL);
				if (movieJSON != null ) {
					try {
						movieJSON = movieJSON.getJSONObject("movie");
						setDescription(getString(movieJSON, "plot"));
						// The release year is kept both as text in origAirDate and as the number
						// used by the file-name formatter.
						setOrigAirDate(getInt(movieJSON, "release_year"));
						setYear(getInt(movieJSON, "release_year"));
					} catch (Exception e) {
						// Not sure if this is always present
					}
				}
			} catch (Exception ex) {
				logger.error("Exception: " + ex.getMessage());
			}
		} else {
			// Manual recordings get no extra metadata; getFileTitle builds their name itself.
			showType = "manual";
		}
		
		// Points at port 18080 on the server's IP for this objectID's snapshot grid.
		String url = 
			"http://" + tabloServer.getIpAddress() + ":18080/pvr/" + objectID + "/snap_grid/Info";
		
		JSONObject snapshotInfoJSON;
		try {
			snapshotInfoJSON = Functions.getJsonFromGet(url);
			if (snapshotInfoJSON != null) {
				// Only a non-null reply marks thumbnails as present; a null reply or any exception
				// leaves the flag false.
				thumbnailsGenerated = true;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Must be called before the task runs when the DeleteAfterExport setting is "true", since
	 * call() then uses the controller.
	 */
	public void setController(RecordingsController controller) {
		this.controller = controller;
	}

	public boolean isThumbnailsGenerated() {
		return thumbnailsGenerated;
	}

	public String getSid() {
		return sid;
	}

	public String getRecordingState() {
		return recordingState;
	}

	public boolean isWatched() {
		return watched;
	}
	
	/**
	 * Upper-cases the first character only, e.g. "finished" becomes "Finished". An empty string
	 * has no first character, so substring throws.
	 */
	public void setRecordingState(String state) {
		// Capitalize first letter of state name
		state = state.substring(0, 1).toUpperCase() + state.substring(1);
		recordingState = state;
	}
	
	public void setCleanState(boolean clean) {
		this.clean = clean;
	}
	
	public boolean isClean() {
		return clean;
	}
	
	public int getImageID() {
		return imageID;
	}
	
	private void setImageID(int imageID) {
		this.imageID = imageID;
	}
	
	private void setAudio(String audio) {
		this.audio = audio;
	}
	
	public String getAudio() {
		return audio;
	}
	
	public String getComskipState() {
		return comskipState;
	}
	
	/**
	 * Turns the raw comskip state into a label. For example state "error" with error "network"
	 * gives "Error:Network", while error "filtered" gives "Ineligible" with no prefix. A null
	 * state, an unknown state, or an error string not listed falls through to "".
	 */
	public String getComSkip() {
		if (comskipState != null) {
			switch (comskipState) {
				case "none":
					return "None";
				case "ready":
					return "Ready";
				case "error":
					String s = "Error:";
					switch (comskipError) {
						case "filtered":
							return "Ineligible";
						case "unsuitable":
							s += "Unsuitable";
							return s;
						case "internal":
							s += "Internal";
							return s;
						case "reception":
							s+= "Recption";
							return s;
						case "network":
							s += "Network";
							return s;
					}
					break;
				case "empty":
					return "Empty";
				case "processing":
					return "Processing";
			}
		}

		return "";
	}
	
	public void setComskipState(String comskipState) {
		this.comskipState = comskipState;
	}
	
	public String getComskipError() {
		return comskipError;
	}
	
	public void setComskipError(String comskipError) {
		this.comskipError = comskipError;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public void setExport(boolean export) {
		this.export = export;
	}
	
	public void setAnalyze(boolean analyze) {
		this.analyze = analyze;
	}
	
	public void setWatch(boolean watch) {
		this.watch = watch;
	}

	public int getObjectID() {
		return objectID;
	}
	
	public void setObjectID(int objectID) {
		this.objectID = objectID;
	}
	
	/**
	 * Epoch milliseconds as decimal text.
	 */
	public String getDateLong() {
		return String.valueOf(dateTime);
	}
	
	public Date getDatetime() {
		return new Date(dateTime);
	}
	
	/**
	 * Turns the server's ISO-style "<date>T<time>Z" text into "<date> <time> GMT" so
	 * Constants.tabloAiringDateFormatter can parse it with an explicit time zone.
	 */
	public void setDatetime(String dateS) {
		dateS = dateS.replace("T", " ");
		dateS = dateS.replace("Z", "");
		dateS = dateS + " GMT"; // Airing times are given in GMT
		
		Date date = null;
		try {
			date = Constants.tabloAiringDateFormatter.parse(dateS);
		} catch (ParseException ex) {
			System.out.println("Date Parse Exception: " + ex); 
		}
		
		this.dateTime = date.getTime();
	}
	
	/**
	 * Formats the length as "hh:mm" and, when a playback position exists, puts the position in
	 * front. For example duration 5400 and position 1800 give "00:30/01:30". Seconds are dropped
	 * by integer division.
	 */
	public String getDuration() {
		int durHours;
		int durMins;
		int posHours;
		int posMins;
		String durationS = "";
		
		durHours = duration / 3600;
		durMins = (duration - (durHours * 3600)) / 60;
		
		if (position > 0) {
			posHours = position / 3600;
			posMins = (position - (posHours * 3600)) / 60;

			durationS += String.format("%02d", posHours) + ":" + String.format("%02d", posMins) + "/";
		}
		
		durationS += String.format("%02d", durHours) + ":" + String.format("%02d", durMins);
		
		return durationS;
	}
	
	public int getDurationInt() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getSizeS() {
		String sizeS;
		// size / 1000 is long division, so bytes below 1000 give kb 0 and an empty result. Units
		// are decimal: 2,500,000,000 bytes gives kb 2,500,000, mb 2500 and gb 2.5, so the result
		// is "2.5 GB".
		float kb = this.size / 1000;
		float mb = kb / 1000F;
		float gb = mb / 1000F;
		
		// Each unit is used only when strictly greater than 1, so exactly 1000 MB still shows as
		// "1000.0 MB".
		if (gb > 1) {
			sizeS = String.format("%.1f", gb) + " GB";
		} else if (mb > 1) {
			sizeS = String.format("%.1f", mb) + " MB";
		} else {
			sizeS = String.format("%.1f", kb) + " KB";
		}
		
		if (kb == 0) {
			return "";
		}
		
		return sizeS;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Average bitrate in megabits per second: bytes × 8 / 1,000,000 / seconds. For example
	 * 2,700,000,000 bytes over 3600 s gives 21,600 / 3600, which is "6.00". A zero duration gives
	 * "".
	 */
	public String getMbps() {
		if (duration > 0) {
			return String.format("%.2f", ((size * 8) / 1000000F) / duration);
		} else {
			return "";
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getShowType() {
		return showType;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public String getShowTitle() {
		return showTitle;
	}
	
	public void setShowTitle(String showTitle) {
		this.showTitle = showTitle;
	}
	
	public String getEpisodeTitle() {
		return episodeTitle;
	}
	
	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public String getNetwork() {
		return network;
	}
	
	public void setNetwork(String network) {
		this.network = network;
	}
	
	/**
	 * Gives "0x0" while the resolution is unknown.
	 */
	public String getResolution() {
		return width + "x" + height;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setWatched(boolean watched) {
		this.watched = watched;
	}
		
	public boolean isRecProtected() {
		return recProtected;
	}

	public void setRecProtected(boolean isProtected) {
		this.recProtected = isProtected;
	}

	/**
	 * Shows the time left to watch. For example duration 5400 and position 1200 leave 4200 s,
	 * which is 1 hour and 10 minutes and gives "1 hrs 10 mins". A zero part is left out, so less
	 * than 60 s left gives "".
	 */
	public String getPositionS() {
		String positionS = "";
		int remaining = (duration - this.position);
		int hours = remaining / 3600;
		int mins = ((remaining - (hours * 3600)) / 60);
		
		if (hours > 0) {
			positionS += hours + " hrs";
		}
		if (mins > 0) {
			positionS += " " + mins + " mins";
		}
		
		positionS = positionS.trim();
		
		return positionS;
	}
	
	/**
	 * Combines show title, an SxxEyy tag and the episode title; for example "Show", season 2,
	 * episode 5 and "Pilot" give "Show - S02E05 - Pilot". The tag appears only for a season above
	 * 0.
	 */
	public String getOutputTitle() {
		String outputTitle = null;
		if (this.getShowTitle() != null) {
			outputTitle = showTitle;
		} 
		
		if (this.getSeason() > 0) {
			outputTitle += " - S" + String.format("%02d", season) + "E" + String.format("%02d", this.getEpisode());
		}
		
		if (episodeTitle != null && !episodeTitle.isEmpty() && !outputTitle.isEmpty()) {
			outputTitle += " - " + episodeTitle;
		} 
		
		return outputTitle;
	}

	/**
	 * Builds the export file name. Series, sport and movie names come from Functions formatters
	 * driven by the matching *FileFormat setting. Manual recordings get title, tag, episode title,
	 * year and ".mp4". The result is then cleaned and cached in fileTitle. analyze and
	 * writeTemplateFile call this again to find the exported file, so the settings must not change
	 * between export and analysis.
	 */
	public String getFileTitle() {
		if (showType.equals("series")) {
			fileTitle = Functions.formatSeriesFileName(Functions.getSetting("SeriesFileFormat"), this);
		} else if (showType.equals("sport")) {
			fileTitle = Functions.formatSportFileName(Functions.getSetting("SportFileFormat"), this);
		} else if (showType.equals("movie")) {
			fileTitle = Functions.formatMovieFileName(Functions.getSetting("MovieFileFormat"), this);
		} else {
			if (showTitle != null) {
				this.fileTitle = showTitle;
			} 
			
			if (this.getSeason() > 0) {
				fileTitle += " - S" + String.format("%02d", season) + "E" + String.format("%02d", this.getEpisode());
			}
			
			if (episodeTitle != null && !episodeTitle.isEmpty()) {
				fileTitle += " - " + episodeTitle;
			} 
			
			if (this.year > 0) {
				fileTitle += " (" + year + ")";
			}
			fileTitle += ".mp4";
		}
		
		// Each character that is not allowed in file names on common systems becomes a space, e.g.
		// "A/B: C" becomes "A B  C".
		fileTitle = fileTitle.replaceAll("[~#%&*{}\\\\:<>?/+|\\\"]", " ");

		// A single replaceAll pass turns a run of four spaces into two, so the loop repeats until
		// no double space is left; "A B  C" ends as "A B C".
		while (fileTitle.contains("  ")) {
			fileTitle = fileTitle.replaceAll("  ", " ");
		}

		fileTitle = fileTitle.trim();
	
		return fileTitle;
	}

	public int getSeason() {
		return season;
	}

	public void setSeason(int season) {
		this.season = season;
	}

	public int getEpisode() {
		return episode;
	}
	
	public void setEpisode(int episode) {
		this.episode = episode;
	}
	
	public int getYear() {
		return year;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
	
	/**
	 * Uses the shared formatter in Constants, so the output pattern is defined there.
	 */
	public String getDatetimeS() {
		return Constants.mdyDateFormatter.format(new Date(dateTime));
	}
	
	public String getDatetimeYMD() {
		return Constants.ymdDateFormatter.format(new Date(dateTime));
	}
	
	/**
	 * For example channel "5.1" and network "ABC" give "5.1 (ABC)".
	 */
	public String getChannelNetwork() {
		return channel + " (" + network + ")"; 
	}
	
	public Double getShowProgress() {
		return showProgress;
	}
	
	public void setShowProgress(Double progress) {
		this.showProgress = progress;
	}
	
	public void setProcessBuilder(ProcessBuilder processBuilder) {
		this.processBuilder = processBuilder;
	}
	
	public void setProgram(String program) {
		this.program = program;
	}
	
	public void setOutDir(String outDir) {
		this.outDir = outDir;
	}
	
	/**
	 * Expects "h:m:s" text, parsed by convertStringToSeconds.
	 */
	public void setLenInSeconds(String lengthHMS) {
		lenInSeconds = convertStringToSeconds(lengthHMS);
	}
	
	public String getTabloName() {
		return tabloName;
	}
	
	public void setTabloName(String tabloName) {
		this.tabloName = tabloName;
	}
	
	public String getHash() {
		return hash;
	}

	/**
	 * Passes the text straight to the task's message.
	 */
	public void setExpStatus(String expStatus) {
		updateMessage(expStatus);
	}
	
	public String getOriginalAirDate() {
		return origAirDate;
	}
	
	public void setOrigAirDate(String date) {
		origAirDate = date;
	}
	
	/**
	 * Used for movie release years, stored as their decimal text.
	 */
	public void setOrigAirDate(int date) {
		origAirDate = String.valueOf(date);
	}
	
	@Override
	protected Void call() throws Exception {
		// An export is skipped when the target file already exists, unless
		// OverwriteExistingOnExport is "true".
		if (export) {
			File expFile = new File(outDir + File.separator + this.getFileTitle());
			if ((Functions.getSetting("OverwriteExistingOnExport").equals("true")) || !expFile.exists()) {
				updateMessage("Starting");
				List<Object> objectList;
				// A low-resolution copy is only needed for frame scanning, so it is requested only
				// when analysis is on and the server's comskip cutlist is not ready.
				if ((comskipState != null && comskipState.equals("ready")) || !analyze) {
					objectList = getExportCommand(this, program, outDir, false);
				} else {
					objectList = getExportCommand(this, program, outDir, true);
				}

				// Element 0 is the command and element 1 is the watch token from getPlaylist.
				processBuilder = (ProcessBuilder) objectList.get(0);
							
				// processCommand returns processError, so false means the export succeeded.
				if (!processCommand("Exporting", true)) {
					updateProgress(1, 1);
					updateMessage("Export Done");
					logger.info("Export Done");
				} else {
					updateMessage("Export Failed");
				}

				// The watch token is deleted whether the export succeeded or failed.
				Functions.deleteWatchToken(Functions.getTabloByName(tabloName).getRootURL(), (String) objectList.get(1));
			} else {
				logger.info("Skipping Export because file already exists");
			}
		}
		// Skipped after a failed export, since there would be no complete file to analyze; the
		// low-res copy is deleted afterwards.
		if (analyze && !processError) {
			this.analyze(true, true);
		}
		// processCommand loops while the player is alive, so this step lasts until the player
		// closes.
		if (watch) {
			// List(1) contains the token after this call
			List<Object> objectList = getWatchCommand(this, program);
			processBuilder = (ProcessBuilder) objectList.get(0);
			processCommand("Watching", true);
			Functions.deleteWatchToken(Functions.getTabloByName(tabloName).getRootURL(), (String) objectList.get(1));
		}

		// Runs only for an export in which no command failed. controller must already be set
		// through setController.
		if (export && !processError && Functions.getSetting("DeleteAfterExport").equals("true")) {
			// The controller is told only when the server delete reports success.
			if (Functions.deleteRecording(this)) {
				controller.handleDeleteOnSuccess(this);
			}
		}
		
		return null;
	}

	/**
	 * Produces a .mlt edit list for the exported file. With comskipState "ready" it uses the
	 * server's cut timestamps in seconds. Otherwise it decodes every frame and marks a break where
	 * near-black frames end or the average colour jumps. With gui false, a grabber start failure
	 * ends the whole JVM.
	 */
	public void analyze(boolean gui, boolean deleteLowRes) {
		logger.info("Analysis Started");
		if (comskipState != null && comskipState.equals("ready")) {
			if (gui) {
				updateMessage("Analyzing");
			}
			logger.info("Analyzing");
			// Asking for a watch session returns the cutlist with a token; the token is deleted
			// after use below.
			JSONObject watchJSON = Functions.getJsonFromPost(path + "/watch", null);
			String token = getString(watchJSON, "token");
			JSONObject cutlist = watchJSON.getJSONObject("cutlist");
			List<Float> cutList = new ArrayList<Float>();

			if (cutlist != null) {
				JSONArray cuts = cutlist.getJSONArray("cuts");

				// Each cut adds its start and end, so [{ts:600, te:780}] becomes [600, 780].
				for (Object cut : cuts) {
					if (cut instanceof JSONObject) {
						JSONObject cutJSON = (JSONObject) cut;
						float ts = cutJSON.getFloat("ts");
						float te = cutJSON.getFloat("te");
						cutList.add(ts);
						cutList.add(te);
					}
				}

				// When totalLength is still unknown (no export ran in this task), the file is
				// passed through program with only the first video stream copied to the null
				// muxer. processCommand's ffmpeg parsing then fills totalLength, frameRate and
				// totalFrames from the output, which requires program to contain "ffmpeg".
				if (totalLength == null) {
					logger.info("Starting processing file");
					String fileName = outDir + File.separator + getFileTitle();
					List<String> commandList = new ArrayList<String>();

					commandList.add(program);
					commandList.add("-i");
					commandList.add(fileName);
					commandList.add("-map");
					commandList.add("0:v:0");
					commandList.add("-c");
					commandList.add("copy");
					commandList.add("-f");
					commandList.add("null");
					commandList.add("-");

					processBuilder = new ProcessBuilder(commandList);
					processBuilder.redirectErrorStream(true);

					// A null commandType keeps progress percentages out of the UI and the log for
					// this pass.
					processCommand(null, gui);
				}

				Functions.deleteWatchToken(Functions.getTabloByName(tabloName).getRootURL(), token);
	
				// Add the video length as the final cut
				cutList.add((float) convertStringToSeconds(totalLength));

				// Every pair of neighbouring values becomes one entry: cuts 600 and 780 with a
				// length of 3600 s give 0–600, 600–780 and 780–3600.
				writeTemplateFile(null, cutList, frameRate, totalLength, totalFrames, false);
			}
		} else {
			FFmpegFrameGrabber grabber;

			String fileName = outDir + File.separator + this.getFileTitle();
			// "Show.mp4" maps to "Show-LowRes.mp4", the small copy made by an export with resize;
			// when it exists it is scanned instead of the full file.
			String lowResFileName = fileName.replace(".mp4", "-LowRes.mp4");
			if (new File(lowResFileName).exists()) {
				grabber = new FFmpegFrameGrabber(lowResFileName);
			} else {
				grabber = new FFmpegFrameGrabber(fileName);
			}

			if (gui) {
				updateMessage("Analyzing");
			}
			logger.info("Analyzing");

			// Turning on a debug flag writes matching frames as PNG files to the working directory
			// through writeImageFile.
			boolean debugBlack = false;
			boolean debugNotBlack = false;
			boolean debugBreak = false;
			boolean black = false;
			boolean rgb = false;
			
			Java2DFrameConverter converter = new Java2DFrameConverter();
			List<Integer> breakStartList = new ArrayList<Integer>();

			try {
				grabber.start();
			} catch (Exception e) {
				if (gui) {
					updateMessage("Error");
				}

				logger.error("Grabber Start Exception: " + e.getMessage());

				try {
					grabber.close();
				} catch (FrameGrabber.Exception ex) {
				}

				// Without a GUI the process exits with status 1 instead of returning.
				if (gui) {
					return;
				} else {
					System.exit(1);
				}
			}
			// getLengthInTime is in microseconds, so dividing twice by 1000 gives seconds. For
			// example, 108000 frames over 3600 s gives a frameRate of 30.
			double lengthInSeconds = (double) grabber.getLengthInTime() / 1000 / 1000;
			// These locals shadow the fields of the same names, so this branch leaves the fields
			// unchanged and passes its own values to writeTemplateFile.
			int totalFrames = grabber.getLengthInFrames();
			double frameRate = (double) totalFrames / lengthInSeconds;
			String totalLength = Functions.frameToFormatted(totalFrames, frameRate);

			boolean inBlack = false;
			Frame frame = null;

			logger.info("Starting processing file");
			long start = System.currentTimeMillis() / 1000;
			double curPercent = 0;
			// Average colour of the previous decoded frame; isRGBVariant compares the current
			// frame against it, starting from 0.
			int prevRGB = 0;
			// Runs until grabImage returns null at the end of the stream. A grab exception leaves
			// frame at its previous value, so after a logged failure the loop goes on unless the
			// failure is on the very first grab.
			do {
				boolean addToBreakStart = false;
				try {
					frame = grabber.grabImage();
					int curFrame = grabber.getFrameNumber();

					// Whole percent of frames read: frame 540 of 108,000 is 0%, and frame 1080 is
					// 1%. Logging and the UI update happen only when the value rises.
					double newPercent = Math.floor(((double) curFrame / totalFrames) * 100);
					if (newPercent > curPercent) {
						curPercent = newPercent;
						long elapsed = (System.currentTimeMillis() / 1000) - start;
						String message = lowResFileName + " " + (int)newPercent + "%";
						
						if (elapsed > 0)
							message += " " + curFrame / elapsed + " fps";
						else
							message += " " + curFrame + " fps";
	
						logger.debug(message);
	
						// 100% is left to the "Analysis Done" update at the end.
						if (newPercent < 100 && gui) {
							updateMessage("Analyzing: " + newPercent + "%");
							updateProgress(curPercent, 100);
						}
					}

					// Frames without decoded image data are skipped for detection and do not
					// update prevRGB.
					if (frame != null && frame.image != null && frame.imageDepth > 0) {
						BufferedImage image = converter.convert(frame);
						ImageTest imageTest = new ImageTest(image, false);
						// A break is marked at the first frame that is not near black after a run
						// of near-black frames, not at the black frame itself.
						if (imageTest.isNearBlack()) {
							if (!inBlack) {
								inBlack = true;
							}
							if (debugBlack) {
								writeImageFile(curFrame, image);
							}
						} else {
							if (debugNotBlack) {
								writeImageFile(curFrame, image);
							}
							if (inBlack) {
								black = true;
								addToBreakStart = true;
								inBlack = false;
							}
						}
						
						// A jump in average colour from the previous frame also marks a candidate
						// break.
						if (imageTest.isRGBVariant(prevRGB)) {
							rgb = true;
							addToBreakStart = true;
						}
						
						// Frame 0 is never a break, since the first segment already starts there.
						if (addToBreakStart && curFrame > 0) {
							if (breakStartList.size() > 0) {
								int lastFrame = breakStartList.get(breakStartList.size() - 1);
								// 5 second gap
								if (curFrame - lastFrame > frameRate * 5) {
									if (debugBreak) {
										writeImageFile(curFrame, image);
										if (black) {
											logger.debug("Black");
										} 
										if (rgb) {
											logger.debug("RGB");
										}
									}
									logger.debug("Add Break: " + "Frame " + curFrame + ": " + Functions.frameToFormatted(curFrame, frameRate) + ": " + imageTest.getAVGRGB());
									breakStartList.add(curFrame);
								}
							} else {
								if (debugBreak) {
									writeImageFile(curFrame, image);
									if (black) {
										logger.debug("Black");
									} 
									if (rgb) {
										logger.debug("RGB");
									}
								}
								logger.info("Add Break: " + "Frame " + curFrame + ": " + Functions.frameToFormatted(curFrame, frameRate) + ": " + imageTest.getAVGRGB());
								breakStartList.add(curFrame);
							}
						}
						
						// The reason flags only describe the current frame, so they are cleared
						// for the next one.
						black = false;
						rgb = false;
						prevRGB = imageTest.getAVGRGB();
					}
				} catch (FrameGrabber.Exception e) {
					logger.info("Exception getting Frame: " + e.getMessage());
				}
			} while (frame != null);

			long stop = System.currentTimeMillis() / 1000;
			logger.info("Total Analysis seconds: " + (stop - start));

			// stop and close fail separately; each failure is logged and the analysis still writes
			// its template.
			try {
				grabber.stop();
			} catch (Exception e) {
				String message = "Grabber Stop Exception: " + e.getMessage(); 
				logger.error(message);
				if (gui) {
					updateMessage("Error: " + message);
				}
			}

			try {
				grabber.close();
			} catch (FrameGrabber.Exception e) {
				String message = "Grabber Close Exception: " + e.getMessage(); 
				logger.error(message);
				if (gui) {
					updateMessage("Error: " + message);
				}
			}


			// Adding the total frame count as a final boundary makes the last segment run to the
			// end of the video.
			breakStartList.add(totalFrames);
			
			writeTemplateFile(breakStartList, null, frameRate, totalLength, totalFrames, deleteLowRes);
		}
		if (gui) {
			updateMessage("Analysis Done");
			updateProgress(1, 1);
		}
		logger.info("Analysis Done");
	}
	
	/**
	 * Groups digits the US way, e.g. 1234567 becomes "1,234,567".
	 */
	public String formatInt(Long value) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
		
		return numberFormat.format(value);
	}
	
	/**
	 * Parses "h:m:s" text with fractional seconds rounded: "01:02:03.6" gives 3600 + 120 + 4 =
	 * 3724. At least three colon-separated parts are needed.
	 */
	private int convertStringToSeconds(String lengthS) {
		lengthS = lengthS.trim();
		String tokens[] = lengthS.split(":");

		return (Integer.parseInt(tokens[0]) * 3600 + 
				Integer.parseInt(tokens[1]) * 60) + (int) Math.round(Double.parseDouble(tokens[2]));
	}
	
	/**
	 * Writes "<frame>.png" in the working directory and replaces an earlier file of that name.
	 */
	private static void writeImageFile(int frame, BufferedImage image) {
		File outputfile = new File(frame + ".png");
		try {
			ImageIO.write(image, "png", outputfile);
		} catch (IOException e) {
			logger.error("Error Writing file: " + e.getMessage());
		}
	}

	/**
	 * Fills the Template.mlt file from the working directory with this video's details and one
	 * producer and one playlist entry per segment. Segments come from frame boundaries, second
	 * boundaries, or both, with numbering continued. The result is written as the video's name
	 * with a .mlt extension.
	 */
	private void writeTemplateFile(List<Integer> breakStartList, List<Float> cutList, double frameRate, String totalLength, int totalFrames, boolean deleteLowRes) {
		String videoFileName = outDir + File.separator + this.getFileTitle();

		logger.debug("Starting MLT Processing on " + videoFileName);

		// Delete Low Res File if it's there
		if (deleteLowRes) {
			// The low-res copy is only needed for frame scanning; a failed delete, including when
			// no such file exists, is only logged.
			String lowResFileName = videoFileName.replace(".mp4", "-LowRes.mp4");
			File lowResFile = new File(lowResFileName);
			boolean success = lowResFile.delete();
			if (!success) {
				logger.error("Error deleting " + lowResFile.getAbsolutePath());
			}
		}

		// Resolution is read from the file only when the JSON did not supply it;
		// try-with-resources closes the grabber either way.
		if (width == 0 || height == 0) {
			logger.debug("Getting file width/height");
			try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFileName)) {
				grabber.start();
				width = grabber.getImageWidth();
				height = grabber.getImageHeight();
				logger.debug("Video File is " + width + "x" + height);
			} catch (Exception e) {
				logger.error("Exception grabbing video file size: " + e.getMessage());
			}
		}
		// Backslashes become forward slashes in the edit list.
		videoFileName = videoFileName.replaceAll("\\\\", "/");

		logger.debug("Reading Template.mlt file");
		// Resolved against the working directory, so the program must start where Template.mlt
		// lives.
		File templateFile = new File("Template.mlt");

		FileReader fr = null;
		try {
			fr = new FileReader(templateFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException: " + e.getMessage());
			// Without a template no .mlt file is written.
			return;
		}
		BufferedReader br = new BufferedReader(fr);

		String line = null;
		String template = null;
		StringBuilder sb = new StringBuilder();
		String ls = System.getProperty("line.separator");
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(ls);
			}
			template = sb.toString();
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				logger.error("IOException: " + e.getMessage());
			}
		}

		// replace treats the path literally, so backslashes or "$" in it are not read as regex
		// replacement syntax; the remaining values are numbers or times.
		template = template.replace("VIDEOFILE", videoFileName);
		template = template.replaceAll("VIDWIDTH", String.valueOf(width));
		template = template.replaceAll("VIDHEIGHT", String.valueOf(height));
		template = template.replaceAll("TOTALLENGTH", String.valueOf(totalLength));
		template = template.replaceAll("FRAMERATE", String.valueOf(frameRate));

		// Every segment gets its own producer over the whole file, numbered by SEQUENCE; the
		// playlist entry then selects the part it plays.
		String producer = "    <producer id=\"producerSEQUENCE\" in=\"00:00:00.000\" out=\"" + totalLength
				+ "\"><property name=\"length\">" + totalLength
				+ "</property><property name=\"resource\">" + videoFileName
				+ "</property></producer>";

		String playlist = "    <entry producer=\"producerSEQUENCE\" in=\"SEQUENCEIN\" out=\"SEQUENCEOUT\"/>";

		// Numbering starts at 1 and continues across both loops, so producer ids stay unique when
		// both lists are given.
		int sequence = 1;
		int previousFrame;
		String curProducer;
		String curPlaylist;
		List<String> producerList = new ArrayList<String>();
		List<String> playlistList = new ArrayList<String>();

		// Boundaries are frame numbers. With breaks [900, 108000] at 30 fps, entry 1 runs from
		// frame 0 to 899 and entry 2 from 900 to 107999.
		if (breakStartList != null) {
			previousFrame = 0;
			for (int curFrame : breakStartList) {
				curProducer = producer;
				curProducer = curProducer.replace("SEQUENCE", String.valueOf(sequence));
				producerList.add(curProducer);

				curPlaylist = playlist;
				curPlaylist = curPlaylist.replace("SEQUENCEIN", Functions.frameToFormatted(previousFrame, frameRate));
				// Subtract 1 frame to eliminate overlap in sequences
				curPlaylist = curPlaylist.replace("SEQUENCEOUT", Functions.frameToFormatted(curFrame - 1, frameRate));
				// "SEQUENCE" is replaced last; doing it first would also change the "SEQUENCEIN"
				// and "SEQUENCEOUT" placeholders and break them.
				curPlaylist = curPlaylist.replace("SEQUENCE", String.valueOf(sequence));
				playlistList.add(curPlaylist);

				sequence++;
				previousFrame = curFrame;
			}
		}

		// Boundaries here are seconds, and no frame is subtracted from the end point.
		if (cutList != null) {
			float previousSec = 0;
			for (float cut : cutList) {
				curProducer = producer;
				curProducer = curProducer.replace("SEQUENCE", String.valueOf(sequence));
				producerList.add(curProducer);

				curPlaylist = playlist;
				curPlaylist = curPlaylist.replace("SEQUENCEIN", Functions.secondToFormatted(previousSec, frameRate));
				curPlaylist = curPlaylist.replace("SEQUENCEOUT", Functions.secondToFormatted(cut, frameRate));
				curPlaylist = curPlaylist.replace("SEQUENCE", String.valueOf(sequence));
				playlistList.add(curPlaylist);

				sequence++;
				previousSec = cut;
			}
		}

		// The builder that held the template text is reused for the producer block.
		sb.setLength(0);
		for (String s : producerList) {
			sb.append(s);
			sb.append(ls);
		}

		template = template.replace("PRODUCERLIST", sb.toString().trim());

		sb.setLength(0);

		for (String s : playlistList) {
			sb.append(s);
			sb.append(ls);
		}

		template = template.replace("PLAYLIST", sb.toString().trim());

		// Swaps the last extension, so "/out/Show.mp4" becomes "/out/Show.mlt", using the path
		// already changed to forward slashes.
		String outputMLTName = videoFileName;
		outputMLTName = outputMLTName.substring(0, outputMLTName.lastIndexOf("."));
		outputMLTName += ".mlt";

		// An existing .mlt of that name is overwritten.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputMLTName))) {
			bw.write(template);
		} catch (IOException e) {
			logger.error("IOException: " + e.getMessage());
		}
	}

	/**
	 * Starts processBuilder, reads its merged output line by line while it lives, turns the lines
	 * into progress for programs named like vlc or ffmpeg, and logs an estimated finish time when
	 * there is no GUI. Returns processError, so true means failure.
	 */
	public boolean processCommand(String commandType, boolean gui) {
		List<String> processList = processBuilder.command();
		StringBuilder command = new StringBuilder();
		for (String s : processList) {
			command.append(" " + s);
		}
		logger.debug("Command: " + command.toString());

		Process process = null;
		try {
			// A start failure sets processError and returns at once, before any output is read.
			process = processBuilder.start();
		} catch (IOException e) {
			if (gui) {
				updateMessage("Error: " + e.getMessage());
			}
			logger.error("Error starting process: " + e.getMessage());
			processError = true;
			return processError;
		}

		if (process != null) {
			logger.debug("Command in process");
			BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			double totalSegments = 0;
			double curSegment = 0;
			int displayPercent = 0;
			int checkPercent = 0;

			// For vlc output, maps each segment URL to its segment number so later "Retrieving"
			// lines can be turned into progress.
			Map<String, Double> segmentMap = new HashMap<String, Double>();
			boolean vlc = false;
			boolean ffmpeg = false;
			// The kind of output is decided by the program field, not by the command being run.
			if (program.contains("vlc")) {
				vlc = true;
			} else if (program.contains("ffmpeg")) {
				ffmpeg = true;
			}
			double newPercentDone = 0;
			long lastPercentTime = 0;
			List<Long> differenceList = new ArrayList<Long>();
			
			while (process.isAlive()) {
				// Cancellation is checked between output lines, so it takes effect after the next
				// line arrives; the process is then destroyed and the step counts as failed.
				if (this.isCancelled()) {
					if (gui) {
						updateMessage("Cancelled");
						updateProgress(0, 1);
					} else {
						logger.info("Cancelled");
					}
					process.destroy();
					processError = true;
					return processError;
				}
				try {
					line =  stdOut.readLine();
				} catch (IOException e) {
					if (gui) {
						updateMessage("Error: " + e.getMessage());
					}
					logger.error("Error reading line: " + e.getMessage());
					line = null;
				}
					
				if (line != null) {
					line = line.trim();
						
					logger.debug("ProcessCommand: " + line);
					// VLC
					if (vlc) {
						if (line.contains("Segment")) {
							// Keeps the text after the last "#": the first token is the segment
							// number, and the second token from its fifth character on is the URL.
							line = line.replaceAll(".*#", "");
							String[] lineTokens = line.split(" ");

							if (lineTokens[0] != null) {
								curSegment = Integer.parseInt(lineTokens[0]);
								if (curSegment > totalSegments)
									totalSegments = curSegment;
							}
							if (lineTokens[1] != null) {
								String url = lineTokens[1].substring(4);
								url = url.trim();
								segmentMap.put(url, curSegment);
							}
						} else if (line.contains("Retrieving")) {
							if (totalSegments > 0) {
								// Strips everything up to "Retrieving " and any "@0", then looks
								// the URL up; progress is the segment number over the highest
								// number seen.
								line = line.replaceAll(".*Retrieving ", "");
								line = line.replaceAll("@0", "");
								line = line.trim();

								if (segmentMap.containsKey(line)) {
									curSegment = segmentMap.get(line);
									updateProgress(curSegment, totalSegments);
									newPercentDone = (curSegment / totalSegments) * 100;
								}
							}
						}
						// FFMpeg
					} else if (ffmpeg) {
						if (lenInSeconds == 0 && line.startsWith("Duration")) {
							// "Duration: 01:00:00.00, start: ..." gives the text between the first
							// ":" and the first ",", which is 3600 seconds.
							String s = line.substring(line.indexOf(":") + 1, line.indexOf(","));
							lenInSeconds = convertStringToSeconds(s);
						} else if (lenInSeconds > 0 && line.contains("time=")) {
							// "time=00:30:00.00 bitrate=..." gives 1800 s, so with a length of
							// 3600 s progress is 50%.
							String curTimeS = line.substring(line.indexOf("time=") + 5, line.indexOf(" bitrate"));
							int curTime = convertStringToSeconds(curTimeS);

							newPercentDone = (curTime / lenInSeconds) * 100;
						}

						if (totalLength == null && line.startsWith("Duration:")) {
							// Keeps the raw "hh:mm:ss.xx" text after "Duration:", captured once.
							totalLength = line.substring(9, line.indexOf(",")).trim();
						} else if (frameRate == 0 && line.startsWith("Stream") && line.contains("fps")) {
							if (line.contains("kb/s")) {
								// Takes the number just before " fps", starting five characters
								// after "kb/s" so ", " is skipped; "8000 kb/s, 29.97 fps" gives
								// 29.97. Lines without "kb/s" are read from ten characters after
								// "Captions".
								frameRate = Double.parseDouble(line.substring(line.indexOf("kb/s") + 5, line.indexOf(" fps")));
							} else {
								frameRate = Double.parseDouble(line.substring(line.indexOf("Captions") + 10, line.indexOf(" fps")));
							}
						} else if (totalFrames == 0 && line.startsWith("frame=")) {
							// Takes the number between "frame=" and " fps=" from the first such
							// line seen.
							totalFrames = Integer.parseInt(line.substring(6, line.indexOf(" fps=")).trim());
						}
					}

					// The estimate is refreshed only when the whole percent rises. The first rise
					// just records its time. Later rises average the seconds between rises and
					// multiply by the percent left: an average of 6 s at 40% gives 360 s.
					checkPercent = (int) newPercentDone;
					if (checkPercent > displayPercent) {
						long timeLeft = 0;
						Date date = null;
						long thisPercentTime = System.currentTimeMillis() / 1000;
					
						if (lastPercentTime != 0) {
							long interval = thisPercentTime - lastPercentTime;
						
							// Removing before adding keeps at most 11 intervals in the average.
							if (differenceList.size() > 10) {
								differenceList.remove(0);
							}
							differenceList.add(interval);

							long durationAverage = 0;
							for (long cur : differenceList) {
								durationAverage = durationAverage + cur;
							}
							durationAverage = durationAverage / differenceList.size();

							timeLeft = (100 - checkPercent) * durationAverage;

							date = new Date((thisPercentTime + timeLeft) * 1000);
						} else {
							lastPercentTime = thisPercentTime;
						}

						displayPercent = checkPercent;
						// 100% is never shown, and a null commandType suppresses output for silent
						// passes.
						if (displayPercent < 100 && commandType != null) {
							if (gui) {
								updateMessage(commandType + ": " + displayPercent + "%");
								updateProgress(displayPercent, 100);
							} else {
								String message = commandType + ": " + displayPercent + "% ";
								if (date != null) {
									message += "ETC: " + Constants.endDateFormatter.format(date) + 
											   " ETL: " + Functions.secondToFormatted(timeLeft, timeLeft).substring(0,  8);
								}
								logger.info(message);
							}
						}
						
						lastPercentTime = thisPercentTime;
					}
				}
			}
		} else {
			logger.error("ProcessBuilder didn't start");
		}

		// The loop ends only once the process has exited, so its exit value can be read; any value
		// above 0 counts as failure.
		if (process.exitValue() > 0) {
			logger.error("Command completed with error");
			processError = true;
		} else {
			logger.info("Command complete");
		}

		return processError;
	}

	/**
	 * Builds the export command from a fresh watch session. It returns the ProcessBuilder and the
	 * session token, which the caller must delete afterwards. A program matching neither vlc nor
	 * ffmpeg yields a command with only the program name.
	 */
	public static List<Object> getExportCommand(Recording recording, String outProgram, String outPath, boolean resize) {
		List<String> list = getPlaylist(recording);
		String inputStream = list.get(0);
		logger.debug("Streaming URL: " + inputStream);
		String outputFile = recording.getFileTitle();

		List<String> commandList = new ArrayList<String>();

		commandList.add(outProgram);
		if (outProgram.contains("vlc")) {
			commandList.add("--qt-start-minimized");
			commandList.add("-vvv");
			commandList.add(inputStream);
			commandList.add("--sout");
			commandList.add("file/ts:" + outPath + File.separator + outputFile);
			commandList.add("vlc://quit");
			commandList.add("--qt-notification=0");
			commandList.add("--no-qt-system-tray");
		} else if (outProgram.contains("ffmpeg")) {
			// "-y" overwrites without asking and "-c copy" remuxes without re-encoding.
			commandList.add("-y");
			commandList.add("-i");
			commandList.add(inputStream);
			commandList.add("-c");
			commandList.add("copy");
			commandList.add(outPath + File.separator + outputFile);
			
			// for low res version
			if (resize) {
				// In ffmpeg, options placed before an output file apply to that output, so "-s
				// 128x72" scales only the second, "-LowRes.mp4" output used for frame scanning.
				commandList.add("-s");
				commandList.add("128x72");
				String lowRes = outPath + File.separator + outputFile;
				lowRes = lowRes.replace(".mp4", "-LowRes.mp4");
				commandList.add(lowRes);
			}
		}

		ProcessBuilder processBuilder = new ProcessBuilder(commandList);
		// ffmpeg writes its progress to stderr; merging it into stdout lets processCommand read
		// everything from one stream.
		processBuilder.redirectErrorStream(true);

		List<Object> returnList = new ArrayList<Object>();
		returnList.add(processBuilder);
		returnList.add(list.get(1));

		return returnList;
	}

	/**
	 * Builds a playback command and returns it with the session token; for programs matching
	 * neither vlc nor ffmpeg it returns null without opening a session.
	 */
	public static List<Object> getWatchCommand(Recording recording, String watchProgram) {
		List<String> commandList;
		List<Object> returnList = new ArrayList<Object>();

		if (watchProgram.contains("vlc")) {
			List<String> list = getPlaylist(recording);
			String inputStream = list.get(0);
			logger.debug("Streaming URL: " + inputStream);

			commandList = new ArrayList<String>();

			commandList.add(watchProgram);
			commandList.add("-vvv");
			commandList.add(inputStream);
			commandList.add("--qt-notification=0");
			commandList.add("--no-qt-system-tray");
			commandList.add("--video-on-top");

			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			processBuilder.redirectErrorStream(true);

			returnList.add(processBuilder);
			returnList.add(list.get(1));

			return returnList;
		} else if (watchProgram.contains("ffmpeg")) {
			List<String> list = getPlaylist(recording);
			String inputStream = list.get(0);

			commandList = new ArrayList<String>();
			
			// replace "ffmpeg" with "ffplay" in last substring of watch program name
			int index = watchProgram.lastIndexOf("ffmpeg");
			// Only the last "ffmpeg" is replaced, so "/opt/ffmpeg/bin/ffmpeg" becomes
			// "/opt/ffmpeg/bin/ffplay" and the directory name stays.
			watchProgram = watchProgram.substring(0, index) + watchProgram.substring(index).replace("ffmpeg", "ffplay");
			
			commandList.add(watchProgram);
			commandList.add("-i");
			commandList.add(inputStream);
			commandList.add("-window_title");
			// The player window is titled with getOutputTitle, such as "Show - S02E05 - Pilot".
			commandList.add(recording.getOutputTitle());
			
			ProcessBuilder processBuilder = new ProcessBuilder(commandList);
			processBuilder.redirectErrorStream(true);

			returnList.add(processBuilder);
			returnList.add(list.get(1));

			return returnList;
		}
		
		return null;
	}
	
	/**
	 * Opens a watch session by POSTing to the recording path plus "/watch" and returns
	 * [playlist_url, token]. Any exception, including a missing key, makes it return null.
	 */
	public static List<String> getPlaylist(Recording recording) {
		List<String> returnList = new ArrayList<String>();
		JSONObject watchJSON;

		try {
			watchJSON = Functions.getJsonFromPost(recording.getPath() + "/watch", null);
			
			returnList.add(watchJSON.getString("playlist_url"));
			returnList.add(watchJSON.getString("token"));
			
			return returnList;
		} catch (Exception e) {
			return null;
		}
	}
}
