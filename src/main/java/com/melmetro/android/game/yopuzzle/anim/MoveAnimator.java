package com.melmetro.android.game.yopuzzle.anim;

import android.graphics.Rect;

import com.melmetro.android.game.yopuzzle.Piece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Moves pieces to new places over a short time, easing out. Touches wait while it runs. */
public class MoveAnimator
{
	private static final long DURATION = 400;

	/** One piece on its way. */
	private static class Move
	{
		Piece piece;
		float fromX, fromY, toX, toY;
	}

	private final Random random = new Random();
	// the moves under way; update runs on the timer's thread, the rest on the UI thread
	private final ArrayList<Move> moves = new ArrayList<Move>();
	private long elapsed;

	/** Brings every piece in from a random point of the area to where it stands now. */
	public synchronized void scatter(List<Piece> pieces, int cols, int rows, Rect area)
	{
		finish();
		for (Piece piece : pieces)
		{
			float x = area.left + random.nextFloat() * area.width();
			float y = area.top + random.nextFloat() * area.height();
			add(piece, x, y, piece.posX, piece.posY);
			piece.moveTo(x, y);
		}
	}

	public void arrange(List<Piece> pieces, int cols, int rows, Rect area)
	{
		layOut(pieces, cols, rows, area);
	}

	public void shuffle(List<Piece> pieces, int cols, int rows, Rect area)
	{
		layOut(pieces, cols, rows, area);
	}

	// sends the loose pieces (on the board, single, not locked) to the slots of a grid over the
	// area, in a random order
	private synchronized void layOut(List<Piece> pieces, int cols, int rows, Rect area)
	{
		finish();
		ArrayList<Piece> loose = new ArrayList<Piece>();
		for (Piece piece : pieces)
		{
			if (piece.state == 0 && piece.getChildCount() == 0 && !piece.locked)
			{
				loose.add(piece);
			}
		}
		int count = loose.size();
		if (count == 0)
		{
			return;
		}
		if (count > cols * rows)
		{
			// enough slots, with columns and rows in the area's proportion
			float aspect = (float) Math.max(1, area.width()) / Math.max(1, area.height());
			cols = Math.max(1, (int) Math.ceil(Math.sqrt(count * aspect)));
			rows = (count + cols - 1) / cols;
		}
		ArrayList<Integer> slots = new ArrayList<Integer>();
		for (int i = 0; i < cols * rows; ++i)
		{
			slots.add(i);
		}
		Collections.shuffle(slots, random);
		float slotWidth = (float) area.width() / cols;
		float slotHeight = (float) area.height() / rows;
		for (int i = 0; i < count; ++i)
		{
			Piece piece = loose.get(i);
			int slot = slots.get(i);
			add(piece, piece.posX, piece.posY, area.left + (slot % cols + 0.5f) * slotWidth,
					area.top + (slot / cols + 0.5f) * slotHeight);
		}
	}

	private void add(Piece piece, float fromX, float fromY, float toX, float toY)
	{
		Move move = new Move();
		move.piece = piece;
		move.fromX = fromX;
		move.fromY = fromY;
		move.toX = toX;
		move.toY = toY;
		moves.add(move);
	}

	// puts every moving piece on its target and ends the run
	private void finish()
	{
		for (Move move : moves)
		{
			move.piece.moveTo(move.toX, move.toY);
		}
		moves.clear();
		elapsed = 0;
	}

	/** Advances the moves; 1 when a piece moved, else 0. */
	public synchronized int update(long ms)
	{
		if (moves.isEmpty())
		{
			return 0;
		}
		elapsed += ms;
		if (elapsed >= DURATION)
		{
			finish();
			return 1;
		}
		float t = 1 - (float) elapsed / DURATION;
		// ease-out: fast at first, slowing to the end
		float f = 1 - t * t * t;
		for (Move move : moves)
		{
			move.piece.moveTo(move.fromX + (move.toX - move.fromX) * f, move.fromY + (move.toY - move.fromY) * f);
		}
		return 1;
	}

	public synchronized boolean isFinished()
	{
		return moves.isEmpty();
	}
}
