package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action.SET_DOWNLOADED:
 * KEY cached at PATH in AUDIO_CACHE_FILENAME), as a foreground service while it works. The map
 * held in memory under that name is updated too. Broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.";
    static final int NOTIFICATION_ID = 0x0CAC4E02;

    /** Started requests not yet handled; the service leaves the foreground when none is left. */
    private int jobs;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            jobs++;
            startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                String event = setDownloaded(intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"),
                        intent.getStringExtra(EXTRA + "KEY"), intent.getStringExtra(EXTRA + "PATH")) ? "SAVED" : "ERROR";
                Intent result = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheUpdater.broadcast." + event);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtras(intent);
                LocalBroadcastManager.getInstance(this).sendBroadcast(result);
            }
        } finally {
            synchronized (this) {
                if (--jobs <= 0) {
                    jobs = 0;
                    stopForeground(true);
                }
            }
        }
    }

    private boolean setDownloaded(String filename, String key, String path) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return false;
        }
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.isFile() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            map.setFlag(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }
}
