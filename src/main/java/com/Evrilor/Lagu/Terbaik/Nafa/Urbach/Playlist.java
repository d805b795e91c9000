/*
 * Holds an ordered list of tracks with a current index and a shuffle permutation; next and
 * previous share one private step routine that turns the current index into a play position, moves
 * it by one and maps it back to an item index. The methods that change items, the current index or
 * the order lock on the Playlist class object, so one lock covers every playlist, and sync waits
 * on that lock. PlaylistExpander turns parallel string arrays into a Playlist and can download
 * .m3u or .pls files over HTTP and parse them into entries. PlaylistStore writes a Playlist to
 * JSON in the app's files and reads it back, reporting progress through its state field. Both
 * nested classes read text through the shared bounded readText.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. It is built by a
 * {@link PlaylistExpander} and kept in the app's files by a {@link PlaylistStore}.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order; ONE_TRACK and ALL_TRACKS both make step wrap
     * around the ends, and ONE_TRACK also replays the current track on an AUTOMATIC advance.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Sort { AUTOMATIC }

    /** MANUAL is the user's Next; AUTOMATIC is the end of a track, which repeats it under ONE_TRACK. */
    public enum Advance { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String language;
    /** Asset folder that holds the tracks whose uri has no scheme. */
    public String folder;
    /**
     * Saved and restored by PlaylistStore along with the track data.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Tracks in insertion order; add is the only method that changes this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** A permutation of the item indexes: the play order under SHUFFLE. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex and step only store -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Grows order by one slot and puts the new index there, so a new item is last in play order
     * even under SHUFFLE: order [2,0,1] plus a fourth item becomes [2,0,1,3].
     */
    void add(AudioItem item) {
        synchronized (Playlist.class) {
            items.add(item);
            order = Arrays.copyOf(order, items.size());
            order[items.size() - 1] = items.size() - 1;
        }
    }

    /** Waits until no playlist is being changed on another thread. */
    public static void sync() {
        // An empty block still has to take the lock, so it returns only after any thread inside
        // add, next, previous, shuffle or setCurrentIndex has left.
        synchronized (Playlist.class) {
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any out-of-range index, including -1, which lets getCurrentItem return
        // null when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        synchronized (Playlist.class) {
            // For example, setCurrentIndex(5) on a three-track playlist stores -1 rather than 5.
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false when there is no current track, instead of
        // matching the -1 stored in currentIndex.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * Returns the first position that AudioItem.isSameItem accepts, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning, and an item whose own uri is null never matches.
        for (int i = 0; uri != null && i < items.size(); ++i) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the following track in play order and returns it, or returns null (index unchanged) past
     * the last track when repeat is OFF.
     */
    public AudioItem next(Advance advance) {
        synchronized (Playlist.class) {
            // Under ONE_TRACK only an AUTOMATIC advance stays on the track; a MANUAL Next falls
            // through to step and wraps as ALL_TRACKS does.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return items.get(currentIndex);
            }
            return step(1);
        }
    }

    /** Moves to the preceding track in play order; null before the first one when repeat is OFF. */
    public AudioItem previous() {
        synchronized (Playlist.class) {
            return step(-1);
        }
    }

    /**
     * Caller must hold the Playlist.class lock. Worked example with 3 items, SEQUENTIAL and
     * ALL_TRACKS: from currentIndex 2 with delta +1 the position becomes 3 and wraps to 0; from
     * currentIndex 0 with delta -1 it becomes -1 and wraps to 2.
     */
    private AudioItem step(int delta) {
        int size = items.size();
        if (size == 0) {
            return null;
        }
        // With no current track, Next starts just before the first position (-1 + 1 = 0) and
        // Previous just after the last (size - 1).
        int position = (currentIndex == -1) ? (delta > 0 ? -1 : size) : positionOf(currentIndex);
        position += delta;
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF) {
                return null;
            }
            // Adding size before the modulo is needed because Java's % keeps the sign of a
            // negative operand; it is enough here because delta is always +1 or -1.
            position = (position + size) % size;
        }
        // Under SHUFFLE the position is looked up in order: with order [2,0,1], position 1 plays
        // item 0.
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
        return items.get(currentIndex);
    }

    /**
     * Finds where an item index sits in the play order by a linear search under SHUFFLE; under
     * SEQUENTIAL the position equals the index.
     */
    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; ++i) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Makes a new shuffle order that starts with the current track. */
    public void shuffle() {
        // Shuffles the index list, then moves the current index to the front so the current track
        // keeps playing and Next goes to the second entry. Example: current 1 and shuffled [2,1,0]
        // become [1,2,0].
        synchronized (Playlist.class) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); ++i) {
                indexes.add(i);
            }
            Collections.shuffle(indexes);
            if (currentIndex != -1) {
                // Integer.valueOf makes this remove the element equal to currentIndex, not the
                // element at that position.
                indexes.remove(Integer.valueOf(currentIndex));
                indexes.add(0, currentIndex);
            }
            int[] shuffled = new int[indexes.size()];
            for (int i = 0; i < shuffled.length; ++i) {
                shuffled[i] = indexes.get(i);
            }
            order = shuffled;
        }
    }

    /**
     * Compares the two orders element by element; two SEQUENTIAL playlists of the same size built
     * only by add have identical orders and so match.
     */
    public boolean sharesShuffle(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same track uris in the same order. */
    public boolean sameContent(Playlist other) {
        // Compares uris position by position, treating two null uris as equal.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            String uri = getItemUri(i);
            if (uri == null ? other.getItemUri(i) != null : !uri.equals(other.getItemUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when some entry of the arrays is a playlist file, which an expansion fetches. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types;
        String[] files;
        try {
            // A missing array id ends the check with false instead of throwing.
            types = context.getResources().getStringArray(typesRes);
            files = context.getResources().getStringArray(filesRes);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        // Walks up to the longer array's length; at supplies null past the end of the shorter one.
        for (int i = 0; i < Math.max(types.length, files.length); ++i) {
            if (isPlaylistEntry(at(types, i), at(files, i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        // A type of "playlist" in any case is enough; otherwise the file name decides by its
        // suffix.
        if ("playlist".equalsIgnoreCase(type)) {
            return true;
        }
        // Locale.US keeps the lowercasing from depending on the device locale.
        String lower = (file != null) ? file.toLowerCase(Locale.US) : "";
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    private static String at(String[] array, int index) {
        // Supplies null for a null array or an index past its end, so arrays of different lengths
        // can be combined.
        return (array != null && index < array.length) ? array[index] : null;
    }

    private static boolean isEmpty(String text) {
        // Null and whitespace-only text both count as empty.
        return text == null || "".equals(text.trim());
    }

    /**
     * Builds a playlist from track arrays (file, title, description, type "file", "live" or "playlist").
     * {@link #expand()} leaves playlist-file entries out; {@link #build()} fetches each over HTTP and puts its
     * entries in its place, leaving out the ones it cannot fetch or read.
     */
    public static class PlaylistExpander {
        /**
         * Applied separately to the connect and to each read in fetch.
         */
        private static final int TIMEOUT_MS = 5000;
        /**
         * Caps a downloaded playlist body at 512 KiB; readText throws once the total goes past it.
         */
        private static final int MAX_BYTES = 512 * 1024;

        /**
         * Used by expand as the folder of the playlist it builds; build uses folder instead.
         */
        public String assetPath;
        /**
         * Used by expand as both the id and the title of the playlist.
         */
        public String tag;
        public Sort defaultSort = Sort.AUTOMATIC;
        public ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String genre;
        public String language;
        public String folder;

        private final String id;
        private final String title;
        private final List<String[]> tracks = new ArrayList<String[]>();
        /**
         * These fields are volatile because cancel and the status checks may run on a different
         * thread from make.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the connection fetch is using, so that cancel can disconnect it and break a
         * blocking read.
         */
        private volatile HttpURLConnection connection;

        /** For the app's own resource arrays; the playlist takes id and title from {@link #tag}. */
        public PlaylistExpander(Context context) {
            // The context is not used; id and title stay null, so build() from this constructor
            // gives a playlist with a null id and title.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Unlike isExpandable, a missing array id here is not caught and propagates as
            // Resources.NotFoundException.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each tuple is {file, title, description, type}; the files array decides how many
            // tuples are added, missing fields from shorter arrays are null, and a null files
            // array adds nothing.
            for (int i = 0; files != null && i < files.length; ++i) {
                tracks.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
            }
            return this;
        }

        public Playlist expand() {
            return make(tag, tag, assetPath, false);
        }

        public Playlist build() {
            return make(id, title, folder, true);
        }

        public void cancel() {
            // The flag is set before the disconnect so that a fetch which has not yet stored its
            // connection still sees the flag at its own check.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // False again once make has started or cancel has been called.
            return !started && !cancelled;
        }

        private Playlist make(String playlistId, String playlistTitle, String playlistFolder, boolean fetchPlaylists) {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist(playlistId, playlistTitle);
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.language = language;
                playlist.folder = playlistFolder;
                playlist.repeatMode = defaultRepeatMode;
                playlist.shuffleMode = defaultShuffleMode;
                for (String[] track : tracks) {
                    // Checked before each track so a cancel stops the loop at the next entry; the
                    // result is then null rather than a partial playlist.
                    if (cancelled) {
                        return null;
                    }
                    if (!isPlaylistEntry(track[3], track[0])) {
                        // Any type other than "live", null included, gives ON_DEMAND.
                        AudioItem.StreamType type = "live".equalsIgnoreCase(track[3])
                                ? AudioItem.StreamType.LIVE : AudioItem.StreamType.ON_DEMAND;
                        playlist.add(new AudioItem(track[0], track[1], track[2], type));
                    } else if (fetchPlaylists) {
                        try {
                            // A malformed address throws MalformedURLException, a subclass of
                            // IOException, so it is logged and the entry left out like a failed
                            // download.
                            for (AudioItem item : parse(new URL(track[0]), fetch(track[0]), track[1], track[2])) {
                                playlist.add(item);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "Playlist entry left out: " + track[0] + ": " + e);
                        }
                    }
                }
                // Shuffling after all the adds lets the order cover every item; currentIndex is
                // still -1 here, so no track is pinned to the front.
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                // Checked again because a cancel during the last fetch is only logged by the loop.
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        private String fetch(String address) throws IOException {
            URLConnection opened = new URL(address).openConnection();
            // HTTPS connections pass this check because HttpsURLConnection extends
            // HttpURLConnection.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL");
            }
            HttpURLConnection c = (HttpURLConnection) opened;
            // Stored before the cancelled check: either cancel sees this connection and
            // disconnects it, or its flag was already set and the check throws.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request; only 200 is accepted.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                InputStream in = c.getInputStream();
                try {
                    return readText(in, MAX_BYTES);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared so that a later cancel does not reach this finished connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads .pls (FileN=, TitleN=, LengthN=) or .m3u (URL lines, #EXTINF:length,title). An entry is
         * ON_DEMAND when the file gives it a positive length, otherwise a LIVE stream.
         */
        static List<AudioItem> parse(URL base, String text, String fallbackTitle, String fallbackDescription) {
            List<String[]> entries = new ArrayList<String[]>();
            // Splits on CRLF, LF or a bare CR.
            String[] lines = text.split("\r?\n|\r");
            // The text's [playlist] header or a .pls path selects PLS; anything else is read as
            // M3U, so an .m3u URL whose text starts with [playlist] is read as PLS.
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]")
                    || base.getPath().toLowerCase(Locale.US).endsWith(".pls");
            if (pls) {
                Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    // Splits at the first '=' only; lines without '=' or with keys other than
                    // fileN, titleN or lengthN, such as the [playlist] header, are skipped.
                    String[] parts = line.trim().split("=", 2);
                    String key = parts[0].trim().toLowerCase(Locale.US);
                    if (parts.length < 2 || !key.matches("(file|title|length)\\d+")) {
                        continue;
                    }
                    // The digits of the key give the entry number, for example "file12" gives 12.
                    Integer number = Integer.valueOf(key.replaceAll("\\D", ""));
                    // The TreeMap orders entries by number, so File10 comes after File2 whatever
                    // order the lines are in; lines with the same number fill one entry, and a
                    // repeated key overwrites.
                    String[] entry = byNumber.get(number);
                    if (entry == null) {
                        entry = new String[3];
                        byNumber.put(number, entry);
                    }
                    // Slot 0 holds the file, slot 1 the title and slot 2 the length.
                    entry[key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : 2] = parts[1].trim();
                }
                // An entry with no File line keeps a null slot 0 and is skipped in the loop below.
                entries.addAll(byNumber.values());
            } else {
                String entryTitle = null;
                String length = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:" is 8 characters; the length is the first whitespace-separated
                        // token before the comma, so "#EXTINF:-1,Radio" gives length "-1" and
                        // title "Radio".
                        String[] parts = line.substring(8).split(",", 2);
                        length = parts[0].trim().split("\\s")[0];
                        entryTitle = (parts.length > 1) ? parts[1].trim() : null;
                    } else if (!line.startsWith("#") && !"".equals(line)) {
                        entries.add(new String[] { line, entryTitle, length });
                        entryTitle = null;
                        length = null;
                    }
                }
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries) {
                if (isEmpty(entry[0])) {
                    continue;
                }
                String uri;
                try {
                    uri = new URL(base, entry[0]).toString();
                } catch (MalformedURLException e) {
                    continue;
                }
                // The title comes from the entry, then the caller's fallback, then the uri itself.
                String itemTitle = !isEmpty(entry[1]) ? entry[1] : !isEmpty(fallbackTitle) ? fallbackTitle : uri;
                // A missing, non-numeric, zero or -1 length all give LIVE.
                AudioItem.StreamType type = (parseLength(entry[2]) > 0)
                        ? AudioItem.StreamType.ON_DEMAND : AudioItem.StreamType.LIVE;
                items.add(new AudioItem(uri, itemTitle, fallbackDescription, type));
            }
            return items;
        }

        /**
         * Returns -1 for a null or non-numeric length, which the caller treats as LIVE.
         */
        private static long parseLength(String length) {
            try {
                return (length != null) ? Long.parseLong(length) : -1L;
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
    }

    /**
     * The limit is checked after each chunk, so up to one 8 KiB buffer past maxBytes is read
     * before it throws; load passes Integer.MAX_VALUE, which an int size can never exceed.
     * Decoding as UTF-8 after all bytes are in keeps a multi-byte character from being split
     * across chunks.
     */
    private static String readText(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (out.size() > maxBytes) {
                throw new IOException("Too long");
            }
        }
        return out.toString("UTF-8");
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistStore {
        /**
         * No method of the store sets CANCELLED; it comes from an outside write to state, and
         * finish then keeps it.
         */
        public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a thread other than the one loading or saving sees each change of state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        /**
         * Null until a load succeeds when built with the no-argument constructor.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** @throws FileNotFoundException when there is no such file; IOException when it cannot be read. */
        public void load(Context context, String file) throws IOException {
            // Steps: read the whole file, parse the JSON and build the playlist, and only then
            // publish playlist and timestamp, so a failed or cancelled load leaves the previous
            // values in place.
            state = LoaderState.LOADING;
            try {
                File path = fileOf(context, file);
                // Also false for a directory of that name.
                if (!path.isFile()) {
                    throw new FileNotFoundException(path.getPath());
                }
                InputStream in = new FileInputStream(path);
                JSONObject json;
                try {
                    json = new JSONObject(readText(in, Integer.MAX_VALUE));
                } finally {
                    in.close();
                }
                Playlist loaded = fromJson(json);
                // A cancel during the read keeps state CANCELLED and publishes nothing.
                if (isCancelled()) {
                    return;
                }
                // 0 when the file has no timestamp.
                timestamp = json.optLong("timestamp", 0L);
                playlist = loaded;
                finish(LoaderState.LOADED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + file, e);
            } catch (IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + file, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Takes a JSON snapshot under the lock, writes it to a .tmp file beside the target,
         * flushes it to the device and renames it over the target; timestamp changes only after
         * the rename succeeds.
         */
        public void save(Context context, String file) throws IOException {
            state = LoaderState.SAVING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                File path = fileOf(context, file);
                JSONObject json;
                synchronized (Playlist.class) {
                    // The lock keeps items, order and currentIndex consistent while another thread
                    // may be in add, next or shuffle.
                    json = toJson(playlist);
                }
                long now = System.currentTimeMillis();
                json.put("timestamp", now);
                File temp = new File(path.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                    // Forces the bytes to storage before the rename, so the renamed file holds its
                    // full contents.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // If the rename fails the target keeps its older contents and the temporary file
                // is removed.
                if (!temp.renameTo(path)) {
                    temp.delete();
                    throw new IOException("Cannot write " + path);
                }
                timestamp = now;
                finish(LoaderState.SAVED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot store playlist " + file, e);
            } catch (IllegalArgumentException e) {
                // getFileStreamPath throws IllegalArgumentException for a name that contains a
                // path separator.
                finish(LoaderState.FAILED);
                throw new IOException("Bad file name " + file, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private void finish(LoaderState result) {
            // CANCELLED is never overwritten, so a caller that cancelled sees that state rather
            // than LOADED, SAVED or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        private static File fileOf(Context context, String file) {
            // getFilesDir creates the app's files directory if it is not there; getFileStreamPath
            // then names the file inside it.
            context.getFilesDir();
            return context.getFileStreamPath(file);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            // JSONObject.put with a null value leaves the key out, which text reads back as null.
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("genre", p.genre);
            json.put("language", p.language);
            json.put("folder", p.folder);
            json.put("state", p.state != null ? p.state.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            // The current index and the play order are saved so a restored playlist resumes at the
            // same track and shuffle order.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("streamType", item.streamType.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items is required, since getJSONArray throws when it is missing; absent enum names
            // default to the Playlist field defaults.
            Playlist p = new Playlist(text(json, "id"), text(json, "title"));
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.genre = text(json, "genre");
            p.language = text(json, "language");
            p.folder = text(json, "folder");
            p.state = AudioService.State.valueOf(json.optString("state", p.state.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                        AudioItem.StreamType.valueOf(entry.optString("streamType", "ON_DEMAND")));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.year = text(entry, "year");
                // add rebuilds the identity order, which a saved order replaces only after the
                // check below.
                p.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            // A saved order is used only if it has one entry per item and sorts to 0..size-1: for
            // 3 items [2,0,1] is kept, while [2,2,1] is ignored and the identity order stays.
            if (order != null && order.length() == p.size()) {
                int[] indexes = new int[order.length()];
                for (int i = 0; i < indexes.length; ++i) {
                    indexes[i] = order.getInt(i);
                }
                int[] sorted = indexes.clone();
                Arrays.sort(sorted);
                if (Arrays.equals(sorted, p.order)) {
                    p.order = indexes;
                }
            }
            // An index outside the loaded items becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject json, String key) {
            // A missing key or a JSON null gives null; any other value is converted to a string by
            // optString.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
