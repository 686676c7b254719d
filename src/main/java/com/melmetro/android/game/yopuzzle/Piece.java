package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of the picture. posX/posY is the centre of its bitmap on screen, homeX/homeY the
 * centre of its own cell in the picture at the current scale; left/top/right/bottom is where the
 * bitmap stands. Pieces joined to it (children) move and turn with it.
 */
public class Piece
{
	// the cell it stands in now, and its own cell
	public int row, column;
	public int homeRow, homeColumn;
	// the size of a cell of the cut, in picture pixels
	public int width, height;

	public float posX, posY;
	public float homeX, homeY;
	public float left, top, right, bottom;
	public float hitLeft, hitTop, hitRight, hitBottom;
	public float scale = 1;

	// the bitmap at the current scale and angle, and the same at scale 1
	public Bitmap bitmap;
	public Bitmap image;
	public Rect srcRect = new Rect();
	public RectF dstRect = new RectF();

	public int angle;
	// 0 on the board, 1 in the tray, 2 placed
	public int state;
	public boolean visible = true;
	// locked pieces lie at the back and are no longer picked up
	public boolean locked;

	// the sides it is cut with now, and those of its own cell
	public Corner topLeft, topRight, bottomRight, bottomLeft;
	public Corner[] homeCorners;

	// the bitmap's area in the picture (the cell with room for tabs) and the cell itself
	public Rect outerRect = new Rect();
	public Rect innerRect = new Rect();
	// blank room around the cell on each side of the bitmap
	public int padding;

	public Piece parent;
	private ArrayList<Piece> children = new ArrayList<Piece>();

	public void moveTo(float x, float y)
	{
		float dx = x - posX;
		float dy = y - posY;
		for (Piece child : children)
		{
			child.setPosition(child.posX + dx, child.posY + dy);
		}
		setPosition(x, y);
	}

	private void setPosition(float x, float y)
	{
		posX = x;
		posY = y;
		if (bitmap == null)
		{
			return;
		}
		float halfWidth = bitmap.getWidth() / 2f;
		float halfHeight = bitmap.getHeight() / 2f;
		left = x - halfWidth;
		top = y - halfHeight;
		right = x + halfWidth;
		bottom = y + halfHeight;
		dstRect.set(left, top, right, bottom);
		float inset = padding * scale;
		hitLeft = left + inset;
		hitTop = top + inset;
		hitRight = right - inset;
		hitBottom = bottom - inset;
	}

	/**
	 * Puts the piece on the cell it stands in (its own one unless it was swapped) of a picture
	 * whose top-left corner is at marginX, marginY.
	 */
	public void moveHome(int marginX, int marginY)
	{
		moveTo(((column + 0.5f) * width + marginX) * scale, ((row + 0.5f) * height + marginY) * scale);
	}

	/** Sets the angle (0, 90, 180 or 270); the children turn with it about its centre. */
	public void rotate(int angle)
	{
		int turn = (angle - this.angle + 360) % 360;
		for (Piece child : children)
		{
			float[] offset = turned(child.posX - posX, child.posY - posY, turn);
			child.angle = angle;
			child.setPosition(posX + offset[0], posY + offset[1]);
		}
		this.angle = angle;
	}

	/** The screen vector (dx, dy) turned clockwise by angle (a multiple of 90). */
	static float[] turned(float dx, float dy, int angle)
	{
		for (int i = 0; i < angle; i += 90)
		{
			float t = dx;
			dx = -dy;
			dy = t;
		}
		return new float[] { dx, dy };
	}

	/** Sets the picture scale: the bitmap, the home and the position follow it. */
	public void setScale(float scale)
	{
		float ratio = scale / this.scale;
		this.scale = scale;
		homeX *= ratio;
		homeY *= ratio;
		setImage(image);
		setPosition(posX * ratio, posY * ratio);
	}

	/** Takes a new rendering at scale 1 and makes the bitmap that is drawn from it. */
	public void setImage(Bitmap image)
	{
		if (bitmap != null && bitmap != this.image)
		{
			bitmap.recycle();
		}
		if (this.image != null && this.image != image)
		{
			this.image.recycle();
		}
		this.image = image;
		bitmap = image;
		if (scale != 1)
		{
			bitmap = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
					Math.max(1, Math.round(image.getHeight() * scale)), true);
		}
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		setPosition(posX, posY);
	}

	/** Placed on its home spot, or joined with other pieces. */
	public boolean isPlaced()
	{
		return state == 2 || !children.isEmpty();
	}

	public boolean isEdge(int rows, int cols)
	{
		return homeRow == 0 || homeColumn == 0 || homeRow == rows - 1 || homeColumn == cols - 1;
	}

	public int getChildCount()
	{
		return children.size();
	}

	public Piece getChild(int index)
	{
		return children.get(index);
	}

	/** Joins another group to this one: that piece and its children become children of this one. */
	public void join(Piece other)
	{
		for (Piece child : other.children)
		{
			child.parent = this;
			children.add(child);
		}
		other.children.clear();
		other.parent = this;
		children.add(other);
	}

	/**
	 * What PieceGrid.restore needs to put the piece back: its own cell, its place in picture
	 * pixels, its angle and state, and the own cell of the piece it is joined to (-1 when none).
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put("Row", homeRow);
		object.put("Col", homeColumn);
		object.put("X", posX / scale);
		object.put("Y", posY / scale);
		object.put("Angle", angle);
		object.put("State", state);
		object.put("Visible", visible);
		object.put("ParentRow", parent == null ? -1 : parent.homeRow);
		object.put("ParentCol", parent == null ? -1 : parent.homeColumn);
		return object;
	}
}
