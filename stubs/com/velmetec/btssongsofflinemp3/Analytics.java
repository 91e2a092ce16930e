// Stand-in for the analytics service, which is not rebuilt here: events are dropped.
package com.velmetec.btssongsofflinemp3;

public class Analytics
{
	public static void sendEvent(String category, String action, String label)
	{
	}
}
