package com.melmetro.android.game.yopuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Random;

/** Cuts the picture into pieces and renders each piece's bitmap. */
public class PieceFactory
{
	// the shape of the last cut, and the seed it was cut with (set before a cut)
	public int shape;
	public long cut = new Random().nextLong();

	private Bitmap source;
	private Paint edgePaint = new Paint();

	public PieceFactory()
	{
		edgePaint.setStyle(Paint.Style.STROKE);
		edgePaint.setAntiAlias(true);
	}

	/**
	 * Cuts the picture into rows x cols pieces, fills cells with them and returns them. Inner
	 * corners move off the regular grid by up to distortion x 5 % of a cell (25 % at most).
	 */
	public ArrayList<Piece> createPieces(Bitmap bitmap, int rows, int cols, Piece[][] cells, int shape, int style,
			int distortion)
	{
		this.source = bitmap;
		this.shape = shape;
		Random random = new Random(cut);

		int width = bitmap.getWidth() / cols;
		int height = bitmap.getHeight() / rows;
		int size = Math.max(width, height);
		float amount = Math.min(distortion * 0.05f, 0.25f);
		int padding = (int) Math.ceil(size * (0.25f + amount)) + 2;

		Corner[][] corners = new Corner[rows + 1][cols + 1];
		for (int r = 0; r <= rows; ++r)
		{
			for (int c = 0; c <= cols; ++c)
			{
				Corner corner = new Corner(c * width, r * height);
				if (r > 0 && r < rows && c > 0 && c < cols)
				{
					corner.x += (random.nextFloat() * 2 - 1) * amount * width;
					corner.y += (random.nextFloat() * 2 - 1) * amount * height;
				}
				// the sides on the picture's border stay straight
				if (r > 0 && r < rows)
				{
					corner.horizontalTab = random.nextBoolean() ? 1 : -1;
					corner.horizontalShift = (random.nextFloat() * 2 - 1) * 0.08f * width;
				}
				if (c > 0 && c < cols)
				{
					corner.verticalTab = random.nextBoolean() ? 1 : -1;
					corner.verticalShift = (random.nextFloat() * 2 - 1) * 0.08f * height;
				}
				corners[r][c] = corner;
			}
		}

		ArrayList<Piece> pieces = new ArrayList<Piece>();
		for (int r = 0; r < rows; ++r)
		{
			for (int c = 0; c < cols; ++c)
			{
				Piece piece = new Piece();
				piece.row = piece.homeRow = r;
				piece.column = piece.homeColumn = c;
				piece.width = width;
				piece.height = height;
				piece.padding = padding;
				piece.topLeft = corners[r][c];
				piece.topRight = corners[r][c + 1];
				piece.bottomRight = corners[r + 1][c + 1];
				piece.bottomLeft = corners[r + 1][c];
				piece.homeCorners = new Corner[] { piece.topLeft, piece.topRight, piece.bottomRight, piece.bottomLeft };
				piece.innerRect.set(c * width, r * height, (c + 1) * width, (r + 1) * height);
				piece.outerRect.set(piece.innerRect);
				piece.outerRect.inset(-padding, -padding);
				piece.homeX = piece.innerRect.exactCenterX();
				piece.homeY = piece.innerRect.exactCenterY();
				render(piece, style);
				piece.moveTo(piece.homeX, piece.homeY);
				cells[r][c] = piece;
				pieces.add(piece);
			}
		}
		return pieces;
	}

	/**
	 * Adds one side from (x1, y1) to (x2, y2): straight for shape 0 or a border side, else with a
	 * tab sized by length on the left of the way walked for tab 1 and on the right for -1. The
	 * shift moves the tab along the side's axis whichever way it is walked, and the tabs are
	 * symmetric, so two pieces walking a shared side in turn with opposite tabs draw one curve.
	 */
	public void addEdge(Path path, int shape, float x1, float y1, float x2, float y2, int tab, float shift, int length)
	{
		if (shape == 0 || tab == 0)
		{
			path.lineTo(x2, y2);
			return;
		}

		float dx = x2 - x1;
		float dy = y2 - y1;
		float len = (float) Math.hypot(dx, dy);
		float ux = dx / len;
		float uy = dy / len;
		float nx = uy * tab;
		float ny = -ux * tab;
		float axis = Math.abs(dx) > Math.abs(dy) ? Math.signum(dx) : Math.signum(dy);
		float cx = (x1 + x2) / 2 + ux * shift * axis;
		float cy = (y1 + y2) / 2 + uy * shift * axis;
		float s = length * 0.12f;
		float h = length * 0.24f;

		path.lineTo(cx - ux * s, cy - uy * s);
		if (shape == 1)
		{
			// a square tab
			path.lineTo(cx - ux * s + nx * h, cy - uy * s + ny * h);
			path.lineTo(cx + ux * s + nx * h, cy + uy * s + ny * h);
		}
		else
		{
			// a round knob on a narrow neck
			path.cubicTo(cx - ux * 2 * s + nx * 0.6f * h, cy - uy * 2 * s + ny * 0.6f * h,
					cx - ux * 1.5f * s + nx * h, cy - uy * 1.5f * s + ny * h, cx + nx * h, cy + ny * h);
			path.cubicTo(cx + ux * 1.5f * s + nx * h, cy + uy * 1.5f * s + ny * h,
					cx + ux * 2 * s + nx * 0.6f * h, cy + uy * 2 * s + ny * 0.6f * h, cx + ux * s, cy + uy * s);
		}
		path.lineTo(cx + ux * s, cy + uy * s);
		path.lineTo(x2, y2);
	}

	/**
	 * Renders the piece, and the pieces joined to it, at its angle: its own part of the picture
	 * cut with the sides it has now, edged by style (0 none, 1 dark, other light).
	 */
	public void render(Piece piece, int style)
	{
		int width = piece.outerRect.width();
		int height = piece.outerRect.height();
		boolean across = piece.angle == 90 || piece.angle == 270;
		Bitmap image = Bitmap.createBitmap(across ? height : width, across ? width : height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.translate(image.getWidth() / 2f, image.getHeight() / 2f);
		canvas.rotate(piece.angle);
		canvas.translate(-width / 2f, -height / 2f);

		// A piece that took the sides of another cell is cut with them, moved onto its own cell.
		Path path = new Path();
		path.moveTo(piece.topLeft.x, piece.topLeft.y);
		addEdge(path, shape, piece.topLeft.x, piece.topLeft.y, piece.topRight.x, piece.topRight.y, -piece.topLeft.horizontalTab, piece.topLeft.horizontalShift, piece.width);
		addEdge(path, shape, piece.topRight.x, piece.topRight.y, piece.bottomRight.x, piece.bottomRight.y, -piece.topRight.verticalTab, piece.topRight.verticalShift, piece.height);
		addEdge(path, shape, piece.bottomRight.x, piece.bottomRight.y, piece.bottomLeft.x, piece.bottomLeft.y, piece.bottomLeft.horizontalTab, piece.bottomLeft.horizontalShift, piece.width);
		addEdge(path, shape, piece.bottomLeft.x, piece.bottomLeft.y, piece.topLeft.x, piece.topLeft.y, piece.topLeft.verticalTab, piece.topLeft.verticalShift, piece.height);
		path.close();
		path.offset(piece.innerRect.left - Math.round(piece.topLeft.x / piece.width) * piece.width - piece.outerRect.left,
				piece.innerRect.top - Math.round(piece.topLeft.y / piece.height) * piece.height - piece.outerRect.top);

		canvas.save();
		canvas.clipPath(path);
		canvas.drawBitmap(source, -piece.outerRect.left, -piece.outerRect.top, null);
		canvas.restore();
		if (style != 0)
		{
			edgePaint.setColor(style == 1 ? 0x90000000 : 0xb0ffffff);
			edgePaint.setStrokeWidth(Math.max(1, Math.min(piece.width, piece.height) / 40f));
			canvas.drawPath(path, edgePaint);
		}
		piece.setImage(image);

		for (int i = 0; i < piece.getChildCount(); ++i)
		{
			render(piece.getChild(i), style);
		}
	}

	public void renderAll(ArrayList<Piece> pieces, int style)
	{
		for (int i = 0; i < pieces.size(); ++i)
		{
			render(pieces.get(i), style);
		}
	}
}
