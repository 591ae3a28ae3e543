/*
 * Bound to one activity at construction; each run() first drops that activity's managed dialog and
 * then raises a long toast from a string resource, keeping nothing between runs.
 */
package com.ZalreRix.betaku;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that no track info could be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio458055 activity;

	TrackInfoErrorRunnable(final Audio458055 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
