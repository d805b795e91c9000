package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.os.AsyncTask;

/**
 * Background look-up of a track's details. The listener hears the result on the UI thread:
 * onCompleted with the stats, or onFailed when the look-up gave none. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

    interface Listener {
        void onCompleted(String uri, ListenerStats stats);

        void onFailed(String uri);
    }

    private final Listener listener;
    /** The uri being looked up; subclasses set it in doInBackground (null for an asset). */
    protected String uri;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.onCompleted(uri, stats);
        } else {
            listener.onFailed(uri);
        }
    }

    @Override
    protected void onCancelled() {
    }
}
