/*
 * The activity builds a game from the saved state when there is one, else from the launching
 * Intent's extras. It picks one of four boards by mode and hands it the config, and after the
 * first layout startGame scales the picture to the board and deals. Touches are narrowed to down,
 * move and up before reaching the board, and the board's messages open toasts and dialogs. The
 * tick runnable reposts itself each second on the main handler while resumed. onPause stops the
 * tick and the board's timer, and onSaveInstanceState writes the board's JSON with mode,
 * background and level for onCreate to read back.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import com.melmetro.android.game.yojigsaw.R;
import com.melmetro.android.game.yopuzzle.board.BoardView;
import com.melmetro.android.game.yopuzzle.board.HintBoardView;
import com.melmetro.android.game.yopuzzle.board.SelectBoardView;
import com.melmetro.android.game.yopuzzle.board.ZoomBoardView;
import com.melmetro.android.game.yopuzzle.board.ZoomableBoardView;
import com.melmetro.android.game.yopuzzle.util.Dimens;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** The start: builds the game from the Intent (or the saved state), shows its board and answers it. */
public class GameActivity extends Activity
{
	private BoardView board;
	private GameConfig config;
	private GameController controller;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// 1, 3, 4 or 6: the board
	private int mode;
	private int level, levels;
	// the board's timer is stopped
	private boolean paused = false;

	// shows the game time once a second while resumed
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			board.set_game_time(controller.getTimeText());
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Dimens.screenWidth = metrics.widthPixels;
		Dimens.screenHeight = metrics.heightPixels;
		Dimens.density = metrics.density;

		Bundle extras = getIntent().getExtras();
		// The saved state wins over the extras; with neither, an empty Bundle makes every getInt
		// below fall to its default.
		Bundle in = savedInstanceState != null ? savedInstanceState : (extras != null ? extras : new Bundle());
		mode = in.getInt("mode", 3);
		level = in.getInt("level", 1);
		levels = in.getInt("levels", 1);
		config = null;
		// "game" is the board JSON written by onSaveInstanceState; if it fails to parse, config
		// stays null and a fresh config is built from the bundle's values instead.
		if (savedInstanceState != null && savedInstanceState.getString("game") != null)
		{
			try
			{
				config = GameConfig.fromJson(new JSONObject(savedInstanceState.getString("game")));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (config == null)
		{
			config = new GameConfig();
			config.rows = in.getInt("rows", 4);
			config.cols = in.getInt("cols", 4);
			config.shape = in.getInt("shape", 2);
			config.style = in.getInt("style", 1);
			config.distortion = in.getInt("distortion", 0);
			config.rotation = in.getInt("rotation", 0);
		}
		// Read in both cases because fromJson does not carry the background; onSaveInstanceState
		// stores it as its own key.
		config.background = in.getInt("background", 0);

		controller = GameController.getInstance(this);
		switch (mode)
		{
			case 1:
				board = new ZoomBoardView(this, handler);
				break;
			case 4:
				board = new HintBoardView(this, handler);
				break;
			case 6:
				board = new ZoomableBoardView(this, handler);
				break;
			default:
				// Any other value, the default 3 included, gets the select board, and mode is
				// rewritten to 3 so showMenu and onSaveInstanceState see the board actually in
				// use.
				mode = 3;
				board = new SelectBoardView(this, handler);
		}
		board.setGameContext(config);
		board.set_message_handler(this::onMessage);
		board.setOnTouchListener((v, e) -> onBoardTouch(e));
		setContentView(board);

		// runs after the first layout, when the board knows its size
		board.post(this::startGame);
	}

	/** Hands the board the picture scaled into its size and deals it (or restores the saved pieces). */
	private void startGame()
	{
		Bitmap picture = null;
		Uri uri = getIntent().getData();
		if (uri != null)
		{
			try (InputStream stream = getContentResolver().openInputStream(uri))
			{
				picture = BitmapFactory.decodeStream(stream);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (picture == null)
		{
			picture = BitmapFactory.decodeResource(getResources(), R.drawable.picture);
		}

		Point size = new Point();
		board.getBoardSize(size);
		// The picture keeps its aspect and fits the board, e.g. 1000x500 on an 800x800 board gives
		// min(0.8, 1.6) = 0.8 and 800x400; Math.max keeps a side from rounding to 0.
		float scale = Math.min((float) size.x / picture.getWidth(), (float) size.y / picture.getHeight());
		int width = Math.max(1, Math.round(picture.getWidth() * scale));
		int height = Math.max(1, Math.round(picture.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, true);
		// createScaledBitmap may hand back the source itself when the size is unchanged, and
		// recycling it then would free the bitmap just given to the board.
		if (scaled != picture)
		{
			picture.recycle();
		}

		board.setBitmap(scaled);
		board.restart();
		board.setLevelText(level, levels);
		// the time shows now and then each second from the game's start
		handler.removeCallbacks(tick);
		tick.run();
	}

	/** Passes a touch on as the boards see it: down, move (a second finger too) and up. */
	private boolean onBoardTouch(MotionEvent e)
	{
		int action;
		// CANCEL is passed on as UP, and pointer changes as moves; any other action is consumed
		// without reaching the board.
		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				action = MotionEvent.ACTION_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				action = MotionEvent.ACTION_UP;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				action = MotionEvent.ACTION_MOVE;
				break;
			default:
				return true;
		}
		// getX and getY give the first pointer's position.
		board.handleTouch(e, action, e.getX(), e.getY());
		// the whole gesture stays with the board
		return true;
	}

	private void onMessage(int message)
	{
		// 1 is the win, 2 asks for the menu, 3 reports that the hints are used up.
		if (message == 1)
		{
			board.setAnimationRunning(true);
			// the free boards count the winning move after telling of the win
			board.post(() -> Toast.makeText(this, getString(R.string.message_solved, board.get_moves(),
					controller.getTimeText()), Toast.LENGTH_LONG).show());
		}
		else if (message == 2)
		{
			showMenu();
		}
		else if (message == 3)
		{
			Toast.makeText(this, R.string.message_hints_done, Toast.LENGTH_SHORT).show();
		}
	}

	private void showMenu()
	{
		// shuffle and hints only where pieces lie loose
		final int[] items = mode == 1 || mode == 6
				? new int[] {R.string.menu_new_game, R.string.menu_shuffle, R.string.menu_hints, R.string.menu_background, R.string.menu_settings}
				: new int[] {R.string.menu_new_game, R.string.menu_background, R.string.menu_settings};
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; ++i)
		{
			labels[i] = getString(items[i]);
		}
		// items holds string ids rather than positions, so onMenuItem works the same for either
		// list.
		new AlertDialog.Builder(this).setItems(labels, (dialog, which) -> onMenuItem(items[which])).show();
	}

	private void onMenuItem(int item)
	{
		if (item == R.string.menu_new_game)
		{
			board.setAnimationRunning(false);
			board.restart();
		}
		else if (item == R.string.menu_shuffle)
		{
			board.animateShuffle();
		}
		else if (item == R.string.menu_hints)
		{
			board.toggleHintMode();
		}
		else if (item == R.string.menu_background)
		{
			// Cycles through the ten backgrounds, e.g. 9 goes back to 0.
			config.background = (config.background + 1) % 10;
			board.loadPreview(config.background);
		}
		else if (item == R.string.menu_settings)
		{
			showSettings();
		}
	}

	private void showSettings()
	{
		final PreferenceStore prefs = PreferenceStore.getInstance(this);
		String[] labels = {getString(R.string.setting_dynamic_shapes), getString(R.string.setting_shadow),
				getString(R.string.setting_tray), getString(R.string.setting_remove_placed), getString(R.string.setting_sound)};
		// The listener edits this array in place; the preferences are written only on OK, so
		// Cancel leaves them as they were.
		final boolean[] checked = {prefs.dynamicShapes, prefs.showShadow, prefs.useTray, prefs.removePlaced, prefs.soundOn};
		new AlertDialog.Builder(this)
				.setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
				{
					prefs.dynamicShapes = checked[0];
					prefs.showShadow = checked[1];
					prefs.useTray = checked[2];
					prefs.removePlaced = checked[3];
					prefs.soundOn = checked[4];
					prefs.save();
					board.onReset();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// the board's constructor started its timer; only a pause stopped it
		if (paused)
		{
			board.resume();
			paused = false;
		}
		// Only schedules the next tick; on the first launch startGame removes this one and runs
		// the tick itself.
		handler.postDelayed(tick, 1000);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacks(tick);
		board.stopTimer();
		// Marks the board's timer as stopped, so onResume resumes it and onDestroy does not stop
		// it a second time.
		paused = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This JSON is what onCreate parses with GameConfig.fromJson when the activity is
		// recreated.
		outState.putString("game", board.toJson().toString());
		outState.putInt("mode", mode);
		outState.putInt("background", config.background);
		outState.putInt("level", level);
		outState.putInt("levels", levels);
	}

	@Override
	protected void onDestroy()
	{
		// Stops the tick before the board's bitmaps are released, so no tick reaches the board
		// afterwards.
		handler.removeCallbacks(tick);
		if (!paused)
		{
			board.stopTimer();
		}
		board.releaseBitmaps();
		super.onDestroy();
	}
}
