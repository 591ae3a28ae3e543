/*
 * Shows an audio playlist with play, pause, previous, next, seek, shuffle and repeat controls, and
 * drives a bound playback service and a bound cache service from it. The playlist is either built
 * at once from resource arrays or requested from the playlist manager service, whose local
 * broadcasts replace it and hand it to the playback service; playback broadcasts then update the
 * buttons, seek bar and title. onStart binds both services and registers the receivers, and onStop
 * saves, cancels cache reconciliation, unbinds and unregisters. Track context menus lead to track
 * info dialogs, caching, sharing and setting sounds behind settings and storage permission checks.
 */
package com.ZalreRix.betaku;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity showing a playlist with playback controls.
 */
public class Audio458055 extends AndromoActivity
						implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * named "material" can be reached.
	 */
	private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

	/**
	 * Position of this class in R.array.activity_000_classes, looked up once in onCreate and left
	 * at -1 when no entry matches; the share paths pass it to ActivityLabels.getLabel to get the
	 * fallback label.
	 */
	int activityIndex = -1;

	/**
	 * Sound kind (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * write-settings screen, the storage rationale dialog and the permission result; -1 in either
	 * means no request is pending, and onActivityResult only resumes when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused by showToast, so each new shuffle or repeat message
	 * replaces the text of the same toast.
	 */
	private Toast toast = null;

	private int toolbarColor;
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set before
	 * bindService so a second onStart does not bind again before the connection arrives; onStop
	 * resets both once the service is unbound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until the playback service connects and cleared in onDestroy; most controls check it
	 * before sending intents to the service.
	 */
	private AudioService audioService;
	/**
	 * After onServiceConnected finds the service holding an equivalent playlist, this field refers
	 * to the service's own object, so changes made here are also seen by the service.
	 */
	private Playlist playlist;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheHelper cacheHelper;

	/**
	 * Created on each cache service connection and cancelled and cleared in onStop, so
	 * reconciliation never outlives the started state.
	 */
	private Audio458055.CacheSyncTask cacheSyncTask;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation recorded in onCreate; the shown code only stores it.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 for none; consumed by
	 * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingConfig;
	/**
	 * When set, track 0 is played once the playlist and service are both available; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True for an expandable playlist, which keeps the refresh item in the options menu; saved and
	 * restored with instance state.
	 */
	private boolean needRefresh;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Set from Playlist.isExpandable in onCreate; it decides whether onStop saves and onRestart
	 * reloads or re-expands the playlist.
	 */
	private boolean playlistExpandable;

	private MenuItem refreshItem;

	/**
	 * Mirrors the last title text even when the view is missing; saved across recreation and
	 * compared with the no_track string to decide whether the title may be replaced or cleared.
	 */
	private String statusText;

	/**
	 * Each flag gates one context menu entry in onTrackContextMenu and its handling in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareButton = true;

	// UI references for playback controls
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Phase of the paused-time blink: true means the next run shows the time, false hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so posted runnables run on the looper of the thread that built
	 * it; showTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable(){
		@Override
		public void run(){
			// Nothing toggles until the time view has been cached by setCurrentTimeText; blinkOn
			// flips only when the view exists, and stopProgressBlink forces it back to visible.
			if(currentTimeView != null){
				if(blinkOn){
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time from the service, then reposts itself while the
	 * service still reports playing, so the loop ends on its own at pause or stop;
	 * updatePlaybackControls starts it.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run(){
			if(audioService != null){
				if(seekBar != null){
					// Update seek bar
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the time shows 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Update progress every second while still playing
					if(audioService.isPlaying()){
						// Posting on the seek bar ties the next update to that view's message
						// queue, one second later.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    // Get label for track information
    private String formatTrackLabel(AudioItem item){
    	// Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)", and a
    	// title alone gives "Intro". Without a title, the raw uri is used and artist, album, year
    	// and the public URI are left out. The result is wrapped in listening_to, and is empty when
    	// the label is, so that callers fall back to the activity label.
    	String label = "";

    	if(item != null){
    		if(item.title != null && item.title.length() > 0){
				boolean hasArtist, hasAlbum, hasYear;

        		label = item.title;
        		String artist = item.artist;
        		String album = item.album;
        		String year = item.year;
        		hasArtist = (artist != null && artist.length() > 0);
        		hasAlbum = (album != null && album.length() > 0);
        		hasYear = (year != null && year.length() > 0);

				if(hasArtist || hasAlbum || hasYear) {
					label = label + " (";

					if(hasArtist) {
						label = label + artist;
						if(hasAlbum) {
							label = label + ", " + album;
						}
						if(hasYear) {
							label = label + ", " + year;
						}
					} else {
						if(hasAlbum) {
							label = label + album;
							if(hasYear) {
								label = label + ", " + year;
							}
						} else if(hasYear) {
							label = label + year;
						}
					}

					label = label + ")";
				}
        		// The public URI is appended after the parenthesised details, separated by one
        		// space, only on the path where a title exists.
        		if(item.hasPublicUri()){
					if(label.length() > 0){
						label = label + " ";
					}
        			label = label + item.uri;
        		}
    		} else if(item.uri != null && item.uri.length() > 0){
    			label = item.uri;
    		}
    	}

    	return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * request is the sound kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code; trackNum is the playlist track index. Both stay in the pending
     * fields until the permission outcome is known, and are cleared whenever the flow ends.
     */
    private void setSoundWithPermission(int request, int trackNum){
    	// Recorded first so the rationale dialog, the permission result and the settings round
    	// trip can all read the same request.
    	this.pendingPermissionRequest = request;
    	this.pendingRingtoneTrack = trackNum;

		// The sound file is copied to external storage, so writing there must be granted before
		// the ringtone service starts.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises explaining the request, a confirm dialog asks first; only OK
			// leads to requestPermissions, and Cancel or dismissal clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio458055.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						pendingPermissionRequest = -1;
						pendingRingtoneTrack = -1;
					}
				});
				return;
			}
			// The sound kind is the request code, so onRequestPermissionsResult can tell which
			// sound type to set; the result arrives later, hence the return.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request);
			return;
		}

		// No need to ask any permission
		switch(request){
			// Maps the sound kind to the RingtoneManager type; any other value starts nothing, and
			// the pending fields are still cleared below.
			case 1:
				startSetRingtoneService(trackNum, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtoneService(trackNum, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtoneService(trackNum, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 instead of a day when track info was open or being fetched.
     */
    private void loadPlaylistWithMaxAge(long maxAge){
    	Intent intent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action.LOAD", null, this, Audio458055_PlaylistManager.class);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", "Audio458055_playlist.json");
		intent.putExtra("com.example.betaku.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
    }

    /**
     * Track info dialog contents: filled by showTrackInfo, written to and read from the instance
     * state, and copied into the dialog's views by updateTrackInfoViews; trackInfoScrollY is the
     * description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info is being fetched while the progress dialog (id 3) is
     * up, saved as a parcelable so the fetch restarts after recreation; metadataTask is the
     * running fetch, cancelled on dialog cancel or in onDestroy.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;

    /**
     * Compared by isDifferentFromLastUrl from callback and dialog code, hence volatile; saved and
     * restored with instance state.
     */
    volatile String lastFetchedUrl;

    /**
     * True while the track info dialog (id 2) is shown; OK or cancel clears it, and
     * onSaveInstanceState reads the scroll position only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so updateTrackInfoViews and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;

    /**
     * Called by the metadata callbacks with the read info or TrackInfo.empty(). The work is posted
     * to the handler, which removes the progress dialog, stores the title and status text, and
     * shows dialog 2; showDialog then runs onPrepareDialog, which fills the views through
     * updateTrackInfoViews. The task and pending item are cleared first so a recreated activity
     * does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		metadataTask = null;
		pendingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);	// getting track info

					String status;

					// Compared by reference with the object TrackInfo.empty() returns, so only
					// that object or null counts as no info.
					if(trackInfo != null && trackInfo != TrackInfo.empty()) {
						String eol = System.getProperty("line.separator");

						// Example: item title "Radio One" and read song "Track A" give "Radio
						// One", two line separators, then "Track A"; an empty song title leaves
						// the item title alone.
						if(trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The server status is a live stream's; other tracks show the read title only.
						status = !item.type.isLiveStream() ? "" : getString(trackInfo.serverStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						status = "";
					}

					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Artist, album and year are cleared above, so the dialog shows title, status
					// for live streams and description only.
					showDialog(2);    // track info

					isDifferentFromLastUrl(item.uri);
				}
			});
		}
    }

    /**
     * Reconciles the cache entries of every playlist item with external storage and playback on a
     * background thread, returning true when any entry changed so onPostExecute redraws the list.
     * Merged entries whose file is gone, or with storage unmounted, are unmerged, and DOWNLOADED
     * entries become merged when the file exists or NONE otherwise. With the playback service
     * present it also starts queued downloads on Wi-Fi, stops PLAYING or STREAMING marks on tracks
     * that are not current, and marks the current track STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Set by the caller before execute; the background pass reads the activity's playlist and
    	 * service fields through it.
    	 */
    	Audio458055 activity;

    	@Override
    	protected Object doInBackground(Object [] params){
    		boolean result = false;
    		boolean mounted;
    		boolean hasWifi;

    		// Without a playlist or a bound cache service nothing is checked and the result stays
    		// false.
    		if(activity.playlist != null && activity.audioCacheService != null){
	    		String state = Environment.getExternalStorageState();
	    		// A read-only mount counts, since only the existence of the cached file is tested.
	    		mounted = Environment.MEDIA_MOUNTED.equals(state)
	    				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

	    		hasWifi = ConnectivityChecker.isWifiConnected();

		    	if(activity.audioService != null){
					// The current item is taken from the service only when it plays this same
					// playlist; otherwise AudioItem.empty() is compared against each item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		int count = activity.playlist.size();

		    		for(int i = 0; i < count; i++){
		    			if(isCancelled()) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(i);
		    			if(item != null){
					    	String uri = item.uri;
    						boolean isCurrentAudioItem = false;
    						// URIs are compared after normalizeUri and ignoring case, and only
    						// when both are non-null.
    						if(currentItem != null && item.uri != null && currentItem.uri != null){
	    						isCurrentAudioItem = (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
    						}

					    	if(activity.audioCacheService.hasItem(uri)){
				    			CacheItem cacheItem = activity.audioCacheService.getItem(uri);

				    			// Merged entries are checked first; a DOWNLOADED entry that is not
				    			// merged is promoted below.
				    			if(cacheItem.merged){
							    	// cache item is merged media
				    				if(!mounted || activity.audioCacheService == null
				    					|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0
				    					|| !(new File(activity.audioCacheService.getPath(uri)).exists())){

				    					activity.audioCacheService.setMerged(uri, false);
				    					result = true;
				    				}
				    			} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
									if(mounted && activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getPath(uri)).exists()) {
										activity.audioCacheService.setMerged(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								// The state is read from the entry fetched before the changes
								// above, not from the cache service again.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Example: with Wi-Fi, a QUEUED entry for a cacheable, non-live
								// track is downloaded; without Wi-Fi it stays queued until a later
								// pass.
								if(hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentAudioItem)) {
									// A track marked as playing or streaming that is no longer the
									// service's current track of this playlist is marked STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
				    		}

				    		// Applied to the current track whether or not it already has a cache
				    		// entry; a stopped service leaves its mark unchanged.
				    		if(isCurrentPlaylist && isCurrentAudioItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
		    			}
		    		}
		    	} else {
		    		// Without the playback service only the storage checks run; entries in other
		    		// states are skipped and do not count as a change.
		    		int count = activity.playlist.size();

		    		for(int i = 0; i < count; i++){
		    			if(isCancelled()) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(i);
		    			if(item != null){
			    			String uri = item.uri;
			    			if(activity.audioCacheService.hasItem(uri)){
			    				CacheItem cacheItem = activity.audioCacheService.getItem(uri);

			    				if(cacheItem.merged){
							    	// cache item is merged media
			    					if(mounted && activity.audioCacheService != null
			    						&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			    						&& (new File(activity.audioCacheService.getPath(uri)).exists())) {
				    					// A merged entry whose file is still present is no change,
				    					// so result stays as it was.
				    					continue;
			    					}

			    					activity.audioCacheService.setMerged(uri, false);
			    				} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
			    					if(mounted && activity.audioCacheService != null
			    						&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
			    						&& (new File(activity.audioCacheService.getPath(uri)).exists())) {
			    						activity.audioCacheService.setMerged(uri, true);
			    					} else {
				    					activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
				    				}
			    				} else {
			    					continue;
			    				}
			    				result = true;
			    			}
		    			}
		    		}
		    	}
    		}

	    	// Report back to UI thread
			return Boolean.valueOf(result);
    	}

    	@Override
    	protected void onCancelled() {
    	}

    	@Override
    	protected void onPostExecute(Object taskResult) {
    		boolean result = false;

    		// A cancelled task, as after onStop, leaves the list untouched.
    		if(!isCancelled()) {
	    		if(taskResult != null) {
			    	result = ((Boolean) taskResult).booleanValue();
	    		}
	    		if(result && activity.playlistView != null){
	    			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	    			if(adapter != null){
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
    		}
    	}
    }

    /**
     * True for any non-null URL that differs from lastFetchedUrl, including when lastFetchedUrl is
     * null; a null URL is never different.
     */
    private boolean isDifferentFromLastUrl(String newUrl){
    	return (newUrl != null && (!newUrl.equals(lastFetchedUrl)));
    }

	/**
	 * statusText is recorded even when the title view cannot be found yet; the view is looked up
	 * lazily and cached.
	 */
	private void setTrackTitleText(String text){
    	this.statusText = text;
		if(this.titleView == null){
			this.titleView = this.findViewById(R.id.track_title);
		}
		if(this.titleView != null){
			this.titleView.setText(text);
		}
	}

    /**
     * The time view is looked up once and then reused; blinking and stopProgressBlink depend on
     * this cached reference.
     */
    private void setCurrentTimeText(String text){
		if(this.currentTimeView == null){
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null){
			this.currentTimeView.setText(text);
		}
    }

    private void setTotalTimeText(String text){
		if(this.totalTimeView == null){
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if(this.totalTimeView != null){
			this.totalTimeView.setText(text);
		}
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName(){
    	return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeLabel(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}

    /**
     * Checks run in order: external storage mounted, playlist present, valid track index, not a
     * live stream, and for ringtones a phone service. Each failure shows a long toast and stops;
     * otherwise SetRingtoneService is started with the item, playlist folder and sound type.
     */
    private void startSetRingtoneService(int track, int type){
		// Ringtones are copied to external storage
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// An index outside the playlist leaves item null, which ends in the
			// could-not-get-selected-item toast.
			AudioItem item = null;
			if(this.playlist != null){
				if(this.playlist.isValidIndex(track)){
					item = this.playlist.getItem(track);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if(item != null){
				if(item.type.isLiveStream()){
					// A live stream cannot be used as a sound
					String errorText = getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(type));
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone needs telephony; notification and alarm sounds are still set
				// on devices without it.
				if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE){
					// Cannot set ringtone on Wifi tablet
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The ringtone service receives the item itself, so the playlist folder travels
				// with it to resolve relative paths.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.example.musicapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

				intent.putExtra("com.example.musicapp.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorText = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Applies playback service broadcasts to the controls: state changes switch buttons, seek bar,
     * blinking and title, while position, now-playing text and error broadcasts update the time or
     * title. Every broadcast is dropped unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context ctxt, Intent intent){
			String action = intent.getAction();

    		// The playback service can hold another activity's playlist, and its events must not
    		// overwrite these controls.
    		if(!Audio458055.this.isPlayingThisPlaylist()) {
    			return;
    		}

    		// The state extra must name a PlaybackState constant; valueOf throws for null or
    		// unknown names.
    		if("com.example.musicapp.broadcast.STATE_CHANGED".equals(action)){
    			String state = intent.getStringExtra("com.example.musicapp.extra.STATE");
				intent.getIntExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);

    			switch(AudioService.PlaybackState.valueOf(state)){
					// Preparing shows the pause button and resets the position to 0:00 before any
					// time arrives.
					case Preparing:
						if(Audio458055.this.audioService != null) {
							setTrackTitleText(Audio458055.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						Audio458055.this.stopProgressBlink();
						if(Audio458055.this.seekBar != null) {
							Audio458055.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// The seek bar may have been cleared by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if(Audio458055.this.seekBar == null) {
							Audio458055.this.seekBar = (SeekBar) Audio458055.this.findViewById(R.id.seekbar);
						}
						if(Audio458055.this.seekBar != null) {
							Audio458055.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						Audio458055.this.stopProgressBlink();

						// Example: a title showing an error message is cleared to "", while the
						// no_track text is kept.
						if(statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// updatePlaybackControls sets the seek bar's maximum to the duration and
					// restarts the once-a-second progress updates.
					case Playing:
						Audio458055.this.updatePlaybackControls();
						Audio458055.this.updatePlayPauseButtons(true);
						Audio458055.this.stopProgressBlink();
						break;

					// Paused keeps the position and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						Audio458055.this.startProgressBlink();
						break;

					default:
						break;
				}

				// Highlight the track that is playing
				RecyclerView.Adapter adapter = Audio458055.this.playlistView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
    		} else if("com.example.musicapp.broadcast.POSITION_CHANGED".equals(action)){
				if(Audio458055.this.seekBar != null) {
    				int position = intent.getIntExtra("com.example.musicapp.extra.SEEK_POSITION", 0);
					Audio458055.this.seekBar.setProgress(position);
					Audio458055.this.setCurrentTimeText(TimeFormat.format(position));
				}
    		} else if("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String text = intent.getStringExtra("com.example.musicapp.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0){
					text = getString(R.string.no_track);
				} else {
					if(Audio458055.this.audioService != null
							&& Audio458055.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio458055.this.statusText != null
							&& !Audio458055.this.statusText.equals(getString(R.string.no_track))){
						text = "";
					}
				}
				Audio458055.this.setTrackTitleText(text);
    		} else if("com.example.musicapp.broadcast.TRACK_CHANGED".equals(action)){
    		} else if("com.example.musicapp.broadcast.ERROR".equals(action)){
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				String errorMessage = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");
				if(errorMessage != null){
					Audio458055.this.setTrackTitleText(errorMessage);
				}
    		}
    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context ctxt, Intent intent){
    	}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context ctxt, Intent intent){
			String action = intent.getAction();

    		if(!"com.example.musicapp.SetRingtoneService.RINGTONE_SET".equals(action)){
    			"com.example.musicapp.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }

	/**
	 * Handles playlist manager results. Loaded or expanded playlists replace the activity's
	 * playlist, keep the stored shuffle and repeat modes, go through applyLoadedPlaylist and
	 * refresh the list and icons. A playlist that was not loaded is rebuilt by expanding from
	 * resources, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context ctxt, Intent intent){
			String action = intent.getAction();

    		if("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
    			// Computed before the field is replaced, so the test compares the service's
    			// playlist with the old one: a service with no playlist, or holding the old list,
    			// gets the loaded one below.
    			boolean shouldSetService = (Audio458055.this.audioService != null
    					&& (Audio458055.this.audioService.getPlaylist() == null
    						|| Audio458055.this.audioService.getPlaylist().isSameAs(
    						Audio458055.this.playlist)));

				// The modes come from preferences and are copied onto the loaded playlist, so the
				// stored modes win over the ones in the saved file.
				Playlist.RepeatMode currentRepeatMode = Audio458055.this.getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio458055.this.getShuffleMode();

				// The manager hands the result over through its static current playlist, not
				// through the broadcast.
				Playlist loadedPlaylist = Audio458055_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null) {
					Audio458055.this.playlist = loadedPlaylist;
					Audio458055.this.playlist.repeatMode = currentRepeatMode;
					Audio458055.this.playlist.shuffleMode = currentShuffleMode;
				} else {
					// Without a current playlist in the manager the broadcast changes nothing.
					return;
				}

				this.applyLoadedPlaylist(Audio458055.this.playlist);

				Audio458055.this.refreshPlaylistView();
				Audio458055.this.updateShuffleIcon(Audio458055.this.getShuffleMode());
				Audio458055.this.updateRepeatIcon(Audio458055.this.getRepeatMode());

				// Save playlist in case it has changed
				Audio458055.this.savePlaylist();

    			// The service is given the playlist again here, after applyLoadedPlaylist, and its
    			// start position is reset to 0.
    			if(shouldSetService){
					Audio458055.this.audioService.setPlaylist(Audio458055.this.playlist);
					Audio458055.this.audioService.startPosition = 0;
    			}

    			Audio458055.this.updatePlaybackControls();

		    	// A paused service playing this playlist gets the time blinking again after the
		    	// list is replaced.
		    	if(Audio458055.this.audioService != null
		    			&& Audio458055.this.isPlayingThisPlaylist()
		    			&& Audio458055.this.audioService.getState() == AudioService.PlaybackState.Paused){
		    		Audio458055.this.startProgressBlink();
		    	}
    		} else if("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
    			// playlist not found - expand
		    	Audio458055.this.expandPlaylistFromResources();
    		} else if("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
    			// Same rule as for a loaded playlist; expanding does not save here because the
    			// EXPAND request asks the manager to save after expanding.
    			boolean shouldSetService = (Audio458055.this.audioService != null
    					&& (Audio458055.this.audioService.getPlaylist() == null
    						|| Audio458055.this.audioService.getPlaylist().isSameAs(
    						Audio458055.this.playlist)));

        		Playlist.RepeatMode currentRepeatMode = Audio458055.this.getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = Audio458055.this.getShuffleMode();

        		Playlist loadedPlaylist = Audio458055_PlaylistManager.getCurrentPlaylist();
	            if(loadedPlaylist != null){
	            	Audio458055.this.playlist = loadedPlaylist;
	            	Audio458055.this.playlist.repeatMode = currentRepeatMode;
	            	Audio458055.this.playlist.shuffleMode = currentShuffleMode;

					this.applyLoadedPlaylist(Audio458055.this.playlist);
	            	Audio458055.this.refreshPlaylistView();

	    			Audio458055.this.updateShuffleIcon(Audio458055.this.getShuffleMode());
	    			Audio458055.this.updateRepeatIcon(Audio458055.this.getRepeatMode());

	            	if(shouldSetService){
        				Audio458055.this.audioService.setPlaylist(Audio458055.this.playlist);
        				Audio458055.this.audioService.startPosition = 0;
					}
	            }

	            // Reached whether or not a playlist was returned, so the animation always stops.
	            Audio458055.this.stopRefreshAnimation();
            } else if("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
    		} else if("com.example.betaku.Audio458055.PlaylistManager.broadcast.ERROR".equals(action)){
    			// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
    			// action because only expanding runs the refresh animation.
    			String status = intent.getStringExtra("com.example.betaku.PlaylistManager.extra.STATUS");
    			if(status != null){
	    			switch(PlaylistStatus.valueOf(status)){
						case ERROR_SAVING:
	    				case ERROR_LOADING:
	    		    		break;

						case ERROR_EXPANDING:
							Audio458055.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
	    		}
    		}
    	}

		// Hands a loaded playlist to the service, keeping the current track selected
		private void applyLoadedPlaylist(Playlist newPlaylist) {
			// Callers have already stored newPlaylist in the activity field, so the comparison
			// below is between the new list and the service's list.
			if(Audio458055.this.audioService != null && newPlaylist != null){
				Playlist serv = Audio458055.this.audioService.getPlaylist();

				if(serv != null){
					Playlist.init();
					boolean samePlaylist = true;

					// The same object counts as the same playlist; otherwise every listed field
					// must be equal.
					if(Audio458055.this.playlist != serv){
						if(Audio458055.this.playlist instanceof Playlist){
							Playlist myPlaylist = Audio458055.this.playlist;
							if(!ObjectUtils.equal(serv.title, myPlaylist.title)
									|| !ObjectUtils.equal(serv.id, myPlaylist.id)
									|| !ObjectUtils.equal(serv.source, myPlaylist.source)
									|| !ObjectUtils.equal(serv.folder, myPlaylist.folder)
									|| !ObjectUtils.equal(serv.shuffleMode, myPlaylist.shuffleMode)
									|| !ObjectUtils.equal(serv.updateMode, myPlaylist.updateMode)
									|| !ObjectUtils.equal(serv.repeatMode, myPlaylist.repeatMode)
									|| !ObjectUtils.equal(serv.version, myPlaylist.version)
									|| !ObjectUtils.equal(serv.items, myPlaylist.items)
									|| !ObjectUtils.equal(serv.shuffleOrder, myPlaylist.shuffleOrder)){
								samePlaylist = false;
							}
						} else {
							samePlaylist = false;
						}
					}

					// A different list that isSameAs also rejects leaves the service with its
					// current playlist, since the return skips setPlaylist.
					if(!samePlaylist){
						if(!serv.isSameAs(newPlaylist)){
							// Returning here also skips copying the playback state onto the new
							// list.
							return;
						}

						// Keep the track the service is playing selected
						int newTrack = serv.getCurrentIndex();
						// Example: if the service's list has index 3 and its item matches the
						// service's current item, index 3 is selected in the new list; otherwise
						// the new list is searched first by equals, then by URI ignoring case.
						if(newTrack == -1 || !AudioItem.isSame(
								serv.getItem(newTrack),
								Audio458055.this.audioService.getCurrentItem())){
							newTrack = -1;
							AudioItem audioItem = Audio458055.this.audioService.getCurrentItem();
							if(audioItem != null){
								if(newPlaylist.items != null){
									int size = newPlaylist.items.size();
									for(int i = 0; i < size; i++){
										if(audioItem.equals(newPlaylist.items.get(i))){
											newTrack = i;
											break;
										}
									}
								}

								// Look the item up by its URI
								if(newTrack == -1){
									// A URI match catches the same track whose other fields
									// changed between the old and new playlist.
									String currentURL = audioItem.uri;
									if(newPlaylist.items != null && currentURL != null){
										int size = newPlaylist.items.size();
										for(int i = 0; i < size; i++){
											if(currentURL.equalsIgnoreCase(newPlaylist.items.get(i).uri)){
												newTrack = i;
												break;
											}
										}
									}
								}
							}
						}

						// An index of -1 or outside the new list leaves its selection as loaded.
						if(newPlaylist.isValidIndex(newTrack)){
							newPlaylist.setCurrentIndex(newTrack);
						}
					}

					// The new list carries the service's playback state before the service
					// receives it.
					newPlaylist.playbackState = Audio458055.this.audioService.getState();
				}

				// Also reached when the service has no playlist, so the first loaded list is
				// always handed over.
				Audio458055.this.audioService.setPlaylist(newPlaylist);
				Audio458055.this.audioService.startPosition = 0;
			}
		}
	}

    /**
     * Only drags made by the user act; progress set by code is ignored, which keeps the updater
     * and broadcasts from causing seeks.
     */
    private class PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
       		// The time text follows the thumb whenever a service is bound, but seekTo is sent only
       		// when the service holds this playlist.
       		if(fromUser){
       			if(Audio458055.this.audioService != null){
       				if(Audio458055.this.isPlayingThisPlaylist()){
       					Audio458055.this.audioService.seekTo(progress);
       				}
       				Audio458055.this.setCurrentTimeText(TimeFormat.format(progress));
       			}
       		}
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar){
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar){
        }
    }

	/**
	 * Despite the name, true also when the service is paused or stopped, as long as it holds a
	 * playlist that isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist(){
		return (this.audioService != null
    	    	&& this.playlist != null
    	    	&& this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Re-reads the seek bar and fills the controls from the service when it holds this playlist:
     * enabled seek bar, duration as maximum, position and total time, title when none is shown,
     * progress updates while playing, and the seek listener. Otherwise everything resets to 0:00,
     * no_track and the play button, and the list is redrawn.
     */
    private void updatePlaybackControls(){
    	// Looked up on every call because onStop clears the cached seek bar.
    	this.seekBar = this.findViewById(R.id.seekbar);
    	if(this.seekBar != null){
        	if(this.audioService != null && this.isPlayingThisPlaylist()){
            	this.seekBar.setEnabled(true);

				// An inactive service has no duration, so only the progress is reset and no times
				// are written.
				if(this.audioService.isActive()){
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when no title view is cached, no text is stored
					// or the text is no_track; playTrackAt clears the view reference to force
					// this.
					if(this.titleView == null || this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track))){
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String time;
					if(position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					this.setCurrentTimeText(time);

	            	int duration = this.audioService.getDuration();
	            	time = duration != -1
	            			? TimeFormat.format(duration) : "0:00";
	            	this.setTotalTimeText(time);

	            	// Restarts the once-a-second updater while playing.
	            	if(this.audioService.isPlaying()){
		                this.seekBar.postDelayed(this.progressUpdater, 1000);
	            	}
				} else {
					this.seekBar.setProgress(0);
            	}

				// A new listener is installed on each call where the service holds this playlist.
				this.seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener());

				this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
				// With no matching service, seeking is disabled so drags cannot reach another
				// playlist's playback.
				this.seekBar.setEnabled(false);
            	this.seekBar.setProgress(0);

				this.updatePlayPauseButtons(false);

				this.setCurrentTimeText("0:00");
            	this.setTotalTimeText("0:00");
				this.setTrackTitleText(this.getString(R.string.no_track));

            	this.stopProgressBlink();

            	RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            	if(adapter != null){
            		adapter.notifyDataSetChanged();
            	}
            }
    	}
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * exactly one of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
    	boolean showPause = isPlaying && this.isPlayingThisPlaylist();

		if(this.playButton == null){
			this.playButton = this.findViewById(R.id.play);
		}
		if(this.playButton != null){
			if(showPause){
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null){
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null){
			if(showPause){
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message){
		if(message != null && message.length() > 0){
			if(this.toast == null){
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null){
				this.toast.setText(message);
				this.toast.show();
			}
		}
    }

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, in this activity's private preferences; refreshPlaylistView scrolls
	 * back to listIndex.
	 */
	private void savePlaybackPosition() {
		if(this.layoutManager != null) {
			int oldIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(oldIndex == RecyclerView.NO_POSITION) {
				oldIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", oldIndex);

					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color; SHUFFLE
     * keeps the current drawable and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode){
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if(button != null){
			int color;
    		switch(mode){
				case SEQUENTIAL:
    				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				color = inactiveIconColor;
    				break;

				case SHUFFLE:
    				color = activeIconColor;
    				break;

				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    				return;
    		}
    		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active color
     * and OFF with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode){
		ImageView button = this.findViewById(R.id.indicator_repeat);
		if(button != null){
			int color;
        	switch(mode){
        		case OFF:
        			button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			color = inactiveIconColor;
        			break;

        		case ONE_TRACK:
        			button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        			color = activeIconColor;
        			break;

        		case ALL_TRACKS:
        			button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			button.setColorFilter(ThemeUtils.getColor(
							this,
							R.attr.colorPrimary));
        			color = activeIconColor;
        			break;

				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    				return;
        	}
        	button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Sets the mode on the activity's and the service's playlists, which may be the same object,
     * persists it under PLAYLIST_MODE and shows the toast. Turning shuffle on makes the service's
     * list reuse the activity's order so both play alike.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage){
    	// If the playlist is being used by the service, both Playlist objects are changed
		if(this.playlist != null){
			// Shuffling the activity's list first produces the order copied to the service's list
			// below.
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(this.audioService != null){
			servicePlaylist = this.audioService.getPlaylist();
		}
		// The service's list is changed even when it belongs to another playlist.
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				Playlist list = this.playlist;
				boolean samePlaylist = false;
				if(list != null){
					// Example: a shuffled order of 5 entries is copied to a service list of 5
					// items or an empty one; a service list of 6 items keeps no copy and
					// reshuffles itself.
					if(list != null
							&& list.shuffleOrder != null
							&& (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| list.shuffleOrder.size() == servicePlaylist.items.size())){
			    		servicePlaylist.shuffleOrder = new ArrayList<>(list.shuffleOrder);
						samePlaylist = true;
					}
				}
				if(!samePlaylist){
					servicePlaylist.shuffle();
				}
			}
		}

    	this.updateShuffleIcon(mode);

		// The shared audio preferences hold the mode, so getShuffleMode and new playlists see it.
		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0){
	    	this.showToast(toastMessage);
		}
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist field,
     * then is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage){
		if(this.audioService != null){
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null){
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);

		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0){
	    	this.showToast(toastMessage);
		}
    }

    /**
     * From Android 6.0 writing system settings needs the user's grant from the system settings
     * screen; earlier versions need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
    }

    // Tablets without telephony report PHONE_TYPE_NONE
    private boolean hasPhoneService(){
		// A missing telephony manager counts as having phone service, so only an explicit
		// PHONE_TYPE_NONE hides the ringtone option and blocks setting it.
		TelephonyManager manager = (TelephonyManager)
			this.getSystemService(Context.TELEPHONY_SERVICE);

		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The preferences name is fixed rather than per activity, so shuffle and repeat modes are
     * shared with any code opening the same name.
     */
    private SharedPreferences getAudioPreferences(){
    	return this.getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name must match a ShuffleMode constant, since valueOf throws otherwise; a missing
     * key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode(){
    	Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null){
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Reached only when no preferences object is returned, since a missing key already yields
		// the default.
		if(mode == null){
			if(this.playlist != null){
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null){
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

    	return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getAudioPreferences();
		if(prefs != null){
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null){
			if(this.playlist != null){
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null){
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
    }

    /**
     * Publishes a playlist descriptor with path, modes and class name as the manager's current
     * playlist, then asks the manager to expand it from the four track resource arrays and save
     * the result to the JSON file. The answer comes as PLAYLIST_EXPANDED or an ERROR broadcast,
     * both of which stop the refresh animation started here.
     */
    private void expandPlaylistFromResources(){
		Intent intent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio458055_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio458055/playlist_885294_591227_458055";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();

		// The manager reads its static current playlist when the intent arrives, so it must be set
		// before startService.
		Audio458055_PlaylistManager.setCurrentPlaylist(builder.build());

		// Send resources to use for expansion to playlist service
		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458055_track_files);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458055_track_titles);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458055_track_descriptions);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458055_track_types);

		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", "Audio458055_playlist.json");
		intent.putExtra("com.example.betaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// Without the refresh menu item yet, this only records the request for
		// onCreateOptionsMenu.
		this.startRefreshAnimation();
    }

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings. Its result code is
	 * ignored and the grant is checked again; when granted, the pending sound request resumes
	 * through setSoundWithPermission, which may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data){
		switch(request){
			case 50:
				if(this.canWriteSettings()){
					if(this.pendingPermissionRequest != -1
							&& this.pendingRingtoneTrack != -1){
						this.setSoundWithPermission(
								this.pendingPermissionRequest,
								this.pendingRingtoneTrack);
					}
				} else {
					this.pendingPermissionRequest = -1;
					this.pendingRingtoneTrack = -1;
				}
				break;
		}

		super.onActivityResult(request, result, data);
	}

    /**
     * Builds the controls and list, restores dialog and title state, reads the auto-play extra,
     * then obtains the playlist. An expandable playlist is requested from the manager and arrives
     * later by broadcast, while a fixed one is built at once from resources. When the manager is
     * already loading or expanding, no new request is made and the pending result is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio458055_activity_title);

    	// Inflate playback controls
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null){
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			View controls = stub.inflate();
			if(controls == null){
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need the click listener.
		if(this.playButton == null){
			this.playButton = this.findViewById(R.id.play);
		}
		if(this.playButton != null){
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton == null){
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null){
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = this.findViewById(R.id.prev);
		if(button != null){
			button.setOnClickListener(this);
		}

		button = this.findViewById(R.id.next);
		if(button != null){
			button.setOnClickListener(this);
		}

		button = this.findViewById(R.id.indicator_shuffle);
		if(button != null){
			button.setOnClickListener(this);
		}

		button = this.findViewById(R.id.indicator_repeat);
		if(button != null){
			button.setOnClickListener(this);
		}

    	// The list view must exist in the layout; later code calls it without a null check.
    	this.playlistView = this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(layoutManager);

        // Example: with package com.ZalreRix.betaku, an array entry "Audio458055" matches this
        // class and its position becomes activityIndex; no match leaves -1.
        if(this.activityIndex == -1){
			String fullClassName = this.getClass().getName();
			String packagePrefix = getPackageName() + ".";

			int i = -1;
			int activityIndex = -1;
			for(String activityName : getResources().getStringArray(R.array.activity_000_classes)){
				i++;
				if(fullClassName.equals(packagePrefix + activityName)){
					activityIndex = i;
					break;
				}
			}
			this.activityIndex = activityIndex;
        }

    	// A saved pendingTrackItem means a fetch was running, which also prevents reusing the
    	// saved playlist below.
    	boolean wasShowingTrackInfo = false;
    	if(savedInstanceState != null){
	    	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	// The key name is used as stored by onSaveInstanceState.
	    	this.lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
	    	this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if(this.pendingTrackItem != null){
				wasShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before the service connects.
			if(this.statusText != null){
				this.setTrackTitleText(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		Intent intent = this.getIntent();
    	if(intent != null){
    		this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
    	}
    	// Auto-play of the first track is never requested from here; only the AutoPlayTrack extra
    	// starts playback.
    	this.autoPlayPending = false;

       	// Skipping a new request avoids a second load or expansion; the receivers registered in
       	// onStart pick up the running one's result, and the playlist stays null meanwhile.
       	if(!Audio458055_PlaylistManager.isLoadingOrExpanding(this)) {
       		this.playlistExpandable = Playlist.isExpandable(this);
       		if(this.playlistExpandable){
       			this.needRefresh = true;
				// Reuse a saved playlist up to 24 hours old unless track info is being shown
       			this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
       		} else {
				// A fixed playlist is built synchronously from the resource arrays, so the list
				// can be filled immediately.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio458055/playlist_885294_591227_458055";
				builder.source = Playlist.Builder.Source.RESOURCES;

				Resources res = getResources();

				builder.setTracks(res.getStringArray(R.array.Audio458055_track_files),
						res.getStringArray(R.array.Audio458055_track_titles),
						res.getStringArray(R.array.Audio458055_track_descriptions),
						res.getStringArray(R.array.Audio458055_track_types)
				);

				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.className = this.getClass().getName();

				this.playlist = builder.build();
				this.refreshPlaylistView();
       		}
       	} else {
       		// The chained assignment sets both flags alike, and only on a fresh start; after
       		// recreation the restored values stand.
       		if(savedInstanceState == null){
	       		this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
       		}

       		// The animation is resumed only for expansion, the longer operation that shows it.
       		if(Audio458055_PlaylistManager.isExpanding(this)){
       			this.startRefreshAnimation();
       		}
		}

		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this,
				findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's default colors.
		this.applyThemeColors(-1);	// Default color
   }

	/**
	 * Binds the playback service once per started period and the cache service on every start,
	 * registers the three local receivers, then fills the controls; before the connection arrives
	 * this shows the disabled, no_track state.
	 */
	@Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed preference takes effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);

       	if(!this.serviceBound && !this.bindRequested){
			this.bindRequested = true;

			// The binding intent carries the START action and player type 0; playTrackAt later
			// binds with its own play intent.
			Intent startServiceIntent = new Intent("com.example.musicapp.audio.action.START",
        			null, this, AudioService.class);
			startServiceIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
			this.bindService(startServiceIntent,
					this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		// Bound without a guard; onStop unbinds it without checking cacheServiceBound.
		this.bindService(new Intent(this, AudioCacheService.class),
				this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// The null checks keep a receiver from being registered twice; onStop clears them so the
		// next start registers fresh ones.
		if(this.audioServiceReceiver == null){
			// Listen to broadcasts from audio service
			IntentFilter intentFilter
				= new IntentFilter("com.example.musicapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.musicapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null){
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if(this.ringtoneReceiver == null){
			// Listen to broadcasts from ringtone service
			IntentFilter intentFilter
				= new IntentFilter("com.example.musicapp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.musicapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null){
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if(this.playlistReceiver == null){
			// Listen to broadcasts from playlist manager service
			IntentFilter intentFilter
				= new IntentFilter("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null){
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Refreshes the controls from whatever service reference is still held.
		this.updatePlaybackControls();
	}

	@Override
    protected void onStop(){
    	super.onStop();

		// save playlist when activity is stopped
		if(this.playlistExpandable){
			// Saving is skipped while the manager is saving or expanding, so a running operation
			// is not overlapped.
			boolean isExpandingOrSaving = Audio458055_PlaylistManager.isSavingOrExpanding(this);
			if(!isExpandingOrSaving){
				this.savePlaylist();
			}
		}

		// Cancelling with interruption stops the cache pass before the services are unbound.
		if(this.cacheSyncTask != null){
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Only a completed binding is undone here; the service reference itself stays until
		// onDestroy.
		if(this.serviceBound){
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		this.unbindService(this.cacheServiceConnection);
		this.cacheServiceBound = false;

		if(this.audioServiceReceiver != null){
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null){
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null){
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

    	// Clear references to UI views
        this.titleView = null;
        // The title view and seek bar are looked up again after restart, since
        // updatePlaybackControls and setTrackTitleText re-find them.
        this.seekBar = null;

        // A running refresh animation does not survive the stop; progressWhenReady is cleared too.
        this.stopRefreshAnimation();
    }

    /**
     * On connection the controls are refreshed, blinking starts for a paused matching playlist,
     * and the playlists are reconciled: an empty service gets this playlist, while a service
     * holding an equivalent one makes the activity adopt the service's object. Pending auto-play
     * then runs, and the mode icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            Audio458055.this.audioService
    			= (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio458055.this.serviceBound = true;
    		Audio458055.this.updatePlaybackControls();

	    	// Blink time if playback is paused
	    	if(Audio458055.this.audioService != null
	    			&& Audio458055.this.isPlayingThisPlaylist()
	    			&& Audio458055.this.audioService.getState() == AudioService.PlaybackState.Paused){
	    		Audio458055.this.startProgressBlink();
	    	}

           	// Nothing is reconciled while the playlist is still loading; refreshPlaylistView
           	// handles auto-play once it arrives.
           	if(Audio458055.this.playlist != null && Audio458055.this.audioService != null){
		    	Playlist serv = Audio458055.this.audioService.getPlaylist();
           		// Example: a freshly started service with no or an empty playlist receives this
           		// one without auto-resume.
           		if(serv == null || serv.size() == 0){
	    			Audio458055.this.audioService.setPlaylist(Audio458055.this.playlist);
	    			Audio458055.this.audioService.startPosition = 0;
					Audio458055.this.audioService.setAutoResume(false);
           		} else if(Audio458055.this.playlist.isSameAs(serv)){
					// From here the activity and service share one Playlist object, and the
					// adapter is pointed at it.
					Audio458055.this.playlist = serv;
					Audio458055.this.audioService.startPosition = 0;
					Audio458055.this.audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) Audio458055.this.playlistView.getAdapter();
					if(adapter != null){
						adapter.setPlaylist(serv);
					}
				}

				// The intent's track takes priority over playing track 0, and both requests are
				// consumed.
				if(Audio458055.this.autoPlayTrack >= 0) {
					// Automatically play the track requested by the starting intent
					Audio458055.this.playTrackAt(Audio458055.this.autoPlayTrack);
					Audio458055.this.autoPlayTrack = -1;
					Audio458055.this.autoPlayPending = false;
				} else if(Audio458055.this.autoPlayPending){
					// Automatically play track from the beginning, if still needed
					Audio458055.this.playTrackAt(0);
					Audio458055.this.autoPlayPending = false;
				}
           	}

    		Audio458055.this.updateShuffleIcon(Audio458055.this.getShuffleMode());
    		Audio458055.this.updateRepeatIcon(Audio458055.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Audio458055.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared file audio_cache.dat, saving and
     * closing any other open file first. This activity's own cache file, when found and not
     * current, is merged into it and deleted by AudioCacheLoader, and a CacheSyncTask then
     * reconciles the playlist's cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio458055.this.audioCacheService
    			= (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio458055.this.cacheServiceBound = true;

            // Switch the cache service to the shared cache file
            AudioCacheService cacheService = Audio458055.this.audioCacheService;
            if("audio_cache.dat".length() > 0){
            	// A null cache map means no cache is loaded, so the shared file is selected
            	// without closing anything.
            	if(cacheService.cacheMap != null){
            		if(!"audio_cache.dat".equals(cacheService.currentFile)){
            			// With no file selected yet the shared one is selected with true;
            			// switching from another file passes false.
            			if(cacheService.currentFile == null || cacheService.currentFile.length() <= 0){
            				cacheService.selectFile("audio_cache.dat", true);
            			} else {
            				// The old file is saved before it is closed so its entries are not
            				// lost.
            				cacheService.saveFile(cacheService.currentFile);
            				cacheService.closeCache(cacheService.currentFile);
            				cacheService.selectFile("audio_cache.dat", false);
            			}
            		}
            	} else {
            		cacheService.selectFile("audio_cache.dat", false);
            	}
            }

            // Merge this activity's own cache file into the shared one
            cacheService = Audio458055.this.audioCacheService;
            // The merge runs only when the cache service finds the activity file and it is not the
            // file already in use.
            if("Audio458055_cache.dat".length() > 0
            		&& !AudioCacheService.isNotFound(cacheService, "Audio458055_cache.dat")
            		&& !"Audio458055_cache.dat".equals(cacheService.currentFile)){
            	Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            	intent.putExtra("com.example.betaku.extra.FILENAME", "Audio458055_cache.dat");
            	intent.putExtra("com.example.betaku.extra.MERGE_AND_DELETE", true);
            	cacheService.startService(intent);
            }

            // Reconcile the playlist's cache states now that the cache service is here
            Audio458055.this.cacheSyncTask = new CacheSyncTask();
            // The task needs the activity reference before execute, because doInBackground reads
            // the playlist and services through it.
            Audio458055.this.cacheSyncTask.activity = Audio458055.this;
            Audio458055.this.cacheSyncTask.execute();
        }

        // The cache service reference is kept; only the bound flag and helper are cleared.
        @Override
        public void onServiceDisconnected(ComponentName className){
            Audio458055.this.cacheServiceBound = false;
            Audio458055.this.cacheHelper = null;
        }
    };

	/**
	 * The list position is saved every time the activity leaves the foreground, and
	 * retainingConfig is reset.
	 */
	@Override
	protected void onPause(){
		super.onPause();

		this.savePlaybackPosition();

		this.retainingConfig = false;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status triggers a new expansion, SAVED reloads
	 * a playlist up to a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();

		if(this.playlistExpandable){
			AdBannerHelper.reset();

			PlaylistStatus status = Audio458055_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED){
	    		this.expandPlaylistFromResources();
	    		return;
			}
			if(status == PlaylistStatus.SAVED){
	        	this.loadPlaylistWithMaxAge(86400000L); // 24 hours
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
    }

	/**
	 * Cancels any running metadata fetch and drops the pending item and service reference before
	 * the base class is destroyed.
	 */
	@Override
	protected void onDestroy(){
		if(this.metadataTask != null){
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Supplies audio_main as this activity's layout to the base class.
	 */
	@Override
	protected void setContentView(){
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint(){
    }

	/**
	 * Set when the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch in progress, the dialog flag, scroll offset and texts, the refresh flags and
	 * the title under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		// Only a running fetch is saved, so onCreate's wasShowingTrackInfo stays false otherwise.
		if(this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastFetchedUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read live from the open dialog; when it is closed the key is left
		// out and onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollViewParent = this.trackInfoView.findViewById(R.id.scrollview);

			if(scrollViewParent != null) {
				this.trackInfoScrollY = scrollViewParent.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
    }

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
			case 2: // track info
				// Inflated once per created dialog; onPrepareDialog refills it on each show.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.track_info_dialog_title);
				return dialogBuilder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which){
			            	Audio458055.this.showingTrackInfo = false;
			            }
			        }).setOnCancelListener(
						new DialogInterface.OnCancelListener(){
			            @Override
			            public void onCancel(DialogInterface dialog){
			            	Audio458055.this.showingTrackInfo = false;
			            }
			        }).create();

			case 3: // getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancel stops and drops the fetch, then removes the dialog so the next
				// showDialog(3) creates it again and starts a new fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(Audio458055.this.metadataTask != null) {
							Audio458055.this.metadataTask.cancel(true);
							Audio458055.this.metadataTask = null;
							Audio458055.this.pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Puts the track-info fields into the track-info view while it is open.
	 */
	void updateTrackInfoViews(){
		TextView textView;
		View lineView;
		View headingView;

				// Nothing is filled when the dialog is closed or was never created.
				if(this.showingTrackInfo && this.trackInfoView != null){
					textView = this.trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						// The title is always shown, falling back to track_has_no_title when
						// empty.
						textView.setText(
								(this.trackInfoTitle == null
										|| this.trackInfoTitle.length() <= 0)
										? this.getString(R.string.track_has_no_title)
										: this.trackInfoTitle);
					}

					// Artist, album, year, server status and description each show their heading,
					// divider line and text only when the text is non-empty; otherwise all three
					// are GONE.
					headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					lineView = this.trackInfoView.findViewById(R.id.artist_line);
					textView = this.trackInfoView.findViewById(R.id.artist_text);
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0){
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					textView = this.trackInfoView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0){
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = this.trackInfoView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0){
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0){
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = this.trackInfoView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0){
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									this.trackInfoView.findViewById(R.id.scrollview);

							// The scroll offset is applied in a posted runnable so it runs after
							// the text has been laid out.
							if(scrollView != null) {
								// Restore the scroll position once the view is laid out
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio458055.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
	}

	/**
	 * Dialog 2 is filled from the stored fields on each show. Dialog 3 starts the fetch that fits
	 * the item: live streams use the live metadata task, assets the asset task on an opened file
	 * descriptor, and anything else the stream metadata task. Each path ends in showTrackInfo,
	 * directly or through the callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);

		switch(id){
			case 2: // track info
				this.updateTrackInfoViews();
				break;

			case 3: // getting track info
				// A null pending item, as when no fetch is wanted, leaves nothing to fetch, so the
				// progress dialog is removed below.
				final AudioItem obtained = this.pendingTrackItem;
				if(obtained != null){
					if(obtained.type.isLiveStream()){
						// A live stream is fetched only when its URL differs from lastFetchedUrl;
						// the same URL shows empty info at once.
						if(this.isDifferentFromLastUrl(obtained.uri)){
							this.pendingTrackItem = obtained;
							MetadataResultCallback streamCallback = new MetadataResultCallback(){
								@Override
								public void onPostExecute(TrackInfo trackInfo){
									showTrackInfo(obtained, trackInfo);
								}
							};
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(streamCallback);
							this.metadataTask = task;
							task.execute(new String[]{obtained.uri});
							return;
						}
						this.showTrackInfo(obtained, TrackInfo.empty());
						return;
					}

					this.pendingTrackItem = obtained;
					MetadataResultCallback cb = new MetadataResultCallback(){
						@Override
						public void onPostExecute(TrackInfo trackInfo){
							showTrackInfo(obtained, trackInfo);
						}
					};

			    	// isAsset decides whether the URI is opened from the app's assets.
			    	if(obtained.isAsset()){
			    		AssetMetadataTask task = new AssetMetadataTask(cb);
			    		this.metadataTask = task;
						try {
							String mediaUri = obtained.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" open "music/a.mp3". A null or empty folder opens the uri
							// as is; so does a dialog restored before the playlist is back.
							String path = (folder != null
									&& (!"".equals(folder)))
									? (folder + "/" + mediaUri) : mediaUri;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
	    				} catch (IOException e){
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if(handler != null){
								handler.post(new Runnable(){
									@Override
									public void run(){
										// Display "No track info available" on error
										showTrackInfo(obtained, TrackInfo.empty());
									}
								});
							}
							return;
						}
	    			}

		    		// Tracks that are neither live streams nor assets are read by URI.
		    		StreamMetadataTask task = new StreamMetadataTask(cb);
		    		this.metadataTask = task;
					task.execute(new String[]{obtained.uri});
	    			return;
		        }

				// Removal is posted so it runs after this prepare call returns.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
    }

	/**
	 * The share item is pinned to the action bar with its icon when showShareButton is set, and
	 * removed otherwise. The refresh item exists only when needRefresh is set, and an animation
	 * asked for before the item existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The second null check repeats the first; both branches set the same action flag.
		if(this.showShareButton){
			MenuItem item = menu.findItem(R.id.share);
			if(item != null){
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null){
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the reference lets startRefreshAnimation and stopRefreshAnimation reach the item
		// later.
		if(this.needRefresh){
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.progressWhenReady){
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items matching the stored modes each time the menu
	 * opens; unknown repeat modes check the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		SubMenu submenu;
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleSubmenu != null){
			submenu = shuffleSubmenu.getSubMenu();
			if(submenu != null){
				shuffleSubmenu = submenu.findItem(Audio458055.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleSubmenu != null){
					shuffleSubmenu.setChecked(true);
				}
			}
		}

		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if(repeatSubmenu != null){
			submenu = repeatSubmenu.getSubMenu();
			if(submenu != null){
				Playlist.RepeatMode repeatMode = Audio458055.this.getRepeatMode();
				int menuId;
				switch(repeatMode){
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				repeatSubmenu = submenu.findItem(menuId);
				if(repeatSubmenu != null){
					repeatSubmenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu: jump to the current track, repeat and shuffle modes, stop, share
	 * and refresh. Anything left unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;

		int itemId = item.getItemId();
		switch(itemId){
			case R.id.goto_current_track:
				// Without a valid current index a long toast says there is no current track.
				if(this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())){
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(Audio458055.this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if(this.playlist != null){
					repeatMode = Playlist.RepeatMode.OFF;
					Audio458055.this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(this.playlist != null){
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					Audio458055.this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(this.playlist != null){
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					Audio458055.this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// handled stays false, so after the mode changes the item is still passed to the base
			// class, whose result is returned.
			case R.id.shuffle_mode_on:
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				Audio458055.this.setShuffleMode(playlistMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				Audio458055.this.setShuffleMode(playlistMode, null);
				handled = false;
				break;

		    // The stop action comes from the service, so it works whichever playlist the service
		    // holds.
		    case R.id.stop:
				if(this.audioService != null){
		            Intent serviceIntent = new Intent(this.audioService.getStopAction(),
		            		null, this, this.audioService.getClass());
		         	this.startService(serviceIntent);
				}
				handled = true;
	        	break;

		    // The share text comes from the active service's now-playing text plus a public URI,
		    // or from the selected track's label, or finally from this activity's label. Example:
		    // now-playing "Song" with public URI u gives the listening_to text for "Song", a
		    // space, then u.
		    case R.id.share:
				String message = "";
				String label;
				if(this.audioService != null && this.audioService.isActive()){
					label = this.audioService.getNowPlayingText();
					if(label != null && label.length() > 0
							&& !label.equals(Audio458055.this.getString(R.string.no_track))){
						message = Audio458055.this.getString(
							R.string.listening_to, label);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null
							&& currentItem.hasPublicUri()){
						if(message.length() > 0){
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// With the service inactive, the selected track of this playlist is formatted
					// with formatTrackLabel.
					message = Audio458055.this.formatTrackLabel(this.playlist.getCurrentItem());
				}

				// An empty message falls back to the activity's label from ActivityLabels.
				if(message.length() == 0){
					label = ActivityLabels.getLabel(this, this.activityIndex);
					message = Audio458055.this.getString(R.string.listening_to, label);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				Audio458055.this.startActivity(shareIntent);
				handled = true;
	    		break;

			// The list position is saved first so refreshPlaylistView can restore it after
			// expanding.
			case R.id.refresh:
				// Re-generate the playlist from resources
				this.savePlaybackPosition();
				this.expandPlaylistFromResources();

				getEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		if(!handled){
			if(super.onOptionsItemSelected(item)){
				return true;
			}
			return false;
		}

		return true;
	}

    /**
     * Sends the activity's playlist to the manager to be written to the JSON file; PLAYLIST_SAVED
     * brings no further action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action.SAVE",
                null, this, Audio458055_PlaylistManager.class);
        saveIntent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME",
        	"Audio458055_playlist.json");

		// The manager reads its static current playlist, so it is set before the save request is
		// sent.
		Audio458055_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(saveIntent);
	}

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved row and handles pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so playback in progress is not interrupted.
     */
    private void refreshPlaylistView(){
		if(this.playlistView == null){
			return;
		}

		if(this.playlistView.getAdapter() == null){
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, this.playlist);
			this.playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter
					= (PlaylistAdapter) this.playlistView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore previous position
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if(prefs != null){
			// The saved row comes from savePlaybackPosition; 0 when never saved.
			int newIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null){
				this.layoutManager.scrollToPosition(newIndex);
			}
		}

		// Without a playlist or service the auto-play requests stay pending for
		// onServiceConnected.
		if(this.playlist != null && this.audioService != null){
			if(this.autoPlayTrack >= 0) {
				boolean sameSource = this.playlist.isSameAs(audioService.getPlaylist());

				// Example: with the service paused on this same playlist, the requested track is
				// not started, but the request is still consumed below.
				if(this.audioService.isStopped()
						|| (this.audioService.isPaused() && !sameSource)) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// With no pending request the method ends before clearing the flag.
				if(!this.autoPlayPending) {
					return;
				}
				// Play first track
				boolean sameSource = this.playlist.isSameAs(this.audioService.getPlaylist());

				if(this.audioService.isStopped()
					|| (this.audioService.isPaused() && !sameSource)) {
					this.playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * A baseColor of -1 takes the active color from the toolbar theme's primary color, keeping the
	 * previous value when no theme is set; any other value is used directly. The inactive color is
	 * derived from the active one through the theme, or equals it without a theme, and both tint
	 * the controls.
	 */
	private void applyThemeColors(int baseColor){
		TextView textView;
		ImageView imageView;

		if(baseColor == -1){
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if(theme != 0){
				this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.activeIconColor = baseColor;
		}
		// Starts equal so that without a toolbar theme both colors match.
		this.inactiveIconColor = this.activeIconColor;

		int theme = ThemeUtils.getResourceId(this,
			R.attr.toolbar_theme);

		if(theme != 0) {
			this.inactiveIconColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, theme),
				this.activeIconColor
			);
		}

		imageView = this.findViewById(R.id.play);
		if(imageView != null){
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.pause);
		if(imageView != null){
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = this.findViewById(R.id.track_title);
		if(textView != null){
			textView.setTextColor(this.activeIconColor);
		}
		textView = this.findViewById(R.id.time_current);
		if(textView != null){
			textView.setTextColor(this.activeIconColor);
		}
		imageView = this.findViewById(R.id.prev);
		if(imageView != null){
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.next);
		if(imageView != null){
			imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later apply the color for the current mode.
		imageView = this.findViewById(R.id.indicator_shuffle);
		if(imageView != null){
			imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = this.findViewById(R.id.indicator_repeat);
		if(imageView != null){
			imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = this.findViewById(R.id.time_total);
		if(textView != null){
			textView.setTextColor(this.activeIconColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background; the title color is always applied, and -1
	 * there means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor){
		if(swatchColor != -1){
			this.toolbarColor = swatchColor;

			LinearLayout layout = this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(titleColor);
	}

	/**
	 * Without the refresh menu item the request is only recorded in progressWhenReady, which
	 * onCreateOptionsMenu reads and the instance state keeps.
	 */
	void startRefreshAnimation(){
		// Start once the refresh menu item exists
		this.progressWhenReady = (this.refreshItem == null);
		if(this.refreshItem != null){
			android.support.v4.view.g.b(this.refreshItem);
		}
	}

	/**
	 * Clearing progressWhenReady also drops a request still waiting for the menu item.
	 */
	private void stopRefreshAnimation(){
		if(this.refreshItem != null){
			android.support.v4.view.g.a(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this,
				this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * One click listener serves both buttons and tells them apart by which; the cancel listener
	 * covers back and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);
		// Both buttons share the listener, so callers must treat every non-positive button as a
		// refusal.
		dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);

		dialogBuilder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending sound and, after the user confirms, opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int ringtoneType, int trackNum){
		this.pendingPermissionRequest = ringtoneType;
		this.pendingRingtoneTrack = trackNum;

		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent changeToSettings = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page of this app rather than
								// the general list.
								changeToSettings.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(changeToSettings, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						pendingPermissionRequest = -1;
						pendingRingtoneTrack = -1;
					}
				});
	}

	/**
	 * The item id is the track index and the group id selects the action; groups 1 to 4 and 6 come
	 * from onTrackContextMenu, and groups 11 to 19 are matched here too. Actions whose conditions
	 * fail still consume the item through the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem){
		int trackNum = menuItem.getItemId();
		// An id of -1 carries no track, so the base class handles it.
		if(trackNum == -1){
			return super.onContextItemSelected(menuItem);
		}

		switch(menuItem.getGroupId()){
			// Showing dialog 3 starts the fetch in onPrepareDialog, which reads pendingTrackItem.
			case 6: // Track info
				if(this.playlist != null){
					AudioItem item = this.playlist.getItem(trackNum);
					if(item != null){
						item.type.isLiveStream();
						this.pendingTrackItem = item;
						this.showDialog(3); // getting track info
					}
				}
				break;

			// Only cacheable, non-live tracks can be downloaded; the play intent is wrapped in a
			// PendingIntent that is sent once the download completes.
			case 11: // Download and play
				if(this.playlist != null){
					AudioItem item = this.playlist.getItem(trackNum);
					if(item != null
							&& item.isCacheable()
							&& !item.type.isLiveStream()){
						// Distinct request codes keep this PendingIntent and the playlist load one
						// below from matching each other.
						int requestCode = RequestCodes.next();

						String title = item.title;

						// Plays the track once the download is complete
						Intent autoPlayIntent = new Intent("com.example.musicapp.audio.action.PLAY",
								null, this, AudioService.class);
						// The intent names the track, playlist id and manager prefix so the
						// service can find the playlist without this activity.
						autoPlayIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", trackNum);
						autoPlayIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
						if(this.playlist != null){
							autoPlayIntent.putExtra(
									"com.example.musicapp.extra.PLAYLIST_ID", this.playlist.id);
						}
						autoPlayIntent.putExtra("com.example.musicapp.extra.PLAYLIST_MANAGER_PREFIX",
								Audio458055_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty()){
							autoPlayIntent.putExtra("com.example.musicapp.extra.TITLE", title);
						}
						// A PendingIntent that reloads the saved playlist travels with the play
						// intent, so the playlist can be restored before playing.
						Intent loadIntent = Audio458055_PlaylistManager.createLoadIntent(this, "Audio458055_playlist.json");
						autoPlayIntent.putExtra(
								"com.example.musicapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, RequestCodes.next(),
										loadIntent,
										0
								)
						);

						// Flags 0 give no immutability or update flags.
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(
								this, requestCode, autoPlayIntent, 0);

						if(autoPlayPendingIntent != null){
							if(this.audioCacheService != null){
								this.audioCacheService.downloadFile(
										item.uri,
										false,
										true,
										autoPlayPendingIntent);
							} else {
								// Without a bound cache service the download is requested by
								// intent, with autoplay and the same PendingIntent.
								Intent autoDownloadIntent = new Intent(
										"com.example.betaku.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);

								autoDownloadIntent.putExtra(
										"com.example.betaku.extra.FROM_URI", item.uri);
								autoDownloadIntent.putExtra("com.example.betaku.extra.AUTOPLAY", true);

								autoDownloadIntent.putExtra(
										"com.example.betaku.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

								this.startService(autoDownloadIntent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			case 12: // Cache
				if(this.playlist != null){
					AudioItem audioItem = this.playlist.getItem(trackNum);
					if(audioItem != null
							&& audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()){
						// Caching without autoplay goes straight to the bound service or, unbound,
						// through a DOWNLOAD intent with AUTOPLAY false.
						if(this.audioCacheService != null){
							this.audioCacheService.download(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent(
								"com.example.betaku.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.betaku.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.example.betaku.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
				}
				break;

			case 13: // Cancel download
				if(this.playlist != null
						&& this.audioCacheService != null){
					AudioItem audioItem = this.playlist.getItem(trackNum);
					if(audioItem != null){
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;

						if(cacheService.cacheMap != null && uri != null && uri.length() > 0){
							CacheItem.CacheState cacheState
								= cacheService.cacheMap.getState(uri);
							// Only queued or downloading entries can be cancelled; the cancel
							// intent names the URI, a timestamp and the cache file in use.
							if(cacheState == CacheItem.CacheState.QUEUED
									|| cacheState == CacheItem.CacheState.DOWNLOADING){
								Intent intent = new Intent(
										"com.example.betaku.FileDownloader.action.CANCEL", null,
										cacheService.getApplicationContext(),
										FileDownloader.class);
								intent.putExtra("com.example.betaku.extra.FROM_URI", uri);
								intent.putExtra("com.example.betaku.extra.TIMESTAMP",
										System.currentTimeMillis());
								intent.putExtra("com.example.betaku.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
								cacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;

			// Both groups play the chosen track.
			case 14: // Select
			case 15:
				this.playTrackAt(trackNum);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;

			// Pause and stop apply only when the service holds this playlist and the chosen track
			// is its current one.
			case 16: // Pause
				boolean possible = (this.audioService != null
						&& this.playlist != null
						&& (this.playlist.isSameAs(this.audioService.getPlaylist()))
						&& this.playlist.isCurrentIndex(trackNum));

				if(possible){
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(pauseIntent);
					return true;
				}
				break;

			case 17: // Stop
				possible = (this.audioService != null
						&& this.playlist != null
						&& (this.playlist.isSameAs(this.audioService.getPlaylist()))
						&& this.playlist.isCurrentIndex(trackNum));

				if(possible){
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(stopIntent);
					return true;
				}
				break;

			// The current track is first rewound and auto-resume turned off, then its cached copy
			// is deleted; other tracks are deleted only with a bound cache service.
			case 18: // Delete cached item
				if(this.audioService != null && this.playlist != null){
					boolean deleted = false;

					if(this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackNum)){
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null){
							this.audioCacheService.delete(
								this.playlist.getUri(trackNum));
						}
						deleted = true;
					} else if(this.audioCacheService != null){
						this.audioCacheService.delete(
							this.playlist.getUri(trackNum));
						deleted = true;
					}

					if(deleted){
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// The file is deleted through the bound cache service or, unbound, through a DELETE
			// intent.
			case 19: // Delete file
				if(this.playlist != null){
					AudioItem item = this.playlist.getItem(trackNum);
					if(item != null){
						if(this.audioCacheService != null){
							this.audioCacheService.delete(item.uri);
							return true;
						} else {
							Intent deleteIntent = new Intent("com.example.betaku.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.betaku.extra.FROM_URI", item.uri);
							startService(deleteIntent);
							return true;
						}
					}
				}
				break;

			// Groups 1 to 3 first need the write-settings grant, then setSoundWithPermission
			// checks storage permission.
			case 1:
				if(this.showRingtoneOption){
					if(this.canWriteSettings()){
						this.setSoundWithPermission(1, trackNum);
						return true;
					} else {
						this.requestWriteSettings(1, trackNum);
						return true;
					}
				}
				break;

			case 2:
				if(this.showNotificationOption){
					if(this.canWriteSettings()){
						this.setSoundWithPermission(2, trackNum);
						return true;
					} else {
						this.requestWriteSettings(2, trackNum);
						return true;
					}
				}
				break;

			case 3:
				if(this.showAlarmOption){
					if(this.canWriteSettings()){
						this.setSoundWithPermission(3, trackNum);
						return true;
					} else {
						this.requestWriteSettings(3, trackNum);
						return true;
					}
				}
				break;

			// The share text comes from formatTrackLabel, falling back to the activity's label; a
			// missing track or playlist shows an error toast and starts nothing.
			case 4:
				if(this.showShareOption){
					String text;
					Intent intent = null;
					int stringId;

					if(this.playlist != null){
						AudioItem item = this.playlist.getItem(trackNum);
						if(item != null){
							text = formatTrackLabel(item);
							if(text.length() == 0){
								text = getString(R.string.listening_to,
									ActivityLabels.getLabel(this, this.activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							stringId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, stringId,
								Toast.LENGTH_LONG).show();
						}
					} else {
						stringId = R.string.error_no_playlist;
						Toast.makeText(this, stringId,
							Toast.LENGTH_LONG).show();
					}

					if(intent != null){
						this.startActivity(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Groups that break out of the switch end here, so the item counts as handled.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Request codes 1 to 3 are the sound kinds from setSoundWithPermission, and
		// pendingRingtoneTrack holds the track index. An empty grantResults, from an interrupted
		// request, counts as denied.
		switch(requestCode){
			case 1:
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
						this.startSetRingtoneService(this.pendingRingtoneTrack,
												RingtoneManager.TYPE_RINGTONE);
					}
				break;

			case 2:
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
						this.startSetRingtoneService(this.pendingRingtoneTrack,
												RingtoneManager.TYPE_NOTIFICATION);
					}
				break;

			case 3:
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
						this.startSetRingtoneService(this.pendingRingtoneTrack,
												RingtoneManager.TYPE_ALARM);
					}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including those passed to the base class.
		this.pendingPermissionRequest = -1;
		this.pendingRingtoneTrack = -1;
	}

	@Override
	protected boolean isParentReachable(){
		// Delegates to the shared checker with the name "material".
		return materialChecker.isReachable(this, "material");
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts its current track, or track 0
	 * without a playlist. Previous and next go through the service when it holds this playlist, or
	 * only move the local selection otherwise. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS.
	 */
	@Override
    public void onClick(View view){
    	RecyclerView.Adapter adapter;
    	Intent serviceIntent;

    	if(view != null){
			switch(view.getId()){
				// setPlaylist replaces whatever the service was playing before the play action is
				// sent.
				case R.id.play:
					if(this.audioService != null){
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;

						serviceIntent = new Intent(this.audioService.getPlayAction(),
								null, this, this.audioService.getClass());
						serviceIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX",
								(this.playlist != null ? this.playlist.getCurrentIndex() : 0));
						serviceIntent.putExtra("com.example.musicapp.extra.PLAYER_TYPE", 0);
						this.startService(serviceIntent);

						getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if(this.audioService != null){
						serviceIntent = new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());
						this.startService(serviceIntent);
					}
					break;

				case R.id.stop:
					if(this.audioService != null){
						serviceIntent = new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());
						this.startService(serviceIntent);
					}
					break;

				// Without the service on this playlist, only the local selection moves and the
				// list is redrawn; no playback starts.
				case R.id.prev:
					if(this.isPlayingThisPlaylist()){
						serviceIntent = new Intent(this.audioService.getPreviousAction(),
								null, this, this.audioService.getClass());
						this.startService(serviceIntent);
					} else if(this.playlist != null){
						this.playlist.previous();
						adapter = this.playlistView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if(this.isPlayingThisPlaylist()){
						serviceIntent = new Intent(this.audioService.getNextAction(),
								null, this, this.audioService.getClass());
						this.startService(serviceIntent);
					} else if(this.playlist != null){
						this.playlist.next(Playlist.AdvanceMode.MANUAL);
						adapter = this.playlistView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// The current mode is read from preferences, so the toggle follows the stored
				// mode.
				case R.id.indicator_shuffle:
					if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS becomes
				// OFF, each with its own toast.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch(mode){
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
    		}
    	}
    }

	/**
	 * Builds the track menu only for a valid index; every entry uses the track index as its item
	 * id and the action as its group, matching onContextItemSelected.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int trackIndex){
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)){
			AudioItem item = this.playlist.getItem(trackIndex);

			if(item != null){
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; otherwise the header falls back
				// to the generic title.
				menu.add(6, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs phone service; notification and alarm do not.
			if(this.showRingtoneOption
					&& this.hasPhoneService()){
				menu.add(1, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(this.showNotificationOption){
				menu.add(2, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(this.showAlarmOption){
				menu.add(3, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(this.showShareOption){
				menu.add(4, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio458055_activity_title);
	}

	/**
	 * The same array onCreate searches for activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray(){
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	/**
	 * Negative indices, as for no selection, are ignored.
	 */
	@Override
	public void onTrackSelected(int index){
		if(index < 0){
			return;
		}

		this.playTrackAt(index);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track, hands the playlist to the service and sends the play action with the
	 * index. If the service is not bound yet, it is bound with the same intent and the controls
	 * update on connection.
	 */
	private void playTrackAt(int trackNumber){
		// Update track selection in playlist
		if(this.playlist != null){
			this.playlist.setCurrentIndex(trackNumber);
		}

		AudioItem item = null;
		// The item is read from the adapter's playlist; with no adapter or item nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		if(adapter != null){
			Playlist list = adapter.playlist;
			if(list != null){
				item = list.getItem(trackNumber);
			}
		}
		if(item != null && this.audioService != null){
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);

			Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			startServiceIntent.putExtra("com.example.musicapp.extra.TRACK_INDEX", trackNumber);
			startService(startServiceIntent);
			// Clearing the cached title view makes updatePlaybackControls write the new track's
			// title.
			this.titleView = null;

			// Until bound, the controls are left for onServiceConnected to refresh.
			if(!this.serviceBound){
				this.bindRequested = true;
				this.bindService(startServiceIntent,
						this.audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	/**
	 * The running flag prevents a second schedule; the first toggle happens after the controller's
	 * interval.
	 */
	private void startProgressBlink(){
		if(this.blinkController != null){
			BlinkController controller = this.blinkController;
			// An already running blink is left as it is, so repeated Paused broadcasts do not
			// stack runs.
			if(!controller.running){
				controller.handler.postDelayed(controller.blinkRunnable, controller.interval);
				controller.running = true;
			}
		}
	}

	/**
	 * Needs the cached time view; without it nothing is stopped and the running flag stays set.
	 * Otherwise the time ends visible.
	 */
	void stopProgressBlink(){
		if(this.blinkController != null && this.currentTimeView != null){
			BlinkController controller = this.blinkController;
			controller.handler.removeCallbacks(controller.blinkRunnable);
			controller.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
