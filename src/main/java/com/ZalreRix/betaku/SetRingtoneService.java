package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		try {
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			folder.mkdirs();
			File target = new File(folder, Uri.parse(item.uri).getLastPathSegment());
			InputStream in = this.open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while((count = in.read(buffer)) != -1){
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
			values.put(kind, true);
			Uri uri = this.getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if(uri == null){
				throw new IOException(this.getString(R.string.unable_to_save_file, target.getPath()));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch(IOException e){
			status = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}

	/**
	 * The track's audio: the bundled asset, else the cache's copy, else the url.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if(item.isAsset()){
			return this.getAssets().open(item.getAssetPath(folder));
		}
		String cachedPath = AudioService.getCachedPath(item.uri);
		return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
	}
}
