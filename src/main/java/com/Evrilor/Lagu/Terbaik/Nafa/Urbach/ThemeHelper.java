package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeHelper
{
	private ThemeHelper()
	{
	}

	/**
	 * The resource an attribute of the current theme points to, or 0 when it is unset.
	 */
	public static int getThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
			return value.data;
		return 0;
	}

	/**
	 * The primary colour of the given theme.
	 */
	public static int getThemeColor(Context context, int themeResId)
	{
		TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	public static int getAttrColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	/**
	 * Black on light colours, white on dark ones.
	 */
	public static int getContrastColor(int color)
	{
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway between the theme colour and the given one: a dimmer shade of it.
	 */
	public static int getAccentColor(int themeColor, int color)
	{
		return Color.rgb((Color.red(themeColor) + Color.red(color)) / 2,
				(Color.green(themeColor) + Color.green(color)) / 2,
				(Color.blue(themeColor) + Color.blue(color)) / 2);
	}
}
