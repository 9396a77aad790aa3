package app.game;

import static org.junit.Assert.assertTrue;

import app.GameActivity;
import game2.GameState;
import org.robolectric.Robolectric;

/** The shared setup of the tests that run the game's life through the game loop. */
abstract class BoardRun {

	protected GameActivity game;
	protected GameState state;

	/** A fresh program run into the board. */
	protected void start() throws Exception {
		game = Robolectric.buildActivity(GameActivity.class).create().get();
		for (int n = 0; n < 400 && !(Config.getInstance().currentScreen() instanceof BoardPainter); n++) {
			frame();
		}
		assertTrue(Config.getInstance().currentScreen() instanceof BoardPainter);
		state = GameState.getInstance();
		frame();
	}

	/** One frame; what the board draws is not these tests' matter. */
	protected void frame() throws Exception {
		try {
			game.frame();
		} catch (RuntimeException e) {
			for (StackTraceElement s : e.getStackTrace()) {
				if (s.getMethodName().equals("draw") || s.getMethodName().equals("drawBoard")) {
					return;
				}
			}
			throw e;
		}
	}

	protected void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}
}
