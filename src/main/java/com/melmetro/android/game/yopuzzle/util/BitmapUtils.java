package com.melmetro.android.game.yopuzzle.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Bitmap loading helpers. */
public final class BitmapUtils
{
	/** Decodes a resource; null when there is no such resource or it does not decode. */
	public static Bitmap loadBitmap(Resources res, int id, BitmapFactory.Options options)
	{
		try
		{
			return BitmapFactory.decodeResource(res, id, options);
		}
		catch (Resources.NotFoundException e)
		{
			return null;
		}
	}
}
