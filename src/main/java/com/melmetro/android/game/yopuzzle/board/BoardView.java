/*
 * Cuts a source bitmap into puzzle pieces and draws the board: a cached background buffer, the
 * subclass's pieces, an info line, a menu button and a flash effect on top. setGameContext must
 * supply config and controller, and setBitmap the picture, before onSizeChanged, restart or
 * initPieces run, since those read both. A Timer thread advances the animators every 16 ms and
 * posts a redraw only when something moved. Zoom and offset are kept as srcRect, the part of the
 * buffer stretched over the whole view. toJson writes the cut and cell state, which initPieces
 * rebuilds from config.savedPieces.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melmetro.android.game.yojigsaw.R;
import com.melmetro.android.game.yopuzzle.PreferenceStore;
import com.melmetro.android.game.yopuzzle.GameConfig;
import com.melmetro.android.game.yopuzzle.GameController;
import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.PieceFactory;
import com.melmetro.android.game.yopuzzle.PieceGrid;
import com.melmetro.android.game.yopuzzle.util.BitmapUtils;
import com.melmetro.android.game.yopuzzle.util.Dimens;
import com.melmetro.android.game.yopuzzle.ui.BoardLayout;
import com.melmetro.android.game.yopuzzle.ui.ButtonOverlay;
import com.melmetro.android.game.yopuzzle.ui.TextOverlay;
import com.melmetro.android.game.yopuzzle.anim.FlashAnimator;
import com.melmetro.android.game.yopuzzle.anim.MoveAnimator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoardView extends View
{
	/**
	 * Static, so shared by every board: when true, initPieces takes shapeType and distortionLevel
	 * below instead of the values in config.
	 */
	protected static boolean useCustomShape = false;
	/**
	 * showEdges and showBounds are read only by drawDebugOverlay to choose which outlines it
	 * draws.
	 */
	private static boolean showEdges = true;
	private static boolean showLabels = true;
	private static boolean showBounds = true;
	/**
	 * Also printed as text by drawDebugOverlay.
	 */
	private static int shapeType = 2;
	private static int distortionLevel = 0;
	protected PreferenceStore settings;

	private TextOverlay textOverlay;
	private Timer timer;
	private ButtonOverlay menuButton;

	/**
	 * Reset by restart, raised by incrementMoves and shown in the info line.
	 */
	private int moves = 0;
	/**
	 * gameTime and levelValue stay null until set_game_time and setLevelText run, and
	 * StringBuilder appends a null String as "null".
	 */
	private String gameTime;
	private String levelValue;

	private final String timeLabel;
	private final String levelLabel;
	private final String movesLabel;
	/**
	 * Reused by updateInfoText so each update does not allocate a new builder.
	 */
	private StringBuilder infoBuilder;

	private MessageListener messageListener;
	private FlashAnimator flashAnimator;
	private MoveAnimator moveAnimator;

	public BoardView(Context context, Handler handler)
	{
		super(context);

		setFocusable(false);

		Resources res = context.getResources();
		settings = PreferenceStore.getInstance(context);
		textOverlay = new TextOverlay();
		textOverlay.setStyle(Dimens.dp(18), 0xc0ffffff, Dimens.dp(2), 0x60000000, Dimens.dp(6));

		// Field initialisers written at the bottom of the class (path, bounds, srcRect, zoom) run
		// before this body, so they are ready here.
		grid = new PieceGrid();
		pieceFactory = new PieceFactory();
		layoutMode = 0;

		Bitmap icon_menu = BitmapFactory.decodeResource(res, R.drawable.btn_menu);
		int button_margin = Dimens.dp(5);
		menuButton = new ButtonOverlay(icon_menu, button_margin, button_margin);
		menuButton.setClickListener(new ButtonOverlay.ClickListener()
		{
			@Override
			public void onClick()
			{
				// Forwards message 2 to the listener; the click does nothing until
				// set_message_handler has been called.
				notifyMessage(2);
			}

		});

		timeLabel = res.getString(R.string.text_time);
		levelLabel = res.getString(R.string.text_level);
		movesLabel = res.getString(R.string.text_moves);

		infoBuilder = new StringBuilder();

		// Sized from the screen metrics, not from the view, which is not measured yet.
		flashAnimator = new FlashAnimator(Dimens.screenWidth, Dimens.screenHeight, Dimens.density);
		moveAnimator = new MoveAnimator();

		startTimer();
	}

	private void drawPreview(Canvas canvas, int resourceId)
	{
		Bitmap preview = BitmapUtils.loadBitmap(getResources(), resourceId, null);
		if (preview != null)
		{
			int preview_width = preview.getWidth();
			int preview_height = preview.getHeight();

			// a large image is drawn once, centred; a small one is tiled over the view
			if (preview_width > viewWidth && preview_height > viewHeight)
			{
				// Negative offsets crop equal amounts from both sides; a 600 px wide image in a
				// 480 px view starts at x = -60.
				int x = (viewWidth - preview_width) / 2;
				int y = (viewHeight - preview_height) / 2;
				canvas.drawBitmap(preview, x, y, null);
			}
			else
			{
				// Tiles start at the origin and the canvas clips the last ones; a 200x200 tile
				// over 480x800 gives 3 columns and 4 rows. An image larger in only one direction
				// is tiled too.
				for (int y = 0; y < viewHeight; y += preview_height)
				{
					for (int x = 0; x < viewWidth; x += preview_width)
					{
						canvas.drawBitmap(preview, x, y, null);
					}
				}
			}

			preview.recycle();
		}
	}

	/**
	 * Builds the outline of every piece once into the path field and redraws that cached path
	 * afterwards; initPieces resets it so a new cut is traced again. The stroke settings and
	 * colour set here replace whatever the caller put in the paint.
	 */
	private void drawShapeOutline(Canvas canvas, Paint paint, ArrayList<Piece> pieces)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Dimens.dp(2));
		paint.setAntiAlias(true);
		paint.setColor(0xccffffff);

		if (path.isEmpty())
		{
			// draw edge path

			int shape_size = pieces.size();
			int shape = config.shape;
			for (int i = 0; i < shape_size; ++i)
			{
				Piece p = pieces.get(i);
				// drawing in clockwise
				path.moveTo(p.topLeft.x, p.topLeft.y);
				// The top and right edges negate the corner's tab value while the bottom and left
				// use it as stored; the sign pairs with the direction each edge is walked in this
				// clockwise trace.
				pieceFactory.addEdge(path, shape, p.topLeft.x, p.topLeft.y, p.topRight.x, p.topRight.y, -p.topLeft.horizontalTab, p.topLeft.horizontalShift, p.width);
				pieceFactory.addEdge(path, shape, p.topRight.x, p.topRight.y, p.bottomRight.x, p.bottomRight.y, -p.topRight.verticalTab, p.topRight.verticalShift, p.height);
				pieceFactory.addEdge(path, shape, p.bottomRight.x, p.bottomRight.y, p.bottomLeft.x, p.bottomLeft.y, p.bottomLeft.horizontalTab, p.bottomLeft.horizontalShift, p.width);
				pieceFactory.addEdge(path, shape, p.bottomLeft.x, p.bottomLeft.y, p.topLeft.x, p.topLeft.y, p.topLeft.verticalTab, p.topLeft.verticalShift, p.height);
				path.close();
			}
		}

		canvas.drawPath(path, paint);

	}

	/**
	 * Leaves a 48 dp band at top and bottom, plus at the sides in landscape; bounds of 480x800 at
	 * density 1 give (0, 48, 480, 752) in portrait.
	 */
	private Rect get_fill_area()
	{
		Rect fill_area = new Rect();
		int margin_top = Dimens.dp(48);
		if (Dimens.isPortrait())
		{
			fill_area.set(0, margin_top, bounds.right, bounds.bottom - margin_top);
		}
		else
		{
			fill_area.set(margin_top, margin_top, bounds.right - margin_top, bounds.bottom - margin_top);
		}
		return fill_area;
	}

	private void updateInfoText()
	{
		// Rebuilds the whole line on each call; postInvalidate lets the setters be called from any
		// thread.
		infoBuilder.delete(0, infoBuilder.length());
		infoBuilder.append(levelLabel).append(levelValue);
		infoBuilder.append(' ');
		infoBuilder.append(timeLabel).append(gameTime);
		infoBuilder.append(' ');
		infoBuilder.append(movesLabel).append(moves);
		textOverlay.setText(infoBuilder.toString());

		if (Dimens.isPortrait())
		{
			textOverlay.place(false, false, viewWidth, viewHeight);
		}
		else
		{
			textOverlay.place(true, false, viewWidth, viewHeight);
		}
		postInvalidate();
	}

	private void startTimer()
	{
		timer = new Timer();
		// Resetting lastTime keeps the first tick from reporting the time the timer was stopped as
		// elapsed.
		lastTime = System.currentTimeMillis();
		// The task runs on the Timer's own thread every 16 ms, hence postInvalidate rather than
		// invalidate; a redraw is posted only when an animator or animateTray reports a change.
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				long now = System.currentTimeMillis();
				// The measured wall-clock gap, not a fixed 16, is passed on, so a late tick
				// advances the animations by the real time.
				long elapsed = now - lastTime;

				int n = 0;
				n += flashAnimator.update(elapsed);
				n += moveAnimator.update(elapsed);
				n += animateTray(elapsed);
				lastTime = now;

				if (n > 0)
				{
					postInvalidate();
				}
			}
		}, 0, 16);
	}

	// overridden by the boards with a tray, whose pieces slide into their slots
	protected int animateTray(long periodMillis)
	{
		// The base board has no tray, so it never asks for a redraw.
		return 0;
	}

	/**
	 * Returns 0 on success, -1 for an unmeasured view, -2 or -3 when the full or scaled bitmap
	 * cannot be made, and -4 when the file cannot be opened or written.
	 */
	public int saveScreenshot(String filePath)
	{
		// Stays -1 when the view has not been measured yet.
		int n = -1;
		int width = getWidth();
		int height = getHeight();
		if (width >= 1 && height >= 1)
		{
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (bitmap == null)
			{
				n = -2;
			}
			else
			{
				Canvas canvas = new Canvas(bitmap);
				draw(canvas);
				// Shrinks to one fifth per side, e.g. 1080x1920 becomes 216x384; the full bitmap
				// is recycled right after.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (width * 0.2f), (int) (height * 0.2f), true);
				bitmap.recycle();
				if (scaled == null)
				{
					n = -3;
				}
				else
				{
					FileOutputStream stream = null;
					try
					{
						stream = new FileOutputStream(filePath);
						// PNG is lossless, so Android ignores this quality value.
						int quality = 90;
						scaled.compress(Bitmap.CompressFormat.PNG, quality, stream);
						stream.close();
					}
					catch (IOException e)
					{
						n = -4;
						e.printStackTrace();
						// The scaled copy is recycled on this path too before -4 is returned.
						scaled.recycle();
						return n;
					}

					scaled.recycle();
					n = 0;
				}
			}
		}

		return n;
	}

	/**
	 * On wide screens the template is a 56 dp column along the right edge, 3 dp from the top and
	 * nearly full height; otherwise a 56 dp high strip starting 56 dp from the left and reaching 3
	 * dp short of the width minus 56 dp.
	 */
	protected BoardLayout createLayout(PieceGrid grid)
	{
		int template_margin = Dimens.dp(3);
		int template_size = Dimens.dp(56);

		int template_width = Dimens.screenWidth - template_size - template_margin;
		int template_x;
		int template_height;

		if (Dimens.isWideScreen())
		{
			template_x = Dimens.screenWidth - template_size - template_margin;
			template_height = Dimens.screenHeight - template_margin * 2;
			template_width = template_size;
		}
		else
		{
			template_height = template_size;
			template_x = template_size;
		}

		return new BoardLayout(grid, template_x, template_margin, template_width, template_height, Dimens.density);
	}

	public void animateShuffle()
	{
		// Shuffled pieces land inside the fill area, clear of the top and bottom bands.
		moveAnimator.shuffle(grid.pieces, grid.cols, grid.rows, get_fill_area());
	}

	// zoom 1.0 means no zoom
	protected void setZoom(float zoom)
	{
		// scaled src region
		int scaled_width = (int) (this.scaleX * this.viewWidth / zoom);
		int scaled_height = (int) (this.scaleY * this.viewHeight / zoom);
		this.srcRect.left = 0;
		this.srcRect.top = 0;
		this.srcRect.right = scaled_width;
		this.srcRect.bottom = scaled_height;
		this.zoom = zoom;
		setOffset(this.offsetX, this.offsetY);
	}

	/**
	 * Paints into drawBuffer, which onSizeChanged creates, so it only runs after the view has a
	 * size.
	 */
	public void loadPreview(int index)
	{
		int resource_id = R.drawable.comment;
		// Indexes outside 0..9 fall back to the first background.
		if (index < 0 || index >= 10)
		{
			index = 0;
		}

		Canvas canvas = new Canvas(drawBuffer);
		// The resource is the one whose id lies index past the base id.
		resource_id += index;
		drawPreview(canvas, resource_id);

		if (drawGrid)
		{
			Paint paint = new Paint();

			// Moves drawing into picture space, so the grid lands at the centred marginX, marginY
			// of the source bitmap.
			canvas.translate(this.marginX * scaleX, this.marginY * scaleY);
			canvas.scale(scaleX, scaleY);

			if (gridBitmap != null)
			{
				// The grid bitmap is drawn half transparent, and the alpha is restored before the
				// outline.
				paint.setAlpha(128);
				canvas.drawBitmap(gridBitmap, 0, 0, paint);
				paint.setAlpha(0xff);
			}

			drawShapeOutline(canvas, paint, grid.pieces);
		}

		postInvalidate();
	}

	public void initPieces(int drawWidth, int drawHeight)
	{
		lastPiece = null;
		path.reset();
		int bitmapWidth = sourceBitmap.getWidth();
		int bitmapHeight = sourceBitmap.getHeight();
		int rows = config.rows;
		int cols = config.cols;

		grid.clear();
		grid.resize(rows, cols);
		// A resumed game reuses its saved cut seed so the same shapes are regenerated; a new game
		// gets a random one, which toJson later stores as "Cut".
		pieceFactory.cut = config.savedPieces != null ? config.cut : new Random().nextLong();

		if (BoardView.useCustomShape)
		{

			grid.pieces = pieceFactory.createPieces(sourceBitmap, rows, cols, grid.cells, BoardView.shapeType,
					config.style, BoardView.distortionLevel);
		}
		else
		{
			grid.pieces = pieceFactory.createPieces(sourceBitmap, rows, cols, grid.cells, config.shape,
					config.style, config.distortion);
		}

		// check loading and resuming game
		restored = false;
		if (config.savedPieces != null)
		{
			grid.restore(config.savedPieces, false);
			pieceFactory.renderAll(grid.pieces, config.style);
			restored = true;
			// Cleared so the next restart deals a fresh game instead of restoring again.
			config.savedPieces = null;
		}

		if (config.rotation == 1 && !restored)
		{
			// rotate the pieces of a new game; a restored one keeps its angles

			Random random = new Random();
			int count = grid.pieces.size();
			for (int i = 0; i < count; ++i)
			{
				Piece piece = grid.pieces.get(i);
				// nextInt(3) yields 0 to 2, so a new game never leaves a piece unrotated; each
				// turned piece is rendered again.
				int n = random.nextInt(3);
				switch (n)
				{
					case 0:
						piece.rotate(90);
						break;
					case 1:
						piece.rotate(180);
						break;
					case 2:
						piece.rotate(270);
						break;
				}

				pieceFactory.render(piece, config.style);
			}
		}

		// center the picture in the bounds
		marginX = (bounds.width() - bitmapWidth) / 2;
		marginY = (bounds.height() - bitmapHeight) / 2;
	}

	/**
	 * Called by onDraw between the background buffer and the overlays.
	 */
	abstract void drawContent(Canvas canvas);

	/**
	 * Draws, per piece, its outer rectangle in blue, hit area in cyan and inner rectangle in
	 * green, then the shape settings as text.
	 */
	protected void drawDebugOverlay(Canvas canvas, Paint paint, ArrayList<Piece> pieces)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);

		if (showEdges)
		{
			paint.setColor(Color.WHITE);
			drawShapeOutline(canvas, paint, pieces);
		}

		float text_size = Dimens.dp(6);
		int count = pieces.size();
		for (int i = 0; i < count; ++i)
		{
			Piece piece = pieces.get(i);
			paint.setStrokeWidth(2);
			if (showBounds)
			{
				paint.setColor(Color.BLUE);
				canvas.drawRect(piece.outerRect, paint);
			}

			paint.setColor(Color.CYAN);
			canvas.drawRect(piece.hitLeft, piece.hitTop, piece.hitRight, piece.hitBottom, paint);
			paint.setColor(Color.GREEN);
			canvas.drawRect(piece.innerRect, paint);
		}

		paint.setTextSize(Dimens.dp(12));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("shape:" + shapeType + " distortion:" + distortionLevel, 0, 16, paint);
	}

	public void getBoardSize(Point size)
	{
		size.x = this.viewWidth;
		// Reports 90% of the height, e.g. 720 for an 800 px view.
		size.y = (int) (this.viewHeight * 0.9);
	}

	public void setMenuEnabled(boolean enabled)
	{
		menuButton.setEnabled(enabled);
		postInvalidate();
	}

	public boolean handleTouch(MotionEvent event, int action, float x, float y)
	{
		// While a shuffle or scatter is still moving, every touch is consumed and the menu button
		// is ignored.
		if (moveAnimator.isFinished())
		{
			return menuButton.onTouch(action, x, y);
		}

		return true;
	}

	public void initSize()
	{
		// Falls back to the screen size only when both sizes are zero; with bounds equal to the
		// view size, the scales computed in onSizeChanged come out as 1.
		if (viewWidth == 0 && viewHeight == 0)
		{
			viewWidth = Dimens.screenWidth;
			viewHeight = Dimens.screenHeight;
		}

		bounds.set(0, 0, viewWidth, viewHeight);
	}

	public void notifyMessage(int message)
	{
		if (messageListener != null)
		{
			messageListener.onMessage(message);
		}
	}

	protected void setOffset(int x, int y)
	{
		// Keeps the region's size and moves only its origin; offset 100 at scale 1 and zoom 2 puts
		// its left edge at 50.
		int src_w = srcRect.width();
		int src_h = srcRect.height();
		srcRect.left = (int) (x * this.scaleX / zoom);
		srcRect.top = (int) (y * this.scaleY / zoom);
		srcRect.right = src_w + srcRect.left;
		srcRect.bottom = src_h + srcRect.top;
		this.offsetX = x;
		this.offsetY = y;
	}

	public void setAnimationRunning(boolean running)
	{
		if (running)
		{
			flashAnimator.start();
		}
		else
		{
			flashAnimator.stop();
		}
	}

	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		try
		{
			// The shape comes from the factory rather than config, so a custom shape is what gets
			// saved.
			object.put("Shape", pieceFactory.shape);
			object.put("Style", config.style);
			object.put("Rows", config.rows);
			object.put("Cols", config.cols);
			object.put("Distortion", config.distortion);
			object.put("Rotation", config.rotation);

			object.put("Cut", pieceFactory.cut);

			// Cells are written as rows of column arrays in row-major order; a JSONException
			// leaves a partly filled object, which is still returned.
			JSONArray rows = new JSONArray();
			for (int r = 0; r < grid.rows; ++r)
			{
				JSONArray cols = new JSONArray();
				for (int c = 0; c < grid.cols; ++c)
				{
					cols.put(grid.cells[r][c].toJson());
				}

				rows.put(cols);
			}

			object.put("Pieces", rows);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return object;
	}

	public void setLevelText(int index, int count)
	{
		// E.g. index 3 of 10 shows "3/10".
		levelValue = String.format("%d/%d", index, count);
		updateInfoText();
	}

	public boolean toggleHintMode()
	{
		return false;
	}

	public void onReset()
	{
		// override
	}

	/**
	 * Afterwards initPieces needs a new setBitmap first, and onDraw skips the buffer until
	 * onSizeChanged makes another.
	 */
	public void releaseBitmaps()
	{
		grid.clear();

		if (sourceBitmap != null)
		{
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (drawBuffer != null)
		{
			drawBuffer.recycle();
			drawBuffer = null;
		}
	}

	public void restart()
	{
		moves = 0;

		initPieces(this.viewWidth, this.viewHeight);
		// Layout modes 1 and 6 arrange the pieces in the fill area; every other mode scatters them
		// over the whole bounds.
		if (layoutMode != 6 && layoutMode != 1)
		{
			moveAnimator.scatter(grid.pieces, grid.cols, grid.rows, bounds);
		}
		else
		{
			moveAnimator.arrange(grid.pieces, grid.cols, grid.rows, get_fill_area());
		}

		controller.start();

	}

	public Bitmap getBitmap()
	{
		return sourceBitmap;
	}

	public int get_moves()
	{
		return moves;
	}

	protected ColorFilter get_shadow_color_filter()
	{
		// SRC_IN keeps each pixel's alpha but replaces its colour, so a piece is drawn as a
		// translucent dark silhouette.
		return new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_IN);
	}

	public void onWin()
	{
		controller.finish();
		// Stops the controller before the listener gets message 1.
		notifyMessage(1);
	}

	public void stopTimer()
	{
		// A cancelled Timer cannot be scheduled again, which is why resume builds a new one
		// through startTimer.
		timer.cancel();
		timer.purge();
	}

	public void resume()
	{
		startTimer();
	}

	protected void incrementMoves()
	{
		++moves;
		updateInfoText();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Drawn first so the content, info text, menu button and flash all lie on top of it.
		if (drawBuffer != null)
		{
			canvas.drawBitmap(drawBuffer, srcRect, dstRect, null);
		}

		drawContent(canvas);

		textOverlay.draw(canvas);
		menuButton.draw(canvas);
		flashAnimator.draw(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		viewWidth = w;
		viewHeight = h;

		initSize();

		// The buffer is kept across calls unless the size changed; a new one is refilled with the
		// configured background.
		if (drawBuffer != null && (drawBuffer.getWidth() != viewWidth || drawBuffer.getHeight() != viewHeight))
		{
			drawBuffer.recycle();
			drawBuffer = null;
		}

		if (drawBuffer == null)
		{
			drawBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			loadPreview(config.background);
		}

		// ratio between the view size and the logical bounds
		scaleX = (float) viewWidth / bounds.width();
		scaleY = (float) viewHeight / bounds.height();

		// Reapplies the current zoom now that the scales are known.
		this.setZoom(this.zoom);
		dstRect.set(0, 0, viewWidth, viewHeight);
	}

	public void setBitmap(Bitmap bitmap)
	{
		// The previous picture is recycled, so callers must not draw it after handing in a new
		// one.
		if (this.sourceBitmap != null)
		{
			this.sourceBitmap.recycle();
		}
		this.sourceBitmap = bitmap;
	}

	public void setGameContext(GameConfig gameConfig)
	{
		controller = GameController.getInstance(getContext());
		config = gameConfig;
	}

	protected void set_draw_grid(Bitmap bitmap)
	{
		// Redraws the buffer at once so the grid and outlines appear without a resize.
		drawGrid = true;
		gridBitmap = bitmap;
		loadPreview(config.background);
	}

	public void set_game_time(String time)
	{
		gameTime = time;
		updateInfoText();
	}

	public void set_message_handler(MessageListener listener)
	{
		messageListener = listener;
	}

	/**
	 * Written by the timer thread and reset by startTimer.
	 */
	private long lastTime = 0l;

	// the source picture that is cut into pieces
	protected Bitmap sourceBitmap;

	/**
	 * Offsets are in view units; setOffset converts them into srcRect.
	 */
	protected int offsetX, offsetY;

	protected int marginX, marginY;
	protected int viewWidth, viewHeight;

	protected PieceGrid grid;

	protected float zoom = 1; // 1 means no zoom
	private float scaleX, scaleY;

	protected int layoutMode;
	protected Path path = new Path();
	protected Rect bounds = new Rect();
	protected Piece lastPiece;
	/**
	 * srcRect picks the part of drawBuffer shown and dstRect always covers the whole view.
	 */
	private Rect srcRect = new Rect(0, 0, 0, 0), dstRect = new Rect(0, 0, 0, 0);
	protected PieceFactory pieceFactory;

	// background buffer drawn behind the content
	private Bitmap drawBuffer;
	private boolean drawGrid = false;
	private Bitmap gridBitmap = null;

	public boolean paused = false;

	public boolean finished = false;

	public boolean dirty = false;

	// pieces were restored from a saved game
	protected boolean restored = false;
	protected GameConfig config;
	protected GameController controller;

	public interface MessageListener
	{
		void onMessage(int message);
	}
}
