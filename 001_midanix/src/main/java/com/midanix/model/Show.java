/*
 * Turns one show object from a server's JSON into a flat record: it sorts the show into Series,
 * Movie, Sport or Manual by its path, then reads the schedule, the offsets, the type-specific
 * details, the genres, the counts and the keep rule. When getAirings is set, it also fetches each
 * airing URL through Functions and builds Airing objects, and it finally derives key from title,
 * release and type. The constructors that take tabloRoot must set path before buildShow, because
 * the type test reads this.path. merge folds further copies of the same show into one, and the
 * list getters join their lists into comma-separated strings.
 */
package com.midanix.model;

import com.midanix.Functions;
import com.midanix.MainApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Show implements Serializable {
	private static final long serialVersionUID = -5534741277168914160L;
	private int conflictedCount = 0;
	private int scheduledCount = 0;
	private int qualityRating;
	private int offsetStart;
	private int offsetEnd;
	private int keepCount;
	private int thumbnailID;
	private String showType;
	/**
	 * Stays "" until a rule other than "none" arrives; after that it holds the first such rule, or
	 * "both" once "new" and "all" have both been seen.
	 */
	private String scheduleRule = "";
	private String title;
	private String rating;
	private String description = "";
	/**
	 * Markers are concatenated into this one string; an empty string means the show is not
	 * blocklisted.
	 */
	private String blocklisted = "";
	private String key;
	private String release = "";
	private String tabloRoot;
	private String path;
	private String channelPath;
	private String keepRule;
	private boolean scheduled = false;
	/**
	 * Must be set before buildShow runs, since buildShow checks it to decide whether to fetch
	 * airings over the network.
	 */
	private boolean getAirings = false;
	/**
	 * Keyed by airing URL, so an airing fetched twice replaces the earlier entry.
	 */
	private Map<String, Airing> airingMap = new HashMap<String, Airing>();
	/**
	 * Maps each path to the raw rule it reported, "none" included, unlike scheduleRule.
	 */
	private Map<String, String> scheduleRuleMap = new HashMap<String, String>();
	/**
	 * One hash per source JSON object; merge gathers the hashes of every copy.
	 */
	private List<String> hashList = new ArrayList<String>();
	private List<String> tagList = new ArrayList<String>();
	private List<String> genreList = new ArrayList<String>();
	private List<String> airingURLList = new ArrayList<String>();
	private List<String> castList = new ArrayList<String>();
	private List<String> directorList = new ArrayList<String>();
	private List<String> pathList = new ArrayList<String>();
	public static Logger logger = Logger.getLogger(MainApp.class);

	public Show() {
	}

	/**
	 * The getAirings flag is stored before buildShow so that the fetch at the end of the build
	 * sees it.
	 */
	public Show(TabloServer tabloServer, JSONObject json, boolean getAirings) {
		this.getAirings = getAirings;
		buildShow(tabloServer, json);

	}

	public Show(String tabloRoot, JSONObject json) {
		this.tabloRoot = tabloRoot;
		this.path = tabloRoot + Functions.getString(json, "path");
		buildShow(null, json);
	}

	public Show(String tabloRoot, JSONObject json, boolean getAirings) {
		this.getAirings = getAirings;
		this.tabloRoot = tabloRoot;
		this.path = tabloRoot + Functions.getString(json, "path");
		buildShow(null, json);
	}

	public Show(TabloServer tabloServer, JSONObject json) {
		buildShow(tabloServer, json);
	}

	/**
	 * With a server, the root URL, path and hash come from that server. Without one, path was
	 * already set by the caller, and it joins pathList only if Functions knows a server with this
	 * root, so an unknown root leaves pathList empty.
	 */
	private void buildShow(TabloServer tabloServer, JSONObject json) {
		if (tabloServer != null) {
			this.tabloRoot = tabloServer.getRootURL();
			this.path = tabloRoot + Functions.getString(json, "path");
			this.pathList.add(path);
			this.setHash(getHash(tabloServer, json));
		} else {
			TabloServer curTabloServer = Functions.getTabloByRoot(tabloRoot);
			if (curTabloServer != null) {
				this.pathList.add(path);
			}

		}

		int objectID = Functions.getInt(json, "object_id");
		String showType = "";

		// The checks run in order, so a path containing both "series" and "movies" counts as
		// Series; a path matching none of the words becomes Manual.
		if (this.path.contains("series")) {
			showType = "Series";

		} else if (this.path.contains("movies")) {
			showType = "Movie";

		} else if (this.path.contains("sports")) {
			showType = "Sport";
		} else {
			showType = "Manual";
			logger.info("Manual Show Recording");
		}
		this.setShowType(showType);
		// With org.json, get throws when "schedule" is absent, and the empty catch then leaves
		// scheduleRule "", channelPath null and both offsets 0.
		try {
			JSONObject sub = (JSONObject) json.get("schedule");
			if (sub != null && sub instanceof JSONObject) {
				// Passing this.path also records the raw rule under this copy's path in
				// scheduleRuleMap.
				this.setScheduleRule(Functions.getString(sub, "rule"), this.path);
				this.setChannelPath(Functions.getString(sub, "channel_path"));
				sub = (JSONObject) sub.get("offsets");
				if (sub != null && sub instanceof JSONObject) {
					setOffsetStart(Functions.getInt(sub, "start"));
					setOffsetEnd(Functions.getInt(sub, "end"));
				}
			}

		} catch (Exception e) {
		}

		// Unlike the blocks around it, these getJSONObject calls are not wrapped in try, so a
		// Series path without a "series" object throws out of the constructor.
		if (showType.equalsIgnoreCase("Series")) {
			JSONObject sub = json.getJSONObject("series");
			this.setTitle(Functions.getString(sub, "title"));
			this.setGenre(sub);
			this.setDescription(Functions.getString(sub, "description"));
			this.setRelease(Functions.getString(sub, "orig_air_date"));
			this.setRating(Functions.getString(sub, "series_rating"));
			this.setCast(sub);

			try {
				sub = sub.getJSONObject("thumbnail_image");
				this.setThumbnailID(Functions.getInt(sub, "image_id"));
			} catch (Exception e) {
			}

			// With objectID 42 this gives tabloRoot + "/guide/series/42/episodes"; movies use
			// "/airings" and sports "/events" in the same pattern.
			this.setAiringURL(this.tabloRoot + "/guide/series" + "/" + objectID + "/episodes");

		} else if (showType.equalsIgnoreCase("Movie")) {
			JSONObject sub = json.getJSONObject("movie");
			this.setTitle(Functions.getString(sub, "title"));
			this.setDescription(Functions.getString(sub, "plot"));
			this.setGenre(sub);
			// The year is read as an int and stored as text, because the key at the end
			// concatenates it as a string.
			this.setRelease(String.valueOf(Functions.getInt(sub, "release_year")));
			this.setRating(Functions.getString(sub, "film_rating"));
			this.setQualityRating(Functions.getInt(sub, "quality_rating"));
			this.setCast(sub);
			this.setDirectors(sub);

			try {
				sub = sub.getJSONObject("thumbnail_image");
				this.setThumbnailID(Functions.getInt(sub, "image_id"));
			} catch (Exception e) {
			}

			this.setAiringURL(this.tabloRoot + "/guide/movies" + "/" + objectID + "/airings");

		} else if (showType.equalsIgnoreCase("Sport")) {
			JSONObject sub = json.getJSONObject("sport");
			this.setTitle(Functions.getString(sub, "title"));
			this.setDescription(Functions.getString(sub, "description"));
			this.setGenre(sub);

			try {
				sub = sub.getJSONObject("thumbnail_image");
				this.setThumbnailID(Functions.getInt(sub, "image_id"));
			} catch (Exception e) {
			}

			this.setAiringURL(this.tabloRoot + "/guide/sports" + "/" + objectID + "/events");

		}
		// Genres are read again from the top-level object; setGenre skips names already present,
		// so overlap with the nested genres adds nothing.
		this.setGenre(json);
		try {
			JSONObject sub = (JSONObject) json.get("show_counts");
			if (sub != null && sub instanceof JSONObject) {
				this.setConflictedCount(Functions.getInt(sub, "conflicted_count"));
				this.setScheduledCount(Functions.getInt(sub, "scheduled_count"));
			}
		} catch (Exception e) {
		}

		try {
			JSONObject sub = (JSONObject) json.get("keep");
			if (sub != null && sub instanceof JSONObject) {
				this.setKeepRule(Functions.getString(sub, "rule"));
				this.setKeepCount(Functions.getInt(sub, "count"));
			}
		} catch (Exception e) {
		}

		if (this.getAirings) {
			getAirings();

		}

		// Plain string concatenation, so a null title becomes "null"; two copies with equal title,
		// release and type get the same key.
		key = Functions.generateHash(this.getTitle() + this.getRelease() + this.getShowType());
	}

	/**
	 * For each URL it fetches the list of airing URLs, then passes that list to
	 * Functions.processBatch. Each airing's JSON is then looked up in the batch result by its URL
	 * string.
	 */
	private void getAirings() {
		for (String airingURL : airingURLList) {
			// root URL ends after the four-digit port
			String rootURL = airingURL.substring(0, airingURL.lastIndexOf(":") + 5);
			JSONArray airingArray = Functions.getJsonArrayFromGet(airingURL);

			JSONObject batchJSON = Functions.processBatch(rootURL, airingArray);
			if (airingArray != null) {
				for (Object url : airingArray) {
					JSONObject airingJSON = batchJSON.getJSONObject(url.toString());
					Airing airing = new Airing(rootURL, airingJSON);
					airingMap.put(url.toString(), airing);
				}
			}
		}
	}

	public String getTabloRoot() {
		return tabloRoot;
	}

	/**
	 * Joins pathList with commas, e.g. ["a","b"] gives "a,b"; an empty list gives "".
	 */
	public String getPath() {
		String output = "";
		if (pathList != null) {
			for (String path : pathList) {
				if (output.isEmpty())
					output = path;
				else
					output += "," + path;
			}
			return output;
		} else
			return output;
	}

	public Collection<String> getPathList() {
		if (pathList != null)
			return pathList;
		else
			return new ArrayList<String>();
	}

	public List<String> getCastList() {
		return castList;
	}

	public void setCast(JSONObject json) {
		try {
			JSONArray castArray = json.getJSONArray("cast");
			for (Object obj : castArray) {
				castList.add(obj.toString());
			}
		} catch (Exception e) {

		}
	}

	public List<String> getDirectorList() {
		return directorList;
	}

	public void setDirectors(JSONObject json) {
		try {
			JSONArray directorArray = json.getJSONArray("directors");
			for (Object obj : directorArray) {
				directorList.add(obj.toString());
			}
		} catch (Exception e) {

		}
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public int getThumbnailID() {
		return thumbnailID;
	}

	private void setThumbnailID(int thumbnailID) {
		this.thumbnailID = thumbnailID;
	}

	public String getKey() {
		return key;
	}

	public String getGenre() {
		String s = "";
		if (genreList == null)
			return "";
		for (String genre : genreList) {
			if (s.isEmpty())
				s = genre;
			else
				s = s + "," + genre;
		}
		return s;
	}

	public List<String> getGenreList() {
		if (genreList == null)
			return new ArrayList<String>();
		else
			return genreList;
	}

	public boolean isBlocklisted() {
		if (blocklisted.isEmpty())
			return false;
		else
			return true;

	}

	public String isBlocklistedS() {
		String s = "";
		if (!blocklisted.isEmpty())
			return blocklisted;
		else
			return s;
	}

	/**
	 * Appends unless the text is already a substring: "A" then "B" gives "AB", and adding "A" or
	 * "B" again leaves it unchanged.
	 */
	public void setBlocklisted(String blocklisted) {
		if (!this.blocklisted.contains(blocklisted)) {
			this.blocklisted = this.blocklisted + blocklisted;
		}
	}

	public void setGenre(JSONObject json) {
		try {
			JSONArray showGenres = json.getJSONArray("genres");
			for (Object genre : showGenres) {

				this.setGenre(genre.toString());

			}
		} catch (Exception e) {

		}
	}

	/**
	 * The list is created lazily and duplicates are skipped, so merging the same genre from
	 * several copies keeps one entry.
	 */
	public void setGenre(String genre) {
		if (genreList == null) {
			genreList = new ArrayList<String>();
		}
		if (!genreList.contains(genre))
			genreList.add(genre);
	}

	public boolean containsGenre(String genre) {
		if (genreList.contains(genre))
			return true;
		return false;

	}

	/**
	 * Traced: "new" sets scheduleRule to "new" and marks the show scheduled, and a later "all"
	 * turns it into "both". "none" only goes into the map. Other pairs never replace the first
	 * rule, and null is ignored, even for the map.
	 */
	public void setScheduleRule(String rule, String path) {

		if (rule != null) {
			if (rule.equals("new") || rule.equals("all"))
				this.scheduled = true;
			if (!rule.equals("none")) {
				if (this.scheduleRule.isEmpty())
					this.scheduleRule = rule;
				else if ((rule.equals("new") && scheduleRule.equals("all"))
						|| (rule.equals("all") && scheduleRule.equals("new")))
					this.scheduleRule = "both";
			}
			this.scheduleRuleMap.put(path, rule);

		}
	}

	public String getTitle() {
		return title;
	}

	public String getOutputTitle() {
		return title;

	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getConflictedCount() {
		return conflictedCount;
	}

	/**
	 * Adds to the running total rather than replacing it, so merge can sum copies; a total above 0
	 * marks the show scheduled.
	 */
	public void setConflictedCount(int conflictedCount) {
		this.conflictedCount += conflictedCount;
		if (this.conflictedCount > 0) {
			this.scheduled = true;
		}
	}

	public int getScheduledCount() {
		return scheduledCount;
	}

	/**
	 * Adds to the running total like setConflictedCount, so 2 then 3 gives 5 and scheduled becomes
	 * true.
	 */
	public void setScheduledCount(int scheduledCount) {
		this.scheduledCount = this.scheduledCount + scheduledCount;
		if (this.scheduledCount > 0) {
			this.scheduled = true;
		}
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public String getScheduleRule() {
		return scheduleRule;
	}

	/**
	 * Traced: rule "new", 3 scheduled, 1 conflicted gives "N-3-1"; no rule with 2 scheduled gives
	 * "2"; no rule, 0 scheduled, 1 conflicted gives "C1". An unscheduled show always gives "".
	 */
	public String isScheduledS() {
		String schedule = "";
		if (this.scheduled) {
			if (scheduledCount > 0 && !(scheduleRule.equals("new") || scheduleRule.equals("all")
					|| scheduleRule.equals("both")))
				schedule = String.valueOf(scheduledCount);
			if (this.scheduleRule.equals("new"))
				schedule = "N-" + String.valueOf(this.scheduledCount);
			else if (this.scheduleRule.equals("all"))
				schedule = "A-" + String.valueOf(this.scheduledCount);
			else if (this.scheduleRule.equals("both"))
				schedule = "B-" + String.valueOf(this.scheduledCount);
			if (conflictedCount > 0) {
				if (schedule.isEmpty())
					schedule = "C" + String.valueOf(conflictedCount);
				else
					schedule += "-" + String.valueOf(conflictedCount);
			}
			return schedule;
		} else {
			return "";
		}
	}

	public String getFilmRating() {
		return this.rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	/**
	 * Only a Movie has a quality rating; 0 or below becomes "NR", and every other type returns "".
	 */
	public String getQualityRating() {
		if (this.showType != null && this.showType.equals("Movie")) {
			if (qualityRating > 0) {
				return String.valueOf(qualityRating);
			} else
				return "NR";
		} else
			return "";
	}

	public void setQualityRating(int qualityRating) {
		this.qualityRating = qualityRating;
	}

	/**
	 * Can only raise the flag from false to true; passing false never clears it.
	 */
	public void setScheduled(boolean scheduled) {
		if (scheduled && !this.scheduled)
			this.scheduled = scheduled;
	}

	public Map<String, Airing> getAiringMap() {
		return airingMap;
	}

	public List<String> getAiringURLList() {

		return airingURLList;
	}

	public void setAiringURL(String airingURL) {

		if (!airingURLList.contains(airingURL)) {
			airingURLList.add(airingURL);

		}
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public void setShowType(List<String> showTypeList) {
		for (String showType : showTypeList) {
			if (!showTypeList.contains(showType))
				showTypeList.add(showType);
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Only "New" and "Premiering" are kept. "New" is refused once "Premiering" is present,
	 * "Premiering" is accepted even after "New", and duplicates are dropped.
	 */
	public void addTag(String tag) {
		if (tagList == null) {
			tagList = new ArrayList<String>();
		}
		if (!tagList.contains(tag))
			if ((tag.equals("New") && !tagList.contains("Premiering")) || tag.equals("Premiering"))
				tagList.add(tag);
	}

	public String getTags() {
		String tags = "";
		if (tagList != null) {
			for (String tag : tagList) {
				if (tags.isEmpty())
					tags = tag;
				else
					tags = tags + "," + tag;
			}
			return tags;
		} else
			return tags;
	}

	/**
	 * Creates the list on demand, so merge can iterate the other show's tags without a null check.
	 */
	private List<String> getTagList() {
		if (tagList == null)
			tagList = new ArrayList<String>();
		return tagList;
	}

	public boolean containsTag(String tag) {
		if (tagList.contains(tag))
			return true;
		return false;

	}

	/**
	 * Comma-joins hashList in insertion order; with no hashes it returns "".
	 */
	public String getHash() {
		String hash = "";
		for (String s : hashList) {
			if (hash.isEmpty())
				hash = s;
			else
				hash += "," + s;
		}
		return hash;

	}

	public List<String> getHashList() {

		return hashList;
	}

	private void setHash(String s) {

		if (!hashList.contains(s)) {
			hashList.add(s);

		}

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

	public String getChannelPath() {
		return channelPath;
	}

	public void setChannelPath(String channelPath) {
		this.channelPath = channelPath;
	}

	public int getKeepCount() {
		return keepCount;
	}

	public void setKeepCount(int keepCount) {
		this.keepCount = keepCount;
	}

	public String getKeepRule() {
		return keepRule;
	}

	public void setKeepRule(String keepRule) {
		this.keepRule = keepRule;
	}

	public String getScheduleRuleMap(String path) {
		return scheduleRuleMap.get(path);
	}

	/**
	 * Folds another copy of the same show, for example one from a second server, into this one.
	 * Once the first unseen path is found, all of the other show's paths not yet held are added.
	 * Later paths then count as present, so the body runs at most once per call. Counts are added
	 * to, not replaced.
	 */
	public void merge(Show show) {
		for (String path : show.getPathList()) {
			if (!this.getPathList().contains(path)) {
				for (String newPath : show.pathList) {
					if (!this.pathList.contains(newPath)) {
						this.pathList.add(newPath);
					}
				}

				for (String genre : show.getGenreList()) {
					this.setGenre(genre);
				}
				// The other copy's combined rule goes through the new/all to both logic and is
				// recorded under the path that was new here.
				this.setScheduleRule(show.getScheduleRule(), path);
				this.setConflictedCount(show.getConflictedCount());
				this.setScheduledCount(show.getScheduledCount());

				if (this.tagList != null) {
					for (String tag : show.getTagList()) {
						this.addTag(tag);
					}
				}
				for (String hash : show.getHashList()) {
					this.setHash(hash);
				}
				for (String url : show.getAiringURLList()) {
					this.setAiringURL(url);
				}
			}
		}
	}

	/**
	 * The whole JSON text is hashed, so any change in a field of the source object yields a
	 * different entry in hashList.
	 */
	public static String getHash(TabloServer tabloServer, JSONObject json) {
		return Functions.generateHash(json.toString());
	}

	/**
	 * Only titles are compared, with null treated as "", so two shows without titles count as
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Show) {
			String curTitle = "";
			String objTitle = "";
			if (this.getTitle() != null)
				curTitle = this.getTitle();
			if (((Show) obj).getTitle() != null)
				objTitle = ((Show) obj).getTitle();
			return curTitle.equals(objTitle);
		} else {
			return false;
		}
	}

}
