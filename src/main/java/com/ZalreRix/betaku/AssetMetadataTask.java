/*
 * Reads a bundled audio file's title on a background thread for a MetadataTask callback, turning a
 * missing title or unreadable data into TrackInfo.empty().
 */
package com.ZalreRix.betaku;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled track with the platform's metadata retriever.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(MetadataResultCallback callback){
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Start offset and length are passed because an asset descriptor can cover only part
			// of a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTitle(retriever);
		} catch(RuntimeException e){
			return TrackInfo.empty();
		} finally {
			try {
				// The task closes the descriptor it was handed, on success and failure alike.
				files[0].close();
			} catch(IOException e){
				// nothing to do
			}
		}
	}

	/**
	 * The title the retriever read, or TrackInfo.empty() when there is none.
	 */
	static TrackInfo readTitle(MediaMetadataRetriever retriever){
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if(title == null || title.length() == 0){
			return TrackInfo.empty();
		}
		TrackInfo info = new TrackInfo();
		info.songTitle = title;
		return info;
	}
}
