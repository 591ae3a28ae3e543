/*
 * The single hook through which MetadataTask hands back the TrackInfo built by its subclass.
 */
package com.ZalreRix.betaku;

/**
 * Receives the result of a metadata fetch on the main thread.
 */
public interface MetadataResultCallback {
	void onPostExecute(TrackInfo trackInfo);
}
