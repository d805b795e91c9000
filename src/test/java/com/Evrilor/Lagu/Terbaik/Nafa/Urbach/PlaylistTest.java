/*
 * Robolectric unit tests of Playlist: track movement under repeat and shuffle modes, identity
 * versus content comparison, and PlaylistExpander building a playlist from plain files, live
 * entries and downloaded playlist files. serve() starts one local HttpServer the first time it is
 * called and adds a path with a fixed status, body and delay; tearDown stops it. The build tests
 * check that playlist files are replaced by their entries, that failed downloads are left out, and
 * that cancel ends a build still waiting on the network.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Playlist.Advance.AUTOMATIC;
import static com.Evrilor.Lagu.Terbaik.Nafa.Urbach.Playlist.Advance.MANUAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** How a playlist moves between tracks, compares, and is built from playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Base of entry URIs written into served playlist bodies and into a live entry; the tests only
     * compare them as strings.
     */
    private static final String H = "http://h/";
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist(id, id);
        for (String uri : uris) {
            playlist.add(new AudioItem(uri, uri, null, AudioItem.StreamType.ON_DEMAND));
        }
        return playlist;
    }

    private static int next(Playlist p, Playlist.Advance advance) {
        // Turns a null result, meaning no move, into -1; otherwise returns the new current index.
        return p.next(advance) == null ? -1 : p.getCurrentIndex();
    }

    @Test
    public void sequentialNextAndPreviousFollowRepeatMode() {
        Playlist p = playlist("a", "0", "1", "2");
        // A fresh playlist's first next lands on index 0; an AUTOMATIC next past the last track
        // with repeat off returns null and leaves the index at 2.
        assertEquals(0, next(p, MANUAL));
        assertEquals(1, next(p, AUTOMATIC));
        assertEquals(2, next(p, MANUAL));
        assertEquals(-1, next(p, AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertNull(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, previous from 0 wraps to "2" and an automatic next from 2 wraps to 0.
        assertEquals("2", p.previous().uri);
        assertEquals(0, next(p, AUTOMATIC));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With single repeat, automatic next stays on the same track, but previous and manual next
        // still move and wrap.
        assertEquals(0, next(p, AUTOMATIC));
        assertEquals(0, next(p, AUTOMATIC));
        assertEquals("2", p.previous().uri);
        assertEquals(0, next(p, MANUAL));

        assertNull(playlist("empty").next(MANUAL));
    }

    @Test
    public void shuffleModeFollowsShuffleOrderFromCurrentTrack() {
        Playlist p = playlist("a", "0", "1", "2", "3", "4");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // The shuffle order is built after setting the current index, and the test expects it to
        // start from track 3; another playlist with the same URIs does not share it.
        p.shuffle();
        assertFalse(p.sharesShuffle(playlist("b", "0", "1", "2", "3", "4")));
        assertTrue(p.sharesShuffle(p));

        // Track 3 plus four nexts must visit all five tracks once; a fifth next returns null with
        // repeat off, and previous retraces the order in reverse.
        int[] visited = { 3, next(p, MANUAL), next(p, MANUAL), next(p, MANUAL), next(p, MANUAL) };
        int[] sorted = visited.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, sorted);
        assertEquals(-1, next(p, MANUAL));
        for (int i = 3; i >= 0; i--) {
            p.previous();
            assertEquals(visited[i], p.getCurrentIndex());
        }
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Back on visited[0], previous with repeat all wraps to the last shuffled track, and an
        // automatic next wraps to track 3.
        p.previous();
        assertEquals(visited[4], p.getCurrentIndex());
        assertEquals(3, next(p, AUTOMATIC));

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Switching to sequential moves from track 3 to its numeric neighbor, 4.
        assertEquals(4, next(p, MANUAL));
    }

    @Test
    public void sameAsComparesIdsAndSameContentComparesUrisInOrder() {
        Playlist a = playlist("x", "1", "2");
        // isSameAs compares ids only, and two null ids are not the same; sameContent ignores ids
        // and needs the same URIs in the same order and count.
        assertTrue(a.isSameAs(playlist("x", "3")));
        assertFalse(a.isSameAs(playlist("y", "1", "2")));
        assertFalse(playlist(null, "1").isSameAs(playlist(null, "1")));

        assertTrue(a.sameContent(playlist("y", "1", "2")));
        assertFalse(a.sameContent(playlist("x", "2", "1")));
        assertFalse(a.sameContent(playlist("x", "1")));
    }

    private String serve(final String path, final int status, final String body, final long delayMs) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port; the cached pool serves requests on their
            // own threads, so a delayed response does not block others.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Waits before answering; the cancel test uses this so the build is still
                    // waiting when it cancels.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void buildReplacesPlaylistFilesByTheirEntriesAndLeavesOutFailures() throws Exception {
        // The relative m3u entry is expected to resolve against the list's URL; a length of -1
        // marks an entry as live, and the blank line adds no entry.
        String m3u = serve("/radio/list.m3u", 200, "#EXTM3U\n#EXTINF:120,Song A\nsong_a.mp3\n\n#EXTINF:-1,Radio\n" + H + "stream\n", 0);
        String pls = serve("/list.pls", 200, "[playlist]\nFile1=" + H + "1.mp3\nTitle1=One\nLength1=200\nNumberOfEntries=1\n", 0);
        String missing = serve("/missing.m3u", 404, "", 0);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.folder = "assets/dir";
        expander.addTracks(new String[] { "a.wav", m3u, missing, pls, H + "live" },
                new String[] { "A", "M", "X", "P", "L" }, null,
                new String[] { "file", "playlist", "playlist", "playlist", "live" });
        Playlist p = expander.build();

        // Five inputs give five tracks: the m3u adds two, the pls adds one, and the 404 list adds
        // none.
        assertEquals(5, p.size());
        String[] uris = { "a.wav", m3u.replace("list.m3u", "song_a.mp3"), H + "stream", H + "1.mp3", H + "live" };
        String[] titles = { "A", "Song A", "Radio", "One", "L" };
        boolean[] live = { false, false, true, false, true };
        for (int i = 0; i < 5; i++) {
            assertEquals(uris[i], p.getItemUri(i));
            assertEquals(titles[i], p.getItem(i).title);
            assertEquals(live[i], p.getItem(i).streamType.isLive());
        }
        assertEquals("assets/dir", p.folder);
    }

    @Test
    public void cancelStopsABuildWaitingForAPlaylistFile() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        // The slow playlist answers only after 4000 ms, so the build is still waiting when
        // cancelled after 300 ms; the build must return null within 2 s.
        expander.addTracks(new String[] { serve("/slow.pls", 200, "File1=http://h/1.mp3\n", 4000) },
                null, null, new String[] { "playlist" });
        assertTrue(expander.isPending());
        final Playlist[] result = new Playlist[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Thread(new Runnable() {
            public void run() {
                result[0] = expander.build();
                done.countDown();
            }
        }).start();
        Thread.sleep(300);
        assertTrue(expander.isRunning());
        expander.cancel();
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertNull(result[0]);
        assertTrue(expander.isCancelled());
    }
}
