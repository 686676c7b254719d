/*
 * Starts GameActivity under Robolectric with the mode and picture given as system properties. It
 * lets the first deal finish, draws the window's decor view into a bitmap, and writes that as a
 * PNG whose absolute path it prints.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: starts the game and saves a picture of the screen.
 * mvn -q test -Dtest=PlayGame -Dmode=6 -Dpicture=/path/pic.png -Dpng=target/screen.png
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame
{
	@Test
	public void play() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		// When -Dmode is absent the mode is 3, and a value that is not a number throws
		// NumberFormatException.
		intent.putExtra("mode", Integer.parseInt(System.getProperty("mode", "3")));
		String picture = System.getProperty("picture");
		// If the picture property is absent or empty, the intent gets no data.
		if (picture != null && !picture.isEmpty())
		{
			// The path is made absolute first, so a relative -Dpicture resolves against the
			// working directory.
			intent.setData(Uri.fromFile(new File(picture).getAbsoluteFile()));
		}
		// setup() takes the activity through create, start, resume and becoming visible.
		Activity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// the first layout deals; the board's timer thread ends the deal (400 ms) meanwhile
		ShadowLooper.idleMainLooper();
		Thread.sleep(1000);
		// This second idle runs the main-looper tasks that were queued during the one-second
		// sleep.
		ShadowLooper.idleMainLooper();

		View decor = activity.getWindow().getDecorView();
		// The bitmap has the decor view's size, so the whole window is captured.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		// The parent folder is created so the file can be written, including the default
		// target/screen.png.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png);
	}
}
