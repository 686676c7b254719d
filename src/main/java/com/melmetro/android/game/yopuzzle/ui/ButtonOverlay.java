package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/** An icon button drawn over the board (the menu button). */
public class ButtonOverlay
{
	public interface ClickListener
	{
		void onClick();
	}

	private final Bitmap icon;
	private final int x, y;
	private final Paint paint = new Paint();
	private ClickListener listener;
	private boolean enabled = true;
	// a touch that went down on the button is its own until released
	private boolean touching;

	public ButtonOverlay(Bitmap icon, int x, int y)
	{
		this.icon = icon;
		this.x = x;
		this.y = y;
	}

	public void setClickListener(ClickListener listener)
	{
		this.listener = listener;
	}

	/** A disabled button is dimmed and takes no touch. */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		paint.setAlpha(enabled ? 0xff : 0x50);
		if (!enabled)
		{
			touching = false;
		}
	}

	private boolean contains(float px, float py)
	{
		return px >= x && py >= y && px < x + icon.getWidth() && py < y + icon.getHeight();
	}

	/** True when the touch is the button's; a release on the button clicks it. */
	public boolean onTouch(int action, float px, float py)
	{
		if (icon == null || !enabled)
		{
			return false;
		}
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			touching = contains(px, py);
			return touching;
		case MotionEvent.ACTION_UP:
			if (!touching)
			{
				return false;
			}
			touching = false;
			if (contains(px, py) && listener != null)
			{
				listener.onClick();
			}
			return true;
		default:
			return touching;
		}
	}

	public void draw(Canvas canvas)
	{
		if (icon != null)
		{
			canvas.drawBitmap(icon, x, y, paint);
		}
	}
}
