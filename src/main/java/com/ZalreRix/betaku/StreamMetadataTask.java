/*
 * Points the platform retriever at the URL and delegates title extraction to
 * AssetMetadataTask.readTitle, turning any runtime failure into TrackInfo.empty().
 */
package com.ZalreRix.betaku;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title of a track at a url with the platform's metadata retriever.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(MetadataResultCallback callback){
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... urls){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Passes an empty header map; a source that cannot be read makes setDataSource throw a
			// RuntimeException, which is caught below.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetMetadataTask.readTitle(retriever);
		} catch(RuntimeException e){
			return TrackInfo.empty();
		}
	}
}
