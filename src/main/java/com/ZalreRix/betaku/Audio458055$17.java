package com.ZalreRix.betaku;

/**
 * Receives track details for one item and opens the track-info dialog with them.
 */
final class Audio458055$17 implements TrackDetailsCallback {
	private final /* synthetic */ Audio458055 activity;

	private final /* synthetic */ AudioItem item;

	Audio458055$17(final Audio458055 play, final AudioItem item) {
		this.activity = play;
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
