package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries keyed by source URI, safe to use from several threads. Saved to and
 * loaded from a JSON file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusCallback listener;
    public CacheDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds the other map's entries. For a URI in both, a cached entry wins over an uncached one;
     * when both are cached in different files, the other's file is deleted and deleteCallback told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = other.snapshot();
        List<String> duplicates = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine == null || (!mine.isCached && item.isCached)) {
                    items.put(entry.getKey(), item);
                } else if (mine.isCached && item.isCached && !mine.fileName.equals(item.fileName)) {
                    duplicates.add(entry.getKey());
                }
            }
        }
        for (String fromUri : duplicates) {
            String path = theirs.get(fromUri).fileName;
            File file = new File(path);
            boolean success = file.delete() || !file.exists();
            CacheDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(fromUri, path, success);
            }
        }
    }

    public synchronized boolean isPresent(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized boolean isInCache(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.isCached;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem get(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return get(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            if (item == null) {
                return;
            }
            item.status = status;
        }
        StatusCallback callback = listener;
        if (callback != null) {
            callback.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setFlag(String fromUri, boolean isCached) {
        CacheItem item = entry(fromUri);
        if (item != null) {
            item.isCached = isCached;
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = entry(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The entry's file path, "" when there is none.
     */
    public String getPath(String fromUri) {
        return get(fromUri).fileName;
    }

    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = entry(fromUri);
        if (item != null) {
            item.fileName = path != null ? path : "";
        }
    }

    /**
     * A file in getDirectory() named by the URI's MD5 hash plus the extension of its last path
     * segment, e.g. ".../audio_cache/0cc175b9c0f1b6a831c399e269772661.mp3".
     */
    public String createPath(String fromUri) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
            name = String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            name = Integer.toHexString(fromUri.hashCode());
        }
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String extension = segment.substring(dot + 1).toLowerCase(Locale.US);
            if (extension.matches("[a-z0-9]{1,5}")) {
                name += "." + extension;
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The "audio_cache" dir under the app's external files dir, or its files dir when external
     * storage is not mounted; "" before ConnectivityCheck.init.
     */
    public String getDirectory() {
        File root = ConnectivityCheck.storageRoot();
        return root != null ? new File(root, "audio_cache").getAbsolutePath() : "";
    }

    /**
     * Writes the entries as JSON through a temporary file, so a failed write leaves the old
     * file in place.
     */
    void save(File file) throws IOException {
        byte[] data;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("cached", item.isCached);
                value.put("file", item.fileName);
                value.put("status", item.status.name());
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
            data = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a file written by save into a new map without callbacks.
     */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        byte[] data = new byte[(int)file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int done = 0;
            int count;
            while (done < data.length && (count = in.read(data, done, data.length - done)) > 0) {
                done += count;
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String fromUri = keys.next();
            JSONObject value = json.getJSONObject(fromUri);
            CacheItem item = new CacheItem();
            item.isCached = value.optBoolean("cached");
            item.fileName = value.optString("file");
            item.status = CacheItem.CacheStatus.valueOf(value.optString("status", "NONE"));
            item.progress = value.optInt("progress");
            map.items.put(fromUri, item);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The entry for the URI, created when absent; null for a null URI. Callers hold the lock.
     */
    private CacheItem entry(String fromUri) {
        if (fromUri == null) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }
}
