/*
 * Exercises AudioCacheService under Robolectric, with AndroidHost standing in for the system and a
 * local HttpServer as the download source. setUp clears the service's static caches field and
 * starts the server on a free loopback port. It also registers a local broadcast receiver that
 * records each cache and downloader event, minus the package prefix. Most tests send intents
 * through start, which lets AndroidHost deliver them and run until quiet. They then check the
 * recorded events, item status, files on disk, saved maps and notifications. Slow downloads
 * instead use deliverNext and await, so the test can act while a transfer is still held open.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache: download, refuse, cancel, delete, save/load/merge, the updater, the player's cache menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; recorded events have it stripped off.
     */
    private static final String P = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.";
    private static final String E = P + "extra.";
    /**
     * Each is registered with prefix P, so the receiver hears only these cache and downloader
     * broadcasts.
     */
    private static final String[] EVENTS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * sentPart opens once a /slow response has flushed its first 1000 bytes; release lets that
     * handler send the remaining 39000.
     */
    private final CountDownLatch sentPart = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService cache;
    /**
     * Start ids for deliverNext, counted apart from AndroidHost's own counter and starting at
     * 1001.
     */
    private int startId = 1000;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test in Robolectric's class loader: drop the old maps.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        // Port 0 takes any free port; url() reads the chosen one back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a /slow response held open does not
        // stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Every response is 40000 bytes of zeros; the first test checks that the cached
                // file has exactly this length.
                byte[] body = new byte[40000];
                // Paths ending in .html are served as text/html; the refusal test relies on this
                // to make a download fail.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Paths starting with /fail get status 500 but still carry the full body.
                exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    sentPart.countDown();
                    try {
                        // Waits at most 10 seconds; if the client has closed the connection after
                        // a cancel, the write throws IOException, which is ignored.
                        release.await(10, TimeUnit.SECONDS);
                        out.write(body, 1000, body.length - 1000);
                    } catch (InterruptedException | IOException e) {
                        // the client went away
                    }
                } else {
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
        // Created after the static reset, so the service it builds and binds starts without maps
        // left over from an earlier test.
        host = new AndroidHost();
        // The same instance AndroidHost bound, so direct calls and delivered intents reach one
        // service.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(P + event);
        }
        // LocalBroadcastManager matches only intents whose categories all appear in the filter, so
        // this also admits broadcasts tagged with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow handler that may still be waiting, before the server stops with no grace
        // delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
        // A null uri suits actions that take none, such as SAVE_CACHE and LOAD_CACHE.
        return uri == null ? intent : intent.putExtra(E + "FROM_URI", uri);
    }

    private void start(Intent intent) {
        app.startService(intent);
        host.run();
    }

    /** Hands the next started intent to its service, as the system would, without running the rest. */
    @SuppressWarnings("unchecked")
    private void deliverNext() throws Exception {
        // Takes only the next recorded start and neither idles the looper nor drains worker
        // queues, unlike host.run.
        Intent next = shadowOf(app).getNextStartedService();
        host.service((Class<? extends Service>) Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, ++startId);
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper each round so
     * posted broadcasts reach the receiver.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; events " + events);
    }

    private boolean got(String event) {
        return events.contains(event);
    }

    private Callable<Boolean> event(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got(event);
            }
        };
    }

    private void assertNotificationGone(Service service, int id) {
        // Both that the service left the foreground and that no notification with that id is still
        // posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id));
    }

    /** Starts a slow download and cancels it once its first bytes arrived. */
    private void startAndCancelSlowDownload(final String uri, Runnable request, Runnable cancel) throws Exception {
        // Cleared so the CANCELLED and DOWNLOADED checks below concern this download only.
        events.clear();
        request.run();
        // Delivers just the request, so the test keeps control while the server holds back all but
        // 1000 bytes.
        deliverNext();
        assertTrue(sentPart.await(10, TimeUnit.SECONDS));
        // The first bytes being sent does not yet mean the service has marked the item, so this
        // waits for the DOWNLOADING status.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING;
            }
        });
        cancel.run();
        deliverNext();
        // The rest of the body is released only after the cancel has been delivered, so a
        // DOWNLOADED event would show the cancel was missed.
        release.countDown();
        host.run();
        assertTrue(got("FileDownloader.broadcast.CANCELLED"));
        assertFalse(got("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void downloadCachesTrackSavesMapAndAutoplays() throws Exception {
        // Selects the file the map is saved to; host.run lets the work this starts finish before
        // the download.
        cache.selectFile("audio_cache.dat");
        host.run();
        String uri = url("/songs/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD", uri).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", autoplay));
        for (String event : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"}) {
            assertTrue(event + " in " + events, got(event));
        }
        assertTrue(cache.isInCache(uri));
        assertTrue(cache.getPath(uri).endsWith(".mp3"));
        // The whole 40000-byte body reached the cached file.
        assertEquals(40000, new File(cache.getPath(uri)).length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertNotificationGone(cache, R.id.audio_download_notification);
        assertNotificationGone(host.service(AudioCacheSaver.class), AudioCacheSaver.NOTIFICATION_ID);
        // The map saved to audio_cache.dat gives the same path as the in-memory map.
        assertEquals(cache.getPath(uri), AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).getPath(uri));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        events.clear();
        // Asking again for a cached uri broadcasts ALREADY_IN_CACHE, starts no new transfer and
        // leaves no notification.
        start(action("DOWNLOAD", uri));
        assertTrue(got("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(got("FileDownloader.broadcast.DOWNLOADING"));
        assertNotificationGone(cache, R.id.audio_download_notification);
    }

    @Test
    public void refusedOrFailedDownloadIsAnErrorAndCancelStopsOne() throws Exception {
        // /page.html answers 200 with an html type and /fail.mp3 answers 500; both must end as
        // ERROR with no file.
        for (String path : new String[] {"/page.html", "/fail.mp3"}) {
            events.clear();
            String uri = url(path);
            start(action("DOWNLOAD", uri));
            assertTrue(got("FileDownloader.broadcast.ERROR") && got("AudioCache.broadcast.ERROR"));
            assertFalse(got("FileDownloader.broadcast.DOWNLOADED"));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        final String uri = url("/slow.mp3");
        startAndCancelSlowDownload(uri, new Runnable() {
            @Override
            public void run() {
                cache.download(uri);
            }
        }, new Runnable() {
            @Override
            public void run() {
                cache.cancelDownload(uri);
            }
        });
        assertNotificationGone(cache, R.id.audio_download_notification);
    }

    @Test
    public void deleteRemovesFileAndClearsFlag() throws Exception {
        String uri = url("/track.mp3");
        start(action("DOWNLOAD", uri));
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        start(action("DELETE", uri));
        await(event("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void saveLoadAndMergeCacheFiles() throws Exception {
        String u = url("/u.mp3");
        cache.setFlag(u, true); // gathered before any file is selected
        cache.selectFile("one.dat");
        host.run();
        assertTrue(got("AudioCache.broadcast.ERROR")); // one.dat does not exist yet
        assertTrue(cache.isInCache(u));
        // Marked DOWNLOADED before saving, so the saved entry carries that status.
        cache.setStatus(u, CacheItem.CacheStatus.DOWNLOADED);
        start(action("SAVE_CACHE", null));
        assertTrue(got("AudioCache.broadcast.SAVED"));
        assertTrue(app.getFileStreamPath("one.dat").isFile());
        // Cleared in memory only; the LOAD_CACHE that follows restores it from one.dat.
        cache.setFlag(u, false);
        start(action("LOAD_CACHE", null));
        assertTrue(got("AudioCache.broadcast.LOADED"));
        assertTrue(cache.isInCache(u));

        // A map built outside the service, with v pointing to a path outside the cache, saved as
        // other.dat to be merged in.
        AudioCacheMap other = new AudioCacheMap(null);
        String v = url("/v.mp3");
        other.setFlag(v, true);
        other.setPath(v, "/elsewhere/v.mp3");
        other.save(app.getFileStreamPath("other.dat"));
        events.clear();
        // The merge keeps u and adds v with its path unchanged; the polling below waits for
        // other.dat to be deleted.
        cache.loadFile("other.dat");
        host.run();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getFileStreamPath("other.dat").exists();
            }
        });
        assertTrue(got("AudioCache.broadcast.LOADED"));
        assertTrue(cache.isInCache(u) && cache.isInCache(v));
        assertEquals("/elsewhere/v.mp3", cache.getPath(v));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        cache.selectFile("one.dat");
        host.run();
        String uri = url("/track.mp3");
        // Queued while one.dat is selected but run only after two.dat is selected, so the finished
        // download goes into one.dat on disk and not into the current map.
        cache.download(uri);
        cache.selectFile("two.dat");
        events.clear();
        host.run();
        assertTrue(got("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(cache.isInCache(uri));
        AudioCacheMap one = AudioCacheMap.load(app.getFileStreamPath("one.dat"));
        assertTrue(one.isInCache(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, one.getStatus(uri));
        assertTrue(new File(one.getPath(uri)).isFile());
        assertNotificationGone(cache, R.id.audio_download_notification);
        assertNotificationGone(host.service(AudioCacheUpdater.class), AudioCacheUpdater.NOTIFICATION_ID);
    }

    @Test
    public void playerCacheMenuReachesTheService() throws Exception {
        Intent launch = new Intent(app, Audio585275.class).putExtra("fromNotification", true); // no autoplay
        final Audio585275 activity = Robolectric.buildActivity(Audio585275.class, launch).setup().get();
        host.run();
        // Reflection shows that the activity's bound service is the same instance the host
        // created.
        Field field = Audio585275.class.getDeclaredField("audioCacheService");
        field.setAccessible(true);
        assertSame(cache, field.get(activity));
        field = Audio585275.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(activity);
        // The playlist already holds items, so the added tracks start at this index.
        int first = playlist.size();
        final String a = url("/a.mp3"), b = url("/b.mp3"), c = url("/slow.mp3");
        for (String uri : new String[] {a, b, c}) {
            // Three on-demand items; c is served slowly so that it can be cancelled.
            playlist.add(new AudioItem(uri, uri, "", AudioItem.StreamType.ON_DEMAND));
        }
        final RoboMenuItem item = new RoboMenuItem();

        select(activity, item, 12, first); // Cache item
        host.run();
        assertTrue(cache.isInCache(a));
        // A non-zero progress, so the reset is visible.
        cache.setProgress(a, 42000);
        select(activity, item, 18, first); // Reset progress
        assertEquals(0, cache.getItem(a).progress);
        select(activity, item, 19, first); // Delete cache
        await(event("AudioCache.broadcast.DELETED"));
        assertFalse(cache.isInCache(a));

        select(activity, item, 11, first + 1); // Cache track, then play it
        host.run();
        assertTrue(cache.isInCache(b));
        // After caching, b is the service's current item.
        assertEquals(b, host.service(AudioService.class).getCurrentItem().uri);

        final int slow = first + 2;
        // The same slow-download and cancel check as before, this time driven through the menu.
        startAndCancelSlowDownload(c, new Runnable() {
            @Override
            public void run() {
                select(activity, item, 12, slow);
            }
        }, new Runnable() {
            @Override
            public void run() {
                select(activity, item, 13, slow); // Cancel caching
            }
        });
    }

    /**
     * The group id picks the menu command and the item id picks the playlist row; the activity
     * must report the selection as handled.
     */
    private static void select(Audio585275 activity, RoboMenuItem item, int group, int row) {
        item.setGroupId(group);
        item.setItemId(row);
        assertTrue(activity.onContextItemSelected(item));
    }
}
