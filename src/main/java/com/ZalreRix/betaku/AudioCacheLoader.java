/*
 * Runs on the IntentService's worker thread, one request at a time: it loads a cache file into a
 * fresh map, hands the map to AudioCacheService unless the service is being destroyed, and reports
 * the outcome through a local broadcast whose action ends in the result name.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers the map under the file's name and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the file name and the MERGE_AND_DELETE flag it was
 * given.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy(){
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.load(this, filename);
			// onDestroy sets the flag, so a load that finishes after the service was torn down is
			// reported but never registered.
			if(this.cancelled){
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(filename, map);
				result = "LOADED";
			}
		} catch(FileNotFoundException e){
			result = "FILE_NOT_FOUND";
		} catch(IOException e){
			result = "ERROR";
		}
		Intent status = new Intent("com.example.betaku.AudioCacheLoader.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.example.betaku.extra.FILENAME", filename);
		status.putExtra("com.example.betaku.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.betaku.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}
}
