package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * One entry of the audio cache: whether the track is cached, the path of its file, its status
 * and the playback progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean isCached;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.isCached = isCached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
