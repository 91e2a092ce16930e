// Stand-in for the ad service, which is not rebuilt here: it shows no ads and only lets the
// screen's calls run.
package com.velmetec.btssongsofflinemp3;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
	}

	public static void onActivityRestart()
	{
	}
}
