/*
 * Starts the screen once, with preferences saved for one-track repeat and shuffle, and checks the
 * first state a new user sees. The checks cover the title, play shown with pause hidden, zero
 * times, the no-track title and one list row per resource title. They also cover the playlist
 * saved to its file with SAVED status, the options menu, the bound service holding every track,
 * and indicators that reflect the preferences.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen as a new user would, with no saved playlist: the manager finds none,
 * expands the playlist from the resource arrays and saves it. This is also the app's start
 * command (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensWithItsPlaylistExpandedFromResources(){
		Host host = new Host();
		// Written before start so the screen reads them when it is created. commit writes them
		// synchronously, unlike apply.
		host.app.getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Audio458055 activity = host.start().get();

		assertEquals("Audio", activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		String[] titles = activity.getResources().getStringArray(R.array.Audio458055_track_titles);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only rows that are laid out, so this also needs the default screen
		// to fit the whole list.
		assertEquals(titles.length, list.getChildCount());
		assertEquals(titles[0], ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(PlaylistStatus.SAVED, Audio458055_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio458055_playlist.json").exists());

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.repeat_mode_all));

		// The audio service is bound and holds the expanded playlist.
		assertEquals(titles.length, host.audio.getPlaylist().size());
		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// The ONE_TRACK preference shows as the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageButton play = activity.findViewById(R.id.play);
		// The SHUFFLE preference shows as the shuffle indicator carrying the same colour filter as
		// the play button.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
	}
}
