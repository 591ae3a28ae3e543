/*
 * Each test starts the screen through a fresh Host, acts on its views, menu or seek bar listener,
 * settles, and then checks both AudioService's state and what the views show. idleFor moves the
 * main looper's clock so timed work such as position updates, blinking and track ends can happen.
 * Every track lasts Host.trackDuration, 60000 ms unless a test changes it before starting, which
 * sets the seek bar's maximum and the total time text. playAnotherPlaylist gives the service a
 * playlist other than the screen's, to show which controls then stop acting on the service.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback from the screen: the service plays what the controls ask for and the controls follow
 * its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private Audio458055 activity;

	@Before
	public void createHost(){
		this.host = new Host();
	}

	private void start(){
		// Keeps only the activity; these tests never need the controller again.
		this.activity = this.host.start().get();
	}

	private String text(int id){
		return ((TextView) this.activity.findViewById(id)).getText().toString();
	}

	private void click(int id){
		this.activity.findViewById(id).performClick();
		// Settles after the click so the service has handled the request and its broadcasts have
		// updated the views.
		this.host.settle();
	}

	private void tapRow(int index){
		((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
		this.host.settle();
	}

	private void idleFor(int ms){
		// Advances the main looper's clock by ms, running its delayed messages, then settles what
		// they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		this.host.settle();
	}

	/** Has the service play a playlist that is not the screen's. */
	private void playAnotherPlaylist(){
		// A one-track playlist under a different path, so the screen's playlist no longer matches
		// the service's.
		Playlist.Builder builder = new Playlist.Builder(this.activity);
		builder.path = "another";
		builder.setTracks(new String[]{"http://localhost:18089/another.wav"}, new String[]{"Another"},
				new String[]{""}, new String[]{"AUDIO"});
		this.host.audio.setPlaylist(builder.build());
		// Play is handed straight to the service rather than through startService, so settle does
		// not deliver it a second time.
		this.host.audio.onStartCommand(new Intent(this.host.audio.getPlayAction()), 0, 1);
		this.host.settle();
	}

	@Test
	public void tappingARowPlaysThatTrack(){
		this.start();
		this.tapRow(1);

		assertTrue(this.host.audio.isPlaying());
		assertFalse(this.host.audio.isStreaming());
		assertEquals("Second bundled track", this.text(R.id.track_title));
		// The seek bar's maximum is the track's duration, 60000 ms from Host, shown as 1:00.
		assertEquals(60000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", this.text(R.id.time_total));
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
		// After 50 ms the playing row carries the highlight colour and the others stay
		// transparent.
		this.idleFor(50);
		RecyclerView list = this.activity.findViewById(R.id.recycler);
		int highlight = this.activity.getResources().getColor(R.color.current_track);
		assertEquals(highlight, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

		// Row 2 is the HTTP track, so it plays as a stream.
		this.tapRow(2);
		assertTrue(this.host.audio.isStreaming());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes(){
		this.start();
		// Play with no track chosen starts from the first track.
		this.click(R.id.play);
		assertEquals("First bundled track", this.text(R.id.track_title));
		// Three seconds of play, so the position checked after resuming is at least 3000 ms.
		this.idleFor(3000);

		this.click(R.id.pause);
		assertTrue(this.host.audio.isPaused());
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
		View time = this.activity.findViewById(R.id.time_current);
		// While paused the current time blinks; 500 ms after pausing it is invisible.
		this.idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		this.click(R.id.play);
		assertTrue(this.host.audio.isPlaying());
		assertTrue(this.host.audio.getCurrentPosition() >= 3000);
		// A second after resuming the time is visible again, so the blink has stopped.
		this.idleFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void menuStopResetsTheControls(){
		this.start();
		this.click(R.id.play);
		// Two seconds of play move the seek bar off 0 before the stop resets it.
		this.idleFor(2000);
		SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
		assertNotEquals(0, seekBar.getProgress());

		shadowOf(this.activity).clickMenuItem(R.id.stop);
		this.host.settle();
		assertTrue(this.host.audio.isStopped());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", this.text(R.id.time_current));
		assertEquals("", this.text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceOnlyForThisPlaylist(){
		this.start();
		// The first next, with no current track, lands on index 0, the first bundled track.
		this.click(R.id.next);
		assertEquals("First bundled track", this.text(R.id.track_title));
		this.click(R.id.next);
		assertEquals("Second bundled track", this.text(R.id.track_title));
		this.click(R.id.prev);
		assertEquals("First bundled track", this.text(R.id.track_title));

		// With another playlist in the service they only move the selection here.
		Playlist playlist = this.host.audio.getPlaylist();
		// From here on next and prev are checked against the screen's playlist index, 1 and then
		// 0, while the service's track stays Another.
		this.playAnotherPlaylist();
		this.click(R.id.next);
		assertEquals(1, playlist.getCurrentIndex());
		this.click(R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Another", this.host.audio.getNowPlayingText());
	}

	@Test
	public void nextWithoutAPlaylistSaysSo(){
		// Built directly and never settled, so no started service has run when next is clicked.
		this.activity = Robolectric.buildActivity(Audio458055.class).setup().get();
		this.activity.findViewById(R.id.next).performClick();
		assertEquals(this.activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeksOnlyThisPlaylist(){
		this.start();
		this.click(R.id.play);
		SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true; 5000 ms shows as 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		this.host.settle();
		assertEquals(5000, this.host.audio.getCurrentPosition());
		assertEquals("0:05", this.text(R.id.time_current));

		this.playAnotherPlaylist();
		// With the service on another playlist the drag is ignored and the position stays below
		// 9000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 9000, true);
		assertTrue(this.host.audio.getCurrentPosition() < 9000);
	}

	@Test
	public void shuffleAndRepeatAreStoredShownAndApplied(){
		this.start();
		Playlist playlist = this.host.audio.getPlaylist();
		// Turning shuffle on builds a shuffle order with one entry per track.
		this.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(playlist.size(), playlist.shuffleOrder.size());
		assertEquals(this.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		ImageButton repeat = this.activity.findViewById(R.id.indicator_repeat);
		// Each click moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
		// the icon following.
		this.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(this.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		this.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.audio.getRepeatMode());
		this.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, this.host.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// The menu sets modes on the playlist directly; onPrepareOptionsMenu then checks the
		// matching items, and the repeat mode is stored in preferences by its enum name.
		shadowOf(this.activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(this.activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		Menu menu = shadowOf(this.activity).getOptionsMenu();
		this.activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals("ALL_TRACKS", this.activity.getSharedPreferences("com.example.musicapp.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode(){
		// Set before the screen starts so every track lasts one second and 1100 ms carries
		// playback past a track's end.
		this.host.trackDuration = 1000;
		this.start();
		// Repeat is OFF here, yet the end of row 0 still moves on to the next track.
		this.tapRow(0);
		this.idleFor(1100);
		assertEquals("Second bundled track", this.host.audio.getNowPlayingText());

		this.click(R.id.indicator_repeat);	// ONE_TRACK
		this.idleFor(1100);
		// ONE_TRACK replays the same track and keeps playing.
		assertEquals("Second bundled track", this.host.audio.getNowPlayingText());
		assertTrue(this.host.audio.isPlaying());

		this.click(R.id.indicator_repeat);	// ALL_TRACKS
		// With ALL_TRACKS the end of row 3 wraps round to the first track.
		this.tapRow(3);
		this.idleFor(1100);
		assertEquals("First bundled track", this.host.audio.getNowPlayingText());

		this.click(R.id.indicator_repeat);	// OFF
		// With OFF again the end of row 3 stops playback instead of wrapping.
		this.tapRow(3);
		this.idleFor(1100);
		assertTrue(this.host.audio.isStopped());
	}
}
