/*
 * Models one scheduled or recorded airing that a server describes in JSON, and formats it for
 * display. Both JSON constructors hand off to buildAiring, which fills in the server identity,
 * picks a show type from the airing path, and reads fields from nested JSON objects. Each nested
 * section is read inside its own try block, so a missing section leaves that section's defaults
 * and the rest still loads. Callers then read plain getters or derived values, such as the output
 * title, the start and end window with offsets and live extension, and the joined tag text.
 */
package com.midanix.model;

import com.midanix.Functions;
import com.midanix.MainApp;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Airing implements Serializable {
    private static final long serialVersionUID = 9067910824863218911L;
    
    private String sid;
    /**
     * Prefixed to every relative path read from the JSON, so it must be set before buildAiring
     * runs.
     */
    private String tabloRoot="";
    
    private int objectID;
    private String path = "";
    private String showType =""; //Series, Movie, Sport, Manual
    private String showPath;
    
    private String title;
    private String showTitle;
    private String description="";
    private String genre="";
    
    private String originalAirDate;
    private int duration;
    private int episodeNumber;
    private int seasonNumber;
    
    private String channel;
    private String channelNetwork;
    private String channelResolution;
    
    /**
     * Airing start as epoch milliseconds, filled in by setDatetime.
     */
    private long datetime;
    /**
     * Start and end offsets are in seconds; getShowStart and getShowEnd multiply them by 1000.
     */
    private int offsetStart=0;
    private int offsetEnd=0;
    
    private String tabloName;
    /**
     * Starts empty, and setState leaves it unchanged when it is given "none".
     */
    private String state="";
    private String stateQualifier="";
    private String skipReason="";
    private boolean scheduled;
    
    /**
     * Holds no duplicates because addTag checks first, and keeps tags in the order they were
     * added.
     */
    private List<String> tagList = new ArrayList<String>();
    private List<String> teamList = new ArrayList<String>();
    
    private static Logger logger = Logger.getLogger(MainApp.class);
    
    public Airing() {
    	super();
    }
    
    /**
     * The root is stored before buildAiring so the server lookup by root can find a match.
     */
    public Airing(String tabloRoot, JSONObject airingJSON) {
        super();
        
        this.tabloRoot = tabloRoot;
        
        buildAiring(null, airingJSON);
        
    }
    
    /**
     * The server object supplies the name, sid and root directly, so no lookup is needed.
     */
    public Airing(TabloServer tabloServer, JSONObject airingJSON) {
        super();
        
        buildAiring(tabloServer, airingJSON);
        
    }
    
    /**
     * A null JSON object leaves every field at its default.
     */
    private void buildAiring(TabloServer tabloServer, JSONObject airingJSON) {
        if (airingJSON != null) {
            JSONObject internalObj = null;
            
            //if we passed in a Tablo Server Object, we can fill in some details here
            //otherwise look it up by the root URL
            if (tabloServer != null) {
                this.tabloName = tabloServer.getName();
                this.sid = tabloServer.getSid();
                this.tabloRoot = tabloServer.getRootURL();
            } else {
                // If no server matches this root, tabloName and sid stay null.
                TabloServer curTabloServer = Functions.getTabloByRoot(this.tabloRoot);
                if (curTabloServer != null) {
                    this.tabloName = curTabloServer.getName();
                    this.sid = curTabloServer.getSid();
                }
            }
            
            // For example, root R with a relative path /a/series/b gives R/a/series/b, which takes
            // the Series branch below.
            path = tabloRoot + Functions.getString(airingJSON, "path");
            objectID = Functions.getInt(airingJSON, "object_id");
            
            // The checks run in order and the first substring match wins, so a path containing
            // both "series" and "movie" is treated as Series.
            if (path.contains("series")) {
                this.setShowType("Series");
                showPath = tabloRoot + Functions.getString(airingJSON, "series_path");
                
                internalObj = airingJSON.getJSONObject("episode");
                this.setTitle(Functions.getString(internalObj, "title"));
                this.setDescription(Functions.getString(internalObj, "description"));
                this.setEpisodeNumber(Functions.getInt(internalObj, "number"));
                this.setSeasonNumber(Functions.getInt(internalObj, "season_number"));
                this.setOriginalAirDate(Functions.getString(internalObj, "orig_air_date"));
                
            } else if (path.contains("movie")) {
                this.setShowType("Movie");
                showPath = tabloRoot + Functions.getString(airingJSON, "movie_path");
                
                // The movie plot comes from a separate GET to the movie path; if that fails, the
                // description stays "".
                try {
                    internalObj = Functions.getJsonFromGet(showPath);
                    internalObj = internalObj.getJSONObject("movie");
                    this.setDescription(Functions.getString(internalObj, "plot"));
                } catch (Exception e) {
                    
                }
                
                internalObj = airingJSON.getJSONObject("movie_airing");
                // The release year is stored as text in originalAirDate.
                this.setOriginalAirDate(String.valueOf(Functions.getInt(internalObj, "release_year")));
                
            } else if (path.contains("sports")) {
                this.setShowType("Sport");
                showPath = tabloRoot + Functions.getString(airingJSON, "sport_path");
                
                internalObj = airingJSON.getJSONObject("event");
                this.setTitle(Functions.getString(internalObj, "title"));
                this.setDescription(Functions.getString(internalObj, "description"));
                this.setOriginalAirDate(Functions.getString(internalObj, "season"));
                try {
                	JSONArray teams = internalObj.getJSONArray("teams");
                	// Each team entry is cast to a JSONObject. If one fails, the error is logged,
                	// teams added before it are kept, and the rest are skipped.
                	for(Object i : teams) {
                		JSONObject teamObj = (JSONObject) i;
                		teamList.add(Functions.getString(teamObj, "name"));
                	}
                } catch(Exception e) {
                	logger.error("Error getting Teams: " + e.getMessage());
                }
            } else {
            	this.setShowType("Manual");
            }
            
            // If setDatetime throws here, duration and show title are not set, because they come
            // after it in this block.
            try {
                internalObj = airingJSON.getJSONObject("airing_details");
                this.setDatetime(Functions.getString(internalObj, "datetime"));
                this.duration = Functions.getInt(internalObj, "duration");
                this.setShowTitle(Functions.getString(internalObj, "show_title"));
            } catch (Exception e) {
            	
            }
            
            try {
                // Relies on internalObj still pointing at airing_details from the block above. The
                // channel details are fetched from the full root-prefixed URL.
                internalObj = internalObj.getJSONObject("channel");
                Channel channel = Functions.getChannel(tabloRoot + Functions.getString(internalObj, "path"));
                
                this.setChannel(channel.getChannel());
                this.setChannelNetwork(channel.getNetwork());
                this.setChannelResolution(channel.getResolution());
            } catch (Exception e) {
                
            }
            
            try {
                // Qualifiers become tags, and addTag drops repeats.
                JSONArray aiQualifiers = airingJSON.getJSONArray("qualifiers");
                
                for(Object i : aiQualifiers)
                {
                    addTag(i.toString());
                }
            } catch(Exception e) {
                //everything is probably fine
            }
            
            try {
                // Offsets sit inside schedule. They have their own inner try, so missing offsets
                // keep the state, qualifier and skip reason already read.
                internalObj = airingJSON.getJSONObject("schedule");
                
                setState(Functions.getString(internalObj, "state"));
                setStateQualifier(Functions.getString(internalObj, "qualifier"));
                setSkipReason(Functions.getString(internalObj, "skip_reason"));
                
                try {
                    internalObj = internalObj.getJSONObject("offsets");
                    offsetStart = Functions.getInt(internalObj, "start");
                    offsetEnd = Functions.getInt(internalObj, "end");
                } catch (Exception e) {
                    
                }
                
            } catch (Exception e) {
                
            }
            
        }
    }

    public String getGenre() {
    	return genre;
    }
    
    public String getTabloRoot() {
        return tabloRoot;
    }
    
    public List<String> getTeamList() {
    	return teamList;
    }

    public String getShowPath() {
        return showPath;
    }
    
    /**
     * Splits the stored comma list. An empty genre gives a one-element list holding "".
     */
    public List<String> getGenreList() {
    	List<String> genreList = new ArrayList<String>();
    	for(String g : genre.split(",")) {
    		genreList.add(g);
    	}
    	return genreList;
    }

    /**
     * Appends to the stored list and strips a leading comma. For example, "" plus "Drama" gives
     * ",Drama", which becomes "Drama"; adding "News" then gives "Drama,News".
     */
    public void setGenre(String genre) {
    	this.genre = this.genre + "," + genre;
    	if(this.genre.startsWith(",")) this.genre = this.genre.substring(1);
    }

    public String getSid() {
    	return sid;
    }

    public String getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(String showTitle) {
        this.showTitle = showTitle;
    }
    
    public int getObjectID() {
    	return objectID;
    }
    
    public void setObjectID(int objectID) {
    	this.objectID = objectID;
    }

    public String getTitle() {
    	return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public int getEpisodeNumber() {
    	return episodeNumber;
    }
    
    private void setEpisodeNumber(int episodeNumber) {
    	this.episodeNumber = episodeNumber;
    }
    
    public int getSeasonNumber() {
    	return seasonNumber;
    }
    
    private void setSeasonNumber(int seasonNumber) {
    	this.seasonNumber = seasonNumber;
    }

    /**
     * Returns the epoch milliseconds as a decimal string, not a formatted date.
     */
    public String getDatetime() {
    	return String.valueOf(datetime);
    }

    /**
     * Turns an ISO-style value into the formatter's form: the "T" separator becomes a space, the
     * trailing "Z" is dropped, and " GMT" is added so it parses as UTC. The parsed date is stored
     * as epoch milliseconds.
     */
    public void setDatetime(String datetime) {
    	datetime = datetime.replace("T", " ");
    	datetime = datetime.replace("Z", "");
    	datetime = datetime + " GMT";
    	
    	Date date = null;
        try {
            date = Constants.tabloAiringDateFormatter.parse(datetime);
        } catch (ParseException e) {
            System.out.println("Date Parse Exception: " + e);
            
        }
        this.datetime = date.getTime();
    }

    public int getDuration() {
    	return duration;
    }

    public String getChannel() {
    	return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
   
    public String getChannelNetwork() {
    	return channelNetwork;
    }

    public void setChannelNetwork(String network) {
        this.channelNetwork = network;
    }
    
    public String getOriginalAirDate() {
    	return originalAirDate;
    }

    public void setOriginalAirDate(String originalAirDate) {
        this.originalAirDate = originalAirDate;
    }

    /**
     * "none" does not overwrite the stored state, but it still clears scheduled. The scheduled
     * match ignores case.
     */
    public void setState(String state) {
        if (!state.equals("none")) {
            this.state = state;
        }
        if (state.equalsIgnoreCase("scheduled")) {
            scheduled = true;
        } else {
            scheduled = false;
        }
    }
    
    public String getChannelResolution() {
        return channelResolution;
    }

    public void setChannelResolution(String resolution) {
        this.channelResolution = resolution;
    }
    
    public String getStateQualifier() {
        return stateQualifier;
    }

    public void setStateQualifier(String stateQualifier) {
        this.stateQualifier = stateQualifier;
    }
    
    public String getSkipReason() {
        return skipReason;
    }

    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }
    
    public boolean isScheduled() {
        return scheduled;
    }
    
    /**
     * Capitalizes only the first letter, so "recorded" becomes "Recorded"; an empty state gives
     * "".
     */
    public String getRecStatus() {
    	if(state.length() == 0) return "";
        return state.substring(0,1).toUpperCase() + state.substring(1);
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getTabloName() {
        return tabloName;
    }
    
    /**
     * Uses equals to detect repeats, so the first insertion order is kept.
     */
    public void addTag(String tag) {
        if (!tagList.contains(tag)) {
            tagList.add(tag);
        }
    }
    
    public boolean containsTag(String tag) {
        if (tagList.contains(tag)) {
            return true;
        }
        return false;
    }
    
    /**
     * Joins tags with commas and no spaces, so ["new","live"] gives "new,live".
     */
    public String getTags() {
        String tags = "";
        for (String tag : tagList) {
            if (tags.isEmpty()) {
                tags = tag;
            } else {
                tags = tags + "," + tag;
            }
        }
        return tags;
    }
    
    public List<String> getTagList() {
        return tagList;
    }

    public String getPath() {
    	return path;
    }

    public void setTabloName(String tabloName) {
        this.tabloName = tabloName;
    }
    
    /**
     * Builds the show title, then " - SxxEyy" with two-digit numbers when the season is above 0
     * (season 3, episode 7 gives " - S03E07"). The episode title is added only for Series and
     * Sport when it is non-empty, so a Movie shows just the show title.
     */
    public String getOutputTitle() {
        StringBuilder airInfo = new StringBuilder();
        
        airInfo.append(showTitle);
        
        if (this.getSeasonNumber() > 0) {
            airInfo.append(" - S" + String.format("%02d", this.getSeasonNumber()) + "E" + String.format("%02d", this.getEpisodeNumber()));
        }
        
        if ((showType.equals("Series") || showType.equals("Sport")) && (title != null && !title.isEmpty()) ) {
            airInfo.append(" - " + title);
        }
        
        return airInfo.toString();
    }
    
    public Date getDateTime() {
        return new Date(datetime);
    }
    
    /**
     * The offset is converted from seconds to milliseconds; offsetStart -60 gives a start one
     * minute before datetime.
     */
    public Date getShowStart() {
        return new Date(datetime + (offsetStart * 1000));
    }
    
    /**
     * Adds half the duration only for airings tagged "live" whose server, found by sid, has live
     * extension turned on. Integer division truncates, so 3601 seconds gives 1800 extra seconds.
     */
    public Date getShowEnd() {
    	long liveExtra = 0;
    	if(this.containsTag("live")) {
    		if(Functions.getTabloBySID(this.sid).isExtendLiveRecordings()) {
    			liveExtra = (this.duration/2) * 1000;
    		}
    	}
        // For example, a duration of 3600, offsetEnd of 120 and live extension give an end 5520
        // seconds after datetime.
        return new Date(datetime + (getDuration() * 1000) + (offsetEnd * 1000) + (liveExtra));
    }
    
    /**
     * Formats the start and end with two different formatters and joins them with "-".
     */
    public String getOutputTime() {
        Date showStart = getShowStart();
        Date showEnd = getShowEnd();
        
        String showStartTime = Constants.outputDateFormatter.format(showStart);
        String showEndTime = Constants.endDateFormatter.format(showEnd);
        
        return showStartTime + "-" + showEndTime;
    }
    
    /**
     * Produces "channel (network) resolution"; any null part prints as "null".
     */
    public String getOutputChannel() {
        return channel + " (" + channelNetwork + ") " + channelResolution;
    }
    
    public int getOffsetStart() {
        return offsetStart;
    }

    public void setOffsetStart(int offsetStart) {
        this.offsetStart = offsetStart;
    }
    
    public int getOffsetEnd() {
        return offsetEnd;
    }

    public void setOffsetEnd(int offsetEnd) {
        this.offsetEnd = offsetEnd;
    }

}
