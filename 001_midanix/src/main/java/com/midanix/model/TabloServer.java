/*
 * Describes one server reached at an IP address. setIpAddress with getInfo true builds the root
 * URL and then makes three GET requests through Functions, for server info, settings and guide
 * status, filling identity, version, tuner count, flags and guide update time. Each request whose
 * response is null is skipped, and only a successful info request marks the server active. The
 * version helpers compare dotted versions part by part and read the last digit's parity.
 */
package com.midanix.model;

import com.midanix.Functions;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class TabloServer implements Serializable {
	private static final long serialVersionUID = 8718506338601509554L;
	private static Logger logger = Logger.getLogger(TabloServer.class);
	private String ipAddress;
	private String sid;
	private String version;
	private String name;
	private String rootURL;
	private String inserted;
	private String modified;
	private String lastSeen;
	private int buildNumber;
	private int tuners;
	private boolean active = false;
	private boolean extendLiveRecordings;
	private boolean comSkip;
	private List<Integer> scheduledList;

	public TabloServer() {

	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * rootURL is set before the first request, so the settings and guide-status requests are still
	 * tried after the info request fails; a "model" object missing from a good info response
	 * throws from getJSONObject.
	 */
	public void setIpAddress(String ipAddress, boolean getInfo) {
		this.ipAddress = ipAddress;
		if (getInfo) {

			this.rootURL = "http://" + ipAddress + ":8885";
			String infoURL = rootURL + "/server/info";
			JSONObject json = Functions.getJsonFromGet(infoURL);

			if (json != null) {
				this.sid = Functions.getString(json, "server_id");
				this.name = Functions.getString(json, "name");
				this.setVersion(Functions.getString(json, "version"));
				this.buildNumber = Functions.getInt(json, "build_number");

				JSONObject modelJSON = json.getJSONObject("model");

				this.tuners = modelJSON.getInt("tuners");

				this.ipAddress = ipAddress;
				this.active = true;
				logger.debug("Getting Info from Tablo " + this.name);
			} else {
				logger.error("Could not get server info, for " + ipAddress);
			}
			json = Functions.getJsonFromGet(rootURL + "/settings/info");
			if (json != null) {
				this.extendLiveRecordings = Functions.getBool(json, "extend_live_recordings");
				// comSkip becomes true only for exactly "on"; any other value leaves it at its
				// earlier value.
				String comSkip = Functions.getString(json, "commercial_skip");
				if (comSkip != null && !comSkip.isEmpty())
					if (comSkip.equals("on"))
						this.comSkip = true;
			}
			json = Functions.getJsonFromGet(rootURL + "/server/guide/status");
			if (json != null) {
				this.setModified(Functions.getString(json, "last_update"));
			}
		}
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Text from "rc" onward is dropped, so "a.brcN" is stored as "a.b", which keeps the parts
	 * numeric for isVersion and isBeta.
	 */
	public void setVersion(String version) {

		if (version.contains("rc")) {
			version = version.substring(0, version.indexOf("rc"));
		}
		this.version = version;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Integer> getScheduledList() {
		return scheduledList;
	}

	public void setScheduledList(List<Integer> scheduledList) {
		this.scheduledList = scheduledList;
	}

	public String getRootURL() {
		return rootURL;
	}

	public void setRootURL(String rootURL) {
		this.rootURL = rootURL;
	}

	public int getTuners() {
		return tuners;
	}

	public String getInserted() {
		return inserted;
	}

	public void setInserted(String inserted) {
		this.inserted = inserted;
	}

	public String getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(String lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isActive() {
		return active;
	}

	public String getActive() {
		return String.valueOf(active);
	}

	public void setActive(String active) {
		// Boolean.valueOf gives true only for "true" in any case, and false for anything else,
		// null included.
		this.active = Boolean.valueOf(active);
	}

	public String getModified() {
		return modified;
	}

	/**
	 * A stamp shaped like "YYYY-MM-DDThh:mm:ssZ" is stored as "YYYY-MM-DD hh:mm:ss"; text without
	 * both letters is kept as given.
	 */
	public void setModified(String modified) {
		if (modified.contains("T") && modified.contains("Z"))
			modified = modified.replace("T", " ").replace("Z", "");
		this.modified = modified;
	}

	public boolean isExtendLiveRecordings() {
		return extendLiveRecordings;
	}

	public boolean isComSkip() {
		return comSkip;
	}

	/**
	 * Returns true when the current version is at least checkVersion. "3.1.0" against "3.0.9"
	 * stops at the second part with 1 > 0 and gives true, and equal versions also give true.
	 * Different part counts, such as "3.1" against "3.1.0", give false, and a non-numeric part
	 * throws NumberFormatException.
	 */
	public boolean isVersion(String checkVersion) {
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
				} else {
					if (cur > check) {
						atLeast = true;
						break;
					}

				}

			}

		} else {
			atLeast = false;
		}
		return atLeast;
	}

	/**
	 * The last character is parsed as a digit, and an odd one means beta: a version ending in 7
	 * gives true and one ending in 4 gives false; a non-digit last character throws.
	 */
	public boolean isBeta() {
		int lastDigit = Integer.valueOf(version.substring(version.length() - 1));
		if (lastDigit % 2 == 1)
			return true;
		else
			return false;

	}

}
