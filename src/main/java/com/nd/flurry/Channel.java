/*
 * Set once in the constructor and read back through getters; channelId has no getter, so only the
 * Flurry key, appid and path can be read from a Channel.
 */
package com.nd.flurry;

/**
 * One distribution channel from FlurryIDHelper's map: the ChannelID it is kept under, its Flurry
 * key, and the appid and path that the statistics reports carry.
 */
public class Channel {
	private String channelId;
	private String flurry;
	private String appid;
	private String path;

	public Channel(String channelId, String flurry, String appid, String path) {
		this.channelId = channelId;
		this.flurry = flurry;
		this.appid = appid;
		this.path = path;
	}

	public String getFlurry() {
		return flurry;
	}

	public String getAppid() {
		return appid;
	}

	public String getPath() {
		return path;
	}
}
