/*
 * Subclasses implement doInBackground for their Source type; this base only forwards the result,
 * unchanged, to the callback fixed at construction.
 */
package com.ZalreRix.betaku;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the callback, unless cancelled.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, TrackInfo> {
	private final MetadataResultCallback callback;

	protected MetadataTask(MetadataResultCallback callback){
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo){
		// AsyncTask calls onPostExecute only for a task that was not cancelled, so a cancelled
		// fetch never reaches the callback.
		this.callback.onPostExecute(trackInfo);
	}
}
