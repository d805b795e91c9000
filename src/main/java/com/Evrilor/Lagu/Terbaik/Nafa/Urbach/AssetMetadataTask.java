package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track through its AssetFileDescriptor with MediaMetadataRetriever, then closes the
 * descriptor. Completes with ListenerStats.empty(), or fails when the track cannot be read.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    /** What the retriever read (null until it has). */
    TrackInfo trackInfo;

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            trackInfo = MetadataTask.read(retriever);
            return ListenerStats.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
