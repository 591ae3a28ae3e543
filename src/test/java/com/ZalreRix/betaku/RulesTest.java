/*
 * Checks the model rules directly, without a screen. It covers how Playlist chooses the next and
 * previous index under each repeat and shuffle mode, and that Playlist.FileStore writes a playlist
 * and reads it back but marks an unparseable file FAILED. It also covers how
 * AudioCacheMap.mergeFrom combines two maps and which AudioItem kinds count as asset, cacheable or
 * public.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the jobs rest on: play order, the playlist file and the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The Robolectric application. Files opened through it live in its private files folder, where
	 * FileStore.load reads them by name.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds size tracks named track_0.wav upward. The same names go in each of the first three
	 * arrays, and AUDIO is every track's type.
	 */
	private Playlist playlist(int size){
		String[] files = new String[size];
		for(int i = 0; i < size; i++){
			files[i] = "track_" + i + ".wav";
		}
		Playlist.Builder builder = new Playlist.Builder(this.context);
		builder.path = "folder";
		builder.setTracks(files, files, files, Arrays.stream(files).map(f -> "AUDIO").toArray(String[]::new));
		return builder.build();
	}

	@Test
	public void playOrderFollowsTheRepeatMode(){
		Playlist playlist = this.playlist(3);
		// With no repeat set, the first next from a fresh playlist gives 0 and makes it current.
		// previous from 0 then has nowhere to go and gives -1.
		assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(-1, playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last index with no repeat, automatic advance ends with -1 and leaves the current
		// index at 2.
		assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways. next moves from 2 to 0, and previous from 0 comes back to 2.
		assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current track, 2, only on automatic advance. A manual next from
		// the last track still gives -1.
		assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(-1, playlist.next(Playlist.AdvanceMode.MANUAL));
	}

	@Test
	public void shufflePlaysEachTrackOnceInItsOrder(){
		Playlist playlist = this.playlist(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle fills shuffleOrder, and automatic next walks it from its start, so the i-th call
		// returns shuffleOrder.get(i).
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		for(int i = 0; i < 5; i++){
			int track = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			assertEquals(playlist.shuffleOrder.get(i).intValue(), track);
			played.add(track);
		}
		// Five distinct results prove that the order is a permutation of 0 to 4.
		assertEquals(5, played.size());
		// After the last entry, next gives -1 without moving, and previous steps back to the
		// fourth entry of the order.
		assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(playlist.shuffleOrder.get(3).intValue(), playlist.previous());
	}

	@Test
	public void thePlaylistFileKeepsThePlaylistAndRefusesOtherFiles() throws Exception {
		Playlist playlist = this.playlist(3);
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Written with openFileOutput into the same private folder that load reads.
		try(DataOutputStream out = new DataOutputStream(this.context.openFileOutput("list.json", 0))){
			new Playlist.FileStore(playlist).write(out);
		}
		Playlist.FileStore store = new Playlist.FileStore();
		store.load(this.context, "list.json");
		// The playlist built from the loaded store must keep the items, shuffle order, current
		// index and repeat mode.
		Playlist loaded = new Playlist(store, this.context);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The store's timestamp must be within 60000 ms of now.
		assertTrue(Math.abs(System.currentTimeMillis() - store.timestamp) < 60000);

		try(FileOutputStream out = this.context.openFileOutput("other.json", 0)){
			out.write("not json".getBytes("UTF-8"));
		}
		store = new Playlist.FileStore();
		store.load(this.context, "other.json");
		// Content that does not parse does not throw. The store records FAILED instead.
		assertEquals(Playlist.FileStore.State.FAILED, store.state);
		try {
			new Playlist.FileStore().load(this.context, "missing.json");
			fail();
		} catch(FileNotFoundException expected){
			// the manager reports NOT_FOUND
		}
	}

	@Test
	public void aMergeKeepsTheCopiesEitherMapHolds(){
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("a", "/cache/a");
		map.setState("b", CacheItem.CacheState.QUEUED);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("b", "/cache/b");
		other.setMerged("b", true);
		other.setPath("a", "/elsewhere/a");
		other.setPath("c", "/cache/c");
		// b was only QUEUED here but marked merged in the other map, so it now counts as cached. a
		// keeps this map's path, not the other's, and is not cached. c is taken from the other
		// map.
		map.mergeFrom(other);

		assertTrue(map.isCached("b"));
		assertFalse(map.isCached("a"));
		assertEquals("/cache/a", map.getPath("a"));
		assertEquals("/cache/c", map.getPath("c"));
	}

	@Test
	public void onlyHttpTracksThatEndAreCacheable(){
		List<AudioItem> items = Arrays.asList(new AudioItem("a.wav", "", "", AudioItem.Type.AUDIO),
				new AudioItem("http://host/b.wav", "", "", AudioItem.Type.AUDIO),
				new AudioItem("https://host/live", "", "", AudioItem.Type.LIVE_STREAM));
		// A bare file name is an asset that is never cacheable. An http URL of type AUDIO is
		// cacheable. A LIVE_STREAM has a public URI but is not cacheable.
		assertTrue(items.get(0).isAsset() && !items.get(0).isCacheable());
		assertTrue(items.get(1).isCacheable() && !items.get(1).isAsset());
		assertTrue(items.get(2).hasPublicUri() && !items.get(2).isCacheable());
		// Trims the surrounding spaces and drops the trailing slash.
		assertEquals("http://host/b", AudioItem.normalizeUri(" http://host/b/ "));
	}
}
