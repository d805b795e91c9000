// Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screens run.
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.AdPosition position)
	{
	}

	public static void reset()
	{
	}
}
