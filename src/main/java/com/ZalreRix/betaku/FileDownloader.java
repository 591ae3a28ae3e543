/*
 * Each request is handled on the IntentService worker thread, one after another, while a CANCEL is
 * recorded on the main thread in onStartCommand. That cancel goes into a concurrent set that the
 * copy loop checks before every read. A target that already exists without OVERWRITE is reported
 * at once, with no network call. Otherwise the response must be 200 and must pass the MIME filter
 * before DOWNLOADING is sent. Bytes then go to the part file, and the final rename picks
 * DOWNLOADED or ERROR. Every failure deletes the part file and reports the exception message.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was given. The file is written
 * beside its target and only renamed to it once complete. CANCEL stops the download of FROM_URI,
 * whether it runs or waits.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.example.betaku.FileDownloader.action.CANCEL";

	/**
	 * FROM_URI values to stop. It is written on the main thread and read on the worker thread, so
	 * it must be concurrent. A URI stays here until its own CANCEL intent is handled, so every
	 * request for that URI queued before the cancel ends as CANCELLED.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader(){
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Acted on here, so it reaches a download that is running on the worker thread.
		if(intent != null && CANCEL.equals(intent.getAction())){
			this.cancelled.add(intent.getStringExtra("com.example.betaku.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
		if(CANCEL.equals(intent.getAction())){
			// Every download queued before this cancel has ended.
			this.cancelled.remove(fromUri);
			return;
		}
		File target = new File(intent.getStringExtra("com.example.betaku.extra.TO_PATH"));
		// OVERWRITE defaults to false, so an existing file is kept and reported as DOWNLOADED.
		if(target.exists() && !intent.getBooleanExtra("com.example.betaku.extra.OVERWRITE", false)){
			this.broadcast("DOWNLOADED", intent);
			return;
		}
		// For example "/d/a.mp3" becomes "/d/a.mp3.part", in the same directory, so the target
		// never holds a partial file.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.example.betaku.extra.ACCEPT_HEADER");
			if(accept != null){
				connection.setRequestProperty("Accept", accept);
			}
			// Any status but 200, such as a 404, becomes an ERROR whose message reads like "404
			// Not Found".
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.betaku.extra.UNACCEPTABLE_MIME_TYPES");
			if(type != null && unacceptable != null){
				for(String mimeType : unacceptable){
					// Only the content type is lowercased, so the listed prefixes must be lower
					// case; "Text/HTML; charset=utf-8" matches "text/".
					if(type.toLowerCase().startsWith(mimeType)){
						throw new IOException(this.getString(R.string.error_unacceptable_mime_type, type));
					}
				}
			}
			this.broadcast("DOWNLOADING", intent);
			// getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
			// -1.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk send a progress broadcast; after that at most
			// one goes out every 500 ms of uptime.
			long nextProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				int count;
				// The set is checked before each read, so a cancel takes effect within one 16 KiB
				// read, even for a request that has not started yet.
				while(!this.cancelled.contains(fromUri) && (count = in.read(buffer)) != -1){
					out.write(buffer, 0, count);
					done += count;
					if(SystemClock.uptimeMillis() >= nextProgress){
						nextProgress = SystemClock.uptimeMillis() + 500;
						Intent progress = new Intent(intent);
						progress.putExtra("com.example.betaku.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.example.betaku.extra.TOTAL_BYTES", total);
						this.broadcast("PROGRESS", progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still wins, and the part file is removed
			// rather than renamed.
			if(this.cancelled.contains(fromUri)){
				part.delete();
				this.broadcast("CANCELLED", intent);
			} else if(part.renameTo(target)){
				this.broadcast("DOWNLOADED", intent);
			} else {
				throw new IOException(this.getString(R.string.unable_to_save_file, target.getPath()));
			}
		} catch(IOException e){
			// Runs even when the part file was never created, for example when the connection
			// failed.
			part.delete();
			Intent error = new Intent(intent);
			error.putExtra("com.example.betaku.extra.ERROR_MESSAGE", e.getMessage());
			this.broadcast("ERROR", error);
		} finally {
			if(connection != null){
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the status with every extra of the request, so the receiver gets back its cache
	 * file name and autoplay intent.
	 */
	private void broadcast(String status, Intent request){
		// The action becomes, for example, "com.example.betaku.FileDownloader.broadcast.PROGRESS";
		// with the category added, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
		Intent intent = new Intent("com.example.betaku.FileDownloader.broadcast." + status);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
