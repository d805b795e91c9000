package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * Marks a receiver of audio cache events. Nothing is called on it.
 */
public interface AudioCacheListener {
}
