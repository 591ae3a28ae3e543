/*
 * Plain holder of listener counts, bitrate, server status and song title, all public and written
 * by the code that fetches them; empty() hands out one shared instance.
 */
package com.ZalreRix.betaku;

/**
 * What a metadata fetch found about a track: the song title, and for a live stream its server's
 * status line.
 */
public class TrackInfo {
	/**
	 * Every caller of empty() gets this same object, so a write to its public fields is seen by
	 * all of them.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	public int currentListeners;
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	public String songTitle = "";

	/**
	 * The one object that stands for "nothing found".
	 */
	public static TrackInfo empty(){
		return EMPTY;
	}

	public String getSongTitle(){
		return this.songTitle;
	}
}
