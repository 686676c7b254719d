/*
 * Checks the game Activity as the launcher starts it. GameTestBase's start helper launches it and
 * settles moves, and its touch helpers play the board. The "mode" extra picks the board class, a
 * picture in the Intent's data sets the bitmap's shape, and the rows and cols extras set the piece
 * count. Settings ticked in the menu dialog are stored and applied to the running board at once.
 * Pausing halts piece motion until resume, and destroy drops the bitmap.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melmetro.android.game.yopuzzle.Piece;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/** The launcher Activity: the board it opens, its settings, sound and life cycle. */
public class GameActivityTest extends GameTestBase
{
	@Test
	public void launcherOpensTheChosenBoardOnTheGivenPicture() throws Exception
	{
		Class<?>[] boards = { ZoomBoardView.class, SelectBoardView.class, HintBoardView.class, ZoomableBoardView.class };
		// Paired by index with boards: mode 1 gives ZoomBoardView, 3 SelectBoardView, 4
		// HintBoardView and 6 ZoomableBoardView.
		int[] modes = { 1, 3, 4, 6 };
		for (int i = 0; i < 4; i++)
		{
			start("mode", modes[i]);
			assertSame(boards[i], board.getClass());
			// Whatever the default picture's size, the bitmap is scaled to the board's width.
			assertEquals(board.getWidth(), board.getBitmap().getWidth());
		}

		// a picture twice as wide as it is high, named by the Intent's data
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = intent("rows", 3, "cols", 5);
		intent.setData(Uri.fromFile(file));
		start(intent);
		// Scaling keeps the 200x100 picture's 2:1 shape, so a 480-wide board gets a 240-high
		// bitmap.
		assertEquals(board.getWidth() / 2, board.getBitmap().getHeight());
		// 3 rows times 5 columns gives 15 pieces.
		assertEquals(15, board.grid.pieces.size());
	}

	/** Opens the settings from the menu, ticks the given ones and closes with OK. */
	private void toggleSettings(int... items)
	{
		tap(20, 20);
		// A tap near the top-left corner opens the menu, and its item 4 opens the settings list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// laid out, the list shows the ticks
		ShadowLooper.idleMainLooper();
		for (int item : items)
		{
			// Each click flips one tick, so the same item given in two calls turns the setting on
			// and then off again.
			dialog.getListView().performItemClick(null, item, item);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsAreKeptAndAppliedToTheRunningBoard()
	{
		// Sound is off, so the drag below must play no tone.
		settings().soundOn = false;
		start("mode", 1, "rows", 2, "cols", 2);
		toggleSettings(2);
		// Item 2 is stored under "tray" in the "settings" preferences, and every piece moves to
		// state 1 without a restart.
		assertTrue(board.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("tray", false));
		for (Piece piece : board.grid.pieces)
		{
			assertEquals(1, piece.state);
		}
		toggleSettings(2);
		for (Piece piece : board.grid.pieces)
		{
			assertEquals(0, piece.state);
		}
		settle();
		Piece piece = board.grid.pieces.get(0);
		// Dropping the piece on its home cell, offset by the board margins, puts it in state 2.
		drag(piece, piece.homeX + board.marginX, piece.homeY + board.marginY);
		assertEquals(2, piece.state);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void leavingStopsTheTimerAndDestroyFreesTheBitmaps() throws InterruptedException
	{
		start("mode", 3, "rows", 2, "cols", 2);
		game.pause();
		// A restart while paused sends the piece in cell (1, 1) toward that cell's centre, one and
		// a half widths from the margin.
		board.restart();
		Piece piece = board.grid.cells[1][1];
		float x = 1.5f * piece.width + board.marginX;
		Thread.sleep(600);
		// After 600 ms the stopped timer has left it short of that point; resuming lets it arrive.
		assertNotEquals(x, piece.posX, 0.01);
		game.resume();
		settle();
		assertEquals(x, piece.posX, 0.01);
		// The controller runs the rest of the life cycle in order, ending with destroy.
		game.pause().stop().destroy();
		assertNull(board.getBitmap());
	}
}
