package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * How the player takes its tracks.
 */
public enum PlayerMode
{
	STREAM
}
