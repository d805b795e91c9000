package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and hands it over with
 * AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.FILENAME");
        String event;
        try {
            File file = getFileStreamPath(filename);
            if (file.isFile()) {
                AudioCacheService.putCache(filename, AudioCacheMap.load(file));
                event = "LOADED";
            } else {
                event = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
