package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Finds a screen's entry among the activities of the app's manifest: its position, label and
 * theme.
 */
public final class StationLookup
{
	private StationLookup()
	{
	}

	private static ActivityInfo[] getActivities(Context context)
	{
		try
		{
			ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			return activities != null ? activities : new ActivityInfo[0];
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return new ActivityInfo[0];
		}
	}

	/**
	 * The position of this screen in the manifest, or -1.
	 */
	public static int getIndex(Context context)
	{
		ActivityInfo[] activities = getActivities(context);
		for (int i = 0; i < activities.length; i++)
		{
			if (activities[i].name.equals(context.getClass().getName()))
				return i;
		}
		return -1;
	}

	/**
	 * The label of the screen at that position, or the app's name.
	 */
	public static String getName(Context context, int index)
	{
		ActivityInfo[] activities = getActivities(context);
		if (index >= 0 && index < activities.length)
			return activities[index].loadLabel(context.getPackageManager()).toString();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getThemeId(Activity activity)
	{
		ActivityInfo[] activities = getActivities(activity);
		int index = getIndex(activity);
		return index != -1 ? activities[index].getThemeResource() : 0;
	}
}
