/*
 * Launches the player and web screens through their launcher intents and checks what they show and
 * how their menus and toggles act. launch confirms each screen is a declared launcher entry before
 * building it, and openPlayer also runs the host so the playlist loads. The tests follow the
 * playlist from load to saved status, refresh and restart, shuffle and repeat state in shared
 * preferences, and what share puts in its send intent.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import android.support.v7.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Both screens open from their launcher entries; shuffle, repeat, share, go-to, refresh and restart. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Application context used for resources, the package manager and the shared preferences file.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() {
        // A new host per test, so the work each test runs stays its own.
        host = new AndroidHost();
    }

    private <T extends Activity> T launch(Class<T> screen, Intent extras) {
        // Matches only this package's launcher activities, so the contains check fails if a screen
        // is not declared as a launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(screen.getName()));
        // Reuses the launcher intent and adds the explicit class, so the screen starts with the
        // action and category a launcher would send.
        Intent intent = launcher.setClass(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Audio585275 openPlayer(boolean autoPlay) {
        // When autoPlay is false the fromNotification extra is added; when true the screen gets
        // the plain launcher intent.
        Audio585275 activity = launch(Audio585275.class, autoPlay ? null : new Intent().putExtra("fromNotification", true));
        host.run();
        return activity;
    }

    private static List<String> rowTitles(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // Yields an empty list when the recycler has no adapter yet, instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioRowAdapter) adapter).getItem(i).title);
        }
        return titles;
    }

    private static Menu optionsMenu(Activity activity) {
        // Create then prepare, so items whose checked state is set during prepare, such as the
        // shuffle and repeat radios, reflect saved preferences.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void playerOpensFromLauncherWithExpandedPlaylistControlsAndMenu() {
        Audio585275 activity = launch(Audio585275.class, new Intent().putExtra("fromNotification", true));
        assertEquals(app.getString(R.string.Audio585275_activity_title), activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        // Before the host runs nothing is loaded, so the title still shows the no-track text.
        assertEquals(app.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        host.run();
        // The playlist entry on this machine's port 8000 cannot be fetched, so it is left out.
        assertEquals(java.util.Arrays.asList("First Song", "Second Song", "Live Radio"), rowTitles(activity));
        // After loading, the playlist is marked saved and its JSON file exists in the app's
        // private files.
        assertEquals(PlaylistStatus.SAVED, Audio585275_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath("Audio585275_playlist.json").exists());

        Menu menu = optionsMenu(activity);
        // Each of these six actions must be present in the player's options menu.
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void refreshExpandsAgainWhileItsActionViewShowsAndRestartReloadsTheSavedPlaylist() {
        ActivityController<Audio585275> controller = Robolectric.buildActivity(Audio585275.class,
                new Intent(app, Audio585275.class).putExtra("fromNotification", true)).setup();
        host.run();
        Audio585275 activity = controller.get();
        // Uses the toolbar's own menu item, so the action-view expand state checked next is that
        // of the live item.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The refresh starts the playlist manager's expand action, and the item stays expanded
        // until that work runs and collapses it.
        assertTrue(shadowOf(activity).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio585275_PlaylistManager.getStatus(activity));

        AudioRowAdapter adapter = (AudioRowAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        Object expanded = adapter.getItem(0);
        // Stopping and restarting reloads the saved playlist, so the adapter holds new item
        // objects with the same three titles.
        controller.stop().restart().start();
        host.run();
        assertTrue(adapter.getItem(0) != expanded);
        assertEquals(java.util.Arrays.asList("First Song", "Second Song", "Live Radio"), rowTitles(activity));
    }

    @Test
    public void webScreenLoadsStartUrlOrTheNavigationPage() {
        Html153649 web = launch(Html153649.class, null);
        assertEquals(app.getString(R.string.Html153649_activity_title), web.getSupportActionBar().getTitle());
        // With no extra, the web screen loads index.html from its asset folder.
        assertEquals("file:///android_asset/Html153649/index.html", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());

        // The navigation-page extra is appended to the same asset folder, so /help.html loads that
        // page instead.
        Html153649 page = launch(Html153649.class, new Intent().putExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.NAVIGATION_PAGE", "/help.html"));
        assertEquals("file:///android_asset/Html153649/help.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void shuffleAndRepeatToggleFromButtonsAndMenuAndPersist() {
        Audio585275 activity = openPlayer(false);
        // Shuffle and repeat modes persist in this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioActivity", Context.MODE_PRIVATE);

        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Each shuffle click flips between SHUFFLE and SEQUENTIAL and toasts the new state.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        View repeat = activity.findViewById(R.id.indicator_repeat);
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF on successive clicks, each with its own toast,
        // beginning from the state the earlier clicks left.
        for (int i = 0; i < cycle.length; i++) {
            repeat.performClick();
            assertEquals(cycle[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        Menu menu = optionsMenu(activity);
        // The menu radios write the same preferences as the buttons.
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A newly opened screen reads the stored modes, so its menu shows shuffle on and repeat
        // all checked.
        Audio585275 reopened = openPlayer(false);
        Menu next = optionsMenu(reopened);
        assertTrue(next.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(next.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(next.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackToastsAndShareNamesTheScreenOrTheSelectedTrack() {
        Audio585275 activity = openPlayer(false);
        Menu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // With nothing playing, go-to-current-track only toasts.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // With no selection, share names the screen's title.
        assertEquals("Listening to " + app.getString(R.string.Audio585275_activity_title), shared.getStringExtra(Intent.EXTRA_TEXT));

        // The list's selection, which the manager's playlist shares with the screen.
        Audio585275_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
        // After the playlist's index moves to 1, share names that row's title instead.
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Second Song", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Each share starts exactly one activity, so nothing further is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
