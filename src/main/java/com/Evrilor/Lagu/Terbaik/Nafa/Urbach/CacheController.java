package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * Placeholder for the audio screen's cache controller; the screen only holds a field of this type.
 */
public class CacheController {
}
