package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track through its AssetFileDescriptor with MediaMetadataRetriever, then closes the
 * descriptor. Completes with ListenerStats.empty(), or fails when the track cannot be read.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
