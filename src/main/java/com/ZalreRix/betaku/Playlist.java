/*
 * Holds the tracks, the current index, the shuffle order and the repeat mode, and steps through
 * them. next and previous turn the current index into a position in play order, move it, and turn
 * it back. Play order is the shuffle order under SHUFFLE and the index itself otherwise, and the
 * shuffle order is rebuilt whenever its size stops matching the items. Builder and PlaylistBuilder
 * make playlists from parallel arrays. FileStore writes toJson plus a timestamp and reads it back,
 * and the FileStore constructor turns that JSON into a Playlist.
 */
package com.ZalreRix.betaku;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle order and the repeat mode. The
 * id names the playlist and, for bundled tracks, its asset folder.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum UpdateMode { AUTOMATIC }

	/**
	 * MANUAL is a skip the user asked for; AUTOMATIC is the end of a track, where ONE_TRACK
	 * repeats it.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist; init creates it once, and each shuffle reuses it.
	 */
	private static Random random;

	public String id;
	public String name;
	public String title;
	public String folder;
	public String author;
	public String category;
	public String description;
	public String artwork;
	public Builder.Source source;
	public UpdateMode updateMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int version;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getItem and getCurrentItem then return null.
	 */
	private int currentIndex = -1;

	Playlist(){
	}

	/**
	 * Reads the playlist that the store loaded.
	 */
	Playlist(FileStore store, Context context){
		// json is set only by FileStore.load, so the store must have been loaded first.
		JSONObject json = store.json;
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.title = json.optString("title", null);
		this.folder = json.optString("folder", null);
		// toJson drops null values, because JSONObject.put with null removes the key, so has()
		// tells a saved null apart from a value.
		this.source = json.has("source") ? Builder.Source.valueOf(json.optString("source")) : null;
		this.updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.optString("updateMode")) : null;
		// A missing mode falls back to SEQUENTIAL or OFF; a name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray array = json.optJSONArray("items");
		for(int i = 0; array != null && i < array.length(); i++){
			JSONObject o = array.optJSONObject(i);
			// Type has no fallback: a missing or unknown type makes valueOf throw.
			AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
					o.optString("description", null), AudioItem.Type.valueOf(o.optString("type")));
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			this.items.add(item);
		}
		// With no saved order, shuffleOrder stays null and isShuffled builds a new one when it is
		// needed.
		array = json.optJSONArray("shuffleOrder");
		if(array != null){
			this.shuffleOrder = new ArrayList<Integer>();
			for(int i = 0; i < array.length(); i++){
				this.shuffleOrder.add(array.optInt(i));
			}
		}
		this.currentIndex = json.optInt("currentIndex", -1);
	}

	/**
	 * Null strings are left out, and the constructor's optString with a null default reads them
	 * back as null. FileStore.write adds the timestamp.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("name", this.name);
		json.put("title", this.title);
		json.put("folder", this.folder);
		json.put("source", this.source != null ? this.source.name() : null);
		json.put("updateMode", this.updateMode != null ? this.updateMode.name() : null);
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("repeatMode", this.repeatMode.name());
		JSONArray array = new JSONArray();
		for(AudioItem item : this.items){
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("type", item.type.name()));
		}
		json.put("items", array);
		if(this.shuffleOrder != null){
			json.put("shuffleOrder", new JSONArray(this.shuffleOrder));
		}
		json.put("currentIndex", this.currentIndex);
		return json;
	}

	static void init(){
		if(random == null){
			random = new Random();
		}
	}

	/**
	 * Whether this app's playlist goes through the playlist manager, which keeps a saved copy.
	 */
	static boolean isExpandable(Context context){
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	/**
	 * The four arrays are parallel and indexed by files, so each of the others must be at least as
	 * long as files or an ArrayIndexOutOfBoundsException follows.
	 */
	static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types){
		List<AudioItem> list = new ArrayList<AudioItem>();
		for(int i = 0; i < files.length; i++){
			list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
		}
		return list;
	}

	public boolean isSameAs(Playlist other){
		// Only ids are compared, so two playlists whose ids are both null count as the same.
		return other != null && ObjectUtils.equal(this.id, other.id);
	}

	public int size(){
		return this.items.size();
	}

	public boolean isValidIndex(int index){
		return index >= 0 && index < this.items.size();
	}

	public AudioItem getItem(int index){
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public String getUri(int index){
		AudioItem item = this.getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex(){
		return this.currentIndex;
	}

	public void setCurrentIndex(int index){
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(int index){
		// The -1 check keeps "no current track" from matching an index of -1.
		return index != -1 && index == this.currentIndex;
	}

	public AudioItem getCurrentItem(){
		return this.getItem(this.currentIndex);
	}

	/**
	 * For 3 items this gives a permutation of [0, 1, 2], such as [2, 0, 1]; it replaces any
	 * earlier order and leaves the current index as it is.
	 */
	public void shuffle(){
		init();
		List<Integer> order = new ArrayList<Integer>();
		for(int i = 0; i < this.items.size(); i++){
			order.add(i);
		}
		Collections.shuffle(order, random);
		this.shuffleOrder = order;
	}

	/**
	 * The track after the current one in play order, which becomes current. After the last one
	 * play order starts again only with ALL_TRACKS; otherwise this returns -1 and nothing changes.
	 */
	public int next(AdvanceMode mode){
		// ONE_TRACK repeats only when a track ends; a MANUAL skip under ONE_TRACK steps on as with
		// OFF.
		if(mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
				&& this.isValidIndex(this.currentIndex)){
			return this.currentIndex;
		}
		// With no current track, positionOf gives -1, so play starts at position 0. Sequential
		// with 3 items and current 2: position 3 is past the end, so the result is -1 under OFF
		// and 0 under ALL_TRACKS.
		int position = this.positionOf(this.currentIndex) + 1;
		if(position >= this.items.size()){
			// An empty list returns -1 even under ALL_TRACKS, since position 0 would be invalid.
			if(this.repeatMode != RepeatMode.ALL_TRACKS || this.items.isEmpty()){
				return -1;
			}
			position = 0;
		}
		return this.moveTo(position);
	}

	/**
	 * The track before the current one in play order, the same way as next.
	 */
	public int previous(){
		// With shuffle order [2, 0, 1] and current index 0, position 1 becomes 0, so index 2 is
		// the new current one. With no current track, the position is -2, which wraps to the last
		// track only under ALL_TRACKS.
		int position = this.positionOf(this.currentIndex) - 1;
		if(position < 0){
			if(this.repeatMode != RepeatMode.ALL_TRACKS || this.items.isEmpty()){
				return -1;
			}
			position = this.items.size() - 1;
		}
		return this.moveTo(position);
	}

	/**
	 * Reading this may rebuild the shuffle order, throwing away the old one, once the number of
	 * items has changed; a list of the same size keeps its order.
	 */
	private boolean isShuffled(){
		if(this.shuffleMode != ShuffleMode.SHUFFLE){
			return false;
		}
		if(this.shuffleOrder == null || this.shuffleOrder.size() != this.items.size()){
			this.shuffle();
		}
		return true;
	}

	private int positionOf(int index){
		// An index that is not in the shuffle order, such as -1, gives -1.
		return this.isShuffled() ? this.shuffleOrder.indexOf(index) : index;
	}

	private int moveTo(int position){
		this.currentIndex = this.isShuffled() ? this.shuffleOrder.get(position) : position;
		return this.currentIndex;
	}

	/**
	 * Makes a playlist from the given tracks; path is its id and asset folder.
	 */
	public static class Builder {
		public enum Source { RESOURCES }

		public String path;
		public Source source;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * The context is not used.
		 */
		public Builder(Context context){
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types){
			this.tracks = createItems(files, titles, descriptions, types);
		}

		public Playlist build(){
			Playlist playlist = new Playlist();
			playlist.id = this.path;
			playlist.folder = this.path;
			playlist.source = this.source;
			playlist.updateMode = this.updateMode;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			// The list is handed over without a copy; a later setTracks replaces only the
			// builder's reference.
			playlist.items = this.tracks;
			// A SHUFFLE playlist starts out with an order, so the first next does not have to
			// build one.
			if(this.shuffleMode == ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Expands a playlist from the resource arrays on the manager's worker thread; cancel may be
	 * called from another thread.
	 */
	public static class PlaylistBuilder {
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile so that a cancel from another thread is seen by the worker. The state moves
		 * from PENDING to RUNNING on the first addTracks and to DONE at build; once CANCELLED, it
		 * never changes.
		 */
		public volatile State state = State.PENDING;
		public String author;
		public String category;
		public String description;
		public String artwork;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(String id, String name){
			this.id = id;
			this.name = name;
		}

		public void cancel(){
			this.state = State.CANCELLED;
		}

		public boolean isCancelled(){
			return this.state == State.CANCELLED;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types){
			// After a cancel, tracks are skipped, but this still returns the builder so chained
			// calls carry on.
			if(!this.isCancelled()){
				this.state = State.RUNNING;
				this.items.addAll(createItems(files, titles, descriptions, types));
			}
			return this;
		}

		public Playlist build(){
			Playlist playlist = new Playlist();
			playlist.id = this.id;
			playlist.folder = this.id;
			playlist.name = this.name;
			playlist.author = this.author;
			playlist.category = this.category;
			playlist.description = this.description;
			playlist.artwork = this.artwork;
			playlist.source = Builder.Source.RESOURCES;
			playlist.updateMode = UpdateMode.AUTOMATIC;
			playlist.items = this.items;
			// A cancelled builder still returns a playlist, so callers must check isCancelled.
			if(!this.isCancelled()){
				this.state = State.DONE;
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON, with the time it was written.
	 */
	public static class FileStore {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * There is no cancel method; another thread cancels by setting this to CANCELLED.
		 */
		public volatile State state = State.PENDING;
		/**
		 * Milliseconds since the epoch, as written by write.
		 */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public FileStore(){
		}

		public FileStore(Playlist playlist){
			this.playlist = playlist;
		}

		public boolean isCancelled(){
			return this.state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that is not a
		 * playlist leaves the state FAILED.
		 */
		public void load(Context context, String fileName) throws IOException {
			this.state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked after each read, and the chunk read at that moment is
				// dropped.
				while((count = in.read(buffer)) != -1 && !this.isCancelled()){
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if(this.isCancelled()){
				// The state stays CANCELLED and json keeps its earlier value.
				return;
			}
			try {
				this.json = new JSONObject(bytes.toString("UTF-8"));
				// A file with no numeric timestamp also throws JSONException, so it ends FAILED as
				// well.
				this.timestamp = this.json.getLong("timestamp");
				this.state = State.DONE;
			} catch(JSONException e){
				this.state = State.FAILED;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				// Needs the playlist given to the second constructor. Only the JSON bytes are
				// written: no length and no flush, and out is not closed.
				JSONObject json = this.playlist.toJson();
				json.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes("UTF-8"));
			} catch(JSONException e){
				// Wrapped so that callers deal with one exception type.
				throw new IOException(e);
			}
		}
	}
}
