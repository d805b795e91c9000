/*
 * Reads the player mode from the app's private preference file, falling back to STREAM when no
 * mode is stored.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerMode getPlayerMode(Context context)
	{
		String mode = context.getSharedPreferences("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_MODE", PlayerMode.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerMode
		// constant.
		return PlayerMode.valueOf(mode);
	}
}
