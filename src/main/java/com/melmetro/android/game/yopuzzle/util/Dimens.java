package com.melmetro.android.game.yopuzzle.util;

/** The screen size and density, set by the start from the display, and dp conversion. */
public final class Dimens
{
	public static int screenWidth, screenHeight;
	public static float density = 1;

	/** n density-independent pixels in screen pixels. */
	public static int dp(float n)
	{
		return Math.round(n * density);
	}

	public static boolean isPortrait()
	{
		return screenHeight >= screenWidth;
	}

	public static boolean isWideScreen()
	{
		return screenWidth > screenHeight;
	}
}
