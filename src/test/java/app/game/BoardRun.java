package app.game;

import static org.junit.Assert.assertTrue;

import app.GameActivity;
import battle.MapLayer;
import battle.Tile;
import battle.Unit;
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

	protected void frame() throws Exception {
		game.frame();
	}

	/** The ship's entrance (147). */
	protected Tile entrance() {
		for (MapLayer floor : state.stages[0].floors) {
			for (Tile[] row : floor.objects) {
				for (Tile t : row) {
					if (t != null && t.getType() == 147) {
						return t;
					}
				}
			}
		}
		return null;
	}

	/** A new guest of the ship standing on the tile. */
	protected Unit guestAt(Tile t) {
		Unit guest = state.spawnUnit(state.stages[0], 1, state.characters[1].spriteId);
		int[] p = t.pixelPos();
		guest.placeAt(p[0], p[1], 3);
		guest.floor = t.floor;
		return guest;
	}

	protected void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}
}
