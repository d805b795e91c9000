package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/** Artist, album and year read from a track. */
class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
