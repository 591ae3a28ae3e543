package com.ZalreRix.betaku;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that no track info could be fetched.
 */
final class Audio458055$19 implements Runnable {
	private final /* synthetic */ Audio458055 activity;

	Audio458055$19(final Audio458055 play) {
		this.activity = play;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
