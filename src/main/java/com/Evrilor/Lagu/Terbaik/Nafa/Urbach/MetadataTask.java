package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track by its URL with MediaMetadataRetriever. A readable track completes with
 * ListenerStats.empty() (a track has no listener figures); one that cannot be read fails.
 */
class MetadataTask extends TrackInfoTask<String> {
    /** What the retriever read (null until it has). */
    TrackInfo trackInfo;

    MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        uri = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            trackInfo = read(retriever);
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
