package com.melmetro.android.game.yopuzzle;

/**
 * A corner of the cut, shared by the up to four pieces that meet there, in picture pixels. The
 * horizontal values describe the side running right from it, the vertical ones the side running
 * down: a tab of -1 or 1 (0 on the picture's border) and a shift that moves the tab along the side.
 */
public class Corner
{
	public float x, y;
	public int horizontalTab, verticalTab;
	public float horizontalShift, verticalShift;

	public Corner(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
