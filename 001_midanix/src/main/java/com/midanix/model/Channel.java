/*
 * Describes a broadcast channel read from a JSON resource: the URL constructor fetches it with a
 * GET and copies object_id plus call sign, major.minor number, network and resolution from the
 * nested "channel" object. When the fetch returns null, only url is set and the other fields keep
 * their defaults. The getters return the stored values, and getChannelF parses the "major.minor"
 * text as a number.
 */
package com.midanix.model;

import com.midanix.Functions;

import java.io.Serializable;

import org.json.JSONObject;

public class Channel implements Serializable {
	private static final long serialVersionUID = 58574362978985283L;

	private int objectId;
	private String callSign;
	private String channel;
	private String network;
	private String resolution;
	private String url;

	/**
	 * Leaves every field at its default: null strings and objectId 0.
	 */
	public Channel() {
		
	}

	public Channel(String url) {
		this.url = url;
		JSONObject jsonObject = Functions.getJsonFromGet(url);
		if(jsonObject != null){
			objectId = Functions.getInt(jsonObject, "object_id");
			// object_id is read from the outer object before jsonObject is replaced by the nested
			// "channel" object.
			jsonObject = (JSONObject)jsonObject.get("channel");
			callSign = Functions.getString(jsonObject, "call_sign");
			// Joins the two integers with a dot, so major 7 and minor 1 give "7.1".
			channel = Functions.getInt(jsonObject, "major") + "." + Functions.getInt(jsonObject, "minor");
			network = Functions.getString(jsonObject, "network");
			resolution = Functions.getString(jsonObject, "resolution");
		}
	}

	public int getObjectID() {
		return objectId;
	}
	
	public String getCallSign() {
		return callSign;
	}
	
	public String getChannel() {
		return channel;
	}

	/**
	 * Parses the joined text as a Float, so "7.1" gives 7.1f. A null channel makes Float.valueOf
	 * throw NullPointerException.
	 */
	public Float getChannelF() {
		return Float.valueOf(channel);
	}
	
	public String getNetwork() {
		return network;
	}
	
	public String getResolution() {
		return resolution;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Joins the channel number and network with one space, for example "7.1 " followed by the
	 * network name.
	 */
	public String getChannelOptionsName(){
		return channel + " " + network;
	}
}
