/*
 * Keeps an audio cache map for one selected cache file, starts downloads into it through a
 * downloader service and loads and saves cache files through loader and saver services. Each of
 * those services reports back by local broadcast, and four inner receivers turn the reports into
 * updates of the current map, of the set of pending URIs and of the count of running downloads,
 * then rebroadcast them as AudioCache broadcasts. The receivers and helpers share currentFile,
 * cacheMap, loadingFile, savingFile, queuedFile, pendingDownloads and activeDownloads, plus a
 * static registry of maps by file name. onCreate must run before anything else, since it sets the
 * broadcaster and registers the receivers. When the last counted download ends, the map is saved
 * if it changed and the foreground notification is dropped.
 */
package com.ZalreRix.betaku;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offers the cache operations both to bound clients, through the accessors at the end, and to
 * started intents handled in onStartCommand; every public accessor works on whichever map is
 * current at the time of the call.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Set only when the saver reports SAVED for the file being saved; compared with lastUsedTime
     * to decide whether a save is needed.
     */
    private long lastSavedTime;
    /**
     * Raised on each item status change and on each finished load, so any change after the last
     * successful save makes hasUnsavedChanges true.
     */
    private long lastUsedTime;
    /**
     * Non-null while registered; onCreate registers it once and onDestroy clears it, so the null
     * check prevents a double registration.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the five downloader reports, each keyed by the source URI. A report is acted on only
     * when it is tagged with the current file or when the current map already has the URI, so
     * reports for other files do not disturb this map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.example.betaku.extra.AUDIO_CACHE_FILENAME");
            // True only when the report carries a file name equal to currentFile; a report without
            // a file name is never current.
            final boolean current = (filename != null && filename.equals(currentFile));

            if ("com.example.betaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URI counts when the download was started for the current file or the
                    // current map already knows it, for example after a merge brought it in.
                    if (current || cacheMap.hasItem(fromUri)) {
                        final String targetFile = intent.getStringExtra("com.example.betaku.extra.TO_PATH");

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING); // audio cache
                        // The URI is put into the pending set here as well; as it is a set, a URI
                        // already added by downloadFile stays a single entry. The running count is
                        // not raised here, only in downloadFile.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, targetFile);
                    }
                }
            }

            if ("com.example.betaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String targetPath = intent.getStringExtra("com.example.betaku.extra.TO_PATH");
                    // A completion tagged with another file is forwarded to the updater below.
                    final boolean forwarded = !current && filename != null && filename.length() > 0
                            && targetPath != null && !targetPath.isEmpty();
                    // Handles a completion for the current map; a forwarded completion is recorded
                    // here too when the URI is also in the current map.
                    if (current || cacheMap.hasItem(fromUri)) {
                        // The merged flag and the DOWNLOADED state are both written into the
                        // current map for the URI.
                        cacheMap.setMerged(fromUri, true); // audio cache
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED); // audio cache

                        // A forwarded result gets its autoplay and DOWNLOADED broadcast from the
                        // updater's SAVED; otherwise autoplay fires here, before the pending
                        // bookkeeping and the DOWNLOADED broadcast.
                        if (!forwarded && intent.getBooleanExtra("com.example.betaku.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.betaku.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // nothing to do
                                }
                            }
                        }

                        // Must be read before the URI leaves the pending set below, or isPending
                        // would always be false at the counting step.
                        final boolean pending = (current || isPending(fromUri));

                        // The set is dropped when it empties, so isPending can answer from the
                        // null check and addPendingDownload builds a fresh set next time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // A forwarded completion is reported later from the updater's SAVED, so it
                        // is not reported twice.
                        if (!forwarded) {
                            broadcastDownloaded(fromUri, targetPath);
                        }
                        // Only downloads this service counted lower the count. The count is
                        // clamped at zero; reaching it saves the map if it changed and removes the
                        // foreground notification. Example: with 2 running, one completion leaves
                        // 1 and the service stays in the foreground.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for every completion tagged with another file, even when the URI
                    // was also found in the current map above. The result is then recorded in both
                    // maps, and reported and played once, on the updater's SAVED.
                    if (forwarded) {
                        // the download belongs to another cache file; let the updater record it there
                        final Intent updateIntent = new Intent("com.example.betaku.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader report are copied first, so the autoplay
                        // flag and its pending intent travel to the updater together with the
                        // rest.
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        // These three extras are set after the copy so they override any copied
                        // values; the updater's SAVED handler here reads the URI back from KEY and
                        // the local file from PATH.
                        updateIntent.putExtra("com.example.betaku.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.example.betaku.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.betaku.extra.PATH", targetPath);
                        // Started as a foreground service, as the platform expects for a service
                        // started while the app may be in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Shows the byte progress of a download for the current map in the download
            // notification.
            if ("com.example.betaku.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        final long bytesTransferred = intent.getLongExtra(
                                "com.example.betaku.extra.PROGRESS_BYTES", 0);
                        final long bytesTotal = intent.getLongExtra(
                                "com.example.betaku.extra.TOTAL_BYTES", 0);
                        final String targetUri = intent.getStringExtra("com.example.betaku.extra.TO_PATH");
                        String targetFile = "";
                        if (targetUri != null) {
                            // Takes the last path segment, trying '/' first and then '\\'.
                            // Example: "/cache/audio/a.mp3" gives "a.mp3"; a value with neither
                            // separator is shown whole.
                            int ind = targetUri.lastIndexOf('/');
                            if (ind < 0)
                                ind = targetUri.lastIndexOf('\\');
                            if (ind < 0)
                                targetFile = targetUri;
                            else
                                targetFile = targetUri.substring(ind + 1);
                        }
                        // The shared builder keeps its title, icon and ongoing flag, so only the
                        // text and progress change. A missing byte extra counts as 0.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(targetFile)
                                .setProgress((int) bytesTotal, (int) bytesTransferred, false)
                                .build();
                        // Uses the same id as the foreground notification started in downloadFile,
                        // so the notification is updated in place rather than duplicated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.betaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // The CANCELLED state is written only when the URI belongs to the current
                        // map; the counting below is decided separately.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED); // audio cache
                    }
                    // Same counting as for a completed download, also when the file selected
                    // since then lacks the URI.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item as failed and reports the error, with the downloader's message when
            // one is present and without one otherwise.
            if ("com.example.betaku.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR); // audio cache
                        final String message = intent.getStringExtra("com.example.betaku.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // The failed download still ends its pending entry and lowers the count, the
                    // same as a cancellation.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-null while registered with the broadcaster; set in onCreate and cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose loader is running, or "" when none is; loadFile will not start a
     * second load of the same name while it is set.
     */
    private String loadingFile;

    /**
     * Handles the loader's reports. A plain load ends by selecting the file if it is still
     * current; a load flagged MERGE_AND_DELETE folds the current map into the loaded one and
     * removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.betaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map registered under the loaded name becomes the current map
                    // under currentFile's name, and the loaded file is deleted from storage,
                    // marked not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.example.betaku.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one and delete its file
                        boolean done = false;
                        // A merge of the current file into itself is skipped, since it would
                        // delete the file that is in use.
                        if (!filename.equals(currentFile)) {
                            final AudioCacheMap otherMap = AudioCacheService.getMap(filename);
                            if (otherMap != null) {
                                otherMap.onDeleteListener = mapListener;
                                otherMap.onItemStatusListener = itemStatusListener;
                                // mergeFrom is called on the loaded map with the old current map,
                                // and the loaded map object is then kept as the current one; when
                                // both are the same object no merge is needed.
                                if (otherMap != cacheMap && cacheMap != null) {
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                // Registered under currentFile so getMap and later saves of the
                                // current file use the merged map; its entry under the loaded name
                                // is removed below.
                                registerMap(currentFile, cacheMap);

                                // delete here
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // delete
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        public void onDelete(boolean success) {
                                            // nothing to do
                                        }
                                    });
                                    deleter.execute(new String[] { // file to delete:
                                            path });
                                }
                                // Once marked, isNotFound returns true for this name, so it can be
                                // told apart from a file that was never looked up.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                done = true;
                            }
                        }

                        // LOADED is reported only when the merge ran. Raising lastUsedTime makes
                        // hasUnsavedChanges true, so the merged map is written on the next
                        // saveIfChanged.
                        if (done) {
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // With merge set, items gathered in the current map while the file was
                        // loading are merged into the map registered for the file, when that is a
                        // different object.
                        selectFile(filename, true);

                        // The file is now loaded, so it must not be loaded again from the queue.
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // Marks the map as changed so a later saveIfChanged writes the result of
                        // the load and merge.
                        lastUsedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, which lets a new load of any file start from here on.
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // The load of a file that is no longer current ends without selecting it.
                        loadingFile = "";
                    }
                }
            }

            // A cancellation counts only for the file being loaded; reports for other names are
            // ignored.
            if ("com.example.betaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.example.betaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                // For a merge load a missing file is only marked; markNotFound ignores a null or
                // empty name.
                if (intent.getBooleanExtra("com.example.betaku.extra.MERGE_AND_DELETE", false)) {
                    // this map was not found, add not-found marker
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError(); // normal map not found
                    loadingFile = "";
                }
            }

            if ("com.example.betaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                // Errors of merge loads are ignored; only the running plain load reports an error
                // and ends.
                if (!intent.getBooleanExtra("com.example.betaku.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFile)) {
                    broadcastError(); // normal map error
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Non-null while registered; set in onCreate and cleared in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or "" when none; startSaver will not start a second save of
     * the same name while it is set, and the receiver ignores reports for any other name.
     */
    private String savingFile;

    /**
     * Handles the saver's three outcomes for the file being saved. Each clears savingFile and then
     * starts loading the queued file, if any, so a load waits until the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.betaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSavedTime; after a cancel or error
                    // hasUnsavedChanges stays true. Example: used at 5000 and saved at 6000 gives
                    // no unsaved changes until the next status change.
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(filename); // save file

                    savingFile = "";

                    // is there another file in the queue to load?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // Cleared here as well, because loadFile skips the queued name when that
                        // name is already loading and then leaves the queue untouched.
                        queuedFile = "";
                    }
                }
            }

            if ("com.example.betaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename); // save file
                    savingFile = "";

                    // is there another file in the queue to load?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.example.betaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError(); // save file
                    savingFile = "";

                    // is there another file in the queue to load?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Non-null while registered; set in onCreate and cleared in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the updater's reports for completions forwarded to another cache file, keyed by the
     * URI in KEY. They settle the pending entry and count for the URI, the same as the
     * downloader's reports do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.betaku.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String updateKey = intent.getStringExtra("com.example.betaku.extra.KEY");
                if (updateKey != null && updateKey.length() > 0) {
                    final String targetPath = intent.getStringExtra("com.example.betaku.extra.PATH");
                    // Autoplay for a forwarded completion fires here, because the DOWNLOADED
                    // handler skips it for forwarded results.
                    if (intent.getBooleanExtra("com.example.betaku.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.betaku.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // nothing to do
                            }
                        }
                    }

                    // For a URI this service counted, DOWNLOADED is broadcast after the URI has
                    // left the pending set and before the count drops; otherwise only DOWNLOADED
                    // is broadcast.
                    if (isPending(updateKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(updateKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(updateKey, targetPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(updateKey, targetPath);
                    }
                }
            }

            // A cancelled update sends no broadcast; it only ends the pending entry and lowers the
            // count.
            if ("com.example.betaku.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String updateKey = intent.getStringExtra("com.example.betaku.extra.KEY");
                if (updateKey != null && updateKey.length() > 0) {
                    if (isPending(updateKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(updateKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed update is counted the same way as a cancelled one and sends no broadcast
            // either.
            if ("com.example.betaku.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String updateKey = intent.getStringExtra("com.example.betaku.extra.KEY");
                if (updateKey != null && updateKey.length() > 0) {
                    if (isPending(updateKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(updateKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Number of downloads started by downloadFile and not yet ended; never below zero, because
     * each decrement is clamped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so every notification shares its title, icon and ongoing flag;
     * progress set by a PROGRESS update stays on it, since downloadFile only resets the text.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The channel id must match the channel that onCreate creates on newer platform levels.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Given to each map, which reports a deletion for a URI through it: success as DELETED,
     * failure as an error naming the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        public void onDelete(final String targetUri, final String fileName,
                             final boolean success) {
            if (success) {
                broadcastDeleted(targetUri, fileName);
            }
            else {
                broadcastErrorMessage(targetUri,
                        getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    String currentFile = ""; // name of the file which currently has its cache loaded in the cacheMap
    private String queuedFile = ""; // "most recent" non-current filename, to be loaded when the saver is done
    /**
     * Created with the field initializers; onCreate replaces it only when it is null or the shared
     * EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Called by itemStatusListener after the STATUS_CHANGE broadcast, whenever it is set.
     */
    private CacheController.StatusListener statusListener;

    /**
     * URIs with a download in flight; null whenever empty. isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so the maps outlive any one service instance and stay registered after onDestroy.
     * ConcurrentHashMap takes no null values, which is why registerMap removes the entry instead
     * of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds or replaces the map for a non-empty name, or removes the entry when the map is null; a
     * null or empty name is ignored.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name and before the first
     * registration.
     */
    public static AudioCacheMap getMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the marker "notfound_" plus the name from the service's private preferences; false
     * when it was never set. The name must not be null, since its length is read first.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * Only ever stores true; apply writes the change to storage in the background without
     * blocking.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at 7000 after a save at 6000 gives true; after the next successful
     * save it is false again.
     */
    private boolean hasUnsavedChanges() {
        return lastUsedTime > lastSavedTime;
    }
    /**
     * Saves the current map under currentFile; with no current file startSaver ignores the empty
     * name and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Builds the set on first use, since it is dropped whenever it empties.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The second argument is the local file path, sent as TO_PATH.
     */
    final void broadcastDownloaded(final String fromUri, final String uri) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.example.betaku.extra.TO_PATH", uri);
        broadcaster.sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.example.betaku.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.betaku.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.example.betaku.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(downloadingIntent);
    }

    /**
     * A plain download without overwrite, autoplay or an autoplay intent.
     */
    @Override
    public final boolean download(final String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Writes the current map under the given name, even when that name is not currentFile.
     */
    final void saveFile(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver; the intent carries only the
     * name. A null map or empty name starts nothing.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A save of the same name in flight blocks a second one. Another name replaces
                // savingFile, after which reports about the earlier save are ignored.
                if (!filename.equals(savingFile)) {
                    final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                    AudioCacheService.registerMap(filename, map);
                    intent.putExtra("com.example.betaku.extra.FILENAME", filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false with no map, with an empty URI, or offline.
     */
    public final boolean downloadFile(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first so a repeated request neither starts a second download nor raises the
        // count twice.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                boolean already = false;
                // A cached entry counts only while its file still exists on disk; otherwise the
                // URI is downloaded again. overwrite skips this check entirely.
                if (!overwrite && cacheMap.isCached(uri)) {
                    final String targetFile = cacheMap.getPath(uri);
                    if (new File(targetFile).exists()) {
                        cacheMap.setState(uri, CacheItem.CacheState.READY); // audio cache
                        already = true;
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.ALREADY_IN_CACHE");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.example.betaku.extra.FROM_URI", uri);
                        statusIntent.putExtra("com.example.betaku.extra.TO_PATH", targetFile);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
                // An item already in the cache plays at once, with no download, counting or
                // notification.
                if (already) {
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // nothing to do
                        }
                    }
                    return true;
                }

                // Offline, the item keeps its state and false is returned.
                if (ConnectivityChecker.isConnected() /*online*/) {
                    cacheMap.setState(uri, CacheItem.CacheState.QUEUED); // audio cache

                    // Creates the map's directory so the downloader has a place for the file.
                    new File(cacheMap.getDirectory()).mkdirs();

                    // The generated path is stored in the map first and then read back for the
                    // intent, so the map and the downloader agree on the target.
                    final String targetFile = cacheMap.generatePath(uri); // determine a name for the local file
                    cacheMap.setPath(uri, targetFile); // set the generated path
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.betaku.extra.FROM_URI", uri);
                    intent.putExtra("com.example.betaku.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.example.betaku.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.betaku.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file current at its start; if another file is
                    // selected before it ends, the downloader receiver forwards the completion to
                    // the updater.
                    final String filename = currentFile;
                    intent.putExtra("com.example.betaku.extra.AUDIO_CACHE_FILENAME", filename);

                    intent.putExtra("com.example.betaku.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.betaku.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.example.betaku.extra.OVERWRITE", false); // do not overwrite files which exist.
                    // Lists the MIME types the downloader is told to refuse for this audio
                    // download.
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.betaku.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    {
                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // The counter is raised and foreground is entered only for a download
                        // that starts; its end lowers the counter again.
                        activeDownloads++;
                        // Foreground starts before the downloader does, under the same
                        // notification id that PROGRESS updates later use.
                        startForeground(R.id.audio_download_notification, notification);
                    }
                    startService(intent);

                    // Added after the start so a repeated request for the URI returns early in
                    // isPending.
                    addPendingDownload(uri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires connectivity even though it only deletes a local file. Returns true for any cached
     * URI, also when its path is empty and nothing changes, and false with no map, an empty URI,
     * offline, or an uncached URI.
     */
    @Override
    public final boolean delete(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() /*online*/) {
                if (cacheMap.isCached(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // delete
                            final AudioCacheMap map = cacheMap;
                            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                // Runs after the deletion finishes, also once the service is
                                // destroyed, and resets the item in the map that named the file.
                                public void onDelete(boolean success) {
                                    if (success) {
                                        map.setMerged(uri, false);
                                        map.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(uri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(new String[] { // file to delete:
                                    path });
                            return true;
                        }
                        // file doesn't exist; simply reset the item
                        cacheMap.setMerged(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                    // A cached item with an empty path also yields true, with its state left as it
                    // was.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts the loader with a plain startService. A repeated request for the name already loading
     * is dropped; another name replaces loadingFile, after which the earlier load's cancel or
     * error reports are ignored.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {

                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.betaku.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Makes the named file current. A file with no registered map gets a fresh empty map,
     * registered under its name, and a load; a known map is reused with the service's listeners
     * attached again, as onDestroy removes them.
     */
    final void selectFile(final String filename, final boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.onItemStatusListener = itemStatusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.onDeleteListener = mapListener;
            map.onItemStatusListener = itemStatusListener;
            // With merge set, items of the map being replaced are folded into the selected map,
            // unless both are the same object.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set last; the LOADED report for a load started above arrives later and then finds this
        // name current.
        currentFile = filename;
    }

    /**
     * The named file stops being current. Its map stays registered, so a saver started for it
     * still writes it.
     */
    final void closeCache(final String filename) {
        if (filename != null && filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * Every item status change marks the map as changed, is rebroadcast as STATUS_CHANGE and is
     * then passed to statusListener, in that order.
     */
    private CacheController.StatusListener itemStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChange(String tag, CacheItem.CacheState state) {
            lastUsedTime = System.currentTimeMillis();
            broadcastStatus(tag, state);
            if (statusListener != null) {
                statusListener.onStatusChange(tag, state);
            }
        }
    };

    /**
     * Sent for a finished plain load and for a finished merge, with the name of the loaded file.
     */
    final void broadcastLoaded(final String filename) {
        final Intent getIntent = new Intent();
        getIntent.setAction("com.example.betaku.AudioCache.broadcast.LOADED");
        getIntent.addCategory(Intent.CATEGORY_DEFAULT);
        getIntent.putExtra("com.example.betaku.extra.FILENAME", filename);
        broadcaster.sendBroadcast(getIntent);
    }

    /**
     * Each bind gets a new binder that refers to this service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcaster must be set before the receivers register, and on newer platform levels the
     * channel must exist before any download notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false); // Make sure not to show number in badge launcher.
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY_MAP is replaced by a fresh map, so item changes never
        // go into the shared one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached on every create, as onDestroy removes it from the map.
        cacheMap.onItemStatusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.betaku.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.betaku.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.betaku.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.betaku.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.betaku.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.betaku.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.betaku.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.betaku.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver,
                        intentFilter);
                // No save can be in flight for a freshly registered receiver, so the name is
                // reset.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.betaku.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.betaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.betaku.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.betaku.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver,
                        intentFilter);
                // Reset for the same reason as savingFile.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.betaku.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.betaku.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.betaku.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no report changes state during shutdown, then saves the
     * current map if it changed and detaches the service's listeners from every registered map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save pending changes before the service stops
        saveIfChanged();

        // The save started above reports to no receiver of this instance, since the saver receiver
        // is already unregistered.
        if (cacheMap != null) {
            cacheMap.onItemStatusListener = null;
            cacheMap.onDeleteListener = null;
        }
        if (cacheMaps != null) {
            // The maps of files selected before keep no listener of this service either.
            for (final AudioCacheMap map : cacheMaps.values()) {
                map.onItemStatusListener = null;
                map.onDeleteListener = null;
            }
        }
        // Without a map the public accessors return their defaults: false, an empty item or "".
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the platform to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Adds nothing to the platform's default handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Adds nothing to the platform's default handling.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; unknown actions do nothing. Both START and SET_ITEM only
     * keep the service started.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.betaku.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.example.betaku.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFile when one is set.
            String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Example: ONLY_IF_CHANGED true with no change since the last save skips the save;
            // when the extra is absent the save always runs.
            final boolean saveFile = !intent.getBooleanExtra("com.example.betaku.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges();
            if (saveFile) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.example.betaku.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.betaku.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Only starts the loader; the file becomes selected on LOADED, and only if its name
            // equals currentFile then.
            loadFile(filename);
        }
        else if (action.equals("com.example.betaku.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.example.betaku.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
            // The result is ignored; outcomes reach clients through broadcasts.
            downloadFile(uri,
                    intent.getBooleanExtra("com.example.betaku.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.betaku.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.betaku.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.betaku.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.example.betaku.extra.FROM_URI");
            delete(uri);
        }

        // The service is not restarted by the platform after it is killed.
        return Service.START_NOT_STICKY; // not "STICKY" (restart if stopped, when memory allows)
    }

    /**
     * False for a null URI and whenever the set is null.
     */
    final boolean isPending(final String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Sent only after the saver reports success for the file being saved.
     */
    final void broadcastSaved(final String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FILENAME", filename);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * The three error helpers share one action; this one sends an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FILE", "");
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Here the message travels in the FILE extra, not in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String message) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FILE", message);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Carries both the affected file or URI and the message, under separate extras.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.example.betaku.extra.FILE", file);
        broadcaster.sendBroadcast(statusIntent);
    }
    /**
     * Used both by the map listener and by delete's callback, with the URI and the local path.
     */
    final void broadcastDeleted(final String uri, final String fileName) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FROM_URI", uri);
        statusIntent.putExtra("com.example.betaku.extra.TO_PATH", fileName);
        broadcaster.sendBroadcast(statusIntent);
    }
    /**
     * Used for cancelled loads and cancelled saves alike, with the file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.FILENAME", filename);
        broadcaster.sendBroadcast(statusIntent);
    }
    /**
     * The state is sent by its enum name, so receivers match it by name.
     */
    final void broadcastStatus(final String uri, final CacheItem.CacheState state) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.betaku.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.betaku.extra.STATUS", state.name());
        statusIntent.putExtra("com.example.betaku.extra.FILE", uri);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * The accessors below act on the current map and fall back to a default when there is none.
     */
    public final boolean hasItem(final String tag) {
        return (cacheMap != null) ? cacheMap.hasItem(tag) : false;
    }
    /**
     * With no map, an empty item is returned rather than null.
     */
    public final CacheItem getItem(final String tag) {
        return (cacheMap != null) ? cacheMap.getItem(tag) : CacheItem.empty();
    }

    /**
     * Goes through the map, so a real change reaches itemStatusListener and marks the map as
     * changed.
     */
    public final void setStatus(final String tag, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(tag, state);
        }
    }

    /**
     * Without a map the progress is dropped.
     */
    public final void setProgress(final String tag, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(tag, progress);
        }
    }

    /**
     * False when there is no map.
     */
    public final boolean isCached(final String tag) { // checks the AudioCacheMap by the tag=fileUri
        return (cacheMap != null) ? cacheMap.isCached(tag) : false;
    }
    /**
     * Without a map the flag is dropped.
     */
    public final void setMerged(final String tag, final boolean merged) { // sets the merged flag in the AudioCacheMap for the tag
        if (cacheMap != null) {
            cacheMap.setMerged(tag, merged);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getPath(final String tag) { // gets the path from the AudioCacheMap by the tag=fileUri
        return (cacheMap != null) ? cacheMap.getPath(tag) : "";
    }

}
