package com.melmetro.android.game.yopuzzle.anim;

import android.graphics.Canvas;
import android.graphics.Paint;

/** The flash over the board after a win: a white veil whose alpha pulses until stopped. */
public class FlashAnimator
{
	// one pulse, and the veil's strongest alpha
	private static final int PERIOD = 600;
	private static final int MAX_ALPHA = 0x80;

	private final int width, height;
	private final Paint paint = new Paint();
	// start/stop come from the UI thread, update from the timer's
	private volatile boolean running;
	private volatile long clock;

	public FlashAnimator(int width, int height, float density)
	{
		this.width = width;
		this.height = height;
		paint.setColor(0xffffffff);
	}

	public void start()
	{
		clock = 0;
		running = true;
	}

	public void stop()
	{
		running = false;
	}

	/** Advances the clock; 1 when running (the frame changed), else 0. */
	public int update(long ms)
	{
		if (!running)
		{
			return 0;
		}
		clock += ms;
		return 1;
	}

	public void draw(Canvas canvas)
	{
		if (!running)
		{
			return;
		}
		int phase = (int) (clock % PERIOD);
		int half = PERIOD / 2;
		// up to the peak in the first half, back down in the second
		int rise = phase < half ? phase : PERIOD - phase;
		paint.setAlpha(rise * MAX_ALPHA / half);
		canvas.drawRect(0, 0, width, height, paint);
	}
}
