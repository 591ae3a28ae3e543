/*
 * The private constructor means no instance is ever made; the class only scopes ResponseCallback,
 * whose implementations get either a TrackInfo or the failed URL with its code.
 */
package com.ZalreRix.betaku;

/**
 * Holds the callback of a track-metadata lookup by url.
 */
final class UrlMetadataTask {
	private UrlMetadataTask(){
	}

	interface ResponseCallback {
		void onSuccess(TrackInfo trackInfo);

		/**
		 * code is negative for a failed lookup of lastFetchedUrl.
		 */
		void onFailure(String lastFetchedUrl, int code);
	}
}
