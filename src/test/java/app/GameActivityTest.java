package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import app.game.BoardPainter;
import app.game.Config;
import kairo.android.io.Resources;
import kairo.android.ui.IApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program from its start: the boot form loads the data and changes to the board. Run alone with
 * -Dframes=N, it runs N frames and writes what the screen shows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

	private static final int FRAMES = Integer.getInteger("frames", 100);

	static void shot(GameActivity game, String name) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			game.getScreen().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs frames until the screen in front is of the given class, at most limit frames. */
	static int runUntil(GameActivity game, Class<?> screen, int limit) throws Exception {
		int n = 0;
		while (n < limit && !screen.isInstance(Config.getInstance().currentScreen())) {
			game.frame();
			n++;
		}
		return n;
	}

	@Test
	public void bootsIntoTheBoard() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
		game.frame();
		shot(game, "boot");
		runUntil(game, BoardPainter.class, 400);
		assertTrue(Config.getInstance().currentScreen() instanceof BoardPainter);
		for (int i = 0; i < FRAMES; i++) {
			game.frame();
		}
		shot(game, "board");
		// the top bar's white text (date, clock, money), the floor tiles (rs1/16) and the rooms (rs1/14) show
		Bitmap screen = game.getScreen().getBitmap();
		assertTrue(pixels(screen, 0, 24, Color.rgb(170, 170, 170), Color.WHITE) > 20);
		int green = Color.rgb(40, 140, 60), pink = Color.rgb(220, 100, 150);
		assertTrue(pixels(screen, 24, screen.getHeight() - 22, green, green) > 2000);
		assertTrue(pixels(screen, 24, screen.getHeight() - 22, pink, pink) > 500);
	}

	/** How many pixels of rows top to bottom (exclusive) have each channel between those of lo and hi. */
	static int pixels(Bitmap b, int top, int bottom, int lo, int hi) {
		int[] area = new int[b.getWidth() * (bottom - top)];
		b.getPixels(area, 0, b.getWidth(), 0, top, b.getWidth(), bottom - top);
		int n = 0;
		for (int c : area) {
			boolean in = true;
			for (int shift = 0; shift < 24; shift += 8) {
				int v = c >> shift & 255;
				in &= v >= (lo >> shift & 255) && v <= (hi >> shift & 255);
			}
			n += in ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aBrokenArchiveEndsInTheErrorPhase() throws Exception {
		IApplication.setContext(RuntimeEnvironment.getApplication());
		Resources.open(1).setRecord(0, "no archive".getBytes());
		GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
		for (int i = 0; i < 100 && !Config.getInstance().currentScreen().toString().equals("BootForm:3"); i++) {
			game.frame();
		}
		game.frame();
		assertEquals("BootForm:3", Config.getInstance().currentScreen().toString());
		assertEquals("読み込みに失敗しました。", Config.getInstance().frontMessage().text);
	}
}
