/*
 * Handles SET_DOWNLOADED requests one at a time on a worker thread, updating the registered map
 * for the file when there is one, or else a map read from the file, and always writing the result
 * back before broadcasting. Requests with any other action are dropped without a broadcast.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the file AUDIO_CACHE_FILENAME and saves it, then broadcasts SAVED
 * (or ERROR) with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater(){
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(!"com.example.betaku.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())){
			return;
		}
		String filename = intent.getStringExtra("com.example.betaku.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.betaku.extra.KEY");
		String result = "SAVED";
		try {
			// Using the registered map keeps the copy in memory and the file in step, and lets
			// that map's status listener hear the change.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if(map == null){
				map = new AudioCacheMap(null);
				try {
					map.load(this, filename);
				} catch(FileNotFoundException e){
					// a new cache file
				}
			}
			map.setPath(key, intent.getStringExtra("com.example.betaku.extra.PATH"));
			// Path and merged flag are set before the state, so a listener told DOWNLOADED already
			// finds isCached true.
			map.setMerged(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		} catch(IOException e){
			result = "ERROR";
		}
		Intent status = new Intent("com.example.betaku.AudioCacheUpdater.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}
}
