package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

/** The game clock and the tones that answer the player's moves. */
public class GameController
{
	private static GameController instance;

	private final Context context;
	private ToneGenerator tones;
	// set when the device has no audio: stay silent
	private boolean noAudio;

	private long startTime;
	// the time the clock stopped at, -1 while it runs
	private long finishTime = -1;

	private GameController(Context context)
	{
		this.context = context;
	}

	/** The one controller of the application (made anew when the application changes, as between tests). */
	public static synchronized GameController getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
		{
			instance = new GameController(app);
		}
		return instance;
	}

	/** Starts the clock of a new game. */
	public void start()
	{
		startTime = SystemClock.elapsedRealtime();
		finishTime = -1;
	}

	/** The game is won: the clock stops and the win tone plays. */
	public void finish()
	{
		if (finishTime < 0)
		{
			finishTime = SystemClock.elapsedRealtime();
		}
		play(ToneGenerator.TONE_SUP_CONFIRM, 200);
	}

	/** The elapsed time as "mm:ss". */
	public String getTimeText()
	{
		long now = finishTime < 0 ? SystemClock.elapsedRealtime() : finishTime;
		long seconds = (now - startTime) / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public void onPiecesSwapped()
	{
		play(ToneGenerator.TONE_PROP_BEEP, 100);
	}

	public void onInvalidSwap()
	{
		play(ToneGenerator.TONE_PROP_NACK, 150);
	}

	public void onPieceRotated()
	{
		play(ToneGenerator.TONE_PROP_PROMPT, 100);
	}

	public void onPiecePlaced()
	{
		play(ToneGenerator.TONE_PROP_ACK, 150);
	}

	public void onPieceJoined()
	{
		play(ToneGenerator.TONE_PROP_BEEP2, 150);
	}

	private void play(int tone, int millis)
	{
		if (!PreferenceStore.getInstance(context).soundOn || noAudio)
		{
			return;
		}
		if (tones == null)
		{
			try
			{
				tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			}
			catch (RuntimeException e)
			{
				noAudio = true;
				return;
			}
		}
		tones.startTone(tone, millis);
	}
}
