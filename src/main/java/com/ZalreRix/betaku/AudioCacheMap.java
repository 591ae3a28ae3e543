/*
 * Keeps per-track cache entries keyed by uri in a concurrent map, created on demand by the setters
 * and read through getItem, which never returns null. Entries go to and come back from an
 * app-private file in a fixed binary layout, and mergeFrom combines two maps. State changes are
 * pushed to onItemStatusListener, and generatePath places each track's file under the external
 * storage directory.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track uri. Each change of an item's state is reported
 * to onItemStatusListener.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/**
	 * Told when the file of an item has been deleted, or could not be.
	 */
	public interface DeleteListener {
		void onDelete(String targetUri, String fileName, boolean success);
	}

	public volatile DeleteListener onDeleteListener;
	public volatile CacheController.StatusListener onItemStatusListener;
	/**
	 * ConcurrentHashMap rejects null keys, which is why the readers check uri for null; the
	 * writers hand uri straight to obtain, so they need a non-null uri.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener){
		this.onDeleteListener = deleteListener;
	}

	public boolean hasItem(String uri){
		return uri != null && this.items.containsKey(uri);
	}

	public CacheItem getItem(String uri){
		CacheItem item = (uri != null) ? this.items.get(uri) : null;
		// Unknown uris get the shared empty item, whose defaults read as NONE, no path and not
		// merged; writers go through obtain instead, so that shared item keeps its defaults.
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem obtain(String uri){
		CacheItem item = this.items.get(uri);
		if(item == null){
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	public CacheItem.CacheState getState(String uri){
		return this.getItem(uri).state;
	}

	public void setState(String uri, CacheItem.CacheState state){
		CacheItem item = this.obtain(uri);
		if(item.state != state){
			item.state = state;
			// The volatile listener is read once, so a listener cleared by another thread between
			// the null check and the call cannot be dereferenced as null.
			CacheController.StatusListener listener = this.onItemStatusListener;
			if(listener != null){
				listener.onStatusChange(uri, state);
			}
		}
	}

	public void setMerged(String uri, boolean merged){
		this.obtain(uri).merged = merged;
	}

	public void setProgress(String uri, int progress){
		this.obtain(uri).progress = progress;
	}

	public void setPath(String uri, String path){
		this.obtain(uri).fileName = path;
	}

	public String getPath(String uri){
		return this.getItem(uri).fileName;
	}

	/**
	 * A track is cached when its entry holds a complete copy.
	 */
	public boolean isCached(String uri){
		CacheItem item = this.getItem(uri);
		// fileName defaults to an empty string, so an entry marked merged that never got a path
		// still does not count as cached.
		return item.merged && item.fileName.length() > 0;
	}

	public String getDirectory(){
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A file in the cache directory named after the uri: its hash, then its last path segment.
	 */
	public String generatePath(String uri){
		String segment = Uri.parse(uri).getLastPathSegment();
		// For a uri ending in "/song.mp3" the name is the hex of uri.hashCode(), an underscore and
		// "song.mp3"; a uri with no path segment gives the hex hash alone.
		return new File(this.getDirectory(), Integer.toHexString(uri.hashCode())
				+ (segment != null ? "_" + segment : "")).getAbsolutePath();
	}

	/**
	 * Takes the entries of another map that this one lacks, or that hold a copy where this one
	 * holds none.
	 */
	public void mergeFrom(AudioCacheMap other){
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()){
			CacheItem mine = this.items.get(entry.getKey());
			if(mine == null || (!mine.merged && entry.getValue().merged)){
				// The other map's item object itself is stored, not a copy, so later writes to it
				// show in both maps.
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the entries to the app's private file of that name.
	 */
	void save(Context context, String filename) throws IOException {
		// Copying first fixes the set of entries, so the count written matches the records that
		// follow even while other threads add items.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(this.items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Layout: an entry count, then per entry the uri, path, state name and merged flag;
			// progress is not written, and load must read the same fields in this order.
			out.writeInt(snapshot.size());
			for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()){
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.merged);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the entries of the app's private file of that name; FileNotFoundException when
	 * there is none.
	 */
	void load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			// Entries read here are added to whatever the map already holds, replacing those with
			// the same uri.
			for(int count = in.readInt(); count > 0; count--){
				CacheItem item = new CacheItem();
				String uri = in.readUTF();
				item.fileName = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.merged = in.readBoolean();
				this.items.put(uri, item);
			}
		} finally {
			in.close();
		}
	}
}
