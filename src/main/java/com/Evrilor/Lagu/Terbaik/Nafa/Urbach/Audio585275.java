/*
 * Runs an audio playlist screen that binds to a playback service and a cache service in onStart,
 * unbinds them in onStop, and keeps the list rows, seek bar, play/pause buttons and track title in
 * step with local broadcasts from the playback service. The playlist is either expanded in place
 * from resource arrays or, when it is expandable, loaded, expanded and saved by a separate
 * playlist manager service that reports back through broadcasts handled by
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in a private preferences file and
 * pushed to both the activity's list and the service's list. Context-menu groups route a track to
 * playback, caching, a track-info dialog, sharing, or setting it as a ringtone, notification or
 * alarm sound once the needed permissions are granted. Most service calls are guarded by null
 * checks because the service fields stay null until their connections fire.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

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
import android.text.format.DateUtils;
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

/**
 * Implements the click listener for its own control buttons and the row adapter's item-click and
 * context-menu callbacks; refreshPlaylistAdapter passes this activity to the adapter for both
 * roles.
 */
public class Audio585275 extends AndromoActivity implements View.OnClickListener, AudioRowAdapter.ItemClickListener, AudioRowAdapter.ContextMenuListener
{
	/**
	 * Last text put in the track title view, written only by setTrackTitleText and saved across
	 * recreation; receivers and updatePlayerUi compare it with the no_track string to decide
	 * whether a new now-playing text may replace it or the title should be blanked.
	 */
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio585275_activity_title);
	}

	/**
	 * Background colour handle from onToolbarSwatchReady; only assigned when the handle is not -1.
	 */
	private int toolbarSwatch;

	/**
	 * Null until serviceConnection fires and again after onDestroy, so each use below checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection; while it is null, cache actions fall back to starting the
	 * cache service with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheStateTask cacheTask;
	private CacheController cacheController;
	/**
	 * Content view of the track-info dialog (id 2); created in onCreateDialog, filled in
	 * onPrepareDialog, and read in onSaveInstanceState to capture its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track-info dialog contents and scroll offset; each is written to the saved-state bundle and
	 * read back in onCreate so the dialog can be shown again with the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean trackInfoAvailable;

	/**
	 * Track whose info is being fetched; set before showDialog(3) because onPrepareDialog reads it
	 * to choose the fetch, and saved as a parcelable so onCreate can tell that a fetch was
	 * interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask currentTask;

	/**
	 * URI of the last live stream whose statistics fetch failed; hasNewTrackInfo compares against
	 * it so that stream is shown with empty statistics instead of being queried again, and a later
	 * successful fetch clears it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist manager service owns loading, expanding and saving the list; it
	 * decides whether onRestart reloads, onStop saves, and the refresh menu action is offered.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate unless the activity is restored or opened from the notification; cleared
	 * once one playback attempt has been made by refreshPlaylistAdapter or onServiceConnected.
	 */
	private boolean autoPlay;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none; it takes priority over autoPlay
	 * and is reset to -1 after it has been used once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	private int displayRotation = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created with the thread that builds the activity, so runnables posted to it run on the UI
	 * thread; showTrackInfo and the dialog code use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
        return false;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}

	/**
	 * Overridden with an empty body, so the base class's handling of the user-leave hint does not
	 * run for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets up the control buttons and list, restores saved dialog and title state, and then
	 * obtains the playlist in one of three ways: asking the manager to load a saved copy,
	 * expanding it here from resources, or waiting for a load or expansion the manager is already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The receivers registered in onStart go through this instance, so it has to exist before
		// onStart runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585275_activity_title);

		// If ViewStub was already inflated, then this will be null
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
		{
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            	stub.setVisibility(View.GONE);
        }

		// Both fields may already be set, so findViewById runs only when they are null; they are
		// kept in fields because updatePlayPauseButtons switches their visibility later.
		if (playButton == null)
			playButton = findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

		// Every control is optional in the layout, so a missing one is simply skipped instead of
		// receiving a listener.
		ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        	prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        	shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        	repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // if item size never changes...
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// restoreState marks recreation from a saved bundle; trackInfoPending marks that the info
		// dialog was showing or a fetch was under way, which shortens the allowed age of the saved
		// playlist below.
		boolean restoreState = false;
		boolean trackInfoPending = false;
	    // -1 means the station index has not been looked up yet; it is later used to name the
	    // station in share text.
	    if (brandIndex == -1)
    		brandIndex = StationLookup.getIndex(this);
		if (savedInstanceState != null)
		{
			restoreState = true;
			// Keys read here match the ones written in onSaveInstanceState, including the spelling
			// LastBad7Html.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null parcelable means the activity closed while the progress dialog for track
			// info was up.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				// activity was closed while getting track info
		        trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown at once; setTrackTitleText also stores it back into
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restoring these keeps the refresh action and any deferred progress indicator across
			// recreation.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean noAutoPlay = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// On restore the autoplay index is ignored, so recreation does not restart a track;
			// otherwise it is -1 when the extra is missing.
			autoPlayTrack = restoreState ? -1 : startIntent.getIntExtra("AutoPlayTrack", -1);
			// do not autoplay if called from the notification
			noAutoPlay = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch from the launcher gives autoPlay true; a rotation (restoreState)
		// or a tap on the notification gives false.
		autoPlay = !(restoreState || noAutoPlay);

		// When the manager is already busy, no second load is started; the screen waits for the
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast from the running job.
		if (!Audio585275_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The expandable test looks at the track types and files arrays; the result also
			// decides whether the refresh action appears in the menu.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio585275_track_types, R.array.Audio585275_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day, or 0 while track info is showing or pending.
				long maxAge = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L); // expire unless showing track info
				// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
				// PlaylistManagerReceiver; the not-loaded case goes on to expandPlaylist.
				loadPlaylist(maxAge);
			}
			else
			{
				// Expand playlist ourselves
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audio585275/playlist_1024152_245788_585275";
				// addResources returns the expander that builds the list from the four parallel
				// resource arrays, so the sort, shuffle, repeat and tag settings are applied to
				// that returned object before expand runs.
				Playlist.PlaylistExpander resourceExpander = expander.addResources(this, R.array.Audio585275_track_files, R.array.Audio585275_track_titles, R.array.Audio585275_track_descriptions, R.array.Audio585275_track_types);
				resourceExpander.defaultSort = Playlist.Sort.AUTOMATIC;
				// Shuffle and repeat defaults come from the stored preferences, so a list built
				// here starts in the modes the user last chose.
				resourceExpander.defaultShuffleMode = getShuffleMode();
				resourceExpander.defaultRepeatMode = getRepeatMode();
				resourceExpander.tag = getClass().getName();
				// Built synchronously, so the adapter can be filled and autoplay attempted
				// straight away.
				playlist = resourceExpander.expand();
				refreshPlaylistAdapter();
			}
		}
		else
        {
			// Playlist manager is still loading or expanding
			if (!restoreState) 
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio585275_track_types, R.array.Audio585275_track_files);

			if (Audio585275_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, startRefreshAnimation only records
				// progressWhenReady and the menu starts the indicator when it is created.
				startRefreshAnimation();
			}
		}

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The current rotation is recorded only when a default display is available; otherwise it
		// stays -1.
		if (display != null)
			displayRotation = display.getRotation();

		// Defaults
		applyToolbarColors(-1);
    }

    /**
     * Sets toolbarColor and accentColor and tints the player controls with them. With -1 the
     * toolbar colour becomes the contrast colour of the theme's toolbar_theme attribute when that
     * attribute is set, and keeps its previous value otherwise; any other argument is taken as the
     * colour itself. Play, pause, prev, next, the title and both time texts use toolbarColor; the
     * shuffle and repeat indicators use accentColor.
     */
    private void applyToolbarColors(int toolbarSwatch)
    {
		if (toolbarSwatch == -1)
		{
			// Use the contrast color of the toolbar theme, if one is set
            int attrValue = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
			if (attrValue != 0)
			{
				toolbarColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeColor(this, attrValue));
			}
		}
		else
			toolbarColor = toolbarSwatch;

		accentColor = toolbarColor; // in case no toolbar_theme attr

		// Looked up again here because the first lookup only happens in the -1 branch, while the
		// accent colour needs the theme in both cases.
		int attrValue = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
		if (attrValue != 0)
		{
			accentColor = ThemeHelper.getAccentColor(ThemeHelper.getThemeColor(this, attrValue), toolbarColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		// SRC_IN keeps the icon's shape from its alpha and replaces its colour with the given one.
		if (playIcon != null)
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(toolbarColor);

		TextView timeCurrentText = findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(toolbarColor);

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(toolbarColor);
    }

	/**
	 * Receives a swatch handle and a colour; a handle of -1 leaves the controls panel background
	 * alone and only re-tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchHandle, int toolbarColor)
	{
		if (swatchHandle != -1)
		{
			toolbarSwatch = swatchHandle;
		    LinearLayout controlsPanel = findViewById(R.id.music_controls);
			if (controlsPanel != null)
                controlsPanel.setBackgroundColor(toolbarSwatch);
		}
		
	    // If the colour passed in is -1, applyToolbarColors falls back to the theme's contrast
	    // colour.
	    applyToolbarColors(toolbarColor);
	}

	/**
	 * Lowercases the fixed type name and appends a suffix, so the result is "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a change made on another screen is picked up when returning
		// here.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// serviceBindPending stops a second bindService while one is already in flight; onStop
		// unbinds when either flag is set.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection callback loads the cache data file
		// for this screen.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is created only while its field is null, and onStop unregisters it and
		// nulls the field, so each start and stop pair registers it once.
		if (audioServiceReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.ERROR");

	        // An intent matches only when every category it carries appears in the filter, so
	        // listing DEFAULT lets broadcasts that carry that category through.
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
		        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.ERROR");

	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.ERROR");

	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before the service is bound, so it usually shows the reset state;
		// onServiceConnected refreshes it again once the service arrives.
		updatePlayerUi();
	}

	/**
	 * Only for manager-owned lists: an EXPANDED status re-expands, a SAVED one reloads unless
	 * older than a day, and any other status leaves the current list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Update playlist if too old (if saved)
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio585275_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// expandPlaylist publishes a fresh expansion and starts the manager; the return
				// skips the load path below.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Load saved playlist unless older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the first fully visible row together with the list state and current index in the
		// activity's preferences; refreshPlaylistAdapter reads the row back to scroll there.
		savePlaylistPosition();

		// onRetainCustomNonConfigurationInstance sets this again during a configuration change, so
		// the flag is only true between that call and the next pause.
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // Saved only for manager-owned lists and only while the manager is neither saving nor
        // expanding; savePlaylist hands the list over through the manager's static slot.
        if (playlistExpandable && !Audio585275_PlaylistManager.isSavingOrExpanding(this))
		    savePlaylist();

		// A running cache-state task is cancelled so it stops between tracks; its onPostExecute
		// checks isCancelled before touching the list.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // Both flags are checked because a bind that is still pending has already called
        // bindService and must be undone too.
        if (serviceBound || serviceBindPending)
	    {
            unbindService(serviceConnection);
	        serviceBound = false;
			serviceBindPending = false;
	    }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
		if (audioServiceReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}
		
		// These views are dropped so updatePlayerUi and setTrackTitleText look them up again on
		// the next start; stopRefreshAnimation also clears any deferred progress request.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
        // Cancels any running metadata task and drops the pending item and service reference
        // before the base class tears the activity down.
        if (currentTask != null)
        {
	        currentTask.cancel(true);
	        currentTask = null;
        }
	    pendingItem = null;

	    audioService = null;

		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The scroll offset is
	 * only captured while the info dialog is showing; otherwise the key is absent and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Written only when a fetch is in progress, so a null read in onCreate means no fetch was
        // interrupted.
        if (pendingItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//--------------------------------------------------------------------------------------------
	// Receivers
	//--------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's results: loaded and expanded lists replace this screen's playlist
	 * while keeping the current shuffle and repeat modes, a not-loaded result starts an expansion,
	 * and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// hand the loaded playlist to the service unless it is playing another one
				boolean updateService = true;
				// Example: the service is playing a different playlist (its list is non-null and
				// not isSameAs this one), so the loaded list is only shown here and the service
				// keeps playing its own list; with no bound service nothing is handed over either.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;

				// Save states - they should be the same in loaded playlist as they were in old
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the result through its static current-playlist slot rather
				// than in the intent.
				Playlist loadedPlaylist = Audio585275_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                // Selects the service's current track in the new list and copies the service
	                // state onto it before the adapter is refreshed, so the highlighted row
	                // matches what is playing.
	                setCurrentPlaylistState(playlist);
	                refreshPlaylistAdapter();
	                
	                // Icons follow the stored preference modes, which were just copied onto the
	                // new list.
	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());

					// The freshly loaded list is handed straight back to the manager's SAVE
					// action.
					savePlaylist();
				
	                if (updateService)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.startPosition = 0;
	                }
	                updatePlayerUi();
	                // A paused current playlist makes the current-time text blink again after the
	                // list is rebuilt.
	                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
	                {
		                if (blinker != null) 
			                blinker.start();
	                }
                }
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist(); // expand playlist then load
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Uses the same handover rule as the load case, but does not save; the refresh
				// indicator is stopped even when no list came back.
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;

				// Save states - they should be the same in loaded playlist as they were in old
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio585275_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                setCurrentPlaylistState(playlist);
	                refreshPlaylistAdapter();
	                
	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());

	                if (updateService)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.startPosition = 0;
	                }
                }

                stopRefreshAnimation(); 
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only errors carrying a status extra are examined.
				String status = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only ERROR_EXPANDING changes the UI, by stopping the refresh indicator
					// started by expandPlaylist.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors playback-service broadcasts into the controls: state changes, seek positions,
	 * now-playing text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped while the service is not playing this playlist, so
			// another list's progress never shows here.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.STATE");
				// valueOf throws when the STATE extra is missing or is not an AudioService.State
				// name.
				AudioService.State streamState = AudioService.State.valueOf(state); 
				switch (streamState)
				{
					// Preparing shows the pause button, stops blinking and resets the bar and time
					// to 0:00 while the title follows the service's now-playing text.
					case Preparing:
				        if (audioService != null)
				    		setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showTrackTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showTrackTime();
						// Example: statusText "Song A" is blanked to ""; a title that already
						// reads no_track is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                		setTrackTitleText("");
						break;
					case Playing:
                        // updatePlayerUi reads duration and position and schedules
                        // progressRunnable while playing.
                        updatePlayerUi();
						updatePlayPauseButtons(true);
						showTrackTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
                        // Paused makes the current-time text blink; showTrackTime stops it on the
                        // next state change.
                        if (blinker != null) 
						    blinker.start();
						break;
					default:
						break;
				}
				
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.POSITION_CHANGED".equals(action))
			{
                if (seekBar != null)
                {
                	// The same position value drives both the bar and the formatted current-time
                	// text; 0 is used when the extra is missing.
                	int position = intent.getIntExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped, a real
                // title is blanked unless the title already shows no_track. Example: service
                // Stopped, statusText "Song A", new text "Song B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) 
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
				{
					// If still stopped hide track title 
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                		nowPlayingText = "";
				}
                		
           		setTrackTitleText(nowPlayingText);
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.broadcast.ERROR".equals(action))
			{
				// The error message replaces the track title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------------------------------

	private void expandPlaylist()
	{
		// Builds a base list from the asset path, places it in the manager's static slot, then
		// starts the manager's EXPAND action with the four resource array ids and the JSON file
		// name, asking it to save after expanding; the result comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585275_PlaylistManager.class);
		 
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audio585275/playlist_1024152_245788_585275";
		expander.defaultSort = Playlist.Sort.AUTOMATIC;
		expander.defaultShuffleMode = getShuffleMode();
		expander.defaultRepeatMode = getRepeatMode();
		expander.tag = getClass().getName();
		Audio585275_PlaylistManager.setCurrentPlaylist(expander.expand());
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585275_track_files);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585275_track_titles);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585275_track_descriptions);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585275_track_types);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILENAME", "Audio585275_playlist.json");
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the menu is not built yet, this only records progressWhenReady for
		// onCreateOptionsMenu.
		startRefreshAnimation(); 
	}
		
	/**
	 * Binds the playlist to the list, scrolls back to the saved row and, once the service is
	 * bound, may start playback. autoPlayTrack wins over autoPlay, and a track starts only when
	 * the service is stopped, or paused on a different playlist. Example: autoPlayTrack 3 with the
	 * service stopped plays track 3 and resets the index to -1; with the service playing it is
	 * only reset.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return; 

		if (recyclerView.getAdapter() == null)
		{
	        // The first call creates the adapter with this activity as both its click and
	        // context-menu listener; later calls only swap the playlist.
	        recyclerView.setAdapter(new AudioRowAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585275));
		}
		else
		{
			AudioRowAdapter adapter = (AudioRowAdapter)recyclerView.getAdapter();
			if (adapter != null)
                adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by savePlaylistPosition; it is 0 when nothing has been saved.
			int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(topPosition);
		}

		// Without a service nothing starts and autoPlay stays set, so onServiceConnected can start
		// playback later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist))
				{
    				playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else 
			{
				if (!autoPlay)
					return;
				boolean isAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist))
				{
	    				playTrack(0);
				}
			}
			// After one attempt with a bound service, later refreshes do not autoplay, even when
			// nothing was started.
			autoPlay = false;
		}
	}

	//--------------------------------------------------------------------------------------------
	// AudioRowAdapter.ItemClickListener
	//--------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return; // playlist loading or expanding...
		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	//--------------------------------------------------------------------------------------------

	private void playTrack(int position)
	{
		// The list's current index is moved first; the track itself starts only when the adapter
		// has an item at this position and a service is bound, otherwise only the index changes.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioRowAdapter adapter = (AudioRowAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);
		if (item != null && audioService != null)
		{
        	// The service gets this list and starts from position 0 with autoplay off, then the
        	// play action with TRACK_INDEX selects the track.
        	audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
        	audioService.setAutoPlay(false);

        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TRACK_INDEX", position);
			startService(intent);
			
	        trackTitleView = null; // force update next time
	        // If the binding has dropped, the same intent is used to bind again and updatePlayerUi
	        // then runs from onServiceConnected; otherwise the controls are refreshed now.
	        if (!serviceBound)
	        {
				serviceBindPending = true;
	        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	        }
	        else
	        	updatePlayerUi();
		}
	}

	//--------------------------------------------------------------------------------------------

	private SharedPreferences getPlayerPrefs()
	{
		// Holds REPEAT_MODE and PLAYLIST_MODE; it is a separate file from getPreferences, which
		// stores the list position and playlist state.
		return getSharedPreferences("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Applies a repeat mode to the service and the list, updates the icon, stores the enum name
     * and shows the message as a toast when one is given; commit writes the preference
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
    	if (audioService != null)
	        audioService.setRepeatMode(newMode);
		if (playlist != null)
            playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
        if (message != null && message.length() > 0) 
	        showToast(message);
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the icon and stores
     * the mode name. On SHUFFLE this list is shuffled, and the service's list is shuffled too
     * unless sharesShuffle reports it already shares this list's shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
    	if (playlist != null)
	    {
		    playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
	    }
    	
    	Playlist servicePlaylist = null; 
    	if (audioService != null)
	        servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist != null)
    	{
	        servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
        		if (playlist == null || !servicePlaylist.sharesShuffle(playlist))
    	            servicePlaylist.shuffle();
            }
    	}
		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The shuffle mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0) 
 		    showToast(message);
    }
	
	/**
	 * Reads the stored mode name, with OFF when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Use shared prefs if present
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
	    		repeatMode = playlist.repeatMode;
	    	else if (audioService != null)
	    		repeatMode = audioService.getRepeatMode();
	    	else 
	    		repeatMode = Playlist.RepeatMode.OFF;
	    }
		return repeatMode;
	}

	/**
	 * Reads the stored mode name, with SEQUENTIAL when nothing is stored; valueOf throws
	 * IllegalArgumentException if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use shared prefs if present
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
    				shuffleMode = playlist.shuffleMode;
    			else if (audioService != null)
    				shuffleMode = audioService.getShuffleMode();
    			else 
    				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
		return shuffleMode;
	}
	
	private void savePlaylistPosition()
	{
        if (layoutManager == null)
        	return;
			
		// NO_POSITION, for example when no row is fully visible, is stored as 0.
		int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topPosition == RecyclerView.NO_POSITION)
			topPosition = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", topPosition);
				// The state name and current index are written only when a playlist exists;
				// listIndex is written either way.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// Menus
	//--------------------------------------------------------------------------------------------

	private MenuItem refreshMenuItem;
	
	/**
	 * Removes the share item unless shareMenuShown, and keeps refresh only when needRefreshAction.
	 * refreshMenuItem is kept so startRefreshAnimation can expand it, and a progress request made
	 * before the menu existed (progressWhenReady) is acted on here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareMenuShown)
	    {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null)
	    	{
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    if (needRefreshAction)
	    {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady)
	        	startRefreshAnimation();
	    }
	    else
	    {
	    	refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the stored mode each time the menu opens. Example: a
	 * stored ONE_TRACK checks repeat_mode_single; any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode)
				{
					// An unexpected repeat mode falls through to the OFF entry.
					default:
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// dismiss marks the item as handled here; anything left unhandled goes to the base class
		// at the end.
		boolean dismiss = false;
        switch (item.getItemId()) 
        {
        	case R.id.stop:
                if (audioService != null)
                {
                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
                }
                dismiss = true;
                break;
			case R.id.refresh:
				// The scroll row is saved first so the list can return to it after the manager's
				// expansion arrives.
				savePlaylistPosition();
				expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                dismiss = true;
				break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
        	case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists; without one they fall through
				// to the base class.
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dismiss = true;
				}
				break;
        	case R.id.repeat_mode_single:
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dismiss = true;
				}
				break;
        	case R.id.repeat_mode_all:
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dismiss = true;
				}
				break;
        	case R.id.share:
        	{
        		// We have two cases - playing current or not
        		String currentTrackText = "";
				boolean playingCurrentTrack;

	        	// A service with a current track shares what it plays; otherwise the list's
	        	// current item is used if one is selected.
	        	playingCurrentTrack = (audioService != null && audioService.hasCurrentTrack());

	        	if (playingCurrentTrack)
	        	{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						String noTrack = getString(R.string.no_track);
						boolean noTrackPlaying = (trackTitle.equals(noTrack));
						if (!noTrackPlaying)
						{
							currentTrackText = getString(R.string.listening_to, trackTitle);
						}
					}

		            AudioItem audioTrack = audioService.getCurrentItem();
					if (audioTrack != null)
					{
						// Only a public URI is appended, joined with a space when text is already
						// there, as in "listening to title" followed by the URI.
						if (audioTrack.hasPublicUri())
						{
							if (currentTrackText.length() > 0)
								currentTrackText += " ";
							currentTrackText += audioTrack.uri;
						}
					}
	        	}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1)
	        	{
	        		currentTrackText = buildShareText(playlist.getCurrentItem());
	        	}

				String shareText;
				// Falls back to the station name for brandIndex when no track text could be built.
				if (currentTrackText.length() > 0)
					shareText = currentTrackText;
				else
				{
					String station = StationLookup.getName(this, brandIndex); 
					shareText = getString(R.string.listening_to, station);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(shareIntent);
                dismiss = true;
				break;
        	}
        	case R.id.goto_current_track:
			{
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dismiss = true;
				break;
			}
        }
        // The base class only sees items this switch did not dismiss.
        return dismiss || super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------------------------------------------

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service is bound and its list isSameAs this one; it gates broadcast
		// handling, prev/next routing and the play/pause display.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	//--------------------------------------------------------------------------------------------

	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
        // The group id encodes the action and the item id carries the playlist position, which
        // onContextItemSelected reads back; an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position))
		{
	        AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info); // 6 is "Track Info" group
			}
			else
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);

   			// The ringtone entry needs telephony as well as its flag.
   			if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // 1 is "Ringtone" group
   			if (notificationMenuEnabled)
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // 2 is "Notification Sound" group
   			if (alarmMenuEnabled)
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // 3 is "Alarm Sound" group
   			if (shareMenuEnabled)
            	menu.add(4, position, 0, R.string.audio_context_menu_share); // 4 is "Share" group
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track position set by populateContextMenu; -1 means no position and
		// goes to the base class.
		int itemId = menuItem.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			default:
				return super.onContextItemSelected(menuItem);
			case 1: // Ringtone
	   			if (ringtoneMenuEnabled)
	   			{
	   				// Writing system settings is checked first; without it the user is sent to the
	   				// system settings screen and the request resumes in onActivityResult,
	   				// otherwise it moves on to the storage permission step.
	   				if (canWriteSettings())
	   					setRingtoneAfterPermission(1, itemId);
	   				else
	   					requestWriteSettingsPermission(1, itemId);
	   			}
				return true;
            case 2: // Notification sound
	   			if (notificationMenuEnabled)
	   			{
	   				if (canWriteSettings())
	   					setRingtoneAfterPermission(2, itemId);
	   				else
	   					requestWriteSettingsPermission(2, itemId);
	   			}
				return true;
            case 3: // Alarm sound
	   			if (alarmMenuEnabled)
	   			{
	   				if (canWriteSettings())
	   					setRingtoneAfterPermission(3, itemId);
	   				else
	   					requestWriteSettingsPermission(3, itemId);
	   			}
				return true;
			case 4: // Share item
			{
	            if (shareMenuEnabled)
	            {
		    		Intent shareIntent = null;
		            if (playlist != null) 
		            {
		            	AudioItem item = playlist.getItem(itemId);
		            	if (item != null)
		    			{
		                    String shareText = buildShareText(item);
		                	// An item that yields no text is shared as the station name instead.
		                	if (shareText.length() == 0)
		                    {
		    					shareText = getString(R.string.listening_to, StationLookup.getName(this, brandIndex));
		                	}

		                    shareIntent = new Intent(Intent.ACTION_SEND);
		                    shareIntent.setType("text/plain");
		                	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		    			}
		            	else
		            	    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
		            else
		        	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		        	if (shareIntent != null)
		        		startActivity(shareIntent);
	            }
	        	return true;
			}
            case 6: // Track Info
            {
    			if (playlist != null)
    			{
                	AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
	                    // pendingItem is set before showDialog(3) because onPrepareDialog reads it
	                    // to choose and start the metadata fetch.
	                    pendingItem = item;
                        showDialog(3);
                    }
    			}
            	return true;
            }
            case 11: // Cache Track
            {
    			if (playlist != null)
    			{
                	AudioItem item = playlist.getItem(itemId);
                	// Only cacheable tracks that are not live streams are downloaded.
                	if (item != null && item.isCacheable() && !item.streamType.isLive())
                	{
						int downloadId = DownloadIdGenerator.next(); // unique for every new download
						final Playlist playlistCopy = playlist; // might be refreshing
						final String title = item.title;
					    final Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.audio.action.PLAY", null, this, AudioService.class);
					    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TRACK_INDEX", itemId);
					    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYER_TYPE", 0);
					    if (playlistCopy != null)
					    	intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYLIST_ID", playlistCopy.id);
					    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYLIST_MANAGER_PREFIX", Audio585275_PlaylistManager.getActionPrefix());
					    if (title != null && !title.isEmpty())
		                    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TITLE", title);

						// Request to re-load the playlist once the autoplay launches the player
						Intent loadPlaylistIntent = Audio585275_PlaylistManager.createLoadIntent(this, "Audio585275_playlist.json");
						// Each PendingIntent gets its own request code from DownloadIdGenerator;
						// with flags 0, a PendingIntent that matches an existing one is reused
						// rather than replaced.
						intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, DownloadIdGenerator.next(), loadPlaylistIntent, 0));

	        		    final PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, intent, 0);
        				if (pendingIntent != null)
                		{
					    	// With a bound cache service the download is queued directly with the
					    	// autoplay PendingIntent; otherwise the cache service is started with
					    	// the DOWNLOAD action carrying the URI and the same PendingIntent.
					    	if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
							}
							else
							{
						        Intent serviceIntent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        serviceIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", item.uri);
						        serviceIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", true);
							    serviceIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY_INTENT", pendingIntent);
							    startService(serviceIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
                		}
                		else
                		    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                	}
    			}
				return true;
            }
            case 12: // Cache item
            {
				if (playlist != null)
				{
                	AudioItem item = playlist.getItem(itemId);
                	if (item != null && item.isCacheable() && !item.streamType.isLive())
	                {
						// Caches without autoplay; the fallback intent sets AUTOPLAY to false and
						// carries no PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
						}
						else
						{
					        Intent serviceIntent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        serviceIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", item.uri);
					        serviceIntent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.AUTOPLAY", false);
					        startService(serviceIntent);
						}
					}
                }
            	return true;
            }
            case 13: // Cancel caching
            {
			    // Cancelling needs a bound cache service; without one the click does nothing.
			    if (playlist != null && audioCacheService != null)
				{
                	AudioItem item = playlist.getItem(itemId);
                	if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
            }
            case 14: // Select item
            {
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 15:
            {
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause the current item
            {
                // Pause and stop act only when the clicked row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
	        	{
                	audioService.startPosition = 0;
                	audioService.setAutoPlay(false); // if started with autoplay, ensure it is disabled

	        	    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        		    startService(serviceIntent);
        		}
        		return true;
            }
            case 17: // Stop the current item
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
	        	{
                	audioService.startPosition = 0;
                	audioService.setAutoPlay(false); // if started with autoplay, ensure it is disabled

	        	    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		    startService(serviceIntent);
        		}
        		return true;
            }
            case 18: // Reset progress
            {
                if (audioService != null && playlist != null)
	        	{
	        		boolean needRefresh = false;
                    // Example: on the current track of the playing list it seeks to 0 and clears
                    // stored progress; on any other track it only clears stored progress, and only
                    // when the cache service is bound. Rows are redrawn when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
	                	audioService.startPosition = 0;
	                	audioService.setAutoPlay(false); // if started with autoplay, ensure it is disabled
	                	audioService.seekTo(0);
						if (audioCacheService != null)
						    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
	                	needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
		        	    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
    	                needRefresh = true;
                    }

                    if (needRefresh)
                    {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						  adapter.notifyDataSetChanged();
                	}
        		}
        		return true;
            }
            
            case 19: // Delete Cache
            {
    			if (playlist != null)
    			{
                	AudioItem item = playlist.getItem(itemId);
                	if (item != null)
					{
						// Deletes through the bound cache service when there is one, otherwise
						// starts the service with the DELETE action and the track URI.
						if (audioCacheService != null)
						{
						    audioCacheService.deleteCache(item.uri);
						}
						else
						{
					        Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FROM_URI", item.uri);
					        startService(intent);
						}
					}
				}
				return true;
            }
        }
	}

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track position a
	 * permission flow is for, so results that arrive later can resume it; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Second permission step: writing external storage is needed as well. Without it a rationale
	 * dialog or a direct request is shown and the method returns, leaving
	 * onRequestPermissionsResult to call setAsSound; with it setAsSound runs now and the pending
	 * fields are cleared.
	 */
	private void setRingtoneAfterPermission(final int requestCode, final int arg)
	{
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;
		boolean hasWritePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasWritePermission)
		{
            // Explain why we are asking before requesting again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	String msg = getString(R.string.file_save_permission_request);
	            Audio585275.this.showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
        	            		// The sound type doubles as the request code, so
        	            		// onRequestPermissionsResult maps it back to a RingtoneManager
        	            		// type.
        	            		ActivityCompat.requestPermissions(Audio585275.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            // Cancelling or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	permissionRequestCode = -1;
                            	permissionRequestArg = -1; 
                    			break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
        	            permissionRequestCode = -1;
                    	permissionRequestArg = -1; 
                    }
                });
        	}
            else 
            {
    	        ActivityCompat.requestPermissions(Audio585275.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
    	}

		switch (requestCode)
		{
    	case 1: // Ringtone
	    	setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: // Notification
	    	setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: // Alarm
	    	setAsSound(arg, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

    	permissionRequestCode = -1;
    	permissionRequestArg = -1; 
    }
    
    /**
     * Both buttons share okListener, which tells them apart by its which argument; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, okListener)
               .setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
	/**
	 * An empty grantResults array counts as denied. Example: code 2 granted calls setAsSound with
	 * the saved position and TYPE_NOTIFICATION. Pending fields are cleared for every request code,
	 * including ones handed to the base class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
        		break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        		break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
        		break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
    	permissionRequestCode = -1;
    	permissionRequestArg = -1; 
    }

	// Asks the user to allow modifying system settings via the system settings screen
	private void requestWriteSettingsPermission(final int requestCode, final int menuItemId)
	{
		permissionRequestCode = requestCode;
		permissionRequestArg = menuItemId;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    	// The package URI opens this app's own entry in the system settings
                    	// screen.
                    	intent.setData(Uri.parse("package:com.Evrilor.Lagu.Terbaik.Nafa.Urbach"));
		            	// Request code 50 is what onActivityResult matches when the user returns.
		            	startActivityForResult(intent, 50);
        			    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	permissionRequestCode = -1;
                    	permissionRequestArg = -1; 
	    			    break;
            	}
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
	            permissionRequestCode = -1;
            	permissionRequestArg = -1; 
            }
        });
    }
    
    // Before API 23 writing settings needs no runtime check
	private boolean canWriteSettings()
	{
       	// Example: on API 22 this returns true without asking the system.
       	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
    /**
     * Finishes a fetch: clears the task and pending item, then on the handler's thread closes the
     * progress dialog, fills the info fields and shows the info dialog (id 2). With statistics the
     * server title is appended after two line separators and a five-line listener summary is
     * built; a null or empty statistics argument uses just the item title.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
    	currentTask = null;
    	pendingItem = null;
    	if (handler != null)
    	{
    		handler.post(new Runnable()
    		{
                public void run()
                {
                	removeDialog(3);
                	
                	String eol = System.getProperty("line.separator");

				    if (stats != null && (stats != ListenerStats.empty()))
				    {
					    if (stats.getServerTitle().length() > 0)
					    {
						    trackInfoTitle = item.title + eol + eol + stats.getServerTitle();
					    }
					    else
					    {
					        trackInfoTitle = item.title;
					    }
					    
						// A non-zero status reads as online, zero as offline.
						String status = (stats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + eol +
						    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
						    getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
						    getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
						    getString(R.string.metadata_bitrate, stats.bitrate);
				    }
				    else
				    {
				        trackInfoTitle = item.title;
				        trackInfoShoutcast = "";
				    }
				    
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top rather than at a restored scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                	
                	showDialog(2);
                	
            		hasNewTrackInfo(item.uri);
                }
    		});
    	}
    }

    /**
     * Clears every info field and the scroll offset back to their empty state.
     */
    void resetTrackInfo()
    {
    	trackInfoTitle = null;
    	trackInfoAlbum = null;
    	trackInfoArtist = null;
    	trackInfoYear = null;
    	trackInfoShoutcast = null;
    	trackInfoDescription = null;
    	trackInfoScrollY = 0;
    	trackInfoAvailable = false;
    }

    void applyTrackInfo()
    {
    	showingTrackInfo = true;
    }

    void refreshTrackInfoDialog()
    {
    	// removeDialog discards the cached dialog, so the next showDialog(2) builds and prepares
    	// it afresh.
    	removeDialog(2);
    }

    /**
     * Example: after a failed fetch for URI U, lastBadHtml is U, so this returns false for U and
     * true for any other non-null URI.
     */
    private boolean hasNewTrackInfo(String htmlAddress)
    {
	    return (htmlAddress != null && !htmlAddress.equals(lastBadHtml));
    }

	/**
	 * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while
	 * fetching; the managed-dialog framework calls onPrepareDialog after this each time a dialog
	 * is shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	switch (id)
    	{
        	case 2:
			{
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
		        // its scroll offset.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        
		        dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
	                        // Closing the dialog either way clears showingTrackInfo, so it is not
	                        // shown again after recreation.
	                        showingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		                public void onCancel(DialogInterface dialog)
		                {
                            showingTrackInfo = false;
		                }
		            })
		            .create();
				break;
			}
        	case 3:
        	{
                // Get Track Info dialog
		        ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and forgotten; removeDialog drops the
                        // cached progress dialog so the next fetch builds a fresh one.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                        	currentTask = null;
                        	pendingItem = null;
                        	removeDialog(3);
                        }
                    }
                });
				break;
        	}
        	default:
        		dialog = super.onCreateDialog(id);
        		break;
        }
        
        return dialog;
    }

	/**
	 * For id 2 it fills each section and hides the heading, divider and text of any empty field;
	 * for id 3 it starts the fetch that fits the pending item and returns, or closes the dialog
	 * when nothing is pending.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        	case 2:
        	{
			    // Sections are only filled while the dialog is meant to be showing and its view
			    // exists.
			    if (showingTrackInfo && trackInfoView != null)
				{
				    TextView textView = trackInfoView.findViewById(R.id.title_text);
				    if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections follows one rule: a null or empty value hides all
					// three views, any other value shows them with the text.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (headerView != null)
	    					headerView.setVisibility(View.GONE);
						if (lineView != null)
	    					lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headerView != null)
	    					headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
	    					lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
						    textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (headerView != null)
	    					headerView.setVisibility(View.GONE);
						if (lineView != null)
	    					lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headerView != null)
	    					headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
	    					lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
						    textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (headerView != null)
	    					headerView.setVisibility(View.GONE);
						if (lineView != null)
	    					lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headerView != null)
	    					headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
	    					lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
						    textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}							
							
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (headerView != null)
	    					headerView.setVisibility(View.GONE);
						if (lineView != null)
	    					lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headerView != null)
	    					headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
	    					lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
						    textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (headerView != null)
	    					headerView.setVisibility(View.GONE);
						if (lineView != null)
	    					lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (headerView != null)
	    					headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
	    					lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
						    textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// scrollTo is posted so it runs after the pending layout pass has
								// sized the text.
								scrollView.post(new Runnable()
								{
								    @Override
								    public void run()
								    {
									    scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
					}
				}
				break;
        	}
    		case 3: // Track Info
    		{
    			// A copy is taken because the listeners below capture it as final.
    			final AudioItem item = pendingItem;
    			if (item != null)
    			{
    				if (item.streamType.isLive())
					{
						// Live stream - ask the host for listener statistics unless it failed before
        				if (hasNewTrackInfo(item.uri))
                        {
                            pendingItem = item;
	                	    TrackInfoTask.Listener onlineListener = new TrackInfoTask.Listener()
	                	    {
	                            public void onCompleted(String uri, ListenerStats stats)
							    {
								    // A successful fetch clears the failure mark, so the stream
								    // can be queried again next time.
								    lastBadHtml = null;
								    showTrackInfo(item, stats);
							    }
							    public void onFailed(String uri)
							    {
								    // The failing URI is remembered, and the info is shown with
								    // empty statistics.
								    lastBadHtml = uri;
								    showTrackInfo(item, ListenerStats.empty());
							    }
	                	    };
	                	    UrlMetadataTask urlTask = new UrlMetadataTask(onlineListener);
	                        currentTask = urlTask;
	                    	urlTask.execute(new String[] { item.uri });
	                    	return;
	                    }
                    	// A stream that failed before is shown at once with empty statistics.
                    	showTrackInfo(item, ListenerStats.empty());
                    	return;
					}

                    pendingItem = item;
                    TrackInfoTask.Listener localListener = new TrackInfoTask.Listener()
                    {
                        public void onCompleted(String uri, ListenerStats stats)
					    {
						    showTrackInfo(item, stats);
                        }
					    public void onFailed(String uri)
					    {
						    showTrackInfo(item, ListenerStats.empty());
					    }
                    };
        			
        			// Bundled tracks read their metadata from the asset file descriptor; other
        			// non-live tracks are read from their URI by MetadataTask.
        			if (item.isAsset())
        			{
	                    AssetMetadataTask assetTask = new AssetMetadataTask(localListener);
	                    currentTask = assetTask;
	                    try
	                    {
			            	String assetPath = item.uri;
			            	String assetFolder = playlist.folder;
			    		    // Example: folder "music" and URI "a.mp3" open the asset
			    		    // "music/a.mp3"; a null or empty folder opens "a.mp3".
			    		    String path = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + assetPath : assetPath;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared and the progress dialog is
							// closed from the handler's thread without showing any info.
							e.printStackTrace();
						    currentTask = null;
							pendingItem = null;
						    if (handler != null)
							{
							    handler.post(new Runnable()
							    { 
								    public void run()
								    {
								        removeDialog(3);
								    }
							    });
							}
							return;
						}
        			}

                    MetadataTask metadataTask = new MetadataTask(localListener);
                    currentTask = metadataTask;
                	metadataTask.execute(new String[] { item.uri });
                	return;
				}

			    // With nothing pending the progress dialog is simply closed.
			    if (handler != null)
				{
			        handler.post(new Runnable()
			        {
			            public void run()
			            {
			            	removeDialog(3);
			            }
			        });
			    }
				break;
    		}
        }
    }

	/**
	 * Request 50 returns from the system write-settings screen: with access granted and a request
	 * pending, the flow continues to the storage permission step, otherwise the pending request is
	 * dropped. Every request code is then passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 50:
			// Returning from the system write settings screen
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestArg != -1)
				{
					setRingtoneAfterPermission(permissionRequestCode, permissionRequestArg);
				}
			}
			else
			{
            	permissionRequestCode = -1;
            	permissionRequestArg = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reports whether the device has a phone radio; a missing TelephonyManager counts as having
	 * one.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Hands the track at position arg to SetRingtoneService together with its folder and the
	 * RingtoneManager type. A toast refuses instead when external storage is not mounted, there is
	 * no playlist, the position is invalid, the track is a live stream, or a ringtone is requested
	 * on a device without telephony.
	 */
	private void setAsSound(int arg, final int type)
	{
		AudioItem audioItem = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
	        if (playlist != null) 
	        {
	        	boolean valid = playlist.isValidIndex(arg);
	        	if (valid)
        			audioItem = playlist.getItem(arg);
	
		        if (audioItem != null) 
		        {
		        	if (audioItem.streamType.isLive())
		        	{
	                    String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
	        		    Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		        	}
		        	else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		            {
	        		    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        	}
	        	    else
				    {
					    Intent intent = new Intent(this, SetRingtoneService.class);
					    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.AUDIO_ITEM", audioItem); 
                        intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.RINGTONE_TYPE", type);
					    startService(intent);
				    }
		        }
		        else
		        {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
		    }
	        else
	        {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    }
		else
		{
			String formatString = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)); 
		    Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
        }
	}
		
	/**
	 * Localised name used in the refusal messages; any other type throws IllegalArgumentException,
	 * and setAsSound is only called with the three types handled here.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
    //--------------------------------------------------------------------------------------------

	private String buildShareText(AudioItem item)
	{
		String shareText = "";
	    if (item != null)
	    {
        	String trackTitle = item.title;
        	if (trackTitle != null && trackTitle.length() > 0)
        	{
        		String trackAlbum = item.album;
        		String trackArtist = item.artist;
        		String trackYear = item.year;
        		boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        		boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
        		boolean hasYear = (trackYear != null && trackYear.length() > 0);
        		if (hasAlbum || hasArtist || hasYear)
        		{
        			String albumArtistString = trackTitle + " (";
                	if (hasAlbum)
                	{
                		albumArtistString += trackAlbum;
                	    if (hasArtist)
                    	{
                		    albumArtistString += ", " + trackArtist;
                    	}
                	    if (hasYear)
                    	{
                		    albumArtistString += ", " + trackYear;
                    	}
                	}
                	else if (hasArtist)
                	{
                		albumArtistString += trackArtist;
                	    if (hasYear)
                    	{
                		    albumArtistString += ", " + trackYear;
                    	}
                	}
                	else if (hasYear)
                	{
                		albumArtistString += trackYear;
                	}
            		trackTitle = albumArtistString + ")";
        		}

		        if (item.hasPublicUri())
		        	shareText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
		        else
		        	shareText = trackTitle;
			}
			else
			{
				// No track title - just use track URL
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
                    shareText = item.uri;
			}
		}
	    
	    // An empty result stays empty, so callers can detect it and fall back to the station name.
	    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	//--------------------------------------------------------------------------------------------
	// Implementation - controls
	//--------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view)
	{
		// Handles the control buttons: play, pause and stop are sent to the service, prev and next
		// go to the service only when it plays this list, and the indicators cycle the shuffle and
		// repeat modes with a toast.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play gives the service this list and starts at the list's current index, or at 0
				// when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.PLAYER_TYPE", 0);
				startService(intent);

	            eventName();
	            getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    startService(intent);
            }
		}
		else if (id == R.id.stop)
		{
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(intent);
            }
		}
		else if (id == R.id.prev)
		{
            // With the service on this list the service changes track; otherwise only the list's
            // current index moves and the rows are redrawn, without playing anything.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    startService(intent);
            }
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
    			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    startService(intent);
            }
			else
			{
				if (playlist != null)
				{
			        // MANUAL marks the step as a user action when the list picks its next index.
			        playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
    			else
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle so user observes behavior
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String text = getString(R.string.audio_shuffle_is_on);
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
			}
			else
			{
				String text = getString(R.string.audio_shuffle_is_off);
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
			// its own toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
			case OFF:
		        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
		        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
		        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	// Refresh action in action bar "animation"
	private boolean progressWhenReady;
    /**
     * True when the refresh action belongs in the options menu; set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
	/**
	 * Expands the refresh item's action view to show progress; before the menu exists it only sets
	 * progressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the refresh item when present and always clears the deferred request, so a later
	 * menu build does not start the indicator.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	
	/**
	 * Rebuilds the player controls from the service. Without a bound service on this list
	 * everything resets to 0:00 and no_track; otherwise the bar takes the track duration and
	 * position, the title is refreshed when needed, and progressRunnable is scheduled while
	 * playing. The seek listener is installed again on each call.
	 */
	private void updatePlayerUi()
	{
		// Looked up again because onStop drops the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
	    	    seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTrackTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
	    	    seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
		        {
					// The bar's range is the track duration, so positions from the service and
					// from progressRunnable fall in the same units.
					seekBar.setMax(audioService.getDuration());

	                // The title is only replaced when the view was dropped, no text was shown yet,
	                // or it still reads no_track, so an error text set by the receiver is kept.
	                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	                	setTrackTitleText(audioService.getNowPlayingText());
		            
					int position = audioService.getCurrentPosition();
	                // A position of -1 from the service is shown as 0:00; the duration below uses
	                // the same rule.
	                if (position != -1)
	                {
	                	seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
                        seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
				    int duration = audioService.getDuration();
	                if (duration != -1)
	                {
	                    setTotalTimeText(TimeFormatter.format(duration));
	                }
	                else
	                {
	                    setTotalTimeText("0:00");
	                }
				    if (audioService.isPlaying())
	                    seekBar.postDelayed(progressRunnable, 1000);
	            }
	            else
	            {
                    seekBar.setProgress(0);
                }
                
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		        {
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    	    {
                        // Only drags by the user seek, and only on this list; otherwise just the
                        // time text follows the thumb.
                        if (fromUser && audioService != null)
                        {
                        	if (isPlayingCurrentPlaylist())
	                            audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
			
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					public void onStopTrackingTouch(SeekBar seekBar)
					{
			    	}
		        });
		        
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
	/**
	 * Ticks once a second while the service plays, updating the bar and the current-time text; it
	 * stops rescheduling once playback stops or when the service or seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
    	{
    		if (audioService == null)
    			return;

            if (seekBar == null)
            	return;

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
            	seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
            	seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

		    if (audioService.isPlaying())
	    	    seekBar.postDelayed(progressRunnable, 1000);
    	}
	};

	/**
	 * Asks the manager to load the saved JSON list, passing maxAge as the allowed age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.action.LOAD", null, this, Audio585275_PlaylistManager.class);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILENAME", "Audio585275_playlist.json");
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Audio585275.PlaylistManager.action.SAVE", null, this, Audio585275_PlaylistManager.class);
		intent.putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.FILENAME", "Audio585275_playlist.json");
		// The list goes through the manager's static slot, set before startService sends the SAVE
		// action with the file name.
		Audio585275_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is made visible: pause only when playing and the service is on
	 * this list. Example: while another playlist plays, this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
 		boolean isPlayingCurrentList = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
	    	if (isPlayingCurrentList)
	    		playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
	    	if (isPlayingCurrentList)
	    		pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * SEQUENTIAL, and any unexpected mode, shows the plain shuffle icon in accentColor; SHUFFLE
	 * tints the icon with toolbarColor instead.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
        	switch (mode)
    		{
        		default:
    			case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case SHUFFLE:
            		imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
	    }
	}

	/**
	 * OFF shows the repeat icon in accentColor; ALL_TRACKS and ONE_TRACK use toolbarColor, and
	 * ONE_TRACK swaps in the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
        	switch (mode)
    		{
        		default:
    			case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case ALL_TRACKS:
    			{
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
            		imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    				break;
                }
    			case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            		imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
	    }
	}

	private Toast toast = null;
	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts;
	 * null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
	    if (message != null && message.length() > 0)
	    {
	        if (toast == null)
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        
	        if (toast != null)
	        {
	            toast.setText(message);
	            toast.show();
	        }
	    }
	}

	//--------------------------------------------------------------------------------------------
	// Blink current time text view
	//--------------------------------------------------------------------------------------------

	private BlinkController blinker = new BlinkController(new Runnable()
	{
		// Each tick flips the current-time view between visible and invisible; blinkVisible holds
		// the state for the next tick and is only flipped while the view exists.
		public void run()
		{
		    if (timeCurrentView != null)
		    {
                if (blinkVisible)
	                timeCurrentView.setVisibility(View.VISIBLE);
                else
	                timeCurrentView.setVisibility(View.INVISIBLE);
                    
		        blinkVisible = !blinkVisible;
            }
        }
    });
    
	private void setTotalTimeText(String message)
	{
        // Looked up lazily because the view may not exist until the controls stub is inflated.
        if (timeTotalView == null)
	        timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
        	timeTotalView.setText(message);
	}

	private void setCurrentTimeText(String message)
	{
        if (timeCurrentView == null)
	        timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
        	timeCurrentView.setText(message);
	}

	private void setTrackTitleText(String message)
	{
		// statusText is updated even when the view is missing, so saved state and later
		// comparisons see the latest text.
		statusText = message;
        if (trackTitleView == null)
	        trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        	trackTitleView.setText(message);
	}
	
    private void showTrackTime()
	{
        // Stops blinking and forces the current time visible, whichever half of the blink it was
        // in.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
	}

	private void resetProgress()
	{
		// The seek bar may have been dropped in onStop, so it is looked up again before being
		// reset.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName)
	{
		// False for a null or empty name or an unbound cache service; otherwise checks whether a
		// file exists at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	// Keeps the current track of the service's playlist selected in the new playlist
	private void setCurrentPlaylistState(Playlist newPlaylist)
	{
		// When the service's list differs in content from this screen's list but isSameAs the new
		// one, the service's current track is found in the new list: by the service's index when
		// that slot still holds the current item, otherwise by item and then by URI. Example:
		// service index 4 no longer holds the current item, the item is found at 7 in the new
		// list, so 7 is selected. The service state is copied over and the new list is handed to
		// the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.sameContent(playlist))
				{
					// Returning here leaves the service on its own list and skips the handover
					// below.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	//--------------------------------------------------------------------------------------------
	// Cache stuff
	//--------------------------------------------------------------------------------------------

	final class CacheStateTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Read by doInBackground and onPostExecute without a null check.
		 */
		Audio585275 activity;

		/**
		 * Brings each track's cache entry into line with the files on disk and the service's
		 * playback state, returning true when any entry changed. With a service: missing files
		 * clear the cached flag, DOWNLOADED entries are flagged or reset to NONE, QUEUED entries
		 * are downloaded when allowed, PLAYING or STREAMING entries that are not the active track
		 * become STOPPED, and the active track's status follows the service. Without a service
		 * only the file checks run.
		 */
		@Override
	    protected final Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
    		boolean gotChanges = false;
    		if (currentPlaylist != null && activity.audioCacheService != null)
    		{
	    		boolean cacheOkay = ConnectivityCheck.isCacheAccessible();
	    		boolean queueOkay = ConnectivityCheck.isDownloadAllowed();
    			if (activity.audioService != null)
    			{
    				boolean onCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				// The active-track match uses the service's current item only when the service
    				// plays this list.
    				AudioItem currentItem = onCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size(); 
	    			// The loop checks isCancelled on each step, so onStop's cancel stops it
	    			// between tracks.
	    			for (int i = 0; i < trackCount && !isCancelled(); ++i)
	    			{
					    AudioItem item = activity.playlist.getItem(i);
					    if (item != null)
					    {
						    String uri = item.uri;
						    boolean isActiveTrack = item.matches(currentItem);

					        if (activity.audioCacheService.hasEntry(uri))
	                        {
						        // Make sure cached files that got deleted are reflected in the cached flag
						        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached)
						        {
									if (!(cacheOkay && activity.cachedFileExists(cacheItem.fileName)))
	                                {
	                                	activity.audioCacheService.setFlag(uri, false);
	                            	    gotChanges = true;
	                                }
	                            }
	                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
	                            {
									if (cacheOkay && activity.cachedFileExists(cacheItem.fileName))
	                            	    activity.audioCacheService.setFlag(uri, true);
	                                else
								    	activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
	                        	    // gotChanges is set whether the entry was flagged as cached or
	                        	    // reset to NONE.
	                        	    gotChanges = true;
	                            }
	                            
						        CacheItem.CacheStatus state = cacheItem.status;
						        if (queueOkay && state == CacheItem.CacheStatus.QUEUED)
						        {
			                        if (item.isCacheable() && !item.streamType.isLive())
			        				{
		            				    activity.audioCacheService.download(item.uri);
		            				}
						        }
						        else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && 
	                            		(!onCurrentList || !isActiveTrack))
	                            {
						        	activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
	                        	    gotChanges = true;
	                            }
	                        }

						    // Reflect the playback state of the current track
						    if (onCurrentList && isActiveTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									else
				        	            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								else
								{
									// When the active track is neither playing nor paused, its
									// status is left alone and it does not count as a change.
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								}
						        gotChanges = true;
							}
	        			}
	    			}
    			}
    			else
    			{
					int trackCount = activity.playlist.size(); 
	    			for (int i = 0; i < trackCount && !isCancelled(); ++i)
	    			{
					    AudioItem item = activity.playlist.getItem(i);
					    if (item != null)
					    {
						    String uri = item.uri;
					        if (activity.audioCacheService.hasEntry(uri))
	                        {
						        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached)
						        {
									// A cached entry whose file is present needs no change.
									if (cacheOkay && activity.cachedFileExists(cacheItem.fileName))
										continue;
                                	activity.audioCacheService.setFlag(uri, false);
	                            }
	                            else
	                            {
	                            	// Only DOWNLOADED entries lacking the cached flag are checked;
	                            	// each change made below sets gotChanges.
	                            	if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
	                            		continue;
									if (cacheOkay && activity.cachedFileExists(cacheItem.fileName))
	                            	    activity.audioCacheService.setFlag(uri, true);
	                                else
								    	activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
	                            }
                        	    gotChanges = true;
	                        }
					    }
	    			}
    			}
    		}

			return gotChanges;
		}

	    @Override
    	protected final void onCancelled()
    	{
    	}

    	/**
    	 * A change redraws every row; nothing happens when the task was cancelled or the list view
    	 * is gone.
    	 */
    	@Override
    	protected final void onPostExecute(Object obj)
    	{
    		Boolean result = (Boolean)obj;
    		if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
    		{
				// Cache status changes - update the whole list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null)
		    	{
		    		adapter.notifyDataSetChanged();
		    	}
    		}
    	}
	}

	//--------------------------------------------------------------------------------------------
	// Service connection
	//--------------------------------------------------------------------------------------------

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the controls, then reconciles lists: a
		// non-empty service list that isSameAs this one replaces the activity's list so both share
		// one object, an empty or missing service list receives the activity's list, and a
		// different non-empty list is left alone. Pending autoplay then runs, with autoPlayTrack
		// first.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
    	    serviceBound = true;
    	    
        	updatePlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
	            if (blinker != null) 
				    blinker.start();
			}
			
            if (playlist != null && audioService != null) 
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
	                if (playlist.isSameAs(servicePlaylist))
	                {
	                	playlist = servicePlaylist;
	                	audioService.startPosition = 0;
					    audioService.setAutoPlay(false); // if started with autoplay, ensure it is disabled

						AudioRowAdapter adapter = (AudioRowAdapter)recyclerView.getAdapter();
						if (adapter != null)
				        	adapter.setPlaylist(servicePlaylist);					
			        }
                }
                else
                {
                	audioService.setPlaylist(playlist);
                	audioService.startPosition = 0;
                	audioService.setAutoPlay(false); // if started with autoplay, ensure it is disabled
                }

		    	if (autoPlayTrack >= 0)
		    	{
		    		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoPlay = false;
			    }
		    	else if (autoPlay)
		    	{
	                playTrack(0);
		    		autoPlay = false;
		    	}
            }
            
	        // Icons follow the stored preference modes once the service is available.
	        updateShuffleIcon(getShuffleMode());
	        updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
            serviceBound = false;
		}
	};
	
	//--------------------------------------------------------------------------------------------
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Takes the cache service from the binder, then calls selectFile and loadFile with the two
		// cache file names in that order.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
		    audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadFile("Audio585275_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
            // The controller is dropped together with the binding.
            cacheServiceBound = false;
		    cacheController = null;
		}
	};
	
	//--------------------------------------------------------------------------------------------
	// Misc
	//--------------------------------------------------------------------------------------------
	
	boolean showingTrackInfo;
	/**
	 * Looked up lazily; onStop drops seekBar and trackTitleView so they are found again after the
	 * next start.
	 */
	private TextView timeCurrentView, timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * After onServiceConnected this may be the very object the service plays, so changes made to
	 * it also reach the service.
	 */
	private Playlist playlist;
	/**
	 * Default until applyToolbarColors runs at the end of onCreate.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;	
	/**
	 * -1 until onCreate looks up the station index.
	 */
	int brandIndex = -1;

	/**
	 * Feature switches for the share action and the context-menu entries; each starts enabled.
	 */
	private boolean shareMenuShown = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Binding flags: serviceBindPending covers the gap between bindService and onServiceConnected,
	 * and onStop clears it together with serviceBound.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

}
