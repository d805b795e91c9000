package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, shows its toolbar, and offers Up when a
 * parent screen of the app can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled())
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
		else
			setTitle(titleId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int swatchHandle, int toolbarColor)
	{
	}

	/**
	 * A screen's parent is reachable when one of the class names in its parent array can be
	 * loaded.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String flavor)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
			if (classNames == null)
				return false;
			for (String className : classNames)
			{
				try
				{
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
			return false;
		}
	}
}
