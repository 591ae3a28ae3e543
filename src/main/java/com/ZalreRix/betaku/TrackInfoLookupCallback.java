/*
 * Ties one lookup to the screen and the audio item it was started for: a result goes straight to
 * the activity's showTrackInfo with that item, while a failure shows nothing and, for two codes,
 * only leaves the failed URL in the activity's lastFetchedUrl field.
 */
package com.ZalreRix.betaku;

/**
 * Callback for a track-metadata lookup on one audio item; success shows the item's track info.
 */
final class TrackInfoLookupCallback implements UrlMetadataTask.ResponseCallback {
	private final Audio458055 activity;

	private final AudioItem item;

	TrackInfoLookupCallback(final Audio458055 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(final TrackInfo t) {
		activity.showTrackInfo(item, t);
	}

	@Override
	public final void onFailure(final String lastFetchedUrl, final int code) {
		// Only failure codes -3 and -1 record the URL on the activity; any other code is ignored.
		switch (code) {
		case -3:
		case -1: {
			activity.lastFetchedUrl = lastFetchedUrl;
		}
		}
	}
}
