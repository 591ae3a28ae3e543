/*
 * Fills the same activity fields as ItemTrackInfoRunnable, but takes artist, album and year from
 * the details when given. The refresh animation starts after the views are updated, just before
 * dialog 2 is shown.
 */
package com.ZalreRix.betaku;

/**
 * Receives track details for one item and opens the track-info dialog with them.
 */
final class TrackDetailsDialogCallback implements TrackDetailsCallback {
	private final Audio458055 activity;

	private final AudioItem item;

	TrackDetailsDialogCallback(final Audio458055 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(final TrackDetails trackDetails) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.trackInfoTitle = item.title;
		// With null details, artist, album and year become empty strings rather than keeping the
		// previous track's values.
		if (trackDetails != null) {
			// The three values are copied as they are, so any one of them may still be null.
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for an item-based lookup.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
