package com.melmetro.android.game.yopuzzle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pieces of a game: their drawing order (last on top) and the cell each stands in. */
public class PieceGrid
{
	public ArrayList<Piece> pieces = new ArrayList<Piece>();
	// the piece standing in each cell, [row][col]
	public Piece[][] cells = new Piece[0][0];
	public int rows, cols;

	/** Drops the pieces and frees their bitmaps. */
	public void clear()
	{
		for (Piece piece : pieces)
		{
			free(piece);
			for (int i = 0; i < piece.getChildCount(); ++i)
			{
				free(piece.getChild(i));
			}
		}
		pieces = new ArrayList<Piece>();
		cells = new Piece[rows][cols];
	}

	private void free(Piece piece)
	{
		if (piece.bitmap != piece.image)
		{
			piece.bitmap.recycle();
		}
		piece.image.recycle();
	}

	public void resize(int rows, int cols)
	{
		this.rows = rows;
		this.cols = cols;
		cells = new Piece[rows][cols];
	}

	// the pieces by their own cell
	private Piece[][] homes()
	{
		Piece[][] home = new Piece[rows][cols];
		for (Piece piece : pieces)
		{
			home[piece.homeRow][piece.homeColumn] = piece;
		}
		return home;
	}

	/**
	 * Puts freshly cut pieces back as Piece.toJson saved them, cell by cell: their cells,
	 * places, angles, states and groups. No caller animates this.
	 */
	public void restore(JSONArray savedPieces, boolean animate)
	{
		Piece[][] home = homes();
		try
		{
			for (int r = 0; r < rows; ++r)
			{
				for (int c = 0; c < cols; ++c)
				{
					JSONObject saved = savedPieces.getJSONArray(r).getJSONObject(c);
					Piece piece = home[saved.getInt("Row")][saved.getInt("Col")];
					cells[r][c] = piece;
					piece.row = r;
					piece.column = c;
					piece.rotate(saved.getInt("Angle"));
					piece.moveTo((float) saved.getDouble("X") * piece.scale, (float) saved.getDouble("Y") * piece.scale);
					piece.state = saved.getInt("State");
					piece.visible = saved.getBoolean("Visible");
				}
			}
			for (int r = 0; r < rows; ++r)
			{
				for (int c = 0; c < cols; ++c)
				{
					JSONObject saved = savedPieces.getJSONArray(r).getJSONObject(c);
					int parentRow = saved.getInt("ParentRow");
					if (parentRow >= 0)
					{
						Piece piece = cells[r][c];
						pieces.remove(piece);
						home[parentRow][saved.getInt("ParentCol")].join(piece);
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/** Swaps the cells and places of two pieces. No caller animates this. */
	public void swap(Piece a, Piece b, boolean animate)
	{
		int row = a.row;
		int column = a.column;
		a.row = b.row;
		a.column = b.column;
		b.row = row;
		b.column = column;
		cells[a.row][a.column] = a;
		cells[b.row][b.column] = b;

		float x = a.posX;
		float y = a.posY;
		a.moveTo(b.posX, b.posY);
		b.moveTo(x, y);
	}

	/** The top piece whose cell area holds the point. */
	public Piece pieceAt(float x, float y)
	{
		for (int i = pieces.size() - 1; i >= 0; --i)
		{
			Piece piece = pieces.get(i);
			if (x >= piece.hitLeft && x < piece.hitRight && y >= piece.hitTop && y < piece.hitBottom)
			{
				return piece;
			}
		}
		return null;
	}

	/** One group holds every piece, or, with no groups, every cell holds its own piece. */
	public boolean isComplete()
	{
		for (Piece piece : pieces)
		{
			if (piece.getChildCount() > 0)
			{
				return piece.getChildCount() + 1 == rows * cols;
			}
		}
		for (int r = 0; r < rows; ++r)
		{
			for (int c = 0; c < cols; ++c)
			{
				if (cells[r][c].homeRow != r || cells[r][c].homeColumn != c)
				{
					return false;
				}
			}
		}
		return true;
	}

	/** Gives each piece the sides of the cell it stands in. */
	public void updateShapes()
	{
		Piece[][] home = homes();
		for (int r = 0; r < rows; ++r)
		{
			for (int c = 0; c < cols; ++c)
			{
				Piece piece = cells[r][c];
				Corner[] corners = home[r][c].homeCorners;
				piece.topLeft = corners[0];
				piece.topRight = corners[1];
				piece.bottomRight = corners[2];
				piece.bottomLeft = corners[3];
			}
		}
	}

	public void offset(float dx, float dy)
	{
		for (Piece piece : pieces)
		{
			piece.moveTo(piece.posX + dx, piece.posY + dy);
		}
	}

	/** Scales the pieces and their places about the screen's origin. */
	public void setScale(float scale)
	{
		for (Piece piece : pieces)
		{
			piece.setScale(scale);
			for (int i = 0; i < piece.getChildCount(); ++i)
			{
				piece.getChild(i).setScale(scale);
			}
		}
	}

	/**
	 * The top piece in the given state, not locked, whose cell area, or that of a piece joined to
	 * it, holds the point; hidden pieces are passed over when skipHidden is set. The pieces are
	 * already drawn at the zoom, so it needs no scaling here.
	 */
	public Piece findPieceAt(float x, float y, float zoom, boolean skipHidden, int state)
	{
		for (int i = pieces.size() - 1; i >= 0; --i)
		{
			Piece piece = pieces.get(i);
			if (piece.locked || piece.state != state || (skipHidden && !piece.visible))
			{
				continue;
			}
			for (int k = -1; k < piece.getChildCount(); ++k)
			{
				Piece part = k < 0 ? piece : piece.getChild(k);
				if (x >= part.hitLeft && x < part.hitRight && y >= part.hitTop && y < part.hitBottom)
				{
					return piece;
				}
			}
		}
		return null;
	}

	public void bringToFront(Piece piece)
	{
		pieces.remove(piece);
		pieces.add(piece);
	}

	public void sendToBack(Piece piece)
	{
		pieces.remove(piece);
		pieces.add(0, piece);
	}

	/** Puts placed, joined and locked pieces behind the loose ones, keeping each one's order. */
	public void refresh()
	{
		ArrayList<Piece> loose = new ArrayList<Piece>();
		for (Piece piece : pieces)
		{
			if (!piece.isPlaced() && !piece.locked)
			{
				loose.add(piece);
			}
		}
		pieces.removeAll(loose);
		pieces.addAll(loose);
	}

	/** What hint mode leaves shown: edge pieces, and groups that hold one. */
	public boolean shouldShow(Piece piece)
	{
		boolean edge = piece.isEdge(rows, cols);
		for (int i = 0; i < piece.getChildCount(); ++i)
		{
			edge |= piece.getChild(i).isEdge(rows, cols);
		}
		return edge;
	}

	/**
	 * Joins the piece's group to each shown group on the board at the same angle that one of its
	 * pieces stands beside as in the picture, within distance; the piece is moved to fit and
	 * becomes the root of them all. Returns it when anything joined, else null.
	 */
	public Piece tryJoin(Piece piece, int distance)
	{
		boolean joined = false;
		final int[][] sides = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int k = -1; k < piece.getChildCount(); ++k)
		{
			Piece part = k < 0 ? piece : piece.getChild(k);
			for (int[] side : sides)
			{
				int r = part.homeRow + side[0];
				int c = part.homeColumn + side[1];
				if (r < 0 || c < 0 || r >= rows || c >= cols)
				{
					continue;
				}
				Piece other = cells[r][c];
				Piece root = other.parent == null ? other : other.parent;
				if (root == piece || root.state != 0 || !root.visible || root.angle != piece.angle)
				{
					continue;
				}

				// where the neighbour stands from this part in the picture, turned by the angle
				float[] expected = Piece.turned(side[1] * part.width * part.scale, side[0] * part.height * part.scale, piece.angle);
				float dx = other.posX - expected[0] - part.posX;
				float dy = other.posY - expected[1] - part.posY;
				if (Math.abs(dx) <= distance && Math.abs(dy) <= distance)
				{
					piece.moveTo(piece.posX + dx, piece.posY + dy);
					pieces.remove(root);
					piece.join(root);
					joined = true;
				}
			}
		}
		return joined ? piece : null;
	}

	/** Puts the piece at the back of the drawing order, where it is no longer picked up. */
	public void lockPiece(Piece piece)
	{
		piece.locked = true;
		pieces.add(0, piece);
	}
}
