package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * Told of every status set on an audio cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
