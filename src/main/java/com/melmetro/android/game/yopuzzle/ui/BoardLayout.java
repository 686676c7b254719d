package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.PieceGrid;

import java.util.ArrayList;

/** The tray: a scrollable strip (top) or column (right) holding the pieces not yet on the board. */
public class BoardLayout
{
	public interface DragListener
	{
		void onPieceTaken(Piece piece, float x, float y);
	}

	/** A tray piece and where its slot stands now, in content pixels along the tray. */
	private static class Slot
	{
		Piece piece;
		float pos;
	}

	private final ArrayList<Slot> slots = new ArrayList<Slot>();
	private final RectF rect;
	// a strip along the top when true, else a column on the right
	private final boolean horizontal;
	private final float margin;
	// the square a piece is drawn in, and the distance from one slot to the next
	private final float size;
	private final float pitch;
	private final float radius;
	private final Paint backgroundPaint = new Paint();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	private DragListener listener;
	private boolean shown;
	private boolean hintMode;
	// how far the content is scrolled along the tray
	private float scroll;
	private boolean touching;
	// the slot pressed by the touch that the tray owns (may be null), and the finger's last spot
	private Slot pressed;
	private float lastAlong;

	public BoardLayout(PieceGrid grid, int x, int y, int width, int height, float density)
	{
		rect = new RectF(x, y, x + width, y + height);
		horizontal = width > height;
		margin = 4 * density;
		size = Math.max(1, Math.min(width, height) - 2 * margin);
		pitch = size + margin;
		radius = 6 * density;
		backgroundPaint.setColor(0x80000000);
		backgroundPaint.setAntiAlias(true);
	}

	public void setDragListener(DragListener listener)
	{
		this.listener = listener;
	}

	/** Appends a piece; animate is unused (callers pass false), the piece takes its slot at once. */
	public void addPiece(Piece p, boolean animate)
	{
		synchronized (slots)
		{
			Slot slot = new Slot();
			slot.piece = p;
			slot.pos = countShown() * pitch;
			slots.add(slot);
		}
	}

	public void clear()
	{
		synchronized (slots)
		{
			slots.clear();
			scroll = 0;
			touching = false;
		}
	}

	/** The board is being destroyed: forget the pieces and the listener. */
	public void release()
	{
		clear();
		listener = null;
	}

	public void setShown(boolean shown)
	{
		this.shown = shown;
	}

	/** In hint mode the pieces whose visible is false neither draw nor take a slot. */
	public void setHintMode(boolean hintMode)
	{
		this.hintMode = hintMode;
	}

	public boolean rejectsDrop(float x, float y)
	{
		return !shown || !rect.contains(x, y);
	}

	/** Puts p between the pieces under (x, y); it slides from the finger into its slot. */
	public boolean dropPiece(Piece p, float x, float y)
	{
		synchronized (slots)
		{
			float c = toContent(x, y);
			// before the first shown piece whose middle lies past the point, else at the end
			int index = 0;
			while (index < slots.size() && (!isShown(slots.get(index)) || slots.get(index).pos + size / 2 <= c))
			{
				index++;
			}
			Slot slot = new Slot();
			slot.piece = p;
			slot.pos = c - size / 2;
			slots.add(index, slot);
		}
		return true;
	}

	public boolean onTouchDown(float x, float y)
	{
		if (!shown || !rect.contains(x, y))
		{
			return false;
		}
		synchronized (slots)
		{
			float c = toContent(x, y);
			pressed = null;
			for (Slot slot : slots)
			{
				if (isShown(slot) && c >= slot.pos && c < slot.pos + pitch)
				{
					pressed = slot;
				}
			}
		}
		touching = true;
		lastAlong = horizontal ? x : y;
		return true;
	}

	public boolean onTouchMove(float x, float y)
	{
		if (!touching)
		{
			return false;
		}
		if (pressed != null && !rect.contains(x, y))
		{
			Piece piece = pressed.piece;
			synchronized (slots)
			{
				slots.remove(pressed);
			}
			pressed = null;
			touching = false;
			listener.onPieceTaken(piece, x, y);
			return false;
		}
		float along = horizontal ? x : y;
		synchronized (slots)
		{
			scroll += lastAlong - along;
			clampScroll();
		}
		lastAlong = along;
		return true;
	}

	public boolean onTouchUp(float x, float y)
	{
		if (!touching)
		{
			return false;
		}
		touching = false;
		return true;
	}

	public boolean isTouching()
	{
		return touching;
	}

	/** Slides the slots toward their places; 1 while something moved, else 0. */
	public int animate(long ms)
	{
		int moved = 0;
		float step = Math.min(1f, ms / 80f);
		synchronized (slots)
		{
			int k = 0;
			for (Slot slot : slots)
			{
				if (!isShown(slot))
				{
					continue;
				}
				float d = k++ * pitch - slot.pos;
				if (d != 0)
				{
					slot.pos = Math.abs(d) < 0.5f ? slot.pos + d : slot.pos + d * step;
					moved = 1;
				}
			}
			float old = scroll;
			clampScroll();
			return old != scroll ? 1 : moved;
		}
	}

	public void draw(Canvas canvas)
	{
		if (!shown)
		{
			return;
		}
		canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
		canvas.save();
		canvas.clipRect(rect);
		synchronized (slots)
		{
			for (Slot slot : slots)
			{
				Bitmap bitmap = slot.piece.bitmap;
				float start = margin + slot.pos - scroll;
				if (!isShown(slot) || bitmap == null)
				{
					continue;
				}
				// fit the bitmap into the square slot, keeping its aspect ratio
				float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
				float w = bitmap.getWidth() * scale;
				float h = bitmap.getHeight() * scale;
				float cx = horizontal ? rect.left + start + size / 2 : rect.centerX();
				float cy = horizontal ? rect.centerY() : rect.top + start + size / 2;
				dst.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
				canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
			}
		}
		canvas.restore();
	}

	private boolean isShown(Slot slot)
	{
		return !hintMode || slot.piece.visible;
	}

	private int countShown()
	{
		int n = 0;
		for (Slot slot : slots)
		{
			if (isShown(slot))
			{
				n++;
			}
		}
		return n;
	}

	/** A screen point as a spot in content pixels along the tray (slot k starts at k * pitch). */
	private float toContent(float x, float y)
	{
		return (horizontal ? x - rect.left : y - rect.top) - margin + scroll;
	}

	/** Keeps the content in view: no blank room past the last slot unless all fit. */
	private void clampScroll()
	{
		float length = horizontal ? rect.width() : rect.height();
		float max = Math.max(0, countShown() * pitch + margin - length);
		scroll = Math.max(0, Math.min(max, scroll));
	}
}
