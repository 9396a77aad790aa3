package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BootForm:3", Config.getInstance().currentScreen().toString());
		assertEquals("読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
	}
}
