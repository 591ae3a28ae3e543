/*
 * Drives the track-info action, context-menu group 6, against a loopback TrackServer. The pick
 * shows a progress dialog, settling the host lets the metadata fetch finish, and the info dialog
 * then shows title, server-status and description rows. Further tests cancel the progress dialog,
 * recreate the screen during the fetch or while the dialog shows, and take away the server, its
 * status or the asset. They check both the dialog rows and the screen's fields, such as
 * showingTrackInfo, trackInfoTitle, trackInfoShoutcast, pendingTrackItem and metadataTask.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Track info, from the track's context menu: the progress dialog, the metadata fetch and the
 * track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Host host;
	private TrackServer server;
	private ActivityController<Audio458055> controller;
	private Playlist playlist;

	@Before
	public void startScreen() throws Exception {
		this.host = new Host();
		// The server starts before the screen so that the http track and the live stream's status
		// can be fetched. It is closed after each test because its port is fixed.
		this.server = new TrackServer(this.host.app);
		this.controller = this.host.start();
		// The playlist the bound service holds, so tests can read a track's URI or change an item.
		this.playlist = this.host.audio.getPlaylist();
	}

	@After
	public void stopServer(){
		this.server.close();
	}

	/** Picks "Track info" in a track's context menu; the fetch waits for the host to settle. */
	private void pickTrackInfo(int track){
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		this.controller.get().onContextItemSelected(item);
	}

	/**
	 * Closes the track-info dialog with its button. Robolectric prepares a dialog only when it
	 * creates it, so what a later show puts in the dialog is read from the screen's fields.
	 */
	private void close(){
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.host.settle();
		assertFalse(this.controller.get().showingTrackInfo);
	}

	/**
	 * A hidden row reads as null, so assertNull checks that a row was left out.
	 */
	private String row(Dialog dialog, int id){
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aLiveStreamShowsItsServerStatus(){
		this.pickTrackInfo(3);
		// Before settling, only the progress dialog is up.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		this.host.settle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title row holds the track title, a blank line and then the song title from the
		// status line, joined with the platform's line separator.
		String eol = System.getProperty("line.separator");
		assertEquals("Live radio" + eol + eol + "Song Title", this.row(dialog, R.id.title_text));
		// From the served 12,1,30,100,20,128,Song Title come 12 listeners, 20 unique, a peak of
		// 30, a maximum of 100 and 128 kbps.
		assertEquals("Online" + eol + "Listeners: 12 (20 unique)" + eol + "Peak listeners: 30" + eol
				+ "Max listeners: 100" + eol + "Bitrate: 128 kbps", this.row(dialog, R.id.shoutcast_text));
		assertEquals("A live stream.", this.row(dialog, R.id.description_text));
		assertNull(this.row(dialog, R.id.artist_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}

	@Test
	public void anHttpTrackShowsTheTitleTheRetrieverReads(){
		// Metadata keyed by the http track's URI is what the shadow retriever returns for that
		// track.
		ShadowMediaMetadataRetriever.addMetadata(this.playlist.getUri(2),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "A tone");
		this.pickTrackInfo(2);
		this.host.settle();
		String eol = System.getProperty("line.separator");
		assertEquals("Downloadable track" + eol + eol + "A tone", this.row(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertNull(this.row(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
		this.close();

		// This dialog is shown a second time, so the fields carry the check. An empty
		// trackInfoShoutcast means there is no status row.
		this.pickTrackInfo(0);
		this.host.settle();
		Audio458055 activity = this.controller.get();
		assertTrue(activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("First bundled track", activity.trackInfoTitle);
		assertEquals("A short tone bundled with the app.", activity.trackInfoDescription);
		assertEquals("", activity.trackInfoShoutcast);
	}

	@Test
	public void cancellingTheProgressDialogForgetsTheTrack(){
		this.pickTrackInfo(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling must drop the pending item and the task, so settling afterwards brings up no
		// info dialog.
		progress.cancel();
		this.host.settle();
		assertNull(this.controller.get().pendingTrackItem);
		assertNull(this.controller.get().metadataTask);
		assertFalse(this.controller.get().showingTrackInfo);
		assertFalse(progress.isShowing());
	}

	@Test
	public void theDialogComesBackWhenTheScreenIsRecreated(){
		this.pickTrackInfo(3);
		this.host.settle();
		// Recreating while the dialog shows must bring it back with both its title and status
		// rows.
		this.controller.recreate();
		this.host.settle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(this.row(dialog, R.id.title_text).startsWith("Live radio"));
		assertTrue(this.row(dialog, R.id.shoutcast_text).startsWith("Online"));
	}

	@Test
	public void aBundledTracksFetchRestoredBeforeThePlaylistShowsTheTrack(){
		this.pickTrackInfo(0);
		this.controller.recreate();
		// As the platform restores the managed dialog 3, before the playlist comes back.
		Audio458055 activity = this.controller.get();
		// Called by hand with dialog id 3. Settling afterwards must still end with the dialog
		// showing track 0's title.
		activity.onPrepareDialog(3, ShadowDialog.getLatestDialog());
		this.host.settle();
		assertTrue(activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("First bundled track", activity.trackInfoTitle);
	}

	@Test
	public void noStatusOrNoAssetShowsTheTrackAlone(){
		// A status line that does not parse leaves the title alone, with no status row.
		this.server.statusLine = "not a status line";
		this.pickTrackInfo(3);
		this.host.settle();
		assertEquals("Live radio", this.row(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertNull(this.row(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
		this.close();

		Audio458055 activity = this.controller.get();
		// With the server gone the status cannot be fetched, yet the dialog still shows, with an
		// empty status field.
		this.server.close();
		this.pickTrackInfo(3);
		this.host.settle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Live radio", activity.trackInfoTitle);
		assertEquals("", activity.trackInfoShoutcast);
		this.close();

		// Points the bundled item at an asset that does not exist. The dialog still opens with the
		// playlist's title.
		this.playlist.getItem(1).uri = "missing.wav";
		this.pickTrackInfo(1);
		this.host.settle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Second bundled track", activity.trackInfoTitle);
	}
}
