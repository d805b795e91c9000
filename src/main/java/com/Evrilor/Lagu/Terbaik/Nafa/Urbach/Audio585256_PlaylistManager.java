/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or
 * status. A successful load or expand stores its result in the static current playlist, which
 * later expand and save requests read, so a load has to succeed before either can do anything
 * useful. Each step records its status both in a field and in private shared preferences, which
 * the static query methods read back from any context. A cancel action is handled in
 * onStartCommand before it is queued, and it marks the active store and expander as cancelled so
 * the worker reports a cancelled status.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585256_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the last status under the key STATUS. setStatus writes it
     * and getStatus reads it.
     */
    private static final String PREFERENCES_NAME
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.Audio585256.PlaylistManager";
    private static final String ACTION_PREFIX
		= "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.Audio585256.PlaylistManager.";
    private static final String ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED
    	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
    	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Request intents and result broadcasts share these extra keys. The filename and playlist id
     * keys appear in both.
     */
    private static final String EXTRA_FILENAME
    	= "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.STATUS";
    /**
     * Must be stored as a long, because getLongExtra returns the default for a value of any other
     * type.
     */
    private static final String EXTRA_MAX_AGE
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids name string arrays that ACTION_EXPAND reads and passes to addTracks
     * side by side. Each one defaults to 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each service instance. A successful load or expand sets it, as does
     * setCurrentPlaylist, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onDestroy and onStartCommand run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent store, whether it was created for loading or for saving, so that
     * cancel and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel action and never cleared in this class, so later load and expand requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio585256_PlaylistManager() {
        // The name given here labels the IntentService worker thread.
        super("Audio585256_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loading or saving store as cancelled, unless the recorded status is SAVING, in
        // which case the store is left alone.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // An expander that is running or still pending is cancelled in the same way.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including cancel, is still passed on and queued. onHandleIntent then does
        // nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day. A value of 0 or less turns the age check off.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // store.
                if (filename != null && (! "".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation takes priority over any result, so a playlist that finished
                    // loading before the cancel arrived is discarded and an error broadcast is
                    // sent.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that ask for the current
                        // playlist get this one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // Reached when the file is missing, stale or unreadable, or when the store
                        // failed. EXTRA_STATUS carries the status that loadPlaylist set, or
                        // LOADING if the store failed without throwing.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of the expansion works on a single playlist
                // even if the static field changes.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String originalPlaylistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding;
                // An empty filename turns saving off. A null filename still honours the extra, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Checked before any resources are read, so a cancel that has already arrived
                // skips all of the expansion work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Starts from the original id and title. The metadata below is copied onto
                        // the expander before the tracks are added.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (this.expander != null) {
                            final String filenames[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            // These are copied from the original, so the expanded playlist keeps
                            // its description, author, genre and language.
                            this.expander.description = originalPlaylist.description;
                            this.expander.author = originalPlaylist.author;
                            this.expander.genre = originalPlaylist.genre;
                            this.expander.language = originalPlaylist.language;
                            this.expander.folder = originalPlaylist.folder;
                            // If build returns null and nothing was cancelled, the request ends in
                            // ERROR_EXPANDING below.
                            expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so a cancel that lands during addTracks or build
                // discards the built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is notified before the static current playlist changes and
                    // before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                    // The save runs on the same worker straight after the expanded broadcast, so
                    // its SAVED or error broadcast always comes after it.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If it is null, the request ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the store finished and the file's timestamp is recent enough.
     * Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // Captured before load, so the time spent reading does not count toward the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed store leaves the status at LOADING and the result at null.
                if (! (this.loader.isCancelled() || this.loader.hasFailed())) {
                    final long lastModifiedAgeMs = currentTimeMillis - this.loader.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale. For
                    // example, with maxAgeMs at 86,400,000, a file saved 90,000,000 ms ago gives
                    // STALE, while a maxAgeMs of 0 accepts the same file.
                    if (maxAgeMs <= 0 || (lastModifiedAgeMs >= 0 && lastModifiedAgeMs <= maxAgeMs)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the store and falls through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and cancel act on the store that is doing
            // the save.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returns here, so the error steps below run only on invalid input or after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
       }
       setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit writes synchronously on the worker thread, so getStatus sees the new value once
        // setStatus returns.
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns the age check off, so a file loaded through this intent is never
     * reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio585256_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Always carries the current status name, and adds the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        broadcast.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Exposes only the shared prefix. The full action and broadcast names stay private.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }

}
