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

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand. Each status change is written to shared preferences so that the
 * static query methods can read it from any context.
 */
public class Audio458055_PlaylistManager extends IntentService {
	private volatile Playlist.FileStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status;
	private static Playlist currentPlaylist;

	public Audio458055_PlaylistManager() {
		super("Audio458055_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
	 * onHandleIntent uses 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(final Context context, final String s) {
		final Intent intent = new Intent("com.example.betaku.Audio458055.PlaylistManager.action.LOAD", null, context,
				Audio458055_PlaylistManager.class);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.example.betaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. On cancel or a FAILED
	 * state the status is left as it was.
	 */
	private Playlist loadPlaylist(final String s, final long n) {
		this.loader = new Playlist.FileStore();
		Playlist playlist = null;
		if (this.loader == null) {
			return playlist;
		}
		try {
			final long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, s);
			if (this.loader.isCancelled() || this.loader.state == Playlist.FileStore.State.FAILED) {
				return null;
			}
			// Reject a stored playlist older than the allowed age (a non-positive age accepts any)
			final long currentTimeMillis2 = currentTimeMillis - this.loader.timestamp;
			// A timestamp later than now also counts as stale. With n = 86400000, a file saved 25
			// h ago gives 90000000 > n, so the result is STALE.
			if (n > 0L && (currentTimeMillis2 < 0L || currentTimeMillis2 > n)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = new Playlist(this.loader, this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before the status broadcast goes out in onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex2) {
			ex2.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored text must be an enum constant name, or
	 * valueOf throws; setStatus always writes name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.betaku.Audio458055.PlaylistManager", 0);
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
	 * A null or empty file name is reported as ERROR_SAVING with an error broadcast, and nothing
	 * is written.
	 */
	private void savePlaylist(final Playlist playlist, final String s) {
		if (playlist == null || s == null || "".equals(s)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(s, null);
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
					// Mode 0 is MODE_PRIVATE, so an existing file with this name is overwritten.
					dataOutput = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(s, 0)));
					this.loader.write(dataOutput);
					this.loader.state = Playlist.FileStore.State.DONE;
				} catch (IOException ex) {
					// The loader is marked FAILED before the exception reaches the outer catch.
					this.loader.state = Playlist.FileStore.State.FAILED;
					throw ex;
				}
			} finally {
				// The stream is flushed and closed before SAVED is reported. A failure on close
				// also ends as ERROR_SAVING.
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
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", s);
			this.broadcaster.sendBroadcast(intent);
		} catch (IOException ex3) {
			ex3.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(s, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.betaku.Audio458055.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so call setStatus before this.
	 */
	private void broadcastError(final String s, final String s2) {
		final Intent intent = new Intent();
		intent.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.example.betaku.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null) {
			intent.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", s);
		}
		if (s2 != null) {
			intent.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", s2);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio458055_PlaylistManager.currentPlaylist;
	}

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
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress keeps its state.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.state == Playlist.FileStore.State.PENDING || this.loader.state == Playlist.FileStore.State.RUNNING)) {
			this.loader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (this.expander != null &&
				(this.expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING || this.expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING)) {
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
				final String stringExtra = intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME");
				final long longExtra = intent.getLongExtra("com.example.betaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (stringExtra == null || "".equals(stringExtra)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
				// Cancellation takes precedence over the load result, even when a playlist was
				// loaded.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(stringExtra, null);
					return;
				}
				if (loadPlaylist != null) {
					if (loadPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// The static playlist is replaced before listeners are told it loaded.
						Audio458055_PlaylistManager.currentPlaylist = loadPlaylist;
						intent2.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", stringExtra);
						intent2.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
						this.broadcaster.sendBroadcast(intent2);
						return;
					}
				} else {
					final Intent intent3 = new Intent();
					intent3.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent3.addCategory("android.intent.category.DEFAULT");
					// The STATUS extra gives the reason, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent3.putExtra("com.example.betaku.PlaylistManager.extra.STATUS", this.status.name());
					intent3.putExtra("com.example.betaku.PlaylistManager.extra.FILENAME", stringExtra);
					this.broadcaster.sendBroadcast(intent3);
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
					// Each resource id must name a string array. The default of 0 is not a valid
					// resource id.
					final int intExtra = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.FILES_RES_ID", 0);
					final int intExtra2 = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int intExtra3 = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int intExtra4 = intent.getIntExtra("com.example.betaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String stringExtra2 = intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME");
					boolean b = true;
					// Saving happens only when the flag is set and the name is not empty. A
					// missing name with the flag set reaches savePlaylist and ends as
					// ERROR_SAVING.
					if ("".equals(stringExtra2) || !intent.getBooleanExtra("com.example.betaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						b = false;
					}
					if (!this.cancelled) {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) {
									final String[] stringArray = resources.getStringArray(intExtra);
									final String[] stringArray2 = resources.getStringArray(intExtra2);
									final String[] stringArray3 = resources.getStringArray(intExtra3);
									final String[] stringArray4 = resources.getStringArray(intExtra4);
									final Playlist.PlaylistBuilder builder = this.expander;
									builder.author = currentPlaylist.author;
									builder.category = currentPlaylist.category;
									builder.description = currentPlaylist.description;
									builder.artwork = currentPlaylist.artwork;
									playlist = builder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
								}
							}
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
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
							final Intent intent4 = new Intent();
							intent4.setAction("com.example.betaku.Audio458055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent4.addCategory("android.intent.category.DEFAULT");
							Audio458055_PlaylistManager.currentPlaylist = playlist;
							intent4.putExtra("com.example.betaku.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(intent4);
						}
						if (b) {
							this.savePlaylist(playlist, stringExtra2);
							return;
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
						return;
					}
					return;
				}
				if (!"com.example.betaku.Audio458055.PlaylistManager.action.SAVE".equals(action)) {
					// CANCEL needs no work here because onStartCommand has already acted on it.
					final boolean equals = "com.example.betaku.Audio458055.PlaylistManager.action.CANCEL".equals(action);
				} else {
					this.setStatus(PlaylistStatus.SAVING);
					this.savePlaylist(Audio458055_PlaylistManager.currentPlaylist,
							intent.getStringExtra("com.example.betaku.PlaylistManager.extra.FILENAME"));
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2) {
		// Cancellation is handled here so it takes effect while a queued intent is still running
		if (intent != null && "com.example.betaku.Audio458055.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag is read by the worker thread and is never reset on this instance.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.FileStore.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, n, n2);
	}
}
