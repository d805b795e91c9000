/*
 * Runs an Android service that keeps a map of cached audio downloads for the selected cache file,
 * and drives separate downloader, saver, loader and updater services through intents. Requests
 * arrive as start-command actions or as direct calls from bound clients. Results come back as
 * local broadcasts, which four inner receivers turn into map status changes and into AudioCache
 * broadcasts of their own. The current map lives in cacheMap and is also registered by filename in
 * a static registry exposed through putCache and getCache. A foreground notification stays up
 * while activeDownloads is above zero, and unsaved map changes are saved when that count returns
 * to zero or the service is destroyed.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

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
 * One instance owns the current map and the bookkeeping for work in flight. savingFilename and
 * loadingFilename stop duplicate saves and loads of the same file. pendingDownloads and
 * activeDownloads track downloads until a terminal broadcast arrives. lastChangeTime compared with
 * lastSaveTime decides whether a save is due.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Stays empty until selectFile or switchTo picks a file. When it is empty, SAVE_CACHE and
     * LOAD_CACHE without a FILENAME extra do nothing. It is sent as AUDIO_CACHE_FILENAME with each
     * download and compared with that extra on every downloader result.
     */
    private String currentFilename = "";     // name of the currently-active file
    /**
     * A load queued behind a save. When it is non-empty, the saver receiver starts a load for it
     * after any SAVED, CANCELLED or ERROR result for the file being saved, then clears it.
     * startLoad and the LOADED handler also clear it when they handle that name themselves.
     */
    private String nextFilename = "";

    /**
     * Broadcasts the outcome of a deletion requested by the cache map
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        // Installed on every map this service makes current, so deletions the map itself triggers
        // get reported. Success sends DELETED with the URI and the path. Failure sends ERROR with
        // a message built from the path, with the URI in the FILE extra.
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of the selected file. switchTo and the LOADED handler replace it, and onDestroy sets
     * it to null. After that, the accessor methods fall back to empty results and the setters do
     * nothing.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Static, so it outlives any one service instance. Maps registered here keep whatever
     * callbacks were set on them until switchTo or the LOADED handler reattaches this instance's
     * callbacks. Null until the first putCache creates it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Sends and receives every broadcast of this service; delivery stays inside the app's own
     * process.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Stamped by statusListener on every status change and by the LOADED handler;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Changed only by a SAVED result for the file being saved. It is set to saveStartTime, not to
     * the time the result arrives.
     */
    private long lastSaveTime;
    /** When the running save was started; a SAVED result moves lastSaveTime to this time. */
    private long saveStartTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSave skips a request for this same name, and only
     * saver results carrying this name are acted on. Those results, and onDestroy, clear it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or empty. startLoad skips the same name while it is set.
     * It is cleared by a LOADED result for the current file, by a matching CANCELLED, by a
     * non-merge FILE_NOT_FOUND or ERROR, and by onDestroy. loadFile never sets it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Source URIs handed to the downloader or reported as downloading. Created lazily and reset to
     * null as soon as a removal leaves it empty, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * This counts enqueueDownload calls that started a download and the foreground notification.
     * Terminal downloader and updater broadcasts decrement it and clamp it at 0. On reaching 0,
     * the map is saved if it changed and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Used to refresh the foreground notification in place when PROGRESS events arrive.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra observer. When it is non-null, it receives each status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private StatusCallback listener;

    /**
     * Creates the notification channel and attaches statusListener to the map. statusListener is
     * declared below cacheMap, and field initializers run in textual order, so attaching it here,
     * after construction, means it is non-null. Each receiver is registered only while its field
     * is null. onDestroy unregisters and nulls all four, so a later onCreate registers them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityCheck.init(this);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android 8.0 and later a notification needs a channel. The id "audio_cache" must match
        // the one getNotificationBuilder uses. The channel has low importance, is secret on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // initialize the cache map if it isn't already set up
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has already built cacheMap, so this replaces it only when it
            // is null or the shared EMPTY instance.
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Set up the status change broadcast forwarder
        cacheMap.listener = statusListener;
        // Set up downloader receiver
        if (downloaderReceiver == null) {
            // One receiver covers all five downloader events; FileDownloaderReceiver dispatches
            // them by action.
            IntentFilter filter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Set up the saver receiver
        if (saverReceiver == null) {
            // Saver results are matched against savingFilename. It starts empty, so no save counts
            // as in flight.
            IntentFilter filter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Set up the loader receiver
        if (loaderReceiver == null) {
            // Loader results include FILE_NOT_FOUND. For merge loads, that result records the name
            // so loadFile never retries it.
            IntentFilter filter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Set up updater receiver
        if (updaterReceiver == null) {
            // Updater results report records written into a cache file other than the current one.
            // Their SAVED action differs from the saver's only by prefix.
            IntentFilter filter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance. onUnbind returns true, so
     * the system calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent action; START only brings the service up. START_NOT_STICKY means
     * the system does not restart the service with a null intent after killing it, so the intent
     * and its action are expected to be non-null here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // once it's set up and running,
        // accept intents to save or load the cache for a given filename
        String action = intent.getAction();
        if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.START")) {
            // ok, no action here
        }
        else if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.SAVE_CACHE")) {
            // What filename?
            String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // filename stays null or empty and startSave ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    // use the current file
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing has
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSave(filename);
            }
        }
        else if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    // use the current file
                    filename = currentFilename;
                }
            }
            // Uses the same fallback as SAVE_CACHE. startLoad ignores an empty name and a name
            // that is already loading.
            startLoad(filename);
        }
        else if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
            // The boolean result is dropped. The outcome is reported only when a file is actually
            // deleted, as a DELETED or ERROR broadcast.
            deleteCache(fromUri);
        }
        else if (action.equals("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY_INTENT");
            // Takes the same path as the bound download call. Without a connection, the request is
            // dropped and nothing is broadcast.
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Called when activeDownloads returns to zero and from onDestroy. It saves the current map
     * under currentFilename, subject to the same guards startSave applies to every save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Saves regardless of hasUnsavedChanges. Callers that want a save only after changes check
     * that first, as SAVE_CACHE with ONLY_IF_CHANGED does.
     */
    private void requestSave(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. So two SAVE_CACHE
     * requests for the same file start one saver, until its result clears savingFilename.
     */
    private void startSave(String filename, AudioCacheMap theMap) {

        if (filename != null && filename.length() > 0 && theMap != null && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // add it to the saved caches set
            putCache(filename, theMap);

            // Only the filename goes into the intent. The map itself has just been registered in
            // the static registry under that name.
            intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts, so a status change during the save gets a later time.
            // That change still counts as unsaved after SAVED sets lastSaveTime to this value.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android 8.0 and later the saver must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a plain load. Its LOADED result makes the loaded map current only if the name is
     * still currentFilename. The load is not repeated while the same name is in loadingFilename.
     */
    final void startLoad(String filename) {

        if (filename != null && filename.length() > 0) {

            if (!filename.equals(loadingFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // The load queued behind a save is now under way, so it is dropped here to avoid
                // starting it again when that save finishes.
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry. For example,
     * putCache("a", m) followed by putCache("a", null) leaves nothing under "a". ConcurrentHashMap
     * rejects null keys and values, which these checks keep out.
     */
    public static void putCache(String filename, AudioCacheMap theCache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (theCache != null) {
                    caches.put(filename, theCache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first putCache, or when nothing is registered
     * under the name. switchTo takes null as its cue to create a fresh map and load it.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            map = caches.get(filename);
        }
        return map;
    }

    /**
     * Starts a merge load of another cache file. The LOADED handler combines that file's entries
     * with the current map and then deletes the loaded file. filename must not be null. No
     * loadingFilename check applies, so repeated calls start repeated loads.
     */
    public final void loadFile(String filename) {
        if (filename.length() > 0) {
            // if we've already tried to load
            // but didn't find a matching file,
            // don't try to load it again
            boolean gaveUp = false;

            // check if we've given up on this file
            // if we've tried to load it but failed before
            // no point doing it again now
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // The flag persists across restarts in the private "AudioCacheService" preferences.
            // markNotFound sets it when a merge load succeeds or finds no file.
            if (prefs != null) {
                // The key is the prefix plus the name, so file "a" is checked under "notfound_a".
                String flag = "notfound_" + filename;
                gaveUp = prefs.getBoolean(flag, false);
            }
            // The current file is not loaded into itself, because the LOADED merge branch rejects
            // the current name and would do nothing.
            if (!gaveUp && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
                // we will want to merge this file into the existing file map
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the named file current; filename must not be null. If the name is already current, it
     * returns at once. If no file is selected yet, it switches with a merge, so entries gathered
     * before any selection are kept. Otherwise the old map is saved under the old name and the
     * switch happens without a merge.
     */
    public final void selectFile(String filename) {

        if (filename.length() > 0) {
            if (cacheMap != null) {

                // Are we already selected?
                if (filename.equals(currentFilename)) {
                    return;
                }

                // No?
                // If no file is selected yet, merge the current map into the new one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }

                // Save the existing cacheMap
                putCache(currentFilename, cacheMap);

                // The old map stays registered under the old name while switchTo moves cacheMap to
                // the new file's map. So the entry this save was started for still points at the
                // old map.
                requestSave(currentFilename);
            }
            // Also reached when cacheMap is null, as after onDestroy. switchTo then creates or
            // fetches a map with no merge.
            switchTo(filename, false);
        }
    }

    /**
     * If no map is cached under this name, a fresh map is registered immediately so later getCache
     * calls find it, and a load is started. The loaded result arrives as a LOADED broadcast. With
     * merge set, the current map's entries are merged into the new or existing map before it
     * becomes current.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            // Kept aside so its entries can be merged into the replacement when merge is set.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            if (merge) {
                cacheMap.mergeFrom(gathered);
            }
            // A fresh map still needs the status forwarder; its delete callback was already passed
            // to the constructor.
            cacheMap.listener = statusListener;
            // Registered before the load starts, so getCache for this name finds it while the load
            // runs.
            putCache(filename, cacheMap);
            // If this name is still current when LOADED arrives, the handler calls switchTo again
            // with merge. That folds this map into whatever the registry holds for the name at
            // that point.
            startLoad(filename);
        } else {
            // A registered map may come from an earlier service instance, or may have had its
            // callbacks cleared by onDestroy, so both callbacks are reattached to this instance.
            newMap.deleteCallback = deleteCallback;
            newMap.listener = statusListener;
            // Skipped when the registered map already is the current map, so a map is never merged
            // into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set only after cacheMap has been replaced, so the name and the map describe the same
        // file when the method returns.
        currentFilename = filename;
    }

    /**
     * True when a status change is newer than the start of the last successful save. Example: a
     * save starts at 100, a change happens at 150, and SAVED arrives at 200. lastSaveTime becomes
     * 100, which is below 150, so the changes are still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A duplicate URI leaves the set unchanged. The DOWNLOADING event calls this again for URIs
     * that enqueueDownload has already added.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null set, as after the last removal, and a null URI both give false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Hand off a file for downloading
     * @param fromUri - the source to fetch from
     * @return true if the file is already cached, pending or has been queued
     */
    public final boolean download(String fromUri) {
        // Never overwrites and never autoplays. So an entry whose file is still on disk
        // short-circuits to ALREADY_IN_CACHE.
        return enqueueDownload(fromUri, false, false, null);
    }


    /**
     * Built once and reused for the whole service lifetime. Callers set content text on this same
     * builder before each build, and PROGRESS also sets a progress bar, so earlier settings
     * persist until they are overwritten.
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
     * Hand off a file for downloading
     * @param fromUri - the source to fetch from
     * @param overwrite - whether to overwrite an existing cached file
     * @param autoplay - whether to autoplay - a play intent will be broadcast
     * @param autoplayIntent - an intent to execute on completion, if autoplay is true
     * @return true if the file is already cached, pending or has been queued
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI that has already been handed off returns true with no second download,
        // notification or count. This keeps activeDownloads in step with the downloads actually
        // started.
        if (isPending(fromUri)) {
            // don't submit twice
            return true;
        }

        // With no map, as after onDestroy, or with an empty URI, nothing happens and false is
        // returned.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite set, this check is skipped and an existing file is downloaded again.
            if (!overwrite) {
                // check if we already contain this thing
                if (cacheMap.isInCache(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    // A map entry whose file has gone from disk falls through to a fresh download.
                    if (new File(path).exists()) {
                        // no need to do anything
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        // however - it is appropriate to generate an
                        // "already in cache" message
                        Intent intent = new Intent();
                        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
                        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // otherwise, let's make sure we have a connection...
            if (ConnectivityCheck.isConnected()) {
                // The ongoing notification is shown and counted only for a download that is
                // started, so a result always arrives to take it down.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Incremented before startForeground, so the count already includes this download
                // when its terminal broadcast decrements it.
                activeDownloads++;
                // Each started download calls startForeground with the same notification id, so
                // repeated calls replace one notification rather than adding more.
                startForeground(R.id.audio_download_notification, notification);
                // cancelDownload acts only on QUEUED or DOWNLOADING items, so setting this status
                // makes the request cancellable straight away.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // and, also, ensure the cache dir exists
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                dir.mkdirs();
                // get the destination path for this resource
                String path = cacheMap.createPath(fromUri);
                // The path is stored in the map before the intent is built, and TO_PATH below is
                // read back from the map.
                cacheMap.setPath(fromUri, path);
                // now, generate the download intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", autoplay);
                // Lets downloader results be matched to this file. If another file is current when
                // DOWNLOADED arrives, the result is handed to AudioCacheUpdater for the file named
                // here.
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long now = System.currentTimeMillis();
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TIMESTAMP", now);
                if (autoplayIntent != null) {
                    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.OVERWRITE", false);
                ArrayList<String> disallowedMime = new ArrayList<String>();
                disallowedMime.add("text/html");
                intent.putStringArrayListExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.UNACCEPTABLE_MIME_TYPES", disallowedMime);
                startService(intent);
                // Added after the intent is sent. The DOWNLOADING broadcast adds the URI again,
                // which leaves the set unchanged.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or there is no connection. No
        // notification is shown and activeDownloads is unchanged.
        return false;
    }

    /**
     * Cancel an ongoing DOWNLOAD, if any.
     * @param fromUri - the source URI identifying the download request.
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; other statuses and unknown URIs are
        // ignored. The status, pending set and count change when a CANCELLED broadcast arrives,
        // not here.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // cancel this
                Intent cancellationIntent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancellationIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
                long now = System.currentTimeMillis();
                cancellationIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TIMESTAMP", now);
                // Carries the current file name just as the download intent did, so any resulting
                // broadcast is matched the same way.
                cancellationIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancellationIntent);
            }
        }
    }

    /**
     * Delete a cached item.
     * @param fromUri - the source URI of the resource to be deleted.
     * @return true if the item was in the cache and its deletion was handled
     */
    public final boolean deleteCache(String fromUri) {

        // Returns true for any URI the map holds, even when its path is empty or its file is
        // missing. It returns false only for no map, an empty URI, or a URI that is not cached.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isInCache(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The delete result comes back through this callback. On success, the flag
                        // is cleared and the status set to READY before DELETED is broadcast. On
                        // failure, an ERROR names the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The method returns true whatever the callback later reports.
                        task.execute(path);
                    }
                    else {
                        // No such file -> no error
                        cacheMap.setFlag(fromUri, false);
                        // A missing file gets the same flag and status reset as a successful
                        // delete, but no DELETED broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * With no map, as after onDestroy, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.get(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * hasEntry uses the map's isPresent, which the downloader receiver also uses to accept
     * results. isInCache uses the map's own isInCache check. Both return false when there is no
     * map.
     */
    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isPresent(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    /**
     * This setter and the ones below forward to the current map, and do nothing once onDestroy has
     * cleared it.
     */
    public final void setFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no result broadcast can reach cacheMap after it is set
     * to null below. savingFilename is reset so that saveIfChanged is not blocked by an earlier
     * save, although the result of this final save is never received. The map's callbacks are then
     * cleared, because the map stays in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* BROADCAST RECEIVERS
       FOR SYNCHRONIZATION WITH SERVICE INTENTS
       (MAINLY FOR MEDIA CACHING) */

    final void broadcastDownloaded(String fromUri, String path) {
        // The AudioCache.broadcast actions sent by these helpers appear in none of this service's
        // own filters, so only other listeners receive them.
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used where the saver, loader
     * or downloader result carried no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The FILE extra takes the first argument; the callers here pass a source URI, not a cache
     * file name.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Just forward status changes by broadcast
     */
    private StatusCallback statusListener = new StatusCallback() {
        // Every status change on a map with this listener attached stamps lastChangeTime, so
        // hasUnsavedChanges stays true until a save started after the change succeeds. status must
        // be non-null, because its name is sent.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.STATUS", status.name());
            intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILE", fromUri);
            localBroadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * An event is applied to cacheMap when it names the current file, or when its URI already has
     * an entry in the current map. The action checks are separate ifs, but an intent carries one
     * action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so results without a file name depend on the
            // isPresent check alone.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
                // Besides setting DOWNLOADING, this adds the URI to the pending set if absent,
                // without changing activeDownloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isPresent(fromUri))) {
                    String toPath = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH");
                    // on downloading: change status for the flag
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // add it to the pending set
                    addPending(fromUri);
                    // Re-sent under the AudioCache action, so listeners only need this service's
                    // action names.
                    Intent newintent = new Intent();
                    newintent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.DOWNLOADING");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", fromUri);
                    newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(newintent);
                }
            }
            // On a "downloaded" event for another cache file, the
            // AudioCacheUpdater is asked to record the new info in that file.
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // For a URI held in the current map but downloaded for another file, both this
                    // block and the updater handoff below run.
                    if (isCurrentFilename || cacheMap.isPresent(fromUri)) {

                        String toPath = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH");
                        // on downloaded: change status for the flag
                        // if the flag currently exists in this file
                        // otherwise, let the Updater do it
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // start the autoplay intent, if any
                            PendingIntent pi = intent.getParcelableExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException. It is ignored,
                            // so the bookkeeping below still runs.
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed below. For the current file, the count is
                        // decremented even if the URI was not in the pending set.
                        boolean wasPending = isCurrentFilename || isPending(fromUri);

                        if (pendingDownloads != null) {
                            // remove it from the pending set
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending) {
                            // Example: two started downloads make the count 2. The first result
                            // leaves 1, and the notification stays. The second reaches 0, saves
                            // the map if it changed, and removes the notification with
                            // stopForeground(true). The clamp stops extra results from driving the
                            // count negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results for another cache file go to AudioCacheUpdater, so that file's
                    // record gets updated. The updater's SAVED result releases the pending entry
                    // if this block has not already done so.
                    if (!isCurrentFilename) {
                        String toPath = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH");
                        // filename is checked again because isCurrentFilename is also false when
                        // the extra is missing, and an unnamed result has no file to update.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent newintent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel to the updater. The updater receiver
                                // reads the same extras from its SAVED result.
                                newintent.putExtras(intent.getExtras());
                            }
                            newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUDIO_CACHE_FILENAME", filename);
                            newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.KEY", fromUri);
                            newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, newintent);
                        }
                    }
                }
            }
            // PROGRESS only refreshes the notification; the map, the pending set and the count are
            // left alone.
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isPresent(fromUri))) {
                    long progress = intent.getLongExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TO_PATH");
                    String filestamp = "";
                    if (toPath != null) {
                        // The notification shows the last path segment: "/x/y/a.mp3" gives
                        // "a.mp3". A backslash is tried when there is no slash, and a path with
                        // neither is shown whole.
                        int slashOffset = toPath.lastIndexOf('/');
                        if (slashOffset < 0) {
                            slashOffset = toPath.lastIndexOf('\\');
                        }
                        if (slashOffset >= 0) {
                            filestamp = toPath.substring(slashOffset + 1);
                        } else {
                            filestamp = toPath;
                        }
                    }
                    // on progress: update the ongoing download notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filestamp)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isPresent(fromUri))) {
                    // on cancel: change status for the flag
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // As with DOWNLOADED, the pending set and the count change only for the
                    // current file or a pending URI. A URI that is merely present in the map just
                    // gets the CANCELLED status.
                    if (isCurrentFilename || isPending(fromUri)) {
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
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isPresent(fromUri))) {
                    // on error: change status for the flag
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is forwarded with the URI in FILE. Otherwise, the
                    // generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newintent = new Intent();
                        newintent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.ERROR");
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ERROR_MESSAGE", errorMessage);
                        newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILE", fromUri);
                        localBroadcaster.sendBroadcast(newintent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same release rule as CANCELLED: the count goes down only for the current
                    // file or a pending URI.
                    if (isCurrentFilename || isPending(fromUri)) {
                        // remove it from the pending set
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
     * Results for any name other than savingFilename are ignored. Each of the three outcomes
     * clears savingFilename, then starts the load queued in nextFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save advances lastSaveTime, to the time the save started,
                    // so changes made while it ran stay unsaved. Cancelled or failed saves leave
                    // the changes unsaved, so a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    // Forwarded under the AudioCache SAVED action once lastSaveTime has moved, so
                    // listeners see the save only after it is recorded.
                    Intent newintent = new Intent();
                    newintent.setAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.broadcast.SAVED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(newintent);
                    savingFilename = "";
                    // Loads wait for the save to finish; the queued name is loaded only after
                    // savingFilename has been cleared.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime alone, so the changes still count as unsaved.
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Records in preferences that a merge load of this name should not be tried again. apply
     * updates the in-memory preferences at once and writes to disk in the background, so a
     * loadFile call right after already sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        // adds the given filename to the list of those already-known not to exist
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String flag = "notfound_" + filename;
                    editor.putBoolean(flag, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Plain loads and merge loads share the same actions. They are told apart by MERGE_AND_DELETE,
     * which only loadFile sets.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // merge the loaded map with the current one,
                        // unless it is the current file
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own name. If
                            // nothing is registered there, the merge counts as failed and nothing
                            // is broadcast.
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                // make newMap the new cacheMap, replacing cacheMap
                                newMap.deleteCallback = deleteCallback;
                                newMap.listener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                // The merged map replaces the current one and is re-registered
                                // under currentFilename. The loaded name is then dropped from the
                                // registry below.
                                cacheMap = newMap;
                                // resave the cacheMap with the old filename
                                putCache(currentFilename, cacheMap);

                                // now, we have to delete the one we just loaded
                                File oldfile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted only if it exists, and the
                                // delete result is not used.
                                String filepath = oldfile.getAbsolutePath();
                                if (oldfile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(filepath);
                                }
                                // Marked even after a successful merge, so loadFile will not load
                                // this consumed file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                            // saveIfChanged saves the merged entries under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that we loaded this file
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is used only if its file is still current.
                        if (filename.equals(currentFilename)) {
                            // With merge, switchTo folds the current map into the map now
                            // registered under this name if the two differ, and makes that map
                            // current. If they are the same object, only the callbacks are
                            // reattached.
                            switchTo(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that we loaded this file
                            broadcastLoaded(filename);
                            // Frees the load slot, so a later startLoad for this name is accepted.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                // Cancellation is matched on loadingFilename alone, whatever MERGE_AND_DELETE
                // says.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.MERGE_AND_DELETE", false);
                // A merge target with no file is remembered, so loadFile skips it from then on.
                // For a plain load of the name in flight, an error is broadcast and the load slot
                // is freed.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.MERGE_AND_DELETE", false);
                // Merge load errors produce no broadcast, and the name is not marked, so loadFile
                // may try that file again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs, identified by the URI in KEY. SAVED always
     * rebroadcasts DOWNLOADED, and it releases the pending entry and count only for a pending URI.
     * CANCELLED and ERROR act only on a pending URI, and only release its entry and count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", false);
                    // Autoplay for a download recorded in another file fires here, on the
                    // updater's SAVED result, using the extras copied from the downloader result.
                    if (autoplay) {
                        // start the autoplay intent, if any
                        PendingIntent pi = intent.getParcelableExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the DOWNLOADED handler has already removed the URI, this only
                    // rebroadcasts DOWNLOADED and leaves the count alone.
                    boolean wasPending = isPending(fromUri);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Same countdown as in the downloader receiver: reaching zero saves the
                        // map if it changed and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.KEY");
                // A URI that is no longer pending is ignored here, so the count is never
                // decremented twice for one download.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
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
            } else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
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
