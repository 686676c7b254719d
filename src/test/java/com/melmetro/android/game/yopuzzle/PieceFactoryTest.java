/*
 * Cuts a 300 by 200 picture into 4 by 6 pieces for each of three shapes, once without distortion
 * and once with distortion 4. It then adds up each piece's opaque pixels at the piece's place in
 * the picture. Almost every picture pixel must be covered exactly once. With distortion, a piece
 * corner must also move off the even grid.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cut: the pieces of every shape cover the picture once, without gaps or overlaps. */
@RunWith(RobolectricTestRunner.class)
public class PieceFactoryTest
{
	@Test
	public void piecesFitTheirNeighboursInEveryShapeAndDistortion()
	{
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// An opaque fill means a pixel's alpha in a piece can only be lowered by the piece's own
		// shape.
		picture.eraseColor(0xff336699);
		PieceFactory factory = new PieceFactory();
		for (int shape = 0; shape < 3; shape++)
		{
			for (int distortion : new int[] { 0, 4 })
			{
				ArrayList<Piece> pieces = factory.createPieces(picture, 4, 6, new Piece[4][6], shape, 0, distortion);
				// There is one counter per picture pixel, stored row by row at py * 300 + px to
				// match the picture's width.
				int[] cover = new int[300 * 200];
				for (Piece piece : pieces)
				{
					Bitmap bitmap = piece.bitmap;
					for (int y = 0; y < bitmap.getHeight(); y++)
					{
						for (int x = 0; x < bitmap.getWidth(); x++)
						{
							int px = piece.outerRect.left + x;
							int py = piece.outerRect.top + y;
							// The >>> 24 shift gives the alpha byte without sign, and alpha 128 or
							// more counts as covering the pixel.
							if (bitmap.getPixel(x, y) >>> 24 >= 128)
							{
								cover[py * 300 + px]++;
							}
						}
					}
				}
				int wrong = 0;
				for (int n : cover)
				{
					// This counts every pixel that is left uncovered or is covered twice or more.
					wrong += n == 1 ? 0 : 1;
				}
				// only pixels on the cut lines may go either way
				assertTrue(shape + "/" + distortion + ": " + wrong, wrong < (shape == 0 && distortion == 0 ? 1 : 300));
				if (distortion > 0)
				{
					// 50 is 300 / 6, an even split across 6; distortion must move piece 7's corner
					// away from it.
					assertNotEquals(50, pieces.get(7).topLeft.x, 0.01);
				}
			}
		}
	}
}
