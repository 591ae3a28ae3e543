package com.ZalreRix.betaku;

/**
 * Callback for a track-metadata lookup on one audio item; success shows the item's track info.
 */
final class Audio458055$16 implements UrlMetadataTask.ResponseCallback {
	private final /* synthetic */ Audio458055 activity;

	private final /* synthetic */ AudioItem item;

	Audio458055$16(final Audio458055 play, final AudioItem item) {
		this.activity = play;
		this.item = item;
	}

	@Override
	public final void onSuccess(final TrackInfo t) {
		activity.showTrackInfo(item, t);
	}

	@Override
	public final void onFailure(final String lastFetchedUrl, final int n) {
		// Only failure codes -3 and -1 record the URL on the activity; any other code is ignored.
		switch (n) {
		case -3:
		case -1: {
			activity.lastFetchedUrl = lastFetchedUrl;
		}
		}
	}
}
