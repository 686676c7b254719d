package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The free boards (modes 1 and 6) as the launcher starts them. */
public class FreeBoardTest extends GameTestBase
{
	/** Drags a piece onto its own spot of the picture. */
	private void place(Piece piece)
	{
		drag(piece, piece.homeX + board.marginX, piece.homeY + board.marginY);
	}

	@Test
	public void snapBoardPlacesPiecesAndIsWonWhenAllArePlaced()
	{
		start("mode", 1, "rows", 2, "cols", 2);
		Piece piece = own(0, 1);
		drag(piece, piece.homeX + board.marginX + 20, piece.homeY + board.marginY - 20);
		assertEquals(0, piece.state);
		place(piece);
		assertEquals(2, piece.state);
		assertSame(piece, board.grid.pieces.get(0));
		assertEquals(2, board.get_moves());
		assertNotSame(piece, board.grid.findPieceAt(piece.posX, piece.posY, 1, true, 0));

		place(own(0, 0));
		place(own(1, 0));
		assertNull(ShadowToast.getTextOfLatestToast());
		place(own(1, 1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solved in 5 moves"));
	}

	@Test
	public void joinBoardJoinsFittingNeighboursAndIsWonAsOneGroup()
	{
		start("mode", 6, "rows", 1, "cols", 3);
		Piece a = own(0, 0);
		Piece b = own(0, 1);
		drag(b, a.posX + b.width + 5, a.posY - 5);
		assertEquals(1, b.getChildCount());
		assertFalse(board.grid.pieces.contains(a));
		drag(b, b.posX + 40, b.posY + 30);
		assertEquals(b.posX - b.width, a.posX, 0.01);
		assertEquals(b.posY, a.posY, 0.01);

		Piece c = own(0, 2);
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
		settings().removePlaced = true;
		start("mode", 6, "rows", 2, "cols", 2);
		Piece a = own(0, 0);
		Piece b = own(1, 0);
		drag(b, a.posX, a.posY + b.height);
		assertTrue(b.locked);
		assertSame(b, board.grid.pieces.get(0));
		board.grid.pieces.remove(own(0, 1));
		board.grid.pieces.remove(own(1, 1));
		assertNull(board.grid.findPieceAt(a.posX, a.posY, 1, true, 0));
		assertEquals(a.posY + b.height, b.posY, 0.01);
	}

	@Test
	public void aQuickTapTurnsAPieceWhichThenDoesNotSnap()
	{
		start("mode", 1, "rows", 2, "cols", 2, "rotation", 1);
		Piece piece = own(0, 0);
		int angle = piece.angle;
		tap(piece);
		assertEquals((angle + 90) % 360, piece.angle);
		assertEquals(0, board.get_moves());
		for (int i = 0; i < 3 && piece.angle != 90; i++)
		{
			tap(piece);
		}
		assertEquals(90, piece.angle);
		place(piece);
		assertEquals(0, piece.state);
		tap(piece);
		tap(piece);
		tap(piece);
		place(piece);
		assertEquals(2, piece.state);
	}
}
