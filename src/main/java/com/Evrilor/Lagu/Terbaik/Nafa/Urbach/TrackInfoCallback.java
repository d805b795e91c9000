package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/** Receives the details read from a track (null when none). */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
