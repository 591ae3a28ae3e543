/*
 * Cache operations keyed by track uri, each returning a boolean outcome, plus a listener for
 * per-item state changes.
 */
package com.ZalreRix.betaku;

/**
 * Downloads tracks into the cache and deletes them from it, by their uri.
 */
public interface CacheController {
	boolean download(String uri);

	boolean delete(String uri);

	/**
	 * Told of each change of an item's state.
	 */
	interface StatusListener {
		/**
		 * AudioCacheMap passes the track uri as the tag.
		 */
		void onStatusChange(String tag, CacheItem.CacheState state);
	}
}
