package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.GameActivity;
import battle.Stage;
import battle.Tile;
import battle.Unit;
import game2.GameState;
import kairo.android.ui.InputManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The player's commands on the board, from the running program: touches and keys go in through the
 * engine's input as the start hands them on, one frame at a time, and each command shows in the
 * game's state, the screen's mode and the messages. The menu button opens the board's menu (build,
 * demolish, relocate, browse the floors). The screens that open the other commands are not in the
 * program: the tests call the board's entry for them (setFloor, startMoveTo, queueCommand).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardCommandsTest {

	private static final int LEFT = 65536, UP = 131072, RIGHT = 262144, SELECT = 1048576;
	/** The guide buttons on a 240 x 352 screen: the header's at the top left, the footer's at the bottom right. */
	private static final int[] HEADER_GUIDE = { 22, 34 }, FOOTER_GUIDE = { 218, 320 };

	private GameActivity game;
	private BoardPainter board;
	private GameState state;
	private InputManager input;

	@Before
	public void boot() throws Exception {
		game = Robolectric.buildActivity(GameActivity.class).create().visible().get();
		for (int i = 0; i < 400 && !(Config.getInstance().currentScreen() instanceof BoardPainter); i++) {
			game.frame();
		}
		board = (BoardPainter) Config.getInstance().currentScreen();
		state = GameState.getInstance();
		input = InputManager.getCurrent();
		state.vars.longs[0] = 1000000;
		step(2);
	}

	/** Runs frames as the start's loop does: each frame, then the input's next frame. */
	private void step(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			game.frame();
			input.nextFrame();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int x, int y) throws Exception {
		input.touch(x, y, true);
		step(1);
		input.touch(x, y, false);
		step(1);
	}

	/** A point of the screen where the touch area with the id lies on top. */
	private int[] areaOf(int id) {
		for (int y = 0; y < 352; y += 2) {
			for (int x = 0; x < 240; x += 2) {
				if (app.widget.ButtonPanel.hit(x, y) == id) {
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no area " + id);
	}

	/** Opens the menu with its button (mode 0) and taps its line. */
	private void menu(int line) throws Exception {
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		tap(120, 36 + line * 22);
	}

	/** Chooses build in the menu, then the building in the list of what can be built. */
	private void build(int id) throws Exception {
		menu(0);
		int line = 0;
		while (state.buildableIds[line] != id) {
			line++;
		}
		tap(120, 36 + line * 22);
	}

	/**
	 * Drags the view with a finger until the tile is under the cursor, as a player does: each stroke
	 * goes down well clear of the cursor (a press on it would carry the cursor instead) and moves
	 * at most 60 pixels each way.
	 */
	private void dragTo(Tile t) throws Exception {
		int[] c = cursorOnScreen(), to = onScreen(t);
		int dx = c[0] - to[0], dy = c[1] - to[1];
		while (dx != 0 || dy != 0) {
			c = cursorOnScreen();
			int x = 120, y = c[1] > 176 ? c[1] - 90 : c[1] + 90;
			int sx = Math.max(-60, Math.min(60, dx)), sy = Math.max(-60, Math.min(60, dy));
			input.touch(x, y, true);
			step(1);
			// A first move of 20 pixels, past the few a finger may shake by, then the rest.
			input.touch(x + 20, y, true);
			step(1);
			input.touch(x + sx, y + sy, true);
			step(1);
			input.touch(x + sx, y + sy, false);
			step(1);
			dx -= sx;
			dy -= sy;
		}
	}

	/** A tap on the cursor's mark (16 x 16 pixels down and right of its point), a little off the point itself. */
	private void tapCursor() throws Exception {
		int[] at = cursorOnScreen();
		tap(at[0] + 8, at[1] + 8);
	}

	private void press(int key) throws Exception {
		input.key(key, true);
		step(1);
		input.key(key, false);
		step(1);
	}

	@Test
	public void dragArrowsPinchAndTapMoveTheViewAndPickACell() throws Exception {
		pinch(40, 100);
		assertEquals("spreading two fingers zooms in", 140, boardField("scale"));
		aim(cell(1, 8, 1));
		int x = state.vars.ints[4], y = state.vars.ints[5];
		input.touch(120, 200, true);
		step(1);
		input.touch(92, 186, true);
		step(1);
		input.touch(92, 186, false);
		step(1);
		assertEquals("the view follows the finger", x + 20, state.vars.ints[4]);
		assertEquals(y + 10, state.vars.ints[5]);
		press(RIGHT);
		assertEquals("an arrow key scrolls", x + 23, state.vars.ints[4]);

		aim(cell(1, 8, 1));
		int[] at = cursorOnScreen();
		tap(at[0], at[1]);
		Object view = Config.getInstance().activeScreen();
		assertTrue("a tap on a floor cell opens its view", view instanceof BusRouteView);
		assertEquals(16, ((BusRouteView) view).kind);
		assertEquals(cell(1, 8, 1), ((BusRouteView) view).tile);
		Config.getInstance().setActiveScreen(board);

		pinch(100, 40);
		assertEquals(100, boardField("scale"));
	}

	@Test
	public void aDraggedViewShowsTheSeaWhereADrawAnewShowsIt() throws Exception {
		// The board moves what it drew with the view and draws just the strips that come in.
		dragTo(cell(1, 0, 0));
		dragTo(cell(1, 16, 5));
		android.graphics.Bitmap dragged = game.getScreen().getBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, false);
		board.clearCache();
		step(1);
		android.graphics.Bitmap anew = game.getScreen().getBitmap();
		int sea = state.getFillColor() | 0xff000000, differ = 0;
		for (int y = 24; y < 320; y++) {
			for (int x = 0; x < 240; x++) {
				differ += (dragged.getPixel(x, y) == sea) != (anew.getPixel(x, y) == sea) ? 1 : 0;
			}
		}
		assertTrue(differ + " pixels differ", differ < 40);
	}

	@Test
	public void aRoomOrAPersonTappedShowsItsViewUntilATapAndTheClockRunsOn() throws Exception {
		// A tap on the plan's shop, where its pink diamond shows, shows its view with the room's
		// name, in front: the clock waits.
		Tile shop = cell(1, 9, 2);
		aim(shop);
		int[] at = patchNear(cursorOnScreen(), PINK);
		tap(at[0], at[1]);
		BusRouteView view = (BusRouteView) Config.getInstance().activeScreen();
		assertEquals(16, view.kind);
		assertEquals(shop.getBuilding().name, view.describe());
		assertEquals(android.graphics.Color.rgb(20, 40, 90), game.getScreen().getBitmap().getPixel(10, 176));
		int time = state.vars.ints[3];
		step(3);
		assertEquals(time, state.vars.ints[3]);
		// A tap closes it and the clock runs on.
		tap(120, 176);
		assertEquals(board, Config.getInstance().activeScreen());
		step(1);
		assertTrue(state.vars.ints[3] > time);
		// The plain deck drawn next to it, up the screen to the left, shows "Deck".
		assertEquals(GREEN, game.getScreen().getBitmap().getPixel(at[0] - 22, at[1] - 11));
		tap(at[0] - 22, at[1] - 11);
		assertEquals("Deck", ((BusRouteView) Config.getInstance().activeScreen()).describe());
		tap(120, 176);

		// A person tapped where its orange circle shows whole on the deck is followed, with a hint
		// the first time.
		Unit guest = null;
		int[] person = null;
		for (int n = 0; n < 3000 && person == null; n++) {
			step(1);
			for (Object o : state.stages[0].units[1].toArray()) {
				Unit u = (Unit) o;
				if (u.isVisible() && u.floor == 1) {
					// Its point on the deck of its floor, where its circle stands.
					board.centerViewOn((int) u.x, (int) u.y - Stage.FLOOR_HEIGHT);
					step(1);
					int[] foot = onScreen((int) u.x, (int) u.y - Stage.FLOOR_HEIGHT);
					if (pixelsAbove(foot, ORANGE) >= 208) {
						guest = u;
						person = patchNear(new int[] { foot[0], foot[1] - 8 }, ORANGE);
						break;
					}
				}
			}
		}
		assertNotNull("a guest's circle shows whole on the deck", person);
		tap(person[0], person[1]);
		assertTrue(board.following);
		assertEquals("\u4eba\u306e\u8ffd\u8de1\u3092\u958b\u59cb\u3057\u307e\u3059\u3002\n\u3053\u306e\u3042\u3068\u3001\u3082\u3046\u4e00\u56de\u4eba\u3092\u30bf\u30c3\u30c1\u3059\u308b\u3068\u8a73\u3057\u3044\u60c5\u5831\u3082\u898b\u308c\u307e\u3059\u3002", lastMessage());
		step(6);
		assertEquals("the view follows the guest tapped", guest.x, state.vars.ints[4]);
		// Once the view has panned to it, a second tap shows its view with its name.
		for (int n = 0; n < 100 && mode() != 0; n++) {
			step(1);
		}
		person = patchNear(onScreen((int) guest.x, (int) guest.y - Stage.FLOOR_HEIGHT - 8), ORANGE);
		tap(person[0], person[1]);
		view = (BusRouteView) Config.getInstance().activeScreen();
		assertEquals(20, view.kind);
		assertEquals("Guest", view.describe());
		time = state.vars.ints[3];
		step(3);
		assertEquals(time, state.vars.ints[3]);
		tap(120, 176);
		step(1);
		assertTrue(state.vars.ints[3] > time);
	}

	@Test
	public void buildARoomTakesItsCostAndRefusesWhereItCannotGo() throws Exception {
		build(4);
		assertEquals(1, mode());
		aim(cell(1, 4, 0));
		long money = state.vars.longs[0];
		int[] at = cursorOnScreen();
		tap(at[0], at[1]);
		assertEquals("the shop is paid for", money - 15000, state.vars.longs[0]);
		assertEquals("and stands on its floor", 4, cell(1, 4, 0).getType());

		tap(at[0], at[1]);
		assertEquals("施設と重なっています", lastMessage());
		aim(cell(1, 0, 3));
		press(SELECT);
		assertEquals("そこには建てられません", lastMessage());
		state.vars.longs[0] = 100;
		aim(cell(1, 3, 0));
		press(SELECT);
		assertEquals("資金が足りません", lastMessage());
		assertEquals(100, state.vars.longs[0]);
		assertEquals(20, cell(1, 3, 0).getType());

		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		assertEquals("the back button leaves building", 0, mode());
	}

	@Test
	public void stairsAreBuiltThroughTheConfirmModeOnTheFloorAbove() throws Exception {
		// The stairs' anchor (bottom right) on floor 2, below open deck on floor 3 at columns 9 to 11.
		Tile at = cell(2, state.buildings[116].width + 8, state.buildings[116].height);
		board.setFloor(2);
		build(116);
		aim(at);
		press(SELECT);
		assertEquals(8, mode());
		assertEquals(3, state.vars.ints[37]);
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		assertEquals("back returns to building on the floor below", 1, mode());
		assertEquals(2, state.vars.ints[37]);
		aim(at);
		press(SELECT);
		long money = state.vars.longs[0];
		// A tap in the red frame, on the floor above, confirms.
		int[] frame = onScreen(cell(3, at.col - 1, at.row - 1));
		tap(frame[0], frame[1]);
		assertEquals("the stairs are paid for", money - 40000, state.vars.longs[0]);
		assertEquals("and stand on the floor below", 116, cell(2, at.col, at.row).getType());
		assertEquals(0, mode());

		board.setFloor(3);
		build(116);
		aim(cell(3, 8, 4));
		press(SELECT);
		assertEquals("the top floor has no floor above", "そこには建てられません", lastMessage());
		assertEquals(1, mode());
	}

	@Test
	public void aRangeIsLaidWithTwoPressesAndCostsEachCell() throws Exception {
		board.setFloor(2);
		build(26);
		assertEquals(2, mode());
		aim(cell(2, 0, 4));
		press(SELECT);
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		assertEquals("start again keeps the mode", 2, mode());
		aim(cell(2, 1, 4));
		press(SELECT);
		aim(cell(2, 4, 5));
		long money = state.vars.longs[0];
		press(SELECT);
		assertEquals("eight cells of open deck", money - 8 * 500, state.vars.longs[0]);
		assertEquals(26, cell(2, 1, 4).getType());
		assertEquals(26, cell(2, 4, 5).getType());
		assertEquals("the cell before the range is left", 20, cell(2, 0, 4).getType());
	}

	@Test
	public void demolishTakesOneRoomForItsCost() throws Exception {
		board.setFloor(2);
		build(4);
		aim(cell(2, 7, 4));
		press(SELECT);
		aim(cell(2, 8, 4));
		press(SELECT);
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(1);
		assertEquals(3, mode());
		aim(cell(2, 7, 4));
		long money = state.vars.longs[0];
		press(SELECT);
		assertEquals("the shop's removal cost", money - 100, state.vars.longs[0]);
		assertEquals(20, cell(2, 7, 4).getType());
		state.vars.longs[0] = 50;
		aim(cell(2, 8, 4));
		press(SELECT);
		assertEquals("資金が足りません", lastMessage());
		assertEquals(4, cell(2, 8, 4).getType());

		state.vars.longs[0] = 1000;
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		board.setFloor(1);
		menu(1);
		aim(cell(1, 9, 2));
		press(SELECT);
		assertEquals("a shop of the ship's plan comes down too", 900, state.vars.longs[0]);
		assertEquals("onto its deck", 20, cell(1, 9, 2).getType());
	}

	@Test
	public void demolishTakesARangeOfOneType() throws Exception {
		board.setFloor(3);
		menu(1);
		aim(cell(3, 0, 0));
		press(SELECT);
		aim(cell(3, 2, 1));
		long money = state.vars.longs[0];
		press(SELECT);
		for (int col = 0; col <= 1; col++) {
			assertTrue("the open deck in the range comes down", cell(3, col, 0) == null && cell(3, col, 1) == null);
		}
		assertEquals("the pool in the range is of another type and stays", 5, cell(3, 2, 1).getType());
		assertEquals("open deck comes down free", money, state.vars.longs[0]);
	}

	@Test
	public void aRoomIsRelocatedFor20000() throws Exception {
		build(4);
		aim(cell(1, 10, 4));
		press(SELECT);
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(2);
		assertEquals(4, mode());
		aim(cell(1, 10, 4));
		press(SELECT);
		aim(cell(1, 10, 5));
		long money = state.vars.longs[0];
		press(SELECT);
		assertEquals(money - 20000, state.vars.longs[0]);
		assertEquals(4, cell(1, 10, 5).getType());
		assertNotEquals(4, cell(1, 10, 4).getType());
		state.vars.longs[0] = 100;
		press(SELECT);
		assertEquals("資金が足りません", lastMessage());
	}

	@Test
	public void byTapsAShopIsBuiltAndTakenDownOnTheDeckAndOnTheCorridor() throws Exception {
		build(4);
		dragTo(cell(1, 8, 4));
		long money = state.vars.longs[0];
		tapCursor();
		assertEquals(money - 15000, state.vars.longs[0]);
		assertEquals(4, cell(1, 8, 4).getType());
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		int[] drawn = patchNear(cursorOnScreen(), PINK);
		menu(1);
		tap(drawn[0], drawn[1]);
		assertEquals("a tap on the shop takes it down for its cost", money - 15000 - 100, state.vars.longs[0]);
		assertEquals(20, cell(1, 8, 4).getType());

		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		build(4);
		dragTo(cell(1, 9, 3));
		tapCursor();
		assertEquals("a shop on the corridor", 4, cell(1, 9, 3).getType());
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(1);
		money = state.vars.longs[0];
		tapCursor();
		assertEquals("what may be built on the corridor may be taken down", money - 100, state.vars.longs[0]);
		assertEquals(108, cell(1, 9, 3).getType());
	}

	@Test
	public void aTapOnACellAwayFromTheCursorBringsItUnderTheCursor() throws Exception {
		// In 撤去, a tap on the plan's shop where it shows glides the view until the shop lies under
		// the cursor; a tap on the cursor then takes it down.
		menu(1);
		int[] shop = patchNear(onScreen(cell(1, 9, 2)), PINK);
		tap(shop[0], shop[1]);
		step(6);
		assertEquals("the shop's cell under the cursor", onScreen(cell(1, 9, 2))[0], cursorOnScreen()[0]);
		assertEquals(onScreen(cell(1, 9, 2))[1], cursorOnScreen()[1]);
		long money = state.vars.longs[0];
		tapCursor();
		assertEquals(money - 100, state.vars.longs[0]);
		assertEquals(20, cell(1, 9, 2).getType());

		// In 建築, with a Shop chosen, a tap on open deck brings it under the cursor to build on.
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		build(4);
		int[] deck = onScreen(cell(1, 8, 4));
		assertEquals(GREEN, game.getScreen().getBitmap().getPixel(deck[0], deck[1]));
		tap(deck[0], deck[1]);
		step(6);
		tapCursor();
		assertEquals("a shop where the tap was", 4, cell(1, 8, 4).getType());
	}

	@Test
	public void byTapsARoomIsRelocatedAndARangeOfOpenDeckLaid() throws Exception {
		menu(2);
		dragTo(cell(1, 9, 2));
		tapCursor();
		dragTo(cell(1, 8, 4));
		long money = state.vars.longs[0];
		tapCursor();
		assertEquals(money - 20000, state.vars.longs[0]);
		assertEquals("the plan's shop stands where it was carried", 4, cell(1, 8, 4).getType());
		assertEquals(20, cell(1, 9, 2).getType());

		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		build(26);
		dragTo(cell(1, 2, 4));
		tapCursor();
		dragTo(cell(1, 4, 5));
		money = state.vars.longs[0];
		tapCursor();
		assertEquals("six cells of open deck", money - 6 * 500, state.vars.longs[0]);
		assertEquals(26, cell(1, 2, 4).getType());
		assertEquals(26, cell(1, 4, 5).getType());
	}

	@Test
	public void aRoomTwoCellsWideBuiltOrCarriedOntoTheCorridorGivesItBackWhenTakenDown() throws Exception {
		build(3);
		dragTo(cell(1, 4, 3));
		tapCursor();
		assertEquals("a cafe on the corridor", 3, cell(1, 3, 3).getType());
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(1);
		tapCursor();
		assertEquals(108, cell(1, 4, 3).getType());
		assertEquals("both its cells", 108, cell(1, 3, 3).getType());

		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(2);
		dragTo(cell(1, 6, 1));
		tapCursor();
		dragTo(cell(1, 8, 3));
		tapCursor();
		assertEquals("the plan's cafe carried onto the corridor", 3, cell(1, 7, 3).getType());
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(1);
		dragTo(cell(1, 8, 3));
		tapCursor();
		assertEquals(108, cell(1, 8, 3).getType());
		assertEquals(108, cell(1, 7, 3).getType());
	}

	@Test
	public void theRoomToBePlacedOrCarriedShowsBlinkingAtTheCursorsCell() throws Exception {
		build(4);
		dragTo(cell(1, 8, 4));
		assertBlinksAtTheCursor();
		assertEquals("nothing is built before the tap", 20, cell(1, 8, 4).getType());

		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		menu(2);
		dragTo(cell(1, 9, 2));
		tapCursor();
		dragTo(cell(1, 8, 4));
		assertBlinksAtTheCursor();
	}

	/**
	 * Over the blink's frames the cell under the cursor shows the pink room, then the green deck
	 * (seen down and left of the cursor's point, clear of its mark and of the allowed cells' marks).
	 */
	private void assertBlinksAtTheCursor() throws Exception {
		boolean pink = false, green = false;
		for (int i = 0; i < 24; i++) {
			step(1);
			int[] at = cursorOnScreen();
			int p = game.getScreen().getBitmap().getPixel(at[0] - 8, at[1] + 5);
			pink |= p == PINK;
			green |= p == GREEN;
		}
		assertTrue("the room shows at the cursor's cell", pink);
		assertTrue("and blinks", green);
	}

	@Test
	public void theFloorButtonChangesFloorWithTheArrowKeysAndTheFloorsButtons() throws Exception {
		board.setFloor(1);
		step(1);
		int bar = game.getScreen().getBitmap().getPixel(5, 0);
		tap(HEADER_GUIDE[0], HEADER_GUIDE[1]);
		assertEquals(6, mode());
		press(UP);
		assertEquals(2, state.vars.ints[37]);
		assertEquals("the floor buttons' shade stays on them", bar, game.getScreen().getBitmap().getPixel(5, 0));
		int[] button = areaOf(0xd0000 | 1);
		tap(button[0], button[1]);
		assertEquals("a floor button chooses its floor", 1, state.vars.ints[37]);
		press(LEFT);
		assertEquals("a side key goes back", 0, mode());
		assertEquals(1, state.vars.ints[37]);
	}

	@Test
	public void browsingTheFloorsStopsTheClockWrapsAtTheTopAndGoesBack() throws Exception {
		board.setFloor(2);
		menu(3);
		int time = state.vars.ints[3];
		press(UP);
		assertEquals(3, boardField("currentFloor"));
		assertEquals("the clock stands while the floors are browsed", time, state.vars.ints[3]);
		press(UP);
		assertEquals("past the top it wraps to the lowest floor", state.stages[0].getLowestFloor(), boardField("currentFloor"));
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		assertEquals(0, mode());
	}

	@Test
	public void theCameraPansToACellAndBack() throws Exception {
		Tile target = cell(1, 2, 4);
		board.startMoveTo(target);
		step(1);
		assertEquals(5, mode());
		step(6);
		assertEquals(0, mode());
		assertEquals((target.col - target.row) * 22 + 22, state.vars.ints[4], 1);
	}

	@Test
	public void aQueuedCommandChoosesARoomForAGuest() throws Exception {
		board.setFloor(1);
		board.queueCommand(new int[] { 0, 0 });
		step(1);
		assertEquals(7, mode());
		aim(cell(1, 2, 1));
		tapCursor();
		assertEquals("the room is reserved for the guest", 0, mode());
		assertEquals(state.rooms[0].id, cell(1, 2, 1).facility().reservedGuest);

		board.queueCommand(new int[] { 0, 0 });
		step(1);
		aim(cell(1, 2, 1));
		press(SELECT);
		assertEquals("既に招待客が予約されてます", lastMessage());
		assertEquals(7, mode());
		tap(FOOTER_GUIDE[0], FOOTER_GUIDE[1]);
		assertEquals(0, mode());

		Unit judge = state.spawnUnit(state.stages[0], 1, state.characters[1].spriteId);
		board.selectObject(judge);
		step(1);
		assertEquals(7, mode());
		aim(cell(1, 2, 1));
		press(SELECT);
		assertEquals("the judges take the room over", cell(1, 2, 1).facility(), judge.attacker);
		assertEquals(-1, cell(1, 2, 1).facility().reservedGuest);
		assertEquals(judge.id, state.vars.ints[8]);
		assertEquals(0, mode());
	}

	@Test
	public void aPressOnAUnitFollowsIt() throws Exception {
		Unit guest = state.spawnUnit(state.stages[0], 1, state.characters[1].spriteId);
		int[] p = cell(1, 8, 4).pixelPos();
		guest.placeAt(p[0], p[1], 3);
		guest.floor = 1;
		guest.setAction(19);
		board.setFloor(1);
		step(2);
		// The cursor a step left of the unit's head; the arrow key scrolls onto it and focuses it.
		board.centerViewOn(guest.x - 3, guest.costTable[0][6] - guest.ammo - 17);
		step(1);
		press(RIGHT);
		press(SELECT);
		assertEquals("the camera pans to the unit", 5, mode());
		step(6);
		assertEquals(0, mode());
		assertEquals("and follows it", guest.x, state.vars.ints[4]);
		assertEquals(guest.y - guest.height() - 10, state.vars.ints[5]);
	}

	@Test
	public void theBuildPanelShowsTheCostInTheColourOfTheMoneyAndNoCostWhereItCannotGo() throws Exception {
		board.setFloor(1);
		build(4);
		aim(cell(1, 8, 4));
		assertTrue("affordable: cyan", panelPixels(CYAN) > 0);
		state.vars.longs[0] = 100;
		step(1);
		assertTrue("too dear: red", panelPixels(RED) > 0);
		assertEquals(0, panelPixels(CYAN));
		aim(cell(1, 6, 1));
		assertEquals("over a room the message stands alone", 0, panelPixels(RED) + panelPixels(CYAN));
	}

	/** The placement codes checkPlacement gives the board, where its rules branch. */
	@Test
	public void placementCodes() throws Exception {
		java.lang.reflect.Method check = BoardPainter.class.getDeclaredMethod("checkPlacement", int.class, int.class,
				int.class, int.class, Tile.class);
		check.setAccessible(true);
		Stage ship = state.stages[0];
		assertEquals("a shop on the deck", 0, check.invoke(board, 4, 2, 9, 5, null));
		assertEquals("on the entrance", 1, check.invoke(board, 4, 1, 0, 3, null));
		assertEquals("off the floor", 1, check.invoke(board, 2, 2, 0, 5, null));
		assertEquals("over a room", 7, check.invoke(board, 4, 1, 6, 1, null));
		ship.placeCell(110, 2, 10, 0, true, 0);
		assertEquals("over a wall", 8, check.invoke(board, 4, 2, 10, 0, null));
		assertEquals("open deck over the deck", 0, check.invoke(board, 26, 2, 8, 5, null));

		state.buildings[3].category = 2;
		try {
			assertEquals("a decoration with no wall beside it", 4, check.invoke(board, 3, 2, 8, 5, null));
		} finally {
			state.buildings[3].category = 3;
		}

		// Stairs (116) need the floor above to carry their pattern; on an open cell (nothing above)
		// they are checked as the stairs' top (117), which stands beside the stairwell piece (6, 3).
		int w = state.buildings[116].width, h = state.buildings[116].height;
		assertEquals("stairs under open deck", 0, check.invoke(board, 116, 2, w + 8, h, null));
		assertEquals("stairs under a corridor, as the plan's own stand", 0, check.invoke(board, 116, 2, w + 8, h + 2, null));
		ship.placeCell(110, 3, 10, 2, true, 0);
		assertEquals("stairs under a wall", 3, check.invoke(board, 116, 2, w + 8, h, null));
		assertEquals("stairs under the open sky", 1, check.invoke(board, 116, 3, 8, 4, null));
		ship.placeCell(6, 3, 9, 4, true, 3);
		assertEquals("stairs' top on the top floor", 6, check.invoke(board, 116, 3, 8, 4, null));
	}

	/**
	 * Two fingers on the screen's view, through the start's touch listener: the first goes down,
	 * the second goes down from ... to, in view pixels from the first, moves apart, both lift.
	 */
	private void pinch(int from, int to) throws Exception {
		android.view.View view = ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		float unit = view.getWidth() / 240f;
		view.dispatchTouchEvent(motion(android.view.MotionEvent.ACTION_DOWN, 100 * unit, -1));
		step(1);
		view.dispatchTouchEvent(motion(android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100 * unit, from * unit));
		view.dispatchTouchEvent(motion(android.view.MotionEvent.ACTION_MOVE, 100 * unit, to * unit));
		step(1);
		view.dispatchTouchEvent(motion(android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), 100 * unit, to * unit));
		view.dispatchTouchEvent(motion(android.view.MotionEvent.ACTION_UP, 100 * unit, -1));
		step(1);
	}

	/** A touch at (x, 200 view pixels down), with a second finger spread to the right of it (spread -1: none). */
	private static android.view.MotionEvent motion(int action, float x, float spread) {
		int n = spread < 0 ? 1 : 2;
		android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[n];
		android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new android.view.MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new android.view.MotionEvent.PointerCoords();
			coords[i].x = x + (i == 1 ? spread : 0);
			coords[i].y = 200;
		}
		return android.view.MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private int boardField(String name) throws Exception {
		java.lang.reflect.Field f = BoardPainter.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(board);
	}

	/** Where the board's cursor (the centre it keeps in vars.ints[4], [5]) is on the screen. */
	private int[] cursorOnScreen() throws Exception {
		return onScreen(state.vars.ints[4], state.vars.ints[5]);
	}

	/** Where a point of the board shows on the screen. */
	private int[] onScreen(int x, int y) throws Exception {
		int scale = boardField("scale");
		return new int[] { (x - boardField("scrollX")) * scale / 100, (y - boardField("scrollY")) * scale / 100 + 24 };
	}

	/** Where the tile's centre is on the screen. */
	private int[] onScreen(Tile t) throws Exception {
		return onScreen((t.col - t.row) * 22 + 22, (t.col + t.row) * 11 + 11 - t.floor * Stage.FLOOR_HEIGHT);
	}

	/** Puts the cursor on the tile: a tile's centre is ((col - row) * 22 + 22, (col + row) * 11 + 11) on its floor. */
	private void aim(Tile t) throws Exception {
		board.centerViewOn((t.col - t.row) * 22 + 22, (t.col + t.row) * 11 + 11 - t.floor * Stage.FLOOR_HEIGHT);
		step(1);
	}

	private static final int CYAN = 0, RED = 1;
	/** The placeholders' colours: a room's diamond, a floor tile's, a person's circle. */
	private static final int PINK = android.graphics.Color.rgb(220, 100, 150), GREEN = android.graphics.Color.rgb(40, 140, 60),
			ORANGE = android.graphics.Color.rgb(255, 140, 0);

	/** The middle of the patch of the colour on the screen that lies nearest the point (its box's centre). */
	private int[] patchNear(int[] point, int colour) {
		android.graphics.Bitmap screen = game.getScreen().getBitmap();
		int w = screen.getWidth(), h = screen.getHeight(), start = -1, best = Integer.MAX_VALUE;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int d = (x - point[0]) * (x - point[0]) + (y - point[1]) * (y - point[1]);
				if (d < best && screen.getPixel(x, y) == colour) {
					best = d;
					start = y * w + x;
				}
			}
		}
		int[] box = { w, h, 0, 0 };
		boolean[] seen = new boolean[w * h];
		java.util.ArrayDeque<Integer> open = new java.util.ArrayDeque<>();
		open.add(start);
		seen[start] = true;
		while (!open.isEmpty()) {
			int p = open.poll(), x = p % w, y = p / w;
			box = new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y) };
			for (int q : new int[] { p - 1, p + 1, p - w, p + w }) {
				if (q >= 0 && q < w * h && !seen[q] && Math.abs(q % w - x) <= 1 && screen.getPixel(q % w, q / w) == colour) {
					seen[q] = true;
					open.add(q);
				}
			}
		}
		return new int[] { (box[0] + box[2] + 1) / 2, (box[1] + box[3] + 1) / 2 };
	}

	/** Pixels of the colour in the 16 x 16 box that stands on the point (a unit's circle). */
	private int pixelsAbove(int[] point, int colour) {
		android.graphics.Bitmap screen = game.getScreen().getBitmap();
		int n = 0;
		for (int y = Math.max(0, point[1] - 16); y < Math.min(screen.getHeight(), point[1]); y++) {
			for (int x = Math.max(0, point[0] - 8); x < Math.min(screen.getWidth(), point[0] + 8); x++) {
				n += screen.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	/** Pixels of cost text in the colour (the panel's cyan or red) in the build panel, the bottom strip. */
	private int panelPixels(int colour) {
		android.graphics.Bitmap screen = game.getScreen().getBitmap();
		int n = 0;
		for (int y = screen.getHeight() - 22; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				int p = screen.getPixel(x, y);
				int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
				if (colour == CYAN ? r < 60 && g > 150 && b > 150 : r > 150 && g < 60 && b < 60) {
					n++;
				}
			}
		}
		return n;
	}

	private Tile cell(int floor, int col, int row) {
		return state.stages[0].floors[floor].cells[row][col];
	}

	/** The message in front, read and closed with a tap as a player does. */
	private String lastMessage() throws Exception {
		BusRouteView message = Config.getInstance().frontMessage();
		tap(120, 176);
		return message == null ? null : message.text;
	}

	private int mode() {
		return Integer.parseInt(board.toString().split("[:,]")[1]);
	}

}
