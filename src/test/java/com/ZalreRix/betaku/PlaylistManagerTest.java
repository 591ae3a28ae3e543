/*
 * Drives Audio458055_PlaylistManager through the screen's lifecycle, its refresh menu item and
 * intents sent to the manager, with Host settling the work, and checks the manager's stored
 * PlaylistStatus and its broadcasts. Stopping the screen saves its playlist to
 * Audio458055_playlist.json and leaves the status SAVED; starting or resuming later loads or
 * expands depending on that status and the file's timestamp. Listeners are registered before the
 * action whose broadcasts they count, and a paused manager worker holds a request so a CANCEL can
 * reach it first.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The playlist kept and refreshed through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private Host host;
	/**
	 * Replaced in one test by a second screen, started after the first one's stop has saved the
	 * playlist.
	 */
	private ActivityController<Audio458055> controller;

	@Before
	public void startScreen(){
		this.host = new Host();
		this.controller = this.host.start();
	}

	private Playlist shownPlaylist(){
		RecyclerView list = this.controller.get().findViewById(R.id.recycler);
		// The playlist the list adapter shows, which is what the manager loaded or built.
		return ((PlaylistAdapter) list.getAdapter()).playlist;
	}

	private PlaylistStatus status(){
		// The status the manager keeps, read through its static readStatus.
		return Audio458055_PlaylistManager.readStatus(this.controller.get());
	}

	private List<Intent> listen(String broadcast){
		return this.host.listen("com.example.betaku.Audio458055.PlaylistManager.broadcast." + broadcast);
	}

	private void tapRow(int index){
		((RecyclerView) this.controller.get().findViewById(R.id.recycler)).getChildAt(index).performClick();
		this.host.settle();
	}

	private void leaveAndComeBack(){
		this.controller.pause().stop();
		this.host.settle();
		// Stopping the screen must leave the status SAVED before it comes back; what happens on
		// return follows from that status.
		assertEquals(PlaylistStatus.SAVED, this.status());
		this.controller.restart().resume();
		this.host.settle();
	}

	private void sendToManager(String action, String fileName){
		// fileName may be null or empty, which the error test relies on.
		Intent intent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action." + action, null,
				this.host.app, Audio458055_PlaylistManager.class);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
		this.host.app.startService(intent);
	}

	@Test
	public void aSavedPlaylistIsLoadedWithItsTrackAndTheStoredModes(){
		// Tapping row 1 makes index 1 current, so the saved copy records it.
		this.tapRow(1);
		this.controller.pause().stop();
		this.host.settle();
		assertTrue(this.host.app.getFileStreamPath("Audio458055_playlist.json").exists());
		// Written after the save, so the loaded playlist's repeat mode must come from this
		// preference.
		this.host.app.getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").commit();

		List<Intent> loaded = this.listen("PLAYLIST_LOADED");
		// A second screen on the same app loads the saved file once, with row 1 still current.
		this.controller = this.host.start();
		assertEquals(1, loaded.size());
		assertEquals(1, this.shownPlaylist().getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.shownPlaylist().repeatMode);
	}

	@Test
	public void aStaleCopyIsExpandedAgain() throws Exception {
		this.tapRow(1);
		this.controller.pause().stop();
		this.host.settle();
		// The saved copy was written 25 hours ago.
		File file = this.host.app.getFileStreamPath("Audio458055_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdates the saved copy by 25 hours, which the manager must treat as stale.
		json.put("timestamp", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		List<Intent> notLoaded = this.listen("PLAYLIST_NOT_LOADED");
		List<Intent> expanded = this.listen("PLAYLIST_EXPANDED");
		// On return the load is refused as STALE, the playlist is expanded once instead, and the
		// result is saved again.
		this.controller.restart().resume();
		this.host.settle();
		assertEquals("STALE", notLoaded.get(0).getStringExtra("com.example.betaku.PlaylistManager.extra.STATUS"));
		assertEquals(1, expanded.size());
		assertEquals(PlaylistStatus.SAVED, this.status());
	}

	@Test
	public void comingBackReloadsASavedPlaylistAndExpandsAnExpandedOne(){
		List<Intent> loaded = this.listen("PLAYLIST_LOADED");
		List<Intent> expanded = this.listen("PLAYLIST_EXPANDED");
		// A plain return loads the saved copy once and expands nothing.
		this.leaveAndComeBack();
		assertEquals(1, loaded.size());
		assertEquals(0, expanded.size());

		this.controller.pause().stop();
		this.host.settle();
		// Forcing the stored status to EXPANDED makes the next return expand rather than load.
		this.host.app.getSharedPreferences("com.example.betaku.Audio458055.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDED").commit();
		this.controller.restart().resume();
		this.host.settle();
		assertEquals(1, loaded.size());
		assertEquals(1, expanded.size());
	}

	@Test
	public void refreshRebuildsThePlaylistWhileItsIconAnimates(){
		Playlist before = this.shownPlaylist();
		MenuItem refresh = shadowOf(this.controller.get()).getOptionsMenu().findItem(R.id.refresh);
		// Called without a settle, so the animation is checked while the rebuild is still waiting
		// to run.
		this.controller.get().onOptionsItemSelected(refresh);
		assertTrue(((AnimationDrawable) refresh.getIcon()).isRunning());

		// Once settled the animation has stopped, the adapter holds a new playlist object and that
		// playlist has been saved.
		this.host.settle();
		assertFalse(((AnimationDrawable) refresh.getIcon()).isRunning());
		assertNotSame(before, this.shownPlaylist());
		assertEquals(PlaylistStatus.SAVED, this.status());
	}

	@Test
	public void aReloadKeepsThePlayingTrackAndHandsThePlaylistToTheService(){
		this.tapRow(1);
		this.controller.pause().stop();
		this.host.settle();
		// Next goes to the service while the screen is stopped, moving playback from index 1 to 2.
		this.host.audio.onStartCommand(new Intent(this.host.audio.getNextAction()), 0, 1);
		this.host.settle();

		List<Intent> loaded = this.listen("PLAYLIST_LOADED");
		this.controller.restart().resume();
		this.host.settle();
		assertEquals(1, loaded.size());
		// The reloaded playlist is the very object the service plays, with the service's index 2
		// kept.
		assertSame(this.shownPlaylist(), this.host.audio.getPlaylist());
		assertEquals(2, this.shownPlaylist().getCurrentIndex());
		assertTrue(this.host.audio.isPlaying());
	}

	@Test
	public void aPlayThatWaitsForItsPlaylistPlaysOnceLoaded(){
		Playlist playlist = this.shownPlaylist();
		// With the service holding no playlist, the play intent carries the playlist id and a
		// PendingIntent that loads it; after settling, index 1 of the loaded playlist plays.
		this.host.audio.setPlaylist(null);
		Intent play = new Intent(this.host.audio.getPlayAction(), null, this.host.app, AudioService.class);
		play.putExtra("com.example.musicapp.extra.TRACK_INDEX", 1);
		play.putExtra("com.example.musicapp.extra.PLAYLIST_ID", playlist.id);
		play.putExtra("com.example.musicapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.host.app, 1,
				Audio458055_PlaylistManager.createLoadIntent(this.host.app, "Audio458055_playlist.json"), 0));
		this.host.app.startService(play);
		this.host.settle();
		assertTrue(this.host.audio.isPlaying());
		assertEquals("Second bundled track", this.host.audio.getNowPlayingText());
		// Compared with isSameAs, not identity, so a separately loaded copy also passes.
		assertTrue(playlist.isSameAs(this.host.audio.getPlaylist()));
	}

	@Test
	public void cancelEndsALoadOrAnExpansion(){
		// Asking for the worker creates the manager if need be; pausing it keeps the LOAD waiting
		// until the CANCEL has arrived.
		Looper worker = this.host.worker(Audio458055_PlaylistManager.class);
		Audio458055_PlaylistManager manager = this.host.service(Audio458055_PlaylistManager.class.getName());
		shadowOf(worker).pause();
		// Sent straight to onStartCommand, so settle does not deliver these intents again.
		manager.onStartCommand(new Intent("com.example.betaku.Audio458055.PlaylistManager.action.LOAD")
				.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", "Audio458055_playlist.json"), 0, 1);
		manager.onStartCommand(new Intent("com.example.betaku.Audio458055.PlaylistManager.action.CANCEL"), 0, 2);
		shadowOf(worker).unPause();
		this.host.settle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, this.status());

		// Fetched again, since the manager may have been destroyed after stopping itself.
		worker = this.host.worker(Audio458055_PlaylistManager.class);
		manager = this.host.service(Audio458055_PlaylistManager.class.getName());
		shadowOf(worker).pause();
		manager.onStartCommand(new Intent("com.example.betaku.Audio458055.PlaylistManager.action.EXPAND"), 0, 3);
		manager.onStartCommand(new Intent("com.example.betaku.Audio458055.PlaylistManager.action.CANCEL"), 0, 4);
		shadowOf(worker).unPause();
		this.host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.status());
	}

	@Test
	public void requestsWithoutAFileOrPlaylistEndInErrors(){
		// A LOAD with no file name ends in ERROR_LOADING, and a SAVE with an empty one ends in
		// ERROR_SAVING.
		this.sendToManager("LOAD", null);
		this.host.settle();
		assertEquals(PlaylistStatus.ERROR_LOADING, this.status());
		this.sendToManager("SAVE", "");
		this.host.settle();
		assertEquals(PlaylistStatus.ERROR_SAVING, this.status());

		MenuItem refresh = shadowOf(this.controller.get()).getOptionsMenu().findItem(R.id.refresh);
		// Started by hand so the test can see the expansion error stop it.
		this.controller.get().startRefreshAnimation();
		// With no current playlist, EXPAND has nothing to work on and ends in ERROR_EXPANDING.
		Audio458055_PlaylistManager.setCurrentPlaylist(null);
		this.sendToManager("EXPAND", null);
		this.host.settle();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, this.status());
		assertFalse(((AnimationDrawable) refresh.getIcon()).isRunning());
	}
}
