/*
 * Plays the two swap boards from the launcher: mode 3 swaps any two pieces, mode 4 only row or
 * column neighbours. A first tap stores the piece in lastPiece, and a second tap swaps the two
 * pieces, counts a move and beeps. Tapping the selection again or empty space clears it. A refused
 * swap clears the selection, plays a NACK tone and counts no move. Further tests cover how shapes
 * follow cells, state kept across recreation, and screenshot sizes and error codes.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;

import com.melmetro.android.game.yopuzzle.Piece;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The swap boards (modes 3 and 4) as the launcher starts them. */
public class SwapBoardTest extends GameTestBase
{
	/** Swaps by taps until every cell holds its own piece. */
	private void solve()
	{
		// Goes row by row. Each cell before the current one already holds its own piece, so the
		// owner must lie in a later cell, and each swap fixes one cell for good. Works only where
		// any two pieces may be swapped.
		for (int r = 0; r < board.grid.rows; r++)
		{
			for (int c = 0; c < board.grid.cols; c++)
			{
				if (board.grid.cells[r][c] != own(r, c))
				{
					tap(board.grid.cells[r][c]);
					tap(own(r, c));
				}
			}
		}
	}

	@Test
	public void selectBoardSwapsAnyTwoAndIsWon()
	{
		start("mode", 3, "rows", 3, "cols", 3);
		Piece a = board.grid.cells[0][0];
		Piece b = board.grid.cells[2][2];
		// Taken before the swap: a must end at b's old place.
		float x = b.posX;
		tap(a);
		assertSame(a, board.lastPiece);
		tap(b);
		assertSame(a, board.grid.cells[2][2]);
		assertEquals(x, a.posX, 0.01);
		// One swap is one move, shown at the end of the info line, with a PROP_BEEP tone.
		assertEquals(1, board.get_moves());
		assertTrue(info().endsWith("Moves: 1"));
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

		solve();
		assertTrue(board.grid.isComplete());
		// Completing the grid shows a toast starting "Solved in".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solved in"));
	}

	@Test
	public void tappingTheSelectionOrEmptySpaceClearsIt()
	{
		start("mode", 3, "rows", 2, "cols", 2);
		Piece a = board.grid.cells[0][0];
		tap(a);
		assertSame(a, board.lastPiece);
		tap(a);
		assertNull(board.lastPiece);
		tap(a);
		// The bottom-left corner is tapped as empty space; neither clearing counts as a move.
		tap(1, board.getHeight() - 1);
		assertNull(board.lastPiece);
		assertEquals(0, board.get_moves());
	}

	@Test
	public void neighbourBoardSwapsOnlyWithRowOrColumnNeighbours()
	{
		start("mode", 4, "rows", 3, "cols", 3);
		Piece a = board.grid.cells[1][1];
		Piece far = board.grid.cells[0][0];
		tap(a);
		// Cell (0, 0) is diagonal to (1, 1), so the swap is refused and the selection dropped.
		tap(far);
		assertNull(board.lastPiece);
		assertSame(far, board.grid.cells[0][0]);
		assertEquals(0, board.get_moves());
		assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());

		// Cell (1, 2) is next to (1, 1) in the same row.
		Piece near = board.grid.cells[1][2];
		tap(a);
		tap(near);
		assertSame(a, board.grid.cells[1][2]);
		assertEquals(1, board.get_moves());
	}

	@Test
	public void withDynamicShapesASwappedPieceTakesTheSidesOfItsCell()
	{
		settings().dynamicShapes = true;
		start("mode", 3, "rows", 2, "cols", 3, "shape", 2);
		Piece a = board.grid.cells[0][0];
		Piece b = board.grid.cells[1][2];
		tap(a);
		tap(b);
		// Here corner 0 is the top-left and corner 2 the bottom-right. A piece moved into a cell
		// takes that cell's own piece's corners, so its edges fit its new neighbours.
		assertSame(own(1, 2).homeCorners[0], a.topLeft);
		assertSame(own(0, 0).homeCorners[2], b.bottomRight);
	}

	@Test
	public void aRecreatedGameComesBackInTheSameCellsAndTurns()
	{
		start("mode", 4, "rows", 3, "cols", 4, "rotation", 1, "distortion", 2);
		int[] before = new int[12];
		String tabs = "";
		for (int i = 0; i < 12; i++)
		{
			Piece p = board.grid.cells[i / 4][i % 4];
			// Packs home cell and quarter turns into one number, such as row 2, column 3, 180
			// degrees giving 2032. Columns stay below 4 and turns below 4, so no two cells
			// collide.
			before[i] = p.homeRow * 1000 + p.homeColumn * 10 + p.angle / 90;
			tabs += p.bottomRight.horizontalTab + "," + p.bottomRight.verticalTab + "," + p.bottomRight.x + ";";
			// With rotation 1 every piece starts turned.
			assertNotEquals(0, p.angle);
		}
		game.recreate();
		// recreate builds a new Activity, so found must fetch its board view again.
		found();
		String after = "";
		for (int i = 0; i < 12; i++)
		{
			Piece p = board.grid.cells[i / 4][i % 4];
			assertEquals(before[i], p.homeRow * 1000 + p.homeColumn * 10 + p.angle / 90);
			after += p.bottomRight.horizontalTab + "," + p.bottomRight.verticalTab + "," + p.bottomRight.x + ";";
		}
		// the same cut: every piece keeps its tabs
		assertEquals(tabs, after);
	}

	@Test
	public void screenshotIsAFifthOfTheViewOrAnErrorCode() throws Exception
	{
		start("mode", 3);
		java.io.File file = java.io.File.createTempFile("shot", ".png");
		// 0 means saved.
		assertEquals(0, board.saveScreenshot(file.getPath()));
		// the saved file is closed: no descriptor of this process still points at it
		for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles())
		{
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
		}
		java.io.DataInputStream png = new java.io.DataInputStream(new java.io.FileInputStream(file));
		// Skips the 8-byte PNG signature and the IHDR chunk's length and type, leaving the width
		// and height as big-endian ints.
		png.skipBytes(16);
		// the PNG header's width and height
		assertEquals(board.getWidth() / 5, png.readInt());
		assertEquals(board.getHeight() / 5, png.readInt());
		png.close();
		// A path under a regular file cannot be written and gives -4. A board built directly,
		// without the Activity's launch, gives -1.
		assertEquals(-4, board.saveScreenshot(file.getPath() + "/none/x.png"));
		assertEquals(-1, new SelectBoardView(game.get(), null).saveScreenshot(file.getPath()));
	}
}
