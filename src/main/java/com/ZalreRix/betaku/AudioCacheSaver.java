/*
 * Persists an in-memory cache map on the IntentService's worker thread: the map must already be
 * registered with AudioCacheService under the file name, and the outcome goes out as a local
 * broadcast. The service puts itself in the foreground when it is created, before any request is
 * handled.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that file and broadcasts SAVED, CANCELLED or
 * ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once; it shares
	 * the cache service's notification channel and notification.
	 */
	static void showForegroundNotification(Service service){
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(service.getString(R.string.status_downloading))
						.build());
	}

	@Override
	public void onCreate(){
		super.onCreate();
		showForegroundNotification(this);
	}

	@Override
	public void onDestroy(){
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result;
		// A request still queued when the service is destroyed is answered CANCELLED without
		// writing.
		if(this.cancelled){
			result = "CANCELLED";
		} else if(map == null){
			// No map registered under the name is reported as ERROR rather than written as an
			// empty file.
			result = "ERROR";
		} else {
			try {
				// Any write failure, including a string too long for writeUTF, ends as ERROR.
				map.save(this, filename);
				result = "SAVED";
			} catch(IOException e){
				result = "ERROR";
			}
		}
		Intent status = new Intent("com.example.betaku.AudioCacheSaver.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.example.betaku.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}
}
