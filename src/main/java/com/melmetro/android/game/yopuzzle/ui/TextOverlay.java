package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A line of shadowed text drawn at an edge of the view (the level, time and moves). */
public class TextOverlay
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int padding;
	private String text;
	// where the text goes, and the baseline start computed from it
	private boolean alignRight, alignTop;
	private int viewWidth, viewHeight;
	private float x, y;

	public synchronized void setStyle(int textSize, int textColour, int shadowRadius, int shadowColour, int padding)
	{
		paint.setTextSize(textSize);
		paint.setColor(textColour);
		paint.setShadowLayer(shadowRadius, 0, 0, shadowColour);
		this.padding = padding;
		layout();
	}

	public synchronized void setText(String text)
	{
		this.text = text;
		layout();
	}

	/** Puts the text at the left or right and the top or bottom edge of the view, inside the padding. */
	public synchronized void place(boolean alignRight, boolean alignTop, int viewWidth, int viewHeight)
	{
		this.alignRight = alignRight;
		this.alignTop = alignTop;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		layout();
	}

	// computes the baseline start; setText and place may come from the timer's thread
	private void layout()
	{
		if (text == null)
		{
			return;
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		x = alignRight ? viewWidth - padding - paint.measureText(text) : padding;
		y = alignTop ? padding - metrics.ascent : viewHeight - padding - metrics.descent;
	}

	public synchronized void draw(Canvas canvas)
	{
		if (text != null)
		{
			canvas.drawText(text, x, y, paint);
		}
	}
}
