package com.velmetec.btssongsofflinemp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, counting down from -1 so that they never meet the
 * non-negative codes used elsewhere and no two PendingIntents share one.
 */
public class PendingIntentNegativeIds
{
	private static final AtomicInteger lastId = new AtomicInteger(0);

	public static int next()
	{
		return lastId.decrementAndGet();
	}
}
