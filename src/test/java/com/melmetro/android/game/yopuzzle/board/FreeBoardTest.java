/*
 * Tests the free boards. In mode 1 a piece dropped on its own spot of the picture is placed. In
 * mode 6 fitting neighbours join into groups that move and turn together. Other tests cover
 * turning by tap, the tray, two-finger zoom, one-finger panning clamped at the board's edges, hint
 * mode, and what a recreated activity restores. As these asserts use them, piece state 0 means
 * loose on the board, 1 in the tray and 2 placed.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The free boards (modes 1 and 6) as the launcher starts them. */
public class FreeBoardTest extends GameTestBase
{
	/** Drags a piece onto its own spot of the picture. */
	private void place(Piece piece)
	{
		// homeX and homeY plus the board margins give the piece's own spot in view coordinates.
		drag(piece, piece.homeX + board.marginX, piece.homeY + board.marginY);
	}

	@Test
	public void snapBoardPlacesPiecesAndIsWonWhenAllArePlaced()
	{
		start("mode", 1, "rows", 2, "cols", 2);
		Piece piece = own(0, 1);
		// 20 pixels right and 20 up from the spot is too far to snap, so the piece stays loose.
		drag(piece, piece.homeX + board.marginX + 20, piece.homeY + board.marginY - 20);
		assertEquals(0, piece.state);
		place(piece);
		assertEquals(2, piece.state);
		// A placed piece moves to the front of the list, and findPieceAt no longer returns it at
		// its own position.
		assertSame(piece, board.grid.pieces.get(0));
		// The near miss and the placement each count as a move, which makes 2.
		assertEquals(2, board.get_moves());
		assertNotSame(piece, board.grid.findPieceAt(piece.posX, piece.posY, 1, true, 0));

		place(own(0, 0));
		place(own(1, 0));
		assertNull(ShadowToast.getTextOfLatestToast());
		place(own(1, 1));
		// Three more placements bring the count to 5 moves, and the win toast appears only after
		// the last one.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solved in 5 moves"));
	}

	@Test
	public void joinBoardJoinsFittingNeighboursAndIsWonAsOneGroup()
	{
		start("mode", 6, "rows", 1, "cols", 3);
		Piece a = own(0, 0);
		Piece b = own(0, 1);
		Piece c = own(0, 2);
		// laid out side by side, pieces may already stand where they fit: c goes out of the way
		drag(c, a.posX, a.posY + 150);
		// Dropped 5 pixels off its fitting place right of a, b takes a into its group: b has one
		// child and a leaves the top-level list.
		drag(b, a.posX + b.width + 5, a.posY - 5);
		assertEquals(1, b.getChildCount());
		assertFalse(board.grid.pieces.contains(a));
		drag(b, b.posX + 40, b.posY + 30);
		// Moving b carries a along, one piece width to its left and at the same height.
		assertEquals(b.posX - b.width, a.posX, 0.01);
		assertEquals(b.posY, a.posY, 0.01);
		// the group turns as one about its root
		b.rotate(90);
		// After a 90 degree turn a stands one width above b and has turned with it.
		assertEquals(b.posY - b.width, a.posY, 0.01);
		assertEquals(90, a.angle);
		b.rotate(0);

		// 300 pixels below is too far to join, but level with b the join happens: c's group holds
		// the other two, a is at its home spot, and the game is won.
		drag(c, b.posX + c.width, b.posY + 300);
		assertEquals(0, c.getChildCount());
		drag(c, b.posX + c.width, b.posY);
		assertEquals(2, c.getChildCount());
		assertEquals(a.homeX + board.marginX, a.posX, 0.01);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solved"));
	}

	@Test
	public void withRemovePlacedAJoinedGroupIsLocked()
	{
		// The setting is changed before start so the new board reads it.
		settings().removePlaced = true;
		start("mode", 6, "rows", 2, "cols", 2);
		Piece a = own(0, 0);
		Piece b = own(1, 0);
		drag(b, a.posX, a.posY + b.height);
		assertTrue(b.locked);
		assertSame(b, board.grid.pieces.get(0));
		board.grid.pieces.remove(own(0, 1));
		board.grid.pieces.remove(own(1, 1));
		// Once the other two top-level pieces are removed, nothing is found at a's spot, so the
		// locked group is not picked up.
		assertNull(board.grid.findPieceAt(a.posX, a.posY, 1, true, 0));
		assertEquals(a.posY + b.height, b.posY, 0.01);
	}

	@Test
	public void aQuickTapTurnsAPieceWhichThenDoesNotSnap()
	{
		start("mode", 1, "rows", 2, "cols", 2, "rotation", 1);
		Piece piece = own(0, 0);
		// away from its spot, so that placing it is a drag and not a tap
		drag(piece, piece.homeX + board.marginX + 60, piece.homeY + board.marginY + 60);
		int angle = piece.angle;
		tap(piece);
		// A tap turns the piece a quarter turn and counts as one move.
		assertEquals((angle + 90) % 360, piece.angle);
		assertEquals(1, board.get_moves());
		// If that tap brought it back to 0, one more tap makes sure the next drop is tried while
		// the piece is turned.
		if (piece.angle == 0)
		{
			tap(piece);
		}
		place(piece);
		// A turned piece does not snap into place, even on its own spot.
		assertEquals(0, piece.state);
		// At most three more quarter turns bring the piece back to angle 0, and then it can be
		// placed.
		for (int i = 0; i < 3 && piece.angle != 0; i++)
		{
			tap(piece);
		}
		place(piece);
		assertEquals(2, piece.state);
	}

	@Test
	@Config(qualifiers = "land")
	public void trayHoldsANewGameAndPiecesComeOutAndGoBack()
	{
		settings().useTray = true;
		start("mode", 6, "rows", 2, "cols", 2);
		for (Piece piece : board.grid.pieces)
		{
			assertEquals(1, piece.state);
		}
		// the tray is a column at the right of a wide screen: its first slot is at the top
		float x = board.getWidth() - 31;
		// Pressing in the tray and moving out of its column takes a piece out, and it stands under
		// the finger at x 200.
		touch(MotionEvent.ACTION_DOWN, x, 31);
		touch(MotionEvent.ACTION_MOVE, 200, 150);
		Piece piece = board.lastPiece;
		assertEquals(0, piece.state);
		assertEquals(200, piece.posX, 0.01);
		touch(MotionEvent.ACTION_UP, 200, 150);
		assertEquals(0, piece.state);
		// Dragging the piece back into the column returns it to the tray.
		drag(piece, x, 120);
		assertEquals(1, piece.state);
	}

	/** Two fingers on the board at the given spots. */
	private void pinch(float x1, float y1, float x2, float y2)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x1;
		coords[0].y = y1;
		coords[1].x = x2;
		coords[1].y = y2;
		// A single two-pointer ACTION_MOVE is sent, with pointer ids 0 and 1 and no down events
		// before it.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void largeBoardsZoomWithTwoFingersAndPanWithinTheBoard()
	{
		for (int mode : new int[] { 1, 6 })
		{
			start("mode", mode, "rows", 10, "cols", 10);
			// A 10 by 10 board is laid out 1.3 times as wide as the view.
			assertEquals(Math.round(board.getWidth() * 1.3f), board.bounds.width());
			pinch(100, 200, 200, 200);
			pinch(50, 200, 350, 200);
			// With the fingers first 100 pixels apart and then 300, the zoom becomes 1.6; closing
			// them to 10 pixels apart gives 0.77.
			assertEquals(1.6f, board.zoom, 0.001);
			pinch(150, 200, 160, 200);
			assertEquals(0.77f, board.zoom, 0.001);
			touch(MotionEvent.ACTION_UP, 0, 0);

			pinch(100, 200, 200, 200);
			pinch(50, 200, 250, 200);
			touch(MotionEvent.ACTION_UP, 0, 0);
			// one finger on empty board pans, but not past the board's edge
			touch(MotionEvent.ACTION_DOWN, 300, 20);
			touch(MotionEvent.ACTION_MOVE, 250, 0);
			// Moving from (300, 20) to (250, 0) shifts the offsets by 50 and 20: they grow as the
			// finger moves left and up.
			assertEquals(50, board.offsetX);
			assertEquals(20, board.offsetY);
			touch(MotionEvent.ACTION_MOVE, 900, 900);
			// The offset stops at 0 at the left edge, and at the zoomed board width minus the view
			// width at the right.
			assertEquals(0, board.offsetX);
			touch(MotionEvent.ACTION_MOVE, -2000, 0);
			assertEquals(Math.round(board.bounds.width() * 1.6f) - board.getWidth(), board.offsetX);
			touch(MotionEvent.ACTION_UP, 0, 0);
		}
	}

	@Test
	public void hintModeShowsEdgePiecesAndEndsWhenTheyArePlaced()
	{
		start("mode", 1, "rows", 3, "cols", 3);
		// toggleHintMode returns true when hint mode starts; the centre piece is hidden and the
		// edge pieces stay visible.
		assertTrue(board.toggleHintMode());
		assertFalse(own(1, 1).visible);
		assertTrue(own(0, 1).visible);
		for (int i = 0; i < 9; i++)
		{
			if (i != 4)
			{
				// Index 4 is row 1, column 1, the centre piece, so only the eight edge pieces are
				// placed.
				place(own(i / 3, i % 3));
			}
		}
		// A draw happens before the checks for the end-of-hints toast and for the centre piece
		// showing again.
		board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals("All hint pieces are placed", ShadowToast.getTextOfLatestToast());
		assertTrue(own(1, 1).visible);
	}

	/** Drags the first piece of the tray (a strip along the top) onto the board. */
	private Piece takeOut() throws InterruptedException
	{
		// the tray's pieces slide together after one left
		Thread.sleep(500);
		// (84, 31) lies in the strip along the top; the sleep above lets the remaining pieces
		// slide into place first.
		touch(MotionEvent.ACTION_DOWN, 84, 31);
		touch(MotionEvent.ACTION_MOVE, 150, 300);
		Piece piece = board.lastPiece;
		touch(MotionEvent.ACTION_UP, 150, 300);
		return piece;
	}

	@Test
	public void savedGameKeepsTrayPlacedAndJoinedPieces() throws InterruptedException
	{
		settings().useTray = true;
		for (int mode : new int[] { 1, 6 })
		{
			start("mode", mode, "rows", 2, "cols", 2);
			Piece a = takeOut();
			Piece b = takeOut();
			if (mode == 1)
			{
				place(a);
			}
			else
			{
				// b is dropped one width to the right of a, so in mode 6 the two join.
				drag(b, a.posX + a.width, a.posY);
			}
			float x = a.posX;
			game.recreate();
			found();
			// The piece never taken out stays in the tray; own(0, 0) keeps its position and, in
			// mode 1, its placed state; in mode 6 own(0, 1) keeps its one joined child.
			assertEquals(1, own(1, 1).state);
			assertEquals(mode == 1 ? 2 : 0, own(0, 0).state);
			assertEquals(x, own(0, 0).posX, 0.01);
			assertEquals(mode == 1 ? 0 : 1, own(0, 1).getChildCount());
		}
	}
}
