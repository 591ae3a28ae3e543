/*
 * Drives AudioCacheService through the player screen's context menu, through intents started at
 * the service and through direct calls, with Host delivering intents and running worker threads
 * and a TrackServer built on the app supplying the bytes. Each test registers listeners for the
 * local broadcasts it counts before it acts, then settles, so every broadcast of that action is
 * caught. Pausing FileDownloader's worker looper holds a download in QUEUED, which lets a test
 * cancel it or switch cache files before it runs. The server is closed after every test.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache: downloads from a server on loopback, playback from the cache, cancel,
 * delete, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the cache service's broadcast actions; tests append STATUS_CHANGE, DOWNLOADED,
	 * DELETED and others.
	 */
	private static final String CACHE = "com.example.betaku.AudioCache.broadcast.";
	private Host host;
	private TrackServer server;
	private ActivityController<Audio458055> controller;
	/**
	 * The playlist's URI at index 2, the HTTP track most tests cache; valid only after start(), so
	 * tests that write files first call start() later.
	 */
	private String trackUri;

	@Before
	public void startServer() throws Exception {
		this.host = new Host();
		this.server = new TrackServer(this.host.app);
	}

	private void start(){
		this.controller = this.host.start();
		this.trackUri = this.host.audio.getPlaylist().getUri(2);
	}

	@After
	public void stopServer(){
		this.server.close();
	}

	/** Picks a track's context-menu item, as the platform does. */
	private void pick(int group, int track){
		// The track index becomes the item id and group goes in as its group id; settle lets the
		// work the pick starts finish before the test checks.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		this.controller.get().onContextItemSelected(item);
		this.host.settle();
	}

	private void comeBack(){
		// Stopping and restarting with a settle in between lets the services finish what the
		// screen's stop started before the screen comes back.
		this.controller.pause().stop();
		this.host.settle();
		this.controller.restart().resume();
		this.host.settle();
	}

	private List<String> statesOf(List<Intent> changes, String uri){
		List<String> states = new ArrayList<>();
		for(Intent change : changes){
			// Keeps only this URI's changes, in broadcast order; an intent without the FILE extra
			// never matches, since equals(null) is false.
			if(uri.equals(change.getStringExtra("com.example.betaku.extra.FILE"))){
				states.add(change.getStringExtra("com.example.betaku.extra.STATUS"));
			}
		}
		return states;
	}

	/** The cache file on disk holds the http track. */
	private void assertSavedInTheCacheFile() throws Exception {
		// A fresh map read from disk, so the check proves the save reached the file and not just
		// the service's map in memory.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(this.host.app, "audio_cache.dat");
		assertTrue(saved.isCached(this.trackUri));
	}

	@Test
	public void cachingATrackDownloadsItAndSavesTheCache() throws Exception {
		this.start();
		// Listeners go up before the pick, so the first QUEUED change is heard too.
		List<Intent> changes = this.host.listen(CACHE + "STATUS_CHANGE");
		List<Intent> progress = this.host.listen("com.example.betaku.FileDownloader.broadcast.PROGRESS");
		List<Intent> downloaded = this.host.listen(CACHE + "DOWNLOADED");
		this.pick(12, 2);

		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), this.statesOf(changes, this.trackUri));
		assertTrue(this.host.cache.isCached(this.trackUri));
		File file = new File(this.host.cache.getPath(this.trackUri));
		assertTrue(file.getPath().startsWith(this.host.cache.cacheMap.getDirectory()));
		// The cached file holds exactly the bytes the server sent.
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(progress.get(0).getLongExtra("com.example.betaku.extra.PROGRESS_BYTES", 0) > 0);
		assertEquals(1, downloaded.size());
		// Once the download has ended the service is out of the foreground.
		assertTrue(shadowOf(this.host.cache).isForegroundStopped());

		this.assertSavedInTheCacheFile();
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile(){
		this.start();
		this.pick(11, 2);
		// The track is cached and played from that copy: playing, yet not streaming.
		assertTrue(this.host.cache.isCached(this.trackUri));
		assertTrue(this.host.audio.isPlaying());
		assertEquals("Downloadable track", this.host.audio.getNowPlayingText());
		assertFalse(this.host.audio.isStreaming());

		// Already in the cache: it plays at once, and no download holds the foreground.
		this.pick(17, 2);
		// pick(17, 2) stopped playback, so the second pick(11, 2) has to start it again from the
		// cache.
		assertFalse(this.host.audio.isPlaying());
		this.pick(11, 2);
		assertTrue(this.host.audio.isPlaying());
		assertFalse(this.host.audio.isStreaming());
		assertTrue(shadowOf(this.host.cache).isForegroundStopped());
	}

	@Test
	public void cancellingADownloadKeepsNoFile(){
		this.start();
		// Pausing FileDownloader's worker keeps the queued download from running before the cancel
		// reaches it.
		Looper worker = this.host.worker(FileDownloader.class);
		shadowOf(worker).pause();
		this.pick(12, 2);
		assertEquals(CacheItem.CacheState.QUEUED, this.host.cache.getItem(this.trackUri).state);
		this.pick(13, 2);
		shadowOf(worker).unPause();
		this.host.settle();

		// The cancel was handled before the worker ran, so neither the file nor its ".part" file
		// is left.
		assertEquals(CacheItem.CacheState.CANCELLED, this.host.cache.getItem(this.trackUri).state);
		assertFalse(this.host.cache.isCached(this.trackUri));
		String path = this.host.cache.getPath(this.trackUri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());

		// Cancelled after another cache file was selected: the download holds the foreground no more.
		worker = this.host.worker(FileDownloader.class);
		// The worker was fetched again above because settle destroys a service that stopped itself
		// and service() then builds a new one with its own looper; pausing the old looper would
		// hold nothing.
		shadowOf(worker).pause();
		this.pick(12, 2);
		this.pick(13, 2);
		// Switching the cache file while the cancelled download waits must still end the
		// foreground once the worker runs.
		this.host.cache.selectFile("other.dat", false);
		shadowOf(worker).unPause();
		this.host.settle();
		assertTrue(shadowOf(this.host.cache).isForegroundStopped());
	}

	@Test
	public void deletingRemovesTheCachedCopy(){
		this.start();
		List<Intent> deleted = this.host.listen(CACHE + "DELETED");
		// Third way to delete: the DELETE action sent to the service with the track in FROM_URI.
		Intent deleteIntent = new Intent("com.example.betaku.AudioCache.action.DELETE", null, this.host.app,
				AudioCacheService.class).putExtra("com.example.betaku.extra.FROM_URI", this.trackUri);
		// Each delete runs on a freshly cached copy and must remove the file and clear merged; all
		// three broadcast DELETED.
		Runnable[] deletes = {() -> this.pick(18, 2), () -> this.pick(19, 2),
				() -> { this.host.app.startService(deleteIntent); this.host.settle(); }};
		for(Runnable delete : deletes){
			this.pick(12, 2);
			File file = new File(this.host.cache.getPath(this.trackUri));
			assertTrue(file.exists());
			delete.run();
			assertFalse(file.exists());
			assertFalse(this.host.cache.getItem(this.trackUri).merged);
		}
		assertEquals(3, deleted.size());

		// The service is destroyed while the file is being deleted.
		this.pick(12, 2);
		File file = new File(this.host.cache.getPath(this.trackUri));
		// Delete and onDestroy both come before any settle, so the queued deletion must still run
		// and broadcast after the service is destroyed.
		this.host.cache.delete(this.trackUri);
		this.host.cache.onDestroy();
		this.host.settle();
		assertFalse(file.exists());
		assertEquals(4, deleted.size());
	}

	@Test
	public void theCacheIsSavedAndLoadedBack(){
		this.start();
		// The track is cached first so the saved map has an entry to load back.
		this.pick(12, 2);
		List<Intent> saved = this.host.listen(CACHE + "SAVED");
		List<Intent> loaded = this.host.listen(CACHE + "LOADED");
		this.host.app.startService(new Intent("com.example.betaku.AudioCache.action.SAVE_CACHE", null,
				this.host.app, AudioCacheService.class));
		this.host.settle();
		// The SAVED broadcast names the file the service wrote.
		assertEquals("audio_cache.dat", saved.get(0).getStringExtra("com.example.betaku.extra.FILENAME"));

		AudioCacheMap before = this.host.cache.cacheMap;
		this.host.app.startService(new Intent("com.example.betaku.AudioCache.action.LOAD_CACHE", null,
				this.host.app, AudioCacheService.class));
		this.host.settle();
		assertEquals(1, loaded.size());
		// Loading builds a new map object rather than filling the old one, and the cached entry
		// survives the round trip.
		assertNotSame(before, this.host.cache.cacheMap);
		assertTrue(this.host.cache.isCached(this.trackUri));
	}

	@Test
	public void theScreensOwnCacheFileIsMergedOnce() throws Exception {
		// Writes the screen's own cache file before the screen starts, holding one entry marked
		// merged.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath("http://example/own.wav", "/sdcard/own.wav");
		own.setMerged("http://example/own.wav", true);
		own.save(this.host.app, "Audio458055_cache.dat");
		List<Intent> loaded = this.host.listen(CACHE + "LOADED");

		this.start();
		// On start its entry joins the service's map and the file is deleted, so coming back finds
		// nothing to merge and no second LOADED arrives.
		assertTrue(this.host.cache.isCached("http://example/own.wav"));
		assertFalse(this.host.app.getFileStreamPath("Audio458055_cache.dat").exists());
		assertEquals(1, loaded.size());	// the merge; there is no audio_cache.dat yet
		this.comeBack();
		assertEquals(1, loaded.size());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		this.start();
		List<Intent> downloaded = this.host.listen(CACHE + "DOWNLOADED");
		// Holds the download until the cache file has been switched to other.dat.
		Looper worker = this.host.worker(FileDownloader.class);
		shadowOf(worker).pause();
		this.pick(12, 2);
		this.host.cache.selectFile("other.dat", false);
		shadowOf(worker).unPause();
		this.host.settle();

		// The download still lands in audio_cache.dat, the file selected when it was queued.
		assertEquals(1, downloaded.size());
		this.assertSavedInTheCacheFile();

		// Back on a file whose map holds the track: recorded in both, reported and played once.
		List<Intent> played = this.host.listen("com.example.musicapp.broadcast.TRACK_CHANGED");
		// Fetched again for the same reason as in the cancel test: the previous FileDownloader may
		// have been destroyed.
		worker = this.host.worker(FileDownloader.class);
		shadowOf(worker).pause();
		this.pick(11, 2);
		this.host.cache.selectFile("audio_cache.dat", false);
		shadowOf(worker).unPause();
		this.host.settle();
		// The second download is reported once and starts playback once, and the map registered
		// for other.dat lists the track as well.
		assertEquals(2, downloaded.size());
		assertEquals(1, played.size());
		assertTrue(AudioCacheService.getMap("other.dat").isCached(this.trackUri));
	}

	@Test
	public void theSyncTaskReconcilesStatesAndDownloadsQueuedTracksOnWifi(){
		this.start();
		RecyclerView list = this.controller.get().findViewById(R.id.recycler);
		// Row 3 is the playlist's live entry; playing it gives the sync on return a live track to
		// mark STREAMING.
		list.getChildAt(3).performClick();
		this.host.settle();
		String live = this.host.audio.getPlaylist().getUri(3);
		String asset = this.host.audio.getPlaylist().getUri(0);
		// The bundled asset is marked merged and the HTTP track QUEUED by hand, to see how the
		// sync on the next return treats each.
		this.host.cache.setMerged(asset, true);
		this.host.cache.setStatus(this.trackUri, CacheItem.CacheState.QUEUED);

		this.comeBack();
		assertEquals(CacheItem.CacheState.STREAMING, this.host.cache.getItem(live).state);
		assertFalse(this.host.cache.getItem(asset).merged);
		// Before the active network is set to Wi-Fi the queued track stays QUEUED.
		assertEquals(CacheItem.CacheState.QUEUED, this.host.cache.getItem(this.trackUri).state);

		ConnectivityManager connectivity = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi becomes the active network, and the next return downloads the queued
		// track.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		this.comeBack();
		assertTrue(this.host.cache.isCached(this.trackUri));
	}

	@Test
	public void offlineHtmlLiveAndBundledTracksAreNotCached() throws Exception {
		this.start();
		List<Intent> errors = this.host.listen(CACHE + "ERROR");
		// Caching asked for on row 3 (live) and row 0 (bundled) leaves both in NONE.
		this.pick(12, 3);
		this.pick(12, 0);
		assertEquals(CacheItem.CacheState.NONE, this.host.cache.getItem(this.host.audio.getPlaylist().getUri(3)).state);
		assertEquals(CacheItem.CacheState.NONE, this.host.cache.getItem(this.host.audio.getPlaylist().getUri(0)).state);

		// Same server path with a page in place of the track file; the download ends in ERROR and
		// the error broadcast's FILE extra names the text/html type.
		String page = this.trackUri.replace("track_3.wav", "page");
		this.host.app.startService(new Intent("com.example.betaku.AudioCache.action.DOWNLOAD", null,
				this.host.app, AudioCacheService.class).putExtra("com.example.betaku.extra.FROM_URI", page));
		this.host.settle();
		assertEquals(CacheItem.CacheState.ERROR, this.host.cache.getItem(page).state);
		assertTrue(errors.get(0).getStringExtra("com.example.betaku.extra.FILE").contains("text/html"));

		ConnectivityManager connectivity = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline check.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the pick queues nothing, and the state stays NONE.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		this.pick(12, 2);
		assertEquals(CacheItem.CacheState.NONE, this.host.cache.getItem(this.trackUri).state);

		// A download that never started holds nothing back: the next one saves and ends the foreground.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		this.pick(12, 2);
		assertTrue(shadowOf(this.host.cache).isForegroundStopped());
		this.assertSavedInTheCacheFile();
	}
}
