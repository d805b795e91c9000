package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) holds to the file of that name in the app's
 * files, as a foreground service while it works. Broadcasts SAVED, CANCELLED (no such map) or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME";
    static final int NOTIFICATION_ID = 0x0CAC4E01;

    /** Started requests not yet handled; the service leaves the foreground when none is left. */
    private int jobs;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            jobs++;
            startForeground(NOTIFICATION_ID, notification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                String event = "CANCELLED";
                if (map != null) {
                    try {
                        map.save(getFileStreamPath(filename));
                        event = "SAVED";
                    } catch (IOException | IllegalArgumentException e) {
                        event = "ERROR";
                    }
                }
                Intent result = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheSaver.broadcast." + event);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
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

    /**
     * The quiet notification the cache's helper services show while in the foreground.
     */
    static Notification notification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
