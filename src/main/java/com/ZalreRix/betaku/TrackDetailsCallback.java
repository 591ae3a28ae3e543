/*
 * Implemented by TrackDetailsDialogCallback, which turns the details into the activity's
 * track-info fields and dialog.
 */
package com.ZalreRix.betaku;

/**
 * Receives the details found for a track, or null when there are none.
 */
interface TrackDetailsCallback {
	void onDetails(TrackDetails trackDetails);
}
