package com.velmetec.btssongsofflinemp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass names its layout in setContentView(), and the toolbar
 * of that layout becomes the action bar when isToolbarEnabled().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * The subclass's controls exist once its onCreate has run, so the toolbar colors are handed on
	 * here: the primary color as background, -1 for the toolbar theme's own text color.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getThemeAttr(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
		else {
			setTitle(titleId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean result)
	{
		return super.onCreateOptionsMenu(menu) || result;
	}

	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int backgroundColor, int color)
	{
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Tells whether one of the screens a screen names as its parents exists in this app.
	 */
	public static class ParentChecker
	{
		public boolean canReachParent(Activity activity, String theme)
		{
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						Class.forName(className);
						return true;
					}
					catch (ClassNotFoundException e) {
						// not part of this app
					}
				}
			}

			return false;
		}
	}
}
