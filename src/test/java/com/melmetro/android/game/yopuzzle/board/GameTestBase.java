package com.melmetro.android.game.yopuzzle.board;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.melmetro.android.game.yopuzzle.GameActivity;
import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.PreferenceStore;

import java.lang.reflect.Field;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game as the launcher does and plays it with touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	protected ActivityController<GameActivity> game;
	protected BoardView board;

	protected PreferenceStore settings()
	{
		return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
	}

	protected Intent intent(Object... extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		for (int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return intent;
	}

	/** Launches the game with the given int extras (name, value, ...) and waits for the deal. */
	protected void start(Object... extras)
	{
		start(intent(extras));
	}

	protected void start(Intent intent)
	{
		game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		found();
	}

	protected void found()
	{
		board = (BoardView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
		settle();
	}

	/** Runs what is posted and waits (bounded) until no piece is moving. */
	protected void settle()
	{
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 100 && !(Boolean) call(field(board, "moveAnimator"), "isFinished"); i++)
		{
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected void touch(int action, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		board.dispatchTouchEvent(event);
		event.recycle();
		if (action == MotionEvent.ACTION_UP)
		{
			ShadowLooper.idleMainLooper();
		}
	}

	protected void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	protected void tap(Piece piece)
	{
		// pressed where nothing lies over it, as a player would
		board.grid.bringToFront(piece);
		tap(piece.posX, piece.posY);
	}

	/** Drags the piece by its centre so that its centre ends at (x, y). */
	protected void drag(Piece piece, float x, float y)
	{
		board.grid.bringToFront(piece);
		touch(MotionEvent.ACTION_DOWN, piece.posX, piece.posY);
		touch(MotionEvent.ACTION_MOVE, (piece.posX + x) / 2, (piece.posY + y) / 2);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The piece whose own cell is (row, col). */
	protected Piece own(int row, int col)
	{
		for (Piece piece : board.grid.pieces)
		{
			if (piece.homeRow == row && piece.homeColumn == col)
			{
				return piece;
			}
			for (int i = 0; i < piece.getChildCount(); i++)
			{
				if (piece.getChild(i).homeRow == row && piece.getChild(i).homeColumn == col)
				{
					return piece.getChild(i);
				}
			}
		}
		return null;
	}

	/** The info line as the board last set it. */
	protected String info()
	{
		return field(board, "infoBuilder").toString();
	}

	protected static Object field(Object owner, String name)
	{
		try
		{
			Class<?> type = owner.getClass();
			while (true)
			{
				try
				{
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(owner);
				}
				catch (NoSuchFieldException e)
				{
					type = type.getSuperclass();
					if (type == null)
					{
						throw e;
					}
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	protected static Object call(Object owner, String method)
	{
		try
		{
			return owner.getClass().getMethod(method).invoke(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
