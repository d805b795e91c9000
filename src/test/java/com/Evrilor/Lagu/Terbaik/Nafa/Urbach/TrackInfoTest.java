/*
 * Covers the Track info item of the player's context menu. Selecting it shows a progress dialog,
 * starts a background task chosen by the item's source, and then swaps in an info dialog whose
 * sections are visible only when there is data. A local HTTP server serves the 7.html page for
 * live streams, and its status and body fields decide success or failure. settle waits for the
 * task and idles the main looper so the result reaches the screen; the screen's currentTask,
 * pendingItem and lastBadHtml fields show what state remains. The last test checks the 7.html
 * parsing rules directly.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Track info item of the song list's context menu, and the 7.html rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio585275 activity;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Counts hits on the 7.html handler, so a test can prove a failed host is not asked again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads status and body while tests set them.
     */
    private volatile int status = 200;
    /**
     * A well-formed 7.html body with seven fields, used by the live stream test.
     */
    private volatile String body = "<html><body>12,1,30,100,9,128,Some Song</body></html>";

    @Before
    public void setUp() throws Exception {
        AndroidHost host = new AndroidHost();
        activity = Robolectric.buildActivity(Audio585275.class).setup().get();
        host.run();
        // The playlist is private, so reflection reads the same instance the screen's menu uses.
        Field field = Audio585275.class.getDeclaredField("playlist");
        field.setAccessible(true);
        playlist = (Playlist) field.get(activity);
        assertNotNull(playlist);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stop with no delay, so the next test can bind a new server.
            server.stop(0);
        }
    }

    private void select(int index) {
        // The menu item id carries the row index, and group 6 is the Track info group.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void settle() throws Exception {
        // Null when no task was started, as with a host already known to fail, so only the looper
        // is idled.
        TrackInfoTask task = activity.currentTask;
        if (task != null) {
            // Waits up to ten seconds for the background work, then idling the main looper runs
            // its completion and shows the dialog.
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden sections read as null, so tests can tell an empty section from a section that is
        // not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertTitleAndDescriptionOnly(Dialog dialog, AudioItem item) {
        assertEquals(item.title, section(dialog, R.id.title_text));
        assertEquals(item.description, section(dialog, R.id.description_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertNull(section(dialog, R.id.shoutcast_text));
    }

    private int liveIndex() {
        for (int i = 0; i < playlist.size(); i++) {
            // The first live item in the playlist; it throws when the playlist has none.
            if (playlist.getItem(i).streamType.isLive()) {
                return i;
            }
        }
        throw new AssertionError("no live item");
    }

    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the returned base address carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] bytes = body.getBytes("UTF-8");
                // Answers every request with the current status and body and counts it first, so
                // even failing responses count.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void assetTrackShowsProgressThenTitleAndDescription() throws Exception {
        select(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A bundled asset is read by AssetMetadataTask, and the progress dialog shows while it
        // runs.
        assertTrue(activity.currentTask instanceof AssetMetadataTask);
        settle();
        assertTitleAndDescriptionOnly(infoDialog(), playlist.getItem(0));
        // Once done, the task reference is cleared and managed dialog 3 is gone.
        assertNull(activity.currentTask);
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void urlTrackIsReadThroughMetadataTask() throws Exception {
        AudioItem item = playlist.getItem(0);
        // An http uri switches the item to MetadataTask, so the same dialog now comes from that
        // path.
        item.uri = "http://127.0.0.1:9/good.mp3";
        select(0);
        assertTrue(activity.currentTask instanceof MetadataTask);
        settle();
        assertTitleAndDescriptionOnly(infoDialog(), item);
    }

    @Test
    public void unreadableUrlTrackStillShowsTitleAndDescription() throws Exception {
        AudioItem item = playlist.getItem(1);
        item.uri = "http://127.0.0.1:9/bad.mp3";
        // Makes the retriever throw for this uri, so the read fails but the dialog still shows
        // what the item has.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri), new IllegalArgumentException());
        select(1);
        assertTrue(activity.currentTask instanceof MetadataTask);
        settle();
        assertTitleAndDescriptionOnly(infoDialog(), item);
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        AudioItem item = playlist.getItem(liveIndex());
        item.uri = startServer() + "/live";
        select(liveIndex());
        // A live item reads its stream host's 7.html through UrlMetadataTask.
        assertTrue(activity.currentTask instanceof UrlMetadataTask);
        settle();
        Dialog dialog = infoDialog();
        String eol = System.getProperty("line.separator");
        // The server title follows the item title after two line separators.
        assertEquals(item.title + eol + eol + "Some Song", section(dialog, R.id.title_text));
        String listeners = section(dialog, R.id.shoutcast_text);
        assertTrue(listeners.contains(activity.getString(R.string.metadata_status_online)));
        // The numbers come from the served body by position: current 12 with unique 9, peak 30,
        // max 100 and bitrate 128.
        assertTrue(listeners.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(listeners.contains(activity.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(listeners.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(listeners.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(item.description, section(dialog, R.id.description_text));
        // A successful read leaves no host marked as bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void failedHostShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        // A 500 from the host makes the read fail, so only title and description show and the uri
        // is remembered in lastBadHtml.
        status = 500;
        AudioItem item = playlist.getItem(liveIndex());
        item.uri = startServer() + "/live";
        select(liveIndex());
        settle();
        Dialog dialog = infoDialog();
        assertTitleAndDescriptionOnly(dialog, item);
        assertEquals(item.uri, activity.lastBadHtml);
        assertEquals(1, requests.get());
        dialog.dismiss();

        select(liveIndex());
        // The second selection starts no task for the remembered host, yet still shows the dialog,
        // and the server count stays at 1.
        assertNull(activity.currentTask);
        settle();
        assertTitleAndDescriptionOnly(infoDialog(), item);
        assertEquals(1, requests.get());
    }

    /** Robolectric's removeDialog forgets a managed dialog without dismissing it, so removal is read there. */
    @Test
    public void missingAssetRemovesProgressAndShowsNoInfo() throws Exception {
        // A file name not among the assets makes the asset read fail.
        playlist.getItem(0).uri = "missing.wav";
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        settle();
        assertNull(activity.currentTask);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        // No info dialog replaced the progress one, and neither managed dialog remains registered.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception {
        // An executor that drops every command keeps the task from running, so the cancel arrives
        // first.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        select(0);
        TrackInfoTask task = activity.currentTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task and clear currentTask without
        // opening an info dialog.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.currentTask);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sevenHtmlRules() throws Exception {
        // Fields are taken in order as current, status, peak, max, unique and bitrate. Everything
        // after the sixth comma is the title, so its commas remain, and the &amp; entity is
        // decoded.
        ListenerStats stats = ListenerStats.parse("<html><body>12,1,30,100,9,128,Rock, Roll &amp; More</body></html>");
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(30, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Rock, Roll & More", stats.getServerTitle());
        // Fewer than seven fields, a non-number in a number field, or a body with no fields all
        // yield null.
        assertNull(ListenerStats.parse("<html><body>12,1,30,100,9,128</body></html>"));
        assertNull(ListenerStats.parse("<html><body>12,1,x,100,9,128,Song</body></html>"));
        assertNull(ListenerStats.parse("<html><body>Not found</body></html>"));
        // empty() hands back one shared instance each time.
        assertSame(ListenerStats.empty(), ListenerStats.empty());
        assertEquals("", ListenerStats.empty().getServerTitle());

        // A three-field body cannot be parsed, so the task must call onFailed with its uri and
        // never onCompleted.
        body = "<html><body>12,1,30</body></html>";
        final String[] failed = new String[1];
        String uri = startServer() + "/live";
        UrlMetadataTask task = new UrlMetadataTask(new TrackInfoTask.Listener() {
            public void onCompleted(String uri, ListenerStats stats) {
                throw new AssertionError("completed");
            }

            public void onFailed(String uri) {
                failed[0] = uri;
            }
        });
        task.execute(new String[] { uri });
        // The task's result is null on failure, and idling the looper delivers the onFailed call.
        assertNull(task.get(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, failed[0]);
    }
}
