/*
 * Each request runs on the worker thread. The type picks the folder and the media-store flag
 * column, and the audio comes from an asset, the cache or the URL. From Android 10 it is written
 * through a media-store insert; before that, it is written as a file and then inserted. The
 * resulting content URI becomes the default for the type, and every outcome ends in one local
 * broadcast carrying RINGTONE_TYPE.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of RINGTONE_TYPE; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.example.musicapp.SetRingtoneService.";

	public SetRingtoneService(){
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent){
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Any type other than notification or alarm, including the default, uses the ringtone
		// folder and flag.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String kind = MediaStore.Audio.Media.IS_RINGTONE;
		if(type == RingtoneManager.TYPE_NOTIFICATION){
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kind = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if(type == RingtoneManager.TYPE_ALARM){
			directory = Environment.DIRECTORY_ALARMS;
			kind = MediaStore.Audio.Media.IS_ALARM;
		}
		Intent status = new Intent(PREFIX + "RINGTONE_SET");
		// For example ".../tracks/song.mp3" gives "song.mp3", used both as the file or display
		// name and for the MIME guess.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentResolver resolver = this.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The guess goes by extension and may be null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(kind, true);
		try {
			InputStream in = this.open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
			Uri uri;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				// The media store writes the file into the folder itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// With a null uri, copy only closes the input, and the check below reports the
				// failure.
				copy(in, uri != null ? resolver.openOutputStream(uri) : null);
			} else {
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The public folder may not exist yet.
				target.getParentFile().mkdirs();
				copy(in, new FileOutputStream(target));
				// On older versions DATA ties the new media-store row to the file just written.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			if(uri == null){
				throw new IOException(this.getString(R.string.unable_to_save_file, name));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch(IOException e){
			// The success intent is replaced, but RINGTONE_TYPE and the category are added to
			// whichever intent remains.
			status = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}

	/**
	 * Copies in to out, when there is an out, and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			int count;
			// With a null out the loop never runs, so nothing is read.
			while(out != null && (count = in.read(buffer)) != -1){
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			if(out != null){
				out.close();
			}
		}
	}

	/**
	 * The track's audio: the bundled asset, else the cache's copy, else the url.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if(item.isAsset()){
			return this.getAssets().open(item.getAssetPath(folder));
		}
		// A null cached path means there is no local copy, so the URL is opened instead.
		String cachedPath = AudioService.getCachedPath(item.uri);
		return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
	}
}
