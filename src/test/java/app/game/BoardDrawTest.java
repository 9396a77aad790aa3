package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import app.widget.Effect;
import app.widget.EffectManager;
import battle.Facility;
import battle.Tile;
import battle.Unit;
import java.util.Arrays;
import java.util.Vector;
import kairo.android.scene.Scene;
import kairo.android.ui.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the board draws over its rooms: its units (staff, guests and birds, laid out by
 * Unit.layoutSprites from the sheets of the boot screen's painters) and the effects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardDrawTest extends BoardRun {

	@Test
	public void theBoardLaysOutAndShowsItsStaffGuestsAndBirds() throws Exception {
		start();
		int[] v = state.vars.ints;
		// The board puts its reception at the lobby on the hour.
		for (int n = 0; n < 40 && state.stages[0].findUnit(0) == null; n++) {
			frame();
		}
		Unit staff = state.stages[0].findUnit(0);
		Unit guest = guestAt(entrance());
		guest.setAction(19);
		Vector birds = state.stages[0].units[3];
		for (int day = 0; day < 30 && birds.size() == 0; day++) {
			v[1] = 3;
			v[42] = 0;
			v[3] = 29300;
			frame();
		}
		// The reception, a guest and a bird each have parts to draw.
		for (Unit unit : new Unit[] {staff, guest, (Unit) birds.firstElement()}) {
			unit.buildActionIcons(0, 0);
			assertTrue(unit.partCount > 0);
		}
		// The birds show on the screen in their placeholder's colour (rs1/5, animation 49), once the
		// view shows a bird's floor and place.
		Unit bird = (Unit) birds.firstElement();
		BoardPainter board = (BoardPainter) Config.getInstance().currentScreen();
		board.setFloor(bird.floor);
		board.centerViewOn((int) bird.x, (int) bird.y - bird.getElevation());
		int shown = 0;
		for (int n = 0; n < 100 && shown == 0; n++) {
			frame();
			shown = pixels(game.getScreen().getBitmap(), Color.rgb(110, 210, 255));
		}
		assertTrue(shown > 0);
	}

	@Test
	public void eachKindOfEffectDrawsOverTheScene() throws Exception {
		start();
		Unit guest = guestAt(entrance());
		guest.buildActionIcons(0, 0);
		Tile room = ((Facility) state.stages[0].facilities[4].firstElement()).tile;
		Scene scene = new Scene();
		scene.setOrigin(500, 500);
		EffectManager effects = EffectManager.getInstance();
		// 0 a part of an image, 1 the effect sheet's frame, 2 a unit's body, 3 a room's building.
		effects.addEffect(new Effect(scene, 0, 0, 0, null, new Object[] {state.effectSprites.images[0], new float[] {12, 12, 0, 0, 12, 12}}));
		effects.addEffect(new Effect(scene, 1, 0, 0, null, null));
		effects.addEffect(new Effect(scene, 2, 0, 0, null, guest));
		effects.addEffect(new Effect(scene, 3, 0, 0, null, new int[] {room.column, room.row, room.getBuilding().id, room.floor}));
		for (int i = 0; i < effects.effects.size(); i++) {
			Frame screen = Frame.create(1000, 1000, true);
			((Effect) effects.effects.elementAt(i)).draw(screen.getCanvas());
			assertTrue("effect type " + i, pixels(screen.getBitmap(), 0) < 1000 * 1000);
		}
		effects.removeEffects(scene);
		assertEquals(0, effects.effects.size());
	}

	@Test
	public void theTopBarsMoneyShowsOnlyItsLatestFigure() throws Exception {
		start();
		state.vars.longs[0] = 888888;
		frame();
		state.vars.longs[0] = 111111;
		frame();
		int[] shown = moneyOnScreen();
		// The same figure drawn on a bar made anew.
		((BoardPainter) Config.getInstance().currentScreen()).rebuildBackground();
		frame();
		assertTrue(java.util.Arrays.equals(moneyOnScreen(), shown));
	}

	@Test
	public void theTopBarTellsMorningFromEveningDayFromNightAndTheSeasons() throws Exception {
		start();
		runTo(8);
		int[] morning = topBar(100, 3, 12, 12), day = topBar(1, 0, 20, 20);
		int month = state.vars.ints[1];
		state.vars.ints[1] = (month + 3) % 12;
		frame();
		assertFalse("another season", Arrays.equals(day, topBar(1, 0, 20, 20)));
		state.vars.ints[1] = month;
		runTo(20);
		assertFalse("after noon", Arrays.equals(morning, topBar(100, 3, 12, 12)));
		assertFalse("at night", Arrays.equals(day, topBar(1, 0, 20, 20)));
	}

	/** Runs the game to the hour of its first day, and on while the icons change. */
	private void runTo(int hour) throws Exception {
		for (int n = 0; n < 2000 && state.getClockSeconds() < hour * 3600; n++) {
			frame();
		}
		frames(20);
	}

	/** The pixels of a part of the top bar. */
	private int[] topBar(int x, int y, int w, int h) {
		int[] area = new int[w * h];
		game.getScreen().getBitmap().getPixels(area, 0, w, x, y, w, h);
		return area;
	}

	/** The pixels of the top bar's money. */
	private int[] moneyOnScreen() {
		int[] area = new int[100 * 14];
		game.getScreen().getBitmap().getPixels(area, 0, 100, 135, 5, 100, 14);
		return area;
	}

	/** How many pixels of the picture are of that colour. */
	private static int pixels(Bitmap b, int color) {
		int[] all = new int[b.getWidth() * b.getHeight()];
		b.getPixels(all, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int c : all) {
			n += c == color ? 1 : 0;
		}
		return n;
	}
}
