package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import battle.Stage;
import battle.Tile;
import battle.Unit;
import kairo.android.ui.InputManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import world.ScheduledEvent;

/**
 * The game's own life through the game loop (GameActivity.frame, the board's tick): the clock and
 * calendar, the voyage and its port call, the lite version's end of trial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifeTest extends BoardRun {

	@Test
	public void theClockAndCalendarRoll() throws Exception {
		start();
		int[] v = state.vars.ints;
		v[11] = 0;
		int before = v[3];
		frame();
		assertEquals(before + 100, v[3]);
		// Fast-forward: two ticks a frame; key 4 turns it off again.
		state.config.values[11] = 1;
		v[11] = 1;
		before = v[3];
		frame();
		assertEquals(before + 200, v[3]);
		InputManager.getInstance().key(4, true);
		InputManager.getInstance().nextFrame();
		frame();
		InputManager.getInstance().key(4, false);
		InputManager.getInstance().nextFrame();
		assertEquals(0, v[11]);
		// The last seconds of the year: week, month and year roll over, the monthly upkeep is
		// taken and the yearly counter moves.
		v[1] = 11;
		v[2] = 3;
		v[3] = 86400 - 50;
		long money = state.vars.longs[0];
		int years = v[66];
		int upkeep = state.upkeep();
		frame();
		assertEquals(1, v[0]);
		assertEquals(0, v[1]);
		assertEquals(0, v[2]);
		assertEquals(50, v[3]);
		assertTrue(upkeep > 0);
		assertEquals(money - upkeep, state.vars.longs[0]);
		assertEquals(years + 1, v[66]);
		// Day and night: the light fades in by day, out by night.
		v[3] = 36000;
		v[16] = 10;
		frame();
		assertEquals(11, v[16]);
		v[3] = 72000;
		frame();
		assertEquals(10, v[16]);
		// A scheduled event waits for its hour, then for its frames, then starts.
		v[3] = 75500;
		state.scheduledEvents.addElement(new ScheduledEvent(0, 0, 2, 21, 7, null, null));
		frames(2);
		assertEquals(1, state.scheduledEvents.size());
		frames(2);
		assertEquals(0, state.scheduledEvents.size());
		assertEquals(7, v[8]);
	}

	@Test
	public void twelveMonthsOfBuilding138BringThePrizeAt16() throws Exception {
		start();
		int[] v = state.vars.ints;
		v[82] = 12;
		v[3] = 57500;
		frame();
		assertEquals(1, state.village.grid[7][149]);
		assertTrue(state.hasEvent(243));
	}

	@Test
	public void birdsFlyOverTheShipAndAreGoneAtTheEndOfTheirWay() throws Exception {
		start();
		int[] v = state.vars.ints;
		java.util.Vector birds = state.stages[0].units[3];
		// At 8:10 of a day in a month of weekday 3, before a port of type 0, birds come by (one
		// day in three).
		for (int day = 0; day < 30 && birds.size() == 0; day++) {
			v[1] = 3;
			v[42] = 0;
			v[3] = 29300;
			frame();
		}
		assertTrue(birds.size() >= 3);
		Unit bird = (Unit) birds.firstElement();
		for (int n = 0; n < 400 && birds.contains(bird); n++) {
			frame();
		}
		assertTrue(!birds.contains(bird));
		assertTrue(!state.liveUnits.contains(bird));
	}

	@Test
	public void aNewGameShortOfMoneyReceivesTheIncomeOfEvent113Once() throws Exception {
		start();
		// 100 frames in a row below 50,000: the income comes with its message.
		for (int n = 0; n < 150 && state.vars.longs[0] == 0; n++) {
			frame();
		}
		assertEquals(150000, state.vars.longs[0]);
		Object[] message = (Object[]) state.messageQueue.lastElement();
		assertTrue(String.valueOf(message[1]).contains("150,000"));
		// The notice shows on the board for a while, then leaves the queue.
		frame();
		assertEquals(Color.rgb(250, 250, 235), game.getScreen().getBitmap().getPixel(10, 50));
		frames(game2.GameState.NOTICE_FRAMES);
		assertFalse(state.messageQueue.contains(message));
		state.vars.longs[0] = 0;
		frames(150);
		assertEquals(0, state.vars.longs[0]);
	}

	@Test
	public void theLiteTrialEndsAtYearOneMonthTwoWeekThree() throws Exception {
		start();
		int[] v = state.vars.ints;
		v[0] = 1;
		v[1] = 2;
		v[2] = 3;
		v[3] = 86400 - 250;
		frame();
		byte[] before = kairo.android.io.Resources.open(0).getRecord(0);
		frame();
		int time = v[3];
		// Its four messages come to the front one after another, each shown on the screen until
		// a tap; the last sends the player to the store page as it comes to the front, once.
		String[] texts = {"\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059",
				"\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u3055\u3089\u306b\u8c6a\u83ef\u306a\u30af\u30eb\u30fc\u30ba\u304c\u697d\u3057\u3081\u307e\u3059\u3002",
				"\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002",
				"\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002"};
		String name = game.getPackageName();
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], Config.getInstance().frontMessage().text);
			assertEquals(Color.rgb(20, 40, 90), game.getScreen().getBitmap().getPixel(10, 176));
			android.content.Intent store = shadowOf(game).getNextStartedActivity();
			assertEquals(i == texts.length - 1, store != null);
			if (store != null) {
				assertEquals("market://details?id=" + name.substring(0, name.length() - 1), store.getDataString());
			} else {
				InputManager.getInstance().touch(120, 176, true);
				frame();
				InputManager.getInstance().touch(120, 176, false);
				frame();
			}
		}
		// The game is saved; it goes no further, and the store page does not open again.
		frames(3);
		assertFalse(java.util.Arrays.equals(before, kairo.android.io.Resources.open(0).getRecord(0)));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(time, v[3]);
	}

	@Test
	public void theShipCallsAtAPortAndLeavesIt() throws Exception {
		start();
		int[] v = state.vars.ints;
		// At sea until 5:00, when the ship heads for the next port of countries.txt.
		v[3] = 17900;
		v[45] = 0;
		v[48] = 0;
		frame();
		assertEquals(1, v[45]);
		assertEquals("Yokohama", state.cards[v[42]].name);
		assertNotNull(state.stages[1]);
		for (int n = 0; n < 200 && v[45] != 3; n++) {
			frame();
		}
		assertEquals(3, v[45]);
		// In port the travellers come ashore at the port's gate.
		for (int n = 0; n < 100 && state.stages[1].units[1].size() == 0; n++) {
			frame();
		}
		assertTrue(state.stages[1].units[1].size() > 0);
		// The port's day ends after 16:00: the ship gets ready, leaves and puts out to sea.
		v[3] = 57500;
		for (int n = 0; n < 300 && v[45] != 6; n++) {
			frame();
		}
		assertEquals(6, v[45]);
		for (int n = 0; n < 100 && v[45] == 6; n++) {
			frame();
			v[43] = Math.min(v[43], -700);
		}
		assertEquals(0, v[45]);
		assertNull(state.stages[1]);
		assertEquals(-1, v[42]);
		// At sea without a port the day runs on past the port's hours (14:10).
		v[3] = 50950;
		frame();
		assertEquals(51050, v[3]);
	}

	@Test
	public void monthThreesNoticeAtSeaWaitsInFrontUntilATapAndTheDaysGoOn() throws Exception {
		start();
		int[] v = state.vars.ints;
		// At sea in month 3, 4:50 brings event 228 and its notice (view 38): the clock waits.
		v[1] = 3;
		v[3] = 17400 - 50;
		v[45] = 0;
		frame();
		Object notice = Config.getInstance().activeScreen();
		assertEquals(38, ((BusRouteView) notice).kind);
		assertTrue(state.hasEvent(228));
		int time = v[3];
		frames(3);
		assertEquals(time, v[3]);
		// A tap closes it and the day goes on.
		InputManager.getInstance().touch(120, 176, true);
		frame();
		InputManager.getInstance().touch(120, 176, false);
		frame();
		assertTrue(Config.getInstance().activeScreen() instanceof BoardPainter);
		frame();
		assertTrue(v[3] > time);
	}

	@Test
	public void aGuestAboardTakesACabinWalksThereStaysAndPays() throws Exception {
		start();
		Stage ship = state.stages[0];
		// A guest come aboard at the ship's entrance looks for a cabin (state 19).
		Unit guest = guestAt(entrance());
		guest.setAction(19);
		for (int n = 0; n < 100 && guest.attacker == null; n++) {
			frame();
		}
		assertNotNull(guest.attacker);
		assertEquals(2, guest.attacker.building.typeId);
		// It walks there over the stage's path search and goes in to stay (state 4): what it
		// spends from its purse goes into the money. The clock's charges are held off meanwhile.
		Tile room = guest.attacker.tile;
		long money = state.vars.longs[0];
		int purse = guest.hitPoints;
		boolean there = false;
		for (int n = 0; n < 300 && guest.state != 4; n++) {
			state.vars.ints[7] = 1000;
			frame();
			there |= standsOn(ship, guest, room);
		}
		assertTrue(there);
		assertEquals(4, guest.state);
		int spent = purse - guest.hitPoints;
		assertTrue(spent > 0);
		assertEquals(money + spent, state.vars.longs[0]);
		// When the clock's charge comes due, a guest aboard pays its character's value.
		money = state.vars.longs[0];
		state.vars.ints[7] = 1;
		frame();
		assertEquals(money + state.characters[1].value, state.vars.longs[0]);
	}

	private static boolean standsOn(Stage stage, Unit unit, Tile tile) {
		int[] c = stage.toCell((int) unit.posX, (int) unit.posY);
		return unit.floor == tile.floor && c[0] == tile.column && c[1] == tile.row;
	}
}
