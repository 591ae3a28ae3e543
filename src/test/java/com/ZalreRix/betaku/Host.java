/*
 * Each test builds a fresh Host, which clears static state left by the previous test and creates
 * and binds AudioService and AudioCacheService. Started-service intents, worker loopers,
 * AsyncTasks on the paused background executor and the main looper are all pumped by settle, which
 * tests call after each action. Services live in one map keyed by class name, so service() returns
 * the same instance until settle destroys one that stopped itself; the next lookup then builds a
 * new one.
 */
package com.ZalreRix.betaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part under Robolectric, which runs no service by itself: it creates each
 * service once, hands it every intent the app starts, connects the bound services, gives every
 * data source of the media player a duration, and waits for background work.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks are routed here and run only when settle calls runAll, so they never run behind
	 * the test's back.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * One instance per service class name; entries removed by settle are rebuilt on the next
	 * lookup.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Bind intents, which Robolectric also lists among started services and settle must skip.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Incremented for every delivered start, so each onStartCommand gets a new id: 1, 2, 3 and so
	 * on.
	 */
	private int startId;
	/** The duration of every track, in milliseconds. */
	int trackDuration = 60000;
	/**
	 * Bound in the constructor and never destroyed by settle, so tests may keep these references.
	 */
	final AudioService audio;
	final AudioCacheService cache;

	Host(){
		// Robolectric keeps the app's classes, and their static state, from one test to the next:
		// the last test's screens would still be listening.
		try {
			// Clearing the LocalBroadcastManager singleton makes getInstance build a new one,
			// dropping receivers registered by earlier tests.
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch(ReflectiveOperationException e){
			throw new IllegalStateException(e);
		}
		// The cache map registered for audio_cache.dat and the manager's current playlist are
		// static too and are cleared here.
		AudioCacheService.registerMap("audio_cache.dat", null);
		Audio458055_PlaylistManager.setCurrentPlaylist(null);
		ShadowPausedAsyncTask.overrideExecutor(this.background);
		// The lambda reads trackDuration for each data source, so a test may change it after the
		// Host is built but before playback starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(this.trackDuration, 0));
		// AudioService is bound with its START action; the cache service with a plain intent.
		this.audio = this.bind(new Intent("com.example.musicapp.audio.action.START", null, this.app, AudioService.class));
		this.cache = this.bind(new Intent(this.app, AudioCacheService.class));
	}

	private <T extends Service> T bind(Intent intent){
		T service = this.service(intent.getComponent().getClassName());
		this.bindIntents.add(intent);
		// Registers the service's binder for this intent, so a bindService call from the app
		// connects to this instance.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className){
		// computeIfAbsent builds, creates and keeps the service the first time its class is asked
		// for.
		return (T) this.services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
			} catch(ClassNotFoundException e){
				throw new IllegalStateException(e);
			}
		});
	}

	/** Starts the player screen and lets it settle. */
	ActivityController<Audio458055> start(){
		// setup() runs create, start and resume; settle then delivers whatever the screen started.
		ActivityController<Audio458055> controller = Robolectric.buildActivity(Audio458055.class).setup();
		this.settle();
		return controller;
	}

	/** The local broadcasts of that action from now on. */
	List<Intent> listen(String action){
		List<Intent> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// The filter also carries the default category, so broadcasts sent with that category
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is never unregistered; the next Host drops it along with the broadcast
		// manager.
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** The worker looper of an IntentService, created if need be. */
	Looper worker(Class<? extends IntentService> type){
		// Reads IntentService's private looper field by reflection; asking for it creates the
		// service if none exists.
		return ReflectionHelpers.getField(this.service(type.getName()), "mServiceLooper");
	}

	/** Runs started services, their worker threads and the main looper until all is quiet. */
	void settle(){
		// At most 200 rounds; a round that finds nothing to do ends the wait, and an app still
		// busy after the last round throws.
		for(int round = 0; round < 200; round++){
			boolean busy = false;
			Intent intent;
			// Delivers each pending start; handlers may start more, which this same loop picks up.
			while((intent = shadowOf(this.app).getNextStartedService()) != null){
				// Robolectric lists the intents of bindService here too; they start nothing.
				if(!this.bindIntents.stream().anyMatch(intent::filterEquals)){
					Service service = this.service(intent.getComponent().getClassName());
					service.onStartCommand(intent, 0, ++this.startId);
					busy = true;
				}
			}
			for(Looper looper : ShadowLooper.getAllLoopers()){
				ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);
				// Paused loopers are left alone, which is how tests hold a worker's queue.
				if(looper != Looper.getMainLooper() && !shadow.isPaused() && !shadow.isIdle()){
					shadow.idle();
					busy = true;
				}
			}
			// Background tasks run first and the main looper is idled after them, so their posted
			// results are handled in the same round.
			busy |= this.background.runAll() > 0;
			if(!shadowOf(Looper.getMainLooper()).isIdle()){
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			// A service that stopped itself is destroyed, as the system does.
			for(Service service : this.services.values().toArray(new Service[0])){
				// Bound services are kept even after stopSelf, as the system keeps a bound service
				// alive.
				if(shadowOf(service).isStoppedBySelf() && service != this.audio && service != this.cache){
					service.onDestroy();
					// Removing by value drops the map entry, so the next service() call for that
					// class builds a fresh instance.
					this.services.values().remove(service);
					busy = true;
				}
			}
			if(!busy){
				return;
			}
		}
		throw new IllegalStateException("the app never settles");
	}
}
