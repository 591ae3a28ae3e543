/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * phase as a PlaylistStatus in a field and in private shared preferences, and reports results
 * through local broadcasts. onHandleIntent handles the LOAD, EXPAND and SAVE actions. LOAD reads a
 * file through Playlist.FileStore. EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources using Playlist.PlaylistBuilder. SAVE writes the static current
 * playlist back to a file. The static currentPlaylist outlives service instances and is replaced
 * after each successful load or expand. CANCEL is caught in onStartCommand so it reaches the
 * loader and expander while a queued intent is still running.
 */
package com.ZalreRix.betaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458055_PlaylistManager extends IntentService {
	/**
	 * Used for both reading and writing; CANCEL and onDestroy stop it by setting its state to
	 * CANCELLED.
	 */
	private volatile Playlist.FileStore loader;
	/**
	 * Created only by EXPAND; CANCEL and onDestroy call cancel() on it, and a cancelled builder
	 * also makes a later LOAD report CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared in this class, so once set it blocks the rest of this
	 * instance's LOAD and EXPAND work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value persisted by setStatus, and the broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	private static Playlist currentPlaylist;

	public Audio458055_PlaylistManager() {
		super("Audio458055_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra defaults to one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action.LOAD", null, context,
				Audio458055_PlaylistManager.class);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, a FAILED load, a stale file, a missing file or an I/O error.
	 * The cancelled and FAILED paths leave the status as LOADING, which the caller set.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		this.loader = new Playlist.FileStore();
		Playlist playlist = null;
		if (this.loader == null) {
			return playlist;
		}
		try {
			// The clock is read before the load, so age is measured from when loading began.
			final long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, fileName);
			if (this.loader.isCancelled() || this.loader.state == Playlist.FileStore.State.FAILED) {
				return null;
			}
			// Reject a stored playlist older than the allowed age (a non-positive age accepts any)
			final long age = currentTimeMillis - this.loader.timestamp;
			// A timestamp later than now also counts as stale. With maxAge = 86400000, a file saved
			// 25 h ago gives 90000000 > maxAge, so the result is STALE.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService receives the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
			playlist = new Playlist(this.loader, this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.betaku.Audio458055.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.example.betaku.Audio458055.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio458055_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty file name fails at once with ERROR_SAVING. Otherwise the loader state goes
	 * from RUNNING to DONE, or to FAILED if the write throws, and PLAYLIST_SAVED is sent only
	 * after the stream has closed.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.FileStore(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.state = Playlist.FileStore.State.RUNNING;
			DataOutputStream dataOutput = null;
			try {
				try {
					// An existing file with this name is overwritten.
					dataOutput = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)));
					this.loader.write(dataOutput);
					this.loader.state = Playlist.FileStore.State.DONE;
				} catch (IOException ex) {
					this.loader.state = Playlist.FileStore.State.FAILED;
					throw ex;
				}
			} finally {
				// Flushing before close pushes the buffered bytes to the file. An exception here
				// reaches the outer catch and turns the result into ERROR_SAVING.
				if (dataOutput != null) {
					try {
						dataOutput.flush();
						dataOutput.close();
					} catch (IOException ex2) {
						throw ex2;
					}
				}
			}
			this.setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
			this.broadcaster.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.betaku.Audio458055.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio458055_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so a caller can check progress without holding a
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, and onCreate runs before onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while saving, so an in-progress write keeps its state and only a
		// pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.state == Playlist.FileStore.State.PENDING || this.loader.state == Playlist.FileStore.State.RUNNING)) {
			this.loader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (this.expander != null &&
				(this.expander.state == Playlist.PlaylistBuilder.State.PENDING || this.expander.state == Playlist.PlaylistBuilder.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.betaku.Audio458055.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME");
				// Without the extra, a stored playlist older than 86400000 ms (one day) is
				// rejected as STALE.
				final long maxAge = intent.getLongExtra("com.example.betaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAge);
				// Cancellation is checked even when a playlist came back, so a CANCEL that arrives
				// during loading wins over the result.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist, which later
						// EXPAND and SAVE intents use.
						Audio458055_PlaylistManager.currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						this.broadcaster.sendBroadcast(loadedIntent);
						return;
					}
				} else {
					// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.example.betaku.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", fileName);
					this.broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			} else {
				if ("com.example.betaku.Audio458055.PlaylistManager.action.EXPAND".equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					final Playlist currentPlaylist = Audio458055_PlaylistManager.currentPlaylist;
					Playlist playlist = null;
					if (currentPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
						return;
					}
					final String id = currentPlaylist.id;
					// Missing extras give 0, and getStringArray rejects that id with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = true;
					// Saving needs the flag set to true and a non-empty name. A null name still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName) || !intent.getBooleanExtra("com.example.betaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = false;
					}
					if (!this.cancelled) {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The new builder takes the current playlist's id and name, then
								// copies its metadata, and addTracks appends entries from the four
								// parallel arrays.
								this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder builder = this.expander;
									builder.author = currentPlaylist.author;
									builder.category = currentPlaylist.category;
									builder.description = currentPlaylist.description;
									builder.artwork = currentPlaylist.artwork;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					// The builder may have been cancelled by CANCEL while addTracks or build was
					// running.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist before the broadcast goes
						// out, as with a loaded one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio458055_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, fileName);
							return;
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
					return;
				}
				// Any other action, including CANCEL once it reaches the queue, is ignored.
				if (!"com.example.betaku.Audio458055.PlaylistManager.action.SAVE".equals(action)) {
				} else {
					// Saves whatever playlist is current; when none is set, savePlaylist reports
					// ERROR_SAVING and broadcasts an error.
					this.setStatus(PlaylistStatus.SAVING);
					this.savePlaylist(Audio458055_PlaylistManager.currentPlaylist,
							intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME"));
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancellation is handled here so it takes effect while a queued intent is still running
		if (intent != null && "com.example.betaku.Audio458055.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// The CANCEL intent still goes to super.onStartCommand, which queues it;
			// onHandleIntent then ignores that action.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
