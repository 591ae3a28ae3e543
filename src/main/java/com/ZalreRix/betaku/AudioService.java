/*
 * Owns one MediaPlayer at a time and drives it through Preparing, Playing, Paused and Stopped,
 * broadcasting every state change, track change and error through LocalBroadcastManager. Commands
 * arrive as start intents, while bound clients use the public getters and setters through the
 * binder. A playlist reaches it through setPlaylist or, from the playlist manager's thread,
 * through the static running reference and the main-thread handler. The cache is consulted only
 * through getCachedPath, each time a track starts.
 */
package com.ZalreRix.betaku;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer: a bundled track from the
 * playlist's asset folder, a track the cache holds from its file, any other from its url. Clients
 * bind to it, send it PLAY, PAUSE, STOP, NEXT and PREVIOUS, and follow its broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.example.musicapp.audio.action.";
	private static final String EXTRA = "com.example.musicapp.extra.";
	private static final String BROADCAST = "com.example.musicapp.broadcast.";
	/**
	 * The shared cache file that the player switches the cache service to.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this instance, so
	 * handOver reaches the live service or nobody.
	 */
	private static AudioService running;

	/**
	 * Where the next prepared track starts, in milliseconds.
	 */
	public int startPosition;
	/**
	 * Set while a PLAY waits for its playlist to be loaded, and played when it arrives.
	 */
	private boolean autoResume;
	private String pendingPlaylistId;
	/**
	 * -1 means no particular track; playTrack then falls back to the current or first track.
	 */
	private int pendingTrack = -1;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only when the current track is fetched from its url, neither asset nor cached file.
	 */
	private boolean streaming;
	private MediaPlayer player;
	/**
	 * Kept from the last start intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	/**
	 * Hands a loaded playlist to the running service; see onPlaylistArrived.
	 */
	static void onPlaylistLoaded(Playlist playlist){
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist){
		handOver(playlist);
	}

	/**
	 * Called on the playlist manager's thread; the service takes the playlist on its own.
	 */
	private static void handOver(final Playlist playlist){
		final AudioService service = running;
		if(service != null && playlist != null){
			// The handler was made in onCreate on the main thread, so onPlaylistArrived runs on
			// the same thread as command handling.
			service.handler.post(new Runnable(){
				@Override
				public void run(){
					service.onPlaylistArrived(playlist);
				}
			});
		}
	}

	/**
	 * The path of the cache's complete copy of a track, or null when it holds none.
	 */
	static String getCachedPath(String uri){
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
		// The file is checked as well because an entry can still say cached after its file has
		// gone; a missing file makes the track stream from its url.
		if(map != null && map.isCached(uri) && new File(map.getPath(uri)).exists()){
			return map.getPath(uri);
		}
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		this.handler = new Handler();
		running = this;
	}

	@Override
	public void onDestroy(){
		this.releasePlayer();
		if(running == this){
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String action = intent.getAction();
			// A start intent without PLAYER_TYPE keeps the previous value instead of resetting it.
			this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
			if(this.getPlayAction().equals(action)){
				this.play(intent);
			} else if(this.getPauseAction().equals(action)){
				this.pause();
			} else if(this.getStopAction().equals(action)){
				this.stop();
			} else if(this.getNextAction().equals(action) && this.playlist != null){
				this.skipTo(this.playlist.next(Playlist.AdvanceMode.MANUAL));
			} else if(this.getPreviousAction().equals(action) && this.playlist != null){
				this.skipTo(this.playlist.previous());
			}
		}
		// START_NOT_STICKY: a service killed by the system is not restarted until a new command
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * PLAY resumes the paused track when that is the one asked for, and otherwise plays
	 * TRACK_INDEX. A PLAYLIST_ID that is not the service's playlist is loaded first through
	 * PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent){
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A different playlist ends the request here: it plays later in onPlaylistArrived, and
		// without a load intent the PLAY is dropped.
		if(playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))){
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if(loadIntent != null){
				this.pendingPlaylistId = playlistId;
				this.pendingTrack = index;
				this.autoResume = true;
				try {
					loadIntent.send();
				} catch(PendingIntent.CanceledException e){
					// A cancelled load intent means the playlist never arrives, so no PLAY is left
					// waiting for it.
					this.autoResume = false;
				}
			}
			return;
		}
		// Paused is only set by pause while a prepared player exists, so start is called on a live
		// player; index -1 or the same item resumes, so PLAY with the paused track's index
		// continues where it stopped instead of restarting.
		if(this.state == PlaybackState.Paused && this.playlist != null
				&& (index == -1 || AudioItem.isSame(this.playlist.getItem(index), this.currentItem))){
			this.player.start();
			this.setState(PlaybackState.Playing);
			return;
		}
		this.playTrack(index);
	}

	/**
	 * A PLAY that waited for this playlist plays now; else a newer copy of the service's own
	 * playlist takes its place.
	 */
	private void onPlaylistArrived(Playlist playlist){
		if(this.autoResume && playlist.id != null && playlist.id.equals(this.pendingPlaylistId)){
			this.autoResume = false;
			this.playlist = playlist;
			this.playTrack(this.pendingTrack);
		} else if(playlist.isSameAs(this.playlist)){
			// The track that plays stays the current one.
			int index = playlist.items.indexOf(this.currentItem);
			if(index != -1){
				playlist.setCurrentIndex(index);
			}
			this.playlist = playlist;
		}
	}

	private void skipTo(int index){
		if(index >= 0){
			this.playTrack(index);
		}
	}

	/**
	 * Prepares the track at index, or the current (else the first) track for an index that is
	 * not in the playlist.
	 */
	private void playTrack(int index){
		if(this.playlist == null){
			return;
		}
		if(!this.playlist.isValidIndex(index)){
			// An index of 7 in a five-track list plays the current track when that index is valid,
			// else track 0.
			index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
		}
		AudioItem item = this.playlist.getItem(index);
		if(item == null){
			return;
		}
		this.playlist.setCurrentIndex(index);
		// The old player is released before the new one is made, so the service never holds two
		// players.
		this.releasePlayer();
		this.currentItem = item;
		this.streaming = false;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			String cachedPath = getCachedPath(item.uri);
			// Order of sources: a bundled asset always wins, then a complete cached copy, and only
			// then the url, the one case that sets streaming.
			if(item.isAsset()){
				AssetFileDescriptor file = this.getAssets().openFd(item.getAssetPath(this.playlist.folder));
				this.player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed at once.
				file.close();
			} else if(cachedPath != null){
				this.player.setDataSource(cachedPath);
			} else {
				this.player.setDataSource(item.uri);
				this.streaming = true;
			}
			this.setState(PlaybackState.Preparing);
			// Clients hear of the new track before preparation finishes; playback itself starts in
			// onPrepared.
			this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", this.getNowPlayingText()));
			this.player.prepareAsync();
		} catch(IOException e){
			this.fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp){
		// startPosition is not cleared here, so it applies to every track prepared while it stays
		// above zero.
		if(this.startPosition > 0){
			mp.seekTo(this.startPosition);
		}
		mp.start();
		this.setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist's repeat mode picks the next one, or playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp){
		// AUTOMATIC lets the playlist's repeat mode choose; a negative index stops playback.
		int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if(next >= 0){
			this.playTrack(next);
		} else {
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		this.fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would start the next track.
		return true;
	}

	private void fail(){
		// Releasing first leaves no player for pause, seekTo or the position getters to touch once
		// the state is Stopped.
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
		this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				this.getString(R.string.error_unable_to_play, this.getNowPlayingText())));
	}

	private void pause(){
		if(this.state == PlaybackState.Playing){
			this.player.pause();
			this.setState(PlaybackState.Paused);
		}
	}

	private void stop(){
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
	}

	private void releasePlayer(){
		if(this.player != null){
			this.player.release();
			this.player = null;
		}
	}

	private void setState(PlaybackState state){
		this.state = state;
		if(this.playlist != null){
			// The state is mirrored onto the playlist object, and STATE_CHANGED goes out even when
			// the state did not change.
			this.playlist.playbackState = state;
		}
		this.broadcast(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", this.playerType));
	}

	private void broadcast(Intent intent){
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcaster.sendBroadcast(intent);
	}

	public void seekTo(int position){
		// Only Playing or Paused guarantee a prepared player; during Preparing or Stopped the seek
		// is ignored and nothing is broadcast.
		if(this.isActive()){
			this.player.seekTo(position);
			this.broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public void setPlaylist(Playlist playlist){
		this.playlist = playlist;
	}

	public Playlist getPlaylist(){
		return this.playlist;
	}

	public void setAutoResume(boolean autoResume){
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode mode){
		if(this.playlist != null){
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode(){
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode(){
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem(){
		return this.currentItem;
	}

	public String getNowPlayingText(){
		if(this.currentItem == null){
			return "";
		}
		return (this.currentItem.title != null && this.currentItem.title.length() > 0)
				? this.currentItem.title : this.currentItem.uri;
	}

	public PlaybackState getState(){
		return this.state;
	}

	public boolean isPlaying(){
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused(){
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped(){
		return this.state == PlaybackState.Stopped;
	}

	public boolean isActive(){
		return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
	}

	public boolean isStreaming(){
		// The flag stays set after stop, so the state check keeps a stopped track from reading as
		// streaming.
		return this.streaming && this.state != PlaybackState.Stopped;
	}

	public int getCurrentPosition(){
		// -1 means no position while Preparing or Stopped, when the player is absent or not yet
		// prepared.
		return this.isActive() ? this.player.getCurrentPosition() : -1;
	}

	public int getDuration(){
		return this.isActive() ? this.player.getDuration() : -1;
	}

	public String getPlayAction(){
		return ACTION + "PLAY";
	}

	public String getPauseAction(){
		return ACTION + "PAUSE";
	}

	public String getStopAction(){
		return ACTION + "STOP";
	}

	public String getNextAction(){
		return ACTION + "NEXT";
	}

	public String getPreviousAction(){
		return ACTION + "PREVIOUS";
	}
}
