package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track by its URL with MediaMetadataRetriever. A readable track completes with
 * ListenerStats.empty() (a track has no listener figures); one that cannot be read fails.
 */
class MetadataTask extends TrackInfoTask<String> {
    MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        uri = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
