/*
 * Exercises the player screen's track context menu and options menu under Robolectric, checking
 * what setting a track as ringtone, notification or alarm sound and sharing it leave behind. Each
 * test starts a fresh screen with external storage mounted. pick sends one context-menu selection,
 * whose group id chooses the action and whose item id is the track index, then settles the host.
 * The results are read from the platform's side: the default-sound URI and its media-store row,
 * the share intent that was started, the permission request, the settings screen started for a
 * result, and the latest toast.
 */
package com.ZalreRix.betaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from the track's
 * context menu and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
	/**
	 * Prefix of the broadcast actions the tests listen for. With RINGTONE_SET appended, it names
	 * the broadcast that is counted once per sound that is set.
	 */
	private static final String RINGTONE = "com.example.musicapp.SetRingtoneService.";
	private Host host;
	/**
	 * The screen under test, taken from the controller that host.start() returns. It is rebuilt
	 * before every test.
	 */
	private Audio458055 activity;

	@Before
	public void startScreen(){
		this.host = new Host();
		// Set before the screen starts. liveStreamsTabletsAndMissingStorageAreRefused later
		// switches it to removed to reach the refusal path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.activity = this.host.start().get();
	}

	/**
	 * As the tests use them, group 1 sets the ringtone, 2 the notification sound, 3 the alarm
	 * sound, 4 shares, and 14 makes the track current. The item id is the track's index. Settling
	 * afterwards lets the work the selection started finish before anything is asserted.
	 */
	private void pick(int group, int track){
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		this.activity.onContextItemSelected(item);
		this.host.settle();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package. MODE_ERRORED stands for a
	 * missing grant and MODE_ALLOWED for one the user has given.
	 */
	private void allowWritingSettings(boolean allowed){
		AppOpsManager ops = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Presses the positive button of the most recent dialog, which must be an AlertDialog, then
	 * settles so that whatever the press started has run.
	 */
	private void confirm(){
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.host.settle();
	}

	/** The media-store entry that is the default sound of that type; it holds the track's bytes. */
	private void assertDefaultSound(int type, String kind, String folder) throws Exception {
		// Gives null when nothing was set for that type, as the refusal tests assert.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, type);
		try(Cursor cursor = this.host.app.getContentResolver().query(uri, null, null, null, null)){
			// Only the first row is read, because a query on one entry's URI returns that entry.
			cursor.moveToFirst();
			// kind is the IS_RINGTONE, IS_NOTIFICATION or IS_ALARM column, which must be 1 on the
			// entry. For example, TYPE_RINGTONE goes with IS_RINGTONE and DIRECTORY_RINGTONES.
			assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(kind)));
			assertEquals(folder, cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name")));
			File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The tests always pick track 0, and this asset is that track. The file the entry
			// points at must be a byte-for-byte copy of it.
			try(InputStream asset = this.host.app.getAssets().open("Audio458055/playlist_885294_591227_458055/track_1.wav")){
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}

	/**
	 * Each call takes the next started activity, so calls must follow the shares in the order they
	 * happened. That activity must be an ACTION_SEND.
	 */
	private String shared(){
		Intent intent = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aBundledTrackBecomesEachKindOfSound() throws Exception {
		// The storage grant is given up front, so no permission request interrupts the three
		// picks.
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Collects the RINGTONE_SET broadcasts. One arrives per sound, so there are 3 by the end.
		List<Intent> set = this.host.listen(RINGTONE + "RINGTONE_SET");
		this.pick(1, 0);
		this.assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
		this.pick(2, 0);
		this.assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		this.pick(3, 0);
		this.assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS);
		assertEquals(3, set.size());
	}

	@Test
	public void withoutTheSettingsGrantTheUserIsAskedFirst() throws Exception {
		// With the write-settings grant refused, the pick first shows a dialog. Confirming it must
		// open the manage-write-settings screen for this package with request code 50.
		this.allowWritingSettings(false);
		this.pick(1, 0);
		this.confirm();
		ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.ZalreRix.betaku", settings.intent.getDataString());
		assertEquals(50, settings.requestCode);

		// The user grants it and comes back. A storage rationale is now due, so a second dialog
		// comes before the storage request, which has code 1.
		this.allowWritingSettings(true);
		shadowOf(this.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Delivers the result under the request code of the started settings intent, 50, which
		// resumes the pending ringtone request.
		shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		this.confirm();
		ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);

		// The grant is fed back by hand, with code 1 and the permissions the screen asked for.
		// Only after this is the ringtone written.
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		this.host.settle();
		this.assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void aDeniedPermissionSetsNothing(){
		// Without the storage grant and with no rationale due, the pick asks for the permission at
		// once. The request is then denied.
		this.pick(1, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
		this.activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		// The request is forgotten, so a late return from the settings screen resumes nothing.
		this.activity.onActivityResult(50, Activity.RESULT_OK, null);
		this.host.settle();
		// Nothing was requested after the late result, so the last request is still the one from
		// the pick, and no ringtone was set.
		assertEquals(request, shadowOf(this.activity).getLastRequestedPermission());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamsTabletsAndMissingStorageAreRefused(){
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Track 3 is the live stream. The notification pick is refused before anything is written.
		this.pick(2, 3);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

		TelephonyManager telephony = (TelephonyManager) this.host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE stands for a device without telephony, so the ringtone pick is refused
		// with the wifi message.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		this.pick(1, 0);
		assertEquals(this.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// With storage removed, the alarm pick is refused and the default alarm URI stays null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		this.pick(3, 0);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharingSaysWhatIsListenedTo(){
		this.pick(4, 0);
		assertEquals("Listening to First bundled track", this.shared());

		// With no current track, the options-menu share names the screen's title, Audio.
		shadowOf(this.activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio", this.shared());

		// Once track 2 is current, the options share names it and appends its http URI to its
		// title.
		this.pick(14, 2);
		shadowOf(this.activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Downloadable track " + this.host.audio.getPlaylist().getUri(2), this.shared());
	}

	/**
	 * The small screen shows fewer than four rows, so once the list is scrolled to the top, row 3
	 * lies out of view.
	 */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void goingToTheCurrentTrackBringsItsRowIntoView(){
		// With no current track, the menu item only shows a toast.
		shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(this.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		this.pick(14, 3);
		RecyclerView list = this.activity.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		rows.scrollToPosition(0);
		this.host.settle();
		assertTrue(rows.findLastVisibleItemPosition() < 3);
		// The toast is reset so that the final assertNull proves the second click showed none.
		ShadowToast.reset();
		shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
		this.host.settle();
		// Row 3 must now lie between the first and last visible rows.
		assertTrue(rows.findFirstVisibleItemPosition() <= 3 && 3 <= rows.findLastVisibleItemPosition());
		assertNull(ShadowToast.getLatestToast());
	}
}
