/*
 * Parameterized Robolectric tests of the LOAD, EXPAND, SAVE and CANCEL jobs of two playlist
 * manager services. From a name and a maker string, the constructor derives the manager class, the
 * prefix of its actions and broadcasts, and the extra prefix. setUp registers one local receiver
 * for five broadcast actions and records each one as a short name, with its STATUS extra appended.
 * run() sends one job to the manager, runs the host and returns only the broadcasts that job
 * produced. The manager's static current playlist is read and set through reflection and reset to
 * null before each test.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL of both playlist managers, each with its own names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FOLDER = "Audio585275/playlist_1024152_245788_585275";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // One row per manager: the class-name part, then the package start; the first value also
        // names each test run.
        return Arrays.asList(new Object[][] {
                { "Audio585275", "com.Evrilor" }, { "Audio585256", "com.Mizuki" } });
    }

    private final String prefix;
    private final String extra;
    private final List<String> broadcasts = new ArrayList<String>();
    private AndroidHost host;
    private Application app;
    private final Class<?> manager;

    public PlaylistManagerTest(String name, String maker) throws Exception {
        this.manager = Class.forName("com.Evrilor.Lagu.Terbaik.Nafa.Urbach." + name + "_PlaylistManager");
        // For example, with "Audio585256" and "com.Mizuki" the prefix becomes
        // "com.Mizuki.Lagu.Terbaik.Nafa.Urbach.Audio585256.PlaylistManager.". The extra prefix
        // below leaves out the manager name.
        this.prefix = maker + ".Lagu.Terbaik.Nafa.Urbach." + name + ".PlaylistManager.";
        this.extra = maker + ".Lagu.Terbaik.Nafa.Urbach.PlaylistManager.extra.";
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                // Adding 10 also removes "broadcast.", which is 10 characters, so a stale load is
                // recorded as "PLAYLIST_NOT_LOADED:STALE".
                broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        setCurrent(null);
    }

    /** Runs one job; returns the broadcasts that answer it. */
    private List<String> run(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // Extras come as key and value pairs; a null value is sent as a String extra, and any
        // value that is not a String, Long or Integer must be a Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            String key = extra + extras[i];
            Object value = extras[i + 1];
            if (value == null || value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, (Boolean) value);
            }
        }
        // Cleared before starting, so the returned copy holds only this job's answers.
        broadcasts.clear();
        app.startService(intent);
        host.run();
        return new ArrayList<String>(broadcasts);
    }

    private List<String> expand(String saveTo) {
        return run("EXPAND", "FILES_RES_ID", R.array.Audio585275_track_files, "TITLES_RES_ID", R.array.Audio585275_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio585275_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio585275_track_types,
                "FILENAME", saveTo, "SAVE_AFTER_EXPANDING", saveTo != null);
    }

    private Method method(String method, Class<?>... types) throws Exception {
        // setAccessible lets the test call these static methods whatever their access level; each
        // is invoked with a null receiver.
        Method found = manager.getDeclaredMethod(method, types);
        found.setAccessible(true);
        return found;
    }

    private Playlist current() throws Exception {
        return (Playlist) method("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        method("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /** What the screen hands over before an EXPAND. */
    private Playlist unexpanded() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = FOLDER;
        expander.tag = "screen";
        return expander.expand();
    }

    private Playlist saved(String file, long ageMs) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.add(new AudioItem("one.wav", "One", null, AudioItem.StreamType.ON_DEMAND));
        new Playlist.PlaylistStore(playlist).save(app, file);
        // The saved file is read back and its timestamp is moved ageMs into the past, so LOAD sees
        // the file as that old.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMs);
        write(file, json.toString());
        return playlist;
    }

    private void write(String file, String text) throws Exception {
        Files.write(app.getFileStreamPath(file).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void loadAcceptsFreshFilesAndReportsStaleMissingBadAndUnnamedOnes() throws Exception {
        Playlist playlist = saved("fresh.json", 1000);
        // The file is 1000 ms old and the limit is 60000 ms, so it loads and becomes the current
        // playlist.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("LOAD", "FILENAME", "fresh.json", "MAX_AGE_MILLISECS", 60000L));
        assertTrue(current().isSameAs(playlist) && current().sameContent(playlist));

        saved("stale.json", 120000);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run("LOAD", "FILENAME", "stale.json", "MAX_AGE_MILLISECS", 60000L));
        // 120000 ms is over the limit, so the load reports STALE; a limit of 0 loads the same file
        // anyway.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("LOAD", "FILENAME", "stale.json", "MAX_AGE_MILLISECS", 0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run("LOAD", "FILENAME", "none.json"));
        write("bad.json", "{ not json");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run("LOAD", "FILENAME", "bad.json"));
        // An empty filename produces ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run("LOAD", "FILENAME", ""));
    }

    @Test
    public void expandBuildsTheResourceTracksAndLeavesOutAnUnreachablePlaylistFile() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), expand(null));

        AudioService audio = host.service(AudioService.class);
        String play = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.";
        // The service is asked to play a track of the "screen" playlist first, so the test can
        // check that expansion hands the service that same expanded object.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(play + "TRACK_INDEX", 1).putExtra(play + "PLAYLIST_ID", "screen"), 0, 1);
        setCurrent(unexpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), expand(null));
        Playlist expanded = current();
        assertSame(expanded, audio.getPlaylist());
        assertEquals("screen", expanded.id);
        assertEquals(FOLDER, expanded.folder);
        // Three tracks come from the resource arrays; the third is live.
        assertEquals(3, expanded.size());
        assertEquals("track_1.wav", expanded.getItemUri(0));
        assertEquals("track_2.wav", expanded.getItemUri(1));
        assertTrue(expanded.getItem(2).streamType.isLive());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAlsoAfterExpanding() throws Exception {
        // With no current playlist, SAVE fails.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run("SAVE", "FILENAME", "none.json"));

        Playlist playlist = unexpanded();
        playlist.add(new AudioItem("a.wav", "A", null, AudioItem.StreamType.ON_DEMAND));
        setCurrent(playlist);
        long before = System.currentTimeMillis();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run("SAVE", "FILENAME", "saved.json"));
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "saved.json");
        assertTrue(store.getPlaylist(app).sameContent(playlist));
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());

        // With a filename, EXPAND sends its result and then a save, in that order; the written
        // file keeps the asset folder.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand("expanded.json"));
        store.load(app, "expanded.json");
        assertTrue(store.getPlaylist(app).sameContent(current()));
        assertEquals(FOLDER, store.getPlaylist(app).folder);
    }

    @Test
    public void cancelTurnsLaterJobsOfTheSameServiceIntoCancellations() throws Exception {
        saved("fresh.json", 0);
        Playlist playlist = unexpanded();
        setCurrent(playlist);
        // CANCEL sends no broadcast of its own; later LOAD and EXPAND jobs report cancellation and
        // leave the current playlist unchanged.
        assertTrue(run("CANCEL").isEmpty());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run("LOAD", "FILENAME", "fresh.json"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), expand(null));
        assertSame(playlist, current());
    }
}
