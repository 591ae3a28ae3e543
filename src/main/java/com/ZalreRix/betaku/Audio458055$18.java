package com.ZalreRix.betaku;

/**
 * Opens the track-info dialog from the item alone, with artist, album, year and shoutcast all
 * blank.
 */
final class Audio458055$18 implements Runnable {
	private final /* synthetic */ Audio458055 activity;

	private final /* synthetic */ AudioItem item;

	Audio458055$18(final Audio458055 play, final AudioItem item) {
		this.activity = play;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.startRefreshAnimation();
		// Title and description come from the item, as in the details callback.
		activity.trackInfoTitle = item.title;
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
