/*
 * A mutable record whose volatile fields can be read on any thread while another writes them;
 * progress lives in memory only, as AudioCacheMap does not save it.
 */
package com.ZalreRix.betaku;

/**
 * The cache entry of one track: its state, the path of its file, and whether that file is a
 * complete copy that can be played (merged).
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	/**
	 * Returned for unknown uris and never written by AudioCacheMap, so it keeps its defaults.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public volatile CacheState state = CacheState.NONE;
	public volatile String fileName = "";
	public volatile boolean merged;
	public volatile int progress;

	public static CacheItem empty(){
		return EMPTY;
	}
}
