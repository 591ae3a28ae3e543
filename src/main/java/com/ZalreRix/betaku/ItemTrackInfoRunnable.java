/*
 * Resets the activity's progress state and fills its shared track-info fields from the item alone,
 * then updates the views, marks the info as showing and shows dialog 2, in that order.
 */
package com.ZalreRix.betaku;

/**
 * Opens the track-info dialog from the item alone, with artist, album, year and shoutcast all
 * blank.
 */
final class ItemTrackInfoRunnable implements Runnable {
	private final Audio458055 activity;

	private final AudioItem item;

	ItemTrackInfoRunnable(final Audio458055 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.startRefreshAnimation();
		// Title and description come from the item, as in the details callback.
		activity.trackInfoTitle = item.title;
		// Blank strings, not null, so values from an earlier track never remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
