/*
 * Checks what the board view does around the pieces: the info line with level, time and moves, and
 * the menu button with its dialog. It also checks the background tile after a new game, the win
 * flash, and how restart and shuffle move pieces. Each test starts a game with key/value extras,
 * drives it with taps, looper time or real sleeps, and reads the result from board fields, dialogs
 * or drawn pixels.
 */
package com.melmetro.android.game.yopuzzle.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import com.melmetro.android.game.yojigsaw.R;
import com.melmetro.android.game.yopuzzle.Piece;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** What every board shows and does around the pieces. */
public class BoardViewTest extends GameTestBase
{
	/** The colour the board shows at a spot of the background below the picture. */
	private int background()
	{
		// The board is drawn off screen, so the sampled colour is what draw actually paints.
		Bitmap screen = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		board.draw(new Canvas(screen));
		return screen.getPixel(board.getWidth() - 2, board.getHeight() - 30);
	}

	private int colourOf(int drawable)
	{
		// The top-left pixel of the drawable is what background() is compared against.
		return BitmapFactory.decodeResource(board.getResources(), drawable).getPixel(0, 0);
	}

	@Test
	public void infoLineShowsLevelTimeAndMoves()
	{
		start("mode", 3, "level", 2, "levels", 5);
		assertEquals("Level: 2/5 Time: 00:00 Moves: 0", info());
		// Idling the main looper for seven seconds moves the clock to 00:07, while the move count
		// stays 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("Level: 2/5 Time: 00:07 Moves: 0", info());
	}

	@Test
	public void menuButtonOpensTheMenuUnlessPiecesMoveOrItIsDisabled()
	{
		start("mode", 6);
		tap(20, 20);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, shadowOf(menu).getItems().length);
		menu.dismiss();
		board.setMenuEnabled(false);
		tap(20, 20);
		// A disabled menu opens no dialog, so the latest dialog is still the dismissed one.
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
		board.setMenuEnabled(true);
		board.restart();
		tap(20, 20);
		// Right after a restart the pieces are still moving, so the tap is ignored; once they
		// settle it opens a new menu.
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
		settle();
		tap(20, 20);
		assertNotSame(menu, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuDealsANewGameAndTilesTheNextBackground()
	{
		start("mode", 3, "rows", 3, "cols", 3);
		assertEquals(colourOf(R.drawable.comment), background());
		tap(board.grid.cells[0][0]);
		tap(board.grid.cells[2][2]);
		tap(20, 20);
		// Item 1 changes the background to the next tile, and item 0 sets the move count back to
		// 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(colourOf(R.drawable.comment1), background());
		tap(20, 20);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, board.get_moves());
		settle();
		// Preview 12 brings the first tile back.
		board.loadPreview(12);
		assertEquals(colourOf(R.drawable.comment), background());
	}

	@Test
	public void winFlashPlaysUntilStopped() throws InterruptedException
	{
		start("mode", 3);
		int plain = background();
		board.setAnimationRunning(true);
		// The flash is advanced by the board's timer thread, so the test waits in real time
		// instead of idling the looper.
		Thread.sleep(200);
		assertNotEquals(plain, background());
		board.setAnimationRunning(false);
		assertEquals(plain, background());
	}

	@Test
	public void restartBringsThePiecesInAndShuffleLaysOutOnlyLoosePieces()
	{
		start("mode", 4, "rows", 2, "cols", 3);
		board.restart();
		Piece piece = board.grid.cells[1][2];
		// This is the middle of column 2: (2 + 0.5) piece widths plus the board's left margin.
		float x = (2.5f * piece.width + board.marginX);
		assertNotEquals(x, piece.posX, 0.01);
		settle();
		assertEquals(x, piece.posX, 0.01);

		start("mode", 1, "rows", 3, "cols", 3);
		Piece placed = own(1, 1);
		// Dropped on its own spot, the piece is placed, and the shuffle below must leave it where
		// it is.
		drag(placed, placed.homeX + board.marginX, placed.homeY + board.marginY);
		float y = placed.posY;
		board.animateShuffle();
		settle();
		assertEquals(y, placed.posY, 0.01);
		for (Piece p : board.grid.pieces)
		{
			// the loose ones lie within the fill area, 48 dp from the top and bottom
			assertTrue(p == placed || (p.posY > 48 && p.posY < board.getHeight() - 48));
		}
	}
}
