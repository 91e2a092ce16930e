package com.velmetec.btssongsofflinemp3;

import android.os.Handler;

/**
 * Runs a task every delayMillis once started, until stop(). Callers start it by posting
 * blinkRunnable and setting running.
 */
public class DelayedBlinker
{
	public boolean running;
	public final Handler handler = new Handler();
	public long delayMillis = 500L;
	public final Runnable blinkRunnable;

	public DelayedBlinker(final Runnable task)
	{
		blinkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (running) {
					task.run();
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}

	public void stop()
	{
		handler.removeCallbacks(blinkRunnable);
		running = false;
	}
}
