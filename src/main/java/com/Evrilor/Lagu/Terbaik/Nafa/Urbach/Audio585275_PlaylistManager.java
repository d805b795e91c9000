/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Load reads a stored playlist
 * through PlaylistStore and keeps it in the static currentPlaylist. Expand rebuilds that playlist
 * from four string-array resources with PlaylistExpander and can then save it, and save writes
 * currentPlaylist out to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static getStatus helpers can read progress from any context. A cancel intent
 * is acted on at once in onStartCommand by flagging the live loader and expander.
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

import com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Playlist.PlaylistExpander;
import com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Playlist.PlaylistStore;
import com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist-loading, -expansion and -saving
 * requests in a background service thread.
 * 
 */

public class Audio585275_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name begins with this prefix, so receivers can match this
     * service's intents by it.
     */
    public static String getActionPrefix ()
    {
	return ACTION_PREFIX;
    }

    /**
     * Sets the current working playlist, which is the subject of expansion and saving.
     * 
     * @param playlist The {@link Playlist} to stash for later manipulation
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
	// The playlist is held by the class, not by a service instance, so it outlives the service
	// between requests. Expand reads it and replaces it with the expanded result, and save writes
	// whatever it holds.
	currentPlaylist = playlist;
    }

    /**
     * Retrieves the current working playlist
     * 
     * @return The currently-loaded/expanded playlist, or <code>null</code> if no playlist has been set
     */
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }

    /* Instance variables */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy set them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;
    /**
     * A cancel intent sets this flag and nothing here resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /* Static constants */
    // Static identifier prefixes
    private static final String PACKAGE_NAME = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275";
    private static final String SERVICE_NAME = "PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME + ".";
    /**
     * Names the shared-preferences file that holds the persisted status. It is public so other
     * components can open the same file.
     */
    public static final String PREFERENCE_NAME = PACKAGE_NAME + "." + SERVICE_NAME;
    // Intent extras tags
    private static final String EXTRA_PREFIX = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach." + SERVICE_NAME;
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    // Broadcast action tags
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Activity action tags
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Static instance variables */
    private static Playlist currentPlaylist;

    /**
     * The default constructor, as one almost always needs when extending {@link IntentService}
     */
    public Audio585275_PlaylistManager()
    {
	// Names the worker thread that IntentService creates.
	super("Audio585275_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
	// The broadcast manager must exist before any intent is handled, since every outcome path
	// sends through it.
	super.onCreate();

	// Get references to the broadcast manager(s)
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {

	// Unless a save is in progress, mark a busy loader as cancelled
	if (status != PlaylistStatus.SAVING)
	{
	    // While status is SAVING the loader is left alone so the save can complete. Otherwise a
	    // busy loader is flagged CANCELLED, and the worker notices this after load returns.
	    if (loader != null && (loader.isLoading() || loader.isSaving()))
	    {
		loader.state = LoaderState.CANCELLED;
	    }
	}

	// Stop any ongoing operation
	if (expander != null && (expander.isRunning() || expander.isPending()))
	{
	    // The expander is cancelled whatever the status, even during a save.
	    expander.cancel();
	}

	// Finally, call the superclass method
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

	// Cancellation is handled immediately rather than queued
	if (intent != null)
	{
	    String action = intent.getAction();

	    // Cancel is handled here on the main thread because onHandleIntent takes intents one by
	    // one, so a queued cancel would only reach the worker after the running load or expand had
	    // finished.
	    if (ACTION_CANCEL.equals(action))
	    {
		cancelled = true;
		if (loader != null)
		{
		    loader.state = LoaderState.CANCELLED;
		}
		if (expander != null)
		{
		    expander.cancel();
		}
		// Stopping leads to onDestroy, which flags the loader and expander again.
		stopSelf();
	    }
	}

	// Every intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

	// Sanity check
	if (intent == null)
	{
	    return;
	}

	// Retrieve parameters
	String action = intent.getAction();

	// Load
	if (ACTION_LOAD.equals(action))
	{
	    // LOADING is set before the filename is checked, so a null or empty name moves the status
	    // straight to ERROR_LOADING.
	    setStatus(PlaylistStatus.LOADING);

	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // This defaults to one day. A value of 0 or less turns off the age check in loadPlaylist.
	    long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

	    if (filename == null || "".equals(filename))
	    {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    // Cancellation is checked only after loading returns. Any of the three flags turns the
	    // result into CANCELLED_LOADING, even if a playlist was read.
	    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
	    if (cancelled
		    || (loader != null && loader.isCancelled())
		    || (expander != null && expander.isCancelled()))
	    {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);
		return;
	    }

	    // A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND or
	    // ERROR_LOADING. A loader that failed without an exception leaves the status at LOADING.
	    if (loadedPlaylist != null)
	    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced only on success, so a failed load keeps the previous
		// playlist.
		currentPlaylist = loadedPlaylist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	    }
	    else
	    {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	    }
	}

	// Expand
	else if (ACTION_EXPAND.equals(action))
	{
	    setStatus(PlaylistStatus.EXPANDING);

	    Playlist loadedPlaylist = null;
	    Playlist expandedPlaylist = null;
	    boolean doSaving = false;
	    // Expand needs a playlist set by an earlier load or by setCurrentPlaylist.
	    if (currentPlaylist == null)
	    {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    }
	    else
	    {
		loadedPlaylist = currentPlaylist;
	    }

	    // Resource IDs of the track arrays, plus the optional save target
	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    // All four resource ids default to 0 when absent, so callers must supply each one for the
	    // getStringArray calls below.
	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
	    // A null filename also passes this test, and savePlaylist then reports ERROR_SAVING for
	    // it.
	    if (!"".equals(savePlaylistFilename))
	    {
		doSaving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    }

	    // Checking here skips building the expander when a cancel has already arrived.
	    if (cancelled)
	    {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, loadedPlaylist.id);
		return;
	    }

	    else if (loadedPlaylist != null)
	    {
		Resources res = getResources();
		if (res != null)
		{
		    // The expander takes the loaded playlist's id, title and metadata. addTracks receives
		    // the four parallel arrays, and build returns the new playlist.
		    expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		    if (expander != null)
		    {
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			expander.description = loadedPlaylist.description;
			expander.author = loadedPlaylist.author;
			expander.genre = loadedPlaylist.genre;
			expander.language = loadedPlaylist.language;
			expander.folder = loadedPlaylist.folder;
			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    }
		}

	    }

	    // Abort if the expansion was cancelled
	    if ((expander != null && expander.isCancelled()))
	    {
		// The expander's own flag covers a cancel that arrived while tracks were being added or
		// built.
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, loadedPlaylist.id);
		return;
	    }

	    if (expandedPlaylist != null)
	    {
		setStatus(PlaylistStatus.EXPANDED);

		// AudioService hears of the expansion before listeners get the broadcast. Swapping
		// currentPlaylist means a later save writes the expanded version.
		AudioService.onPlaylistExpanded(expandedPlaylist);

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);

		// If the save flag is set, go ahead and persist the playlist to
		// disk
		if (doSaving)
		{
		    // The save runs on the same worker thread right after the broadcast. Its SAVING, SAVED
		    // or ERROR_SAVING status then replaces EXPANDED.
		    savePlaylist(expandedPlaylist, savePlaylistFilename);
		}
	    }
	    else
	    {
		// Reached when getResources returned null or build gave no playlist.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, loadedPlaylist.id);
	    }
	    return;
	}

	// Save
	else if (ACTION_SAVE.equals(action))
	{
	    setStatus(PlaylistStatus.SAVING);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // Saves currentPlaylist as it is. A null playlist or a missing filename ends in
	    // ERROR_SAVING.
	    savePlaylist(currentPlaylist, filename);
	    return;
	}

	// Cancel
	else if (ACTION_CANCEL.equals(action))
	{
	    // Cancel has already taken effect in onStartCommand.
	    return;
	}
    }

    /*
     * Loads the playlist from the given file, rejecting it if it is older than maxAgeMilliSecs (when positive)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
	// Returns null on every failure, and the caller reads the reason from the status this method
	// sets.
	Playlist playlist = null;

	loader = new PlaylistStore();
	if (loader != null)
	{
	    try
	    {

		// Age is measured from before the load. Worked example: with maxAge one day (86,400,000
		// ms), a file stamped 90,000,000 ms before currentTime gives a delta above the limit, so
		// the result is STALE. A timestamp later than currentTime gives a negative delta, which is
		// also STALE, and maxAge 0 skips the check.
		long currentTime = System.currentTimeMillis();
		loader.load(this, filename);

		if (loader.isCancelled() || loader.hasFailed())
		{
		    playlist = null;
		}
		else
		{
		    long timeDelta = currentTime - loader.timestamp;
		    if (maxAgeMilliSecs > 0 && (timeDelta < 0 || timeDelta > maxAgeMilliSecs))
		    {
			setStatus(PlaylistStatus.STALE);
			playlist = null;
		    }
		    else
		    {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		    }
		}
	    }
	    catch (FileNotFoundException fnfe)
	    {
		// FileNotFoundException is a subclass of IOException, so it must be caught first to get
		// its own NOT_FOUND status.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    /**
     * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
	if (playlist != null && saveFilename != null && !"".equals(saveFilename))
	{
	    setStatus(PlaylistStatus.SAVING);
	    // Replacing loader lets onDestroy see the saving store; with status at SAVING, onDestroy
	    // leaves it uncancelled.
	    loader = new PlaylistStore(playlist);
	    if (loader == null)
	    {
		return;
	    }
	    try
	    {
		loader.save(this, saveFilename);
		setStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, saveFilename);
		broadcastManager.sendBroadcast(broadcast);
		return;
	    }
	    catch (IOException ioe)
	    {
		ioe.printStackTrace();

	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(saveFilename, null);
    }

    /**
     * commit writes synchronously, so another component calling getStatus sees the new value once
     * this returns. It runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
	this.status = status;

	// Keep an eye on the loading/expanding procedure
	SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null)
	    {
		editor.putString("STATUS", status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Reads the persisted status, and gives UNKNOWN when none is stored. It works whether or not
     * the service is running.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keep an eye on the loading/expanding procedure
	SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    if (prefs.contains("STATUS"))
	    {
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
	// These helpers compare only the stored value, which setStatus rewrites on each change.
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
	// A max age of 0 disables the freshness check, so this load accepts a file of any age.
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio585275_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// Reports the status field as it stands, so each caller sets the status first. The filename
	// and id are added only when non-null.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	{
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null)
	{
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(broadcast);
    }
}
